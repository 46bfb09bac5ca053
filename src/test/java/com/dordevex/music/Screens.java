/*
 * Test helpers that walk a view tree depth-first, parent before children, and look views up by
 * shown text or by content description. find and described return the first match in that order
 * and throw AssertionError naming what they sought, so a missing label fails the test directly.
 * idle drains the main looper so posted work runs before the next check.
 */
package com.dordevex.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Looks through the views that a screen builds in code, as a person reads them. */
final class Screens {
    private Screens() {}

    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Adds each view before its children, so the lists are in pre-order and the root comes first.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
        }
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root)) {
            // Every TextView subclass counts, buttons and edit fields included, and hidden views
            // too, since visibility is not checked.
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The view showing this text. */
    static View find(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("Nothing shows " + text);
    }

    /** The view that a screen reader names so. */
    static View described(Activity activity, String description) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // String.valueOf turns a missing description into the text null, which the given
            // description must then equal.
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("Nothing is described as " + description);
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now; tests waiting on background
        // work call it in a loop with sleeps.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
