/*
 * Builds the sign-in and account screens entirely in code. Each render method calls base(), which
 * replaces the whole content view with a new scroll view, header and feedback line, then appends
 * its own fields and buttons to body. Network work goes through MembershipApi (signIn, me, redeem,
 * signOut). Each callback clears busy, may store an error text in pendingMessage and redraws;
 * base() shows that text once and then clears it. The busy flag, set through setBusy, blocks
 * repeated requests and disables controls except logout. The resumed flag keeps a late refresh
 * result from opening MainActivity while the activity is in the background.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class LoginActivity extends Activity {
    /**
     * Taken from MembershipApi; an empty value hides the admin-panel button and makes
     * openAdminPanel return without acting.
     */
    private static final String ADMIN_PANEL_URL = MembershipApi.ADMIN_PANEL_URL;

    private MembershipApi api;
    /**
     * Recreated by every base() call; field, addButton, setBusy and hideKeyboard all act on
     * whichever layout was built last.
     */
    private LinearLayout body;
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * Status line created by base(); setBusy writes progress text into it, so setBusy needs a
     * screen to have been built first.
     */
    private TextView feedback;
    /**
     * Last account drawn, reused by error paths to redraw the same card; null on the login screen
     * or when the account screen has no data.
     */
    private MembershipApi.Account account;
    /**
     * True from setBusy(true, ...) until the matching callback; each entry point checks it to
     * avoid overlapping requests. Callbacks reset it directly because the render that follows
     * builds fresh, enabled controls.
     */
    private boolean busy;
    /**
     * Kept by onResume and onPause so callbacks arriving in the background neither open
     * MainActivity nor drop the refresh prompt.
     */
    private boolean resumed;
    /**
     * One-shot text consumed by the next base() call, set from the launching intent's "message"
     * extra or by callbacks before redrawing.
     */
    private String pendingMessage;
    /**
     * Theme colours fixed in onCreate and read by every view builder.
     */
    private int background;
    private int surface;
    private int foreground;
    private int muted;
    private int accent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        api = MembershipApi.get(this);
        SharedPreferences prefs = getSharedPreferences("dordevex_music_prefs", MODE_PRIVATE);
        // Dark mode is the default when no preference is stored; the accent falls back to a fixed
        // colour.
        boolean dark = prefs.getBoolean("dark", true);
        background = dark ? 0xFF101316 : 0xFFF3F5F7;
        surface = dark ? 0xFF1B2025 : 0xFFFFFFFF;
        foreground = dark ? 0xFFF5F7FA : 0xFF18232C;
        muted = dark ? 0xFFACB6BF : 0xFF52616D;
        accent = prefs.getInt("accent", 0xFF9A8AFF);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // Read before the first render so that base() shows it on the first screen.
        pendingMessage = getIntent().getStringExtra("message");
        // With a session the account screen is drawn at once from displayAccount(), without the
        // auto-open path; onResume then runs a live check through api.me.
        if (api.hasSession()) {
            renderAccount(api.displayAccount(), false);
        } else {
            renderLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Re-validates each time the activity returns to the foreground unless a request is
        // running; false means the result is only shown, never used to enter MainActivity.
        if (api.hasSession() && !busy) {
            refreshAccount(false);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private void base(String title, String subtitle) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(background);
        // Pads the scroll view by the system window insets so content clears the status and
        // navigation bars; requestApplyInsets at the end triggers the first pass.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(24), dp(24), dp(32));
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        // A missing or unreadable logo is swallowed so the screen still renders without it.
        try (InputStream input = getAssets().open("logo.jpeg")) {
            ImageView logo = new ImageView(this);
            logo.setImageBitmap(BitmapFactory.decodeStream(input));
            logo.setContentDescription("Logo DORDEVEX MUSIC");
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(96));
            body.addView(logo, lp);
        } catch (Exception ignored) {
        }
        TextView appName = label("DORDEVEX MUSIC", 18, foreground, true);
        appName.setPadding(0, dp(16), 0, dp(24));
        body.addView(appName);
        TextView heading = label(title, 28, foreground, true);
        heading.setGravity(Gravity.CENTER);
        body.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView description = label(subtitle, 15, muted, false);
        description.setGravity(Gravity.CENTER);
        description.setPadding(0, dp(12), 0, dp(22));
        body.addView(description, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Shows any queued message; it is cleared right after so it appears only once.
        feedback = label(pendingMessage == null ? "" : pendingMessage, 14, muted, false);
        feedback.setGravity(Gravity.CENTER);
        feedback.setPadding(0, dp(10), 0, dp(14));
        body.addView(feedback, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        pendingMessage = null;
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);
        scroll.requestApplyInsets();
    }

    private void renderLogin() {
        account = null;
        base("Bienvenido", "Ingresa con el correo y la contraseña que te entregó el administrador.");
        // The last argument caps the text length through an InputFilter.
        emailInput = field("Correo electrónico", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
        passwordInput = field("Contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go action submits exactly as the button does.
        passwordInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                signIn();
                return true;
            }
            return false;
        });
        addButton("Iniciar sesión", true, this::signIn);
        TextView terms = label("Las cuentas y las claves de 1, 3, 6 o 12 meses las entrega el administrador de DORDEVEX MUSIC.", 13, muted, false);
        terms.setPadding(0, dp(20), 0, 0);
        terms.setGravity(Gravity.CENTER);
        body.addView(terms);
    }

    /**
     * Validates locally before any request; for example "ana@" fails the email pattern and only
     * sets an inline error, leaving busy untouched.
     */
    private void signIn() {
        if (busy) return;
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Introduce un correo válido.");
            return;
        }
        if (password.isEmpty()) {
            passwordInput.setError("Introduce tu contraseña.");
            return;
        }
        hideKeyboard();
        setBusy(true, "Iniciando sesión…");
        // On failure the callback shows the data-less account screen if the API still reports a
        // session, otherwise the login form; on success it draws the account with the current
        // resumed value.
        api.signIn(email, password, (result, error) -> {
            // Skips all UI work if the activity is finishing or destroyed by the time the request
            // ends.
            if (isFinishing() || isDestroyed()) return;
            passwordInput.setText("");
            busy = false;
            if (error != null) {
                pendingMessage = error.getMessage();
                if (api.hasSession()) renderAccount(null, false);
                else renderLogin();
            } else {
                renderAccount(result, resumed);
            }
        });
    }

    /**
     * autoOpenAllowed only decides whether the card adds the prompt to refresh; it opens nothing
     * itself. With a null result only refresh, logout and the note are shown.
     */
    private void renderAccount(MembershipApi.Account result, boolean autoOpenAllowed) {
        account = result;
        base("Mi cuenta", result == null ? "Verifica tu acceso para continuar." : result.email);
        if (result != null) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(20), dp(20), dp(20), dp(20));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(surface);
            bg.setCornerRadius(dp(16));
            card.setBackground(bg);
            card.addView(label(result.membership.label(), 20, foreground, true));
            String detail;
            // Admins get a fixed text; clients with an expiry get expiresMillis formatted in this
            // device's locale and time zone; anyone else is told to redeem a key.
            if ("admin".equals(result.membership.role)) {
                detail = "Puedes usar la aplicación y administrar clientes y claves desde tu panel.";
            } else if (result.membership.expiresAt != null) {
                detail = "Vencimiento: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(result.membership.expiresMillis)) + "\nHora local de este teléfono.";
            } else {
                detail = "Activa tu acceso con una clave de 1, 3, 6 o 12 meses.";
            }
            TextView summary = label(detail, 14, muted, false);
            summary.setPadding(0, dp(10), 0, 0);
            card.addView(summary);
            if (!autoOpenAllowed) {
                TextView updated = label("Actualiza el estado para confirmar tu acceso.", 13, muted, false);
                updated.setPadding(0, dp(10), 0, 0);
                card.addView(updated);
            }
            body.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        if (result != null && result.membership.canPlay) {
            // Entering rechecks the membership first, and only the fresh result decides whether
            // MainActivity opens.
            addButton("Entrar a mi música", true, () -> refreshAccount(true));
        }
        // Redeeming is offered only to clients whose status is neither suspended nor revoked.
        if (result != null && "client".equals(result.membership.role)
            && !"suspended".equals(result.membership.status) && !"revoked".equals(result.membership.status)) {
            addButton("Activar o renovar con una clave", true, this::showRedeem);
        }
        if (result != null && "admin".equals(result.membership.role)
            && !ADMIN_PANEL_URL.isEmpty()) {
            addButton("Abrir mi panel administrativo", true, this::openAdminPanel);
        }
        // Refresh and logout are always added, even without data, so the user can always retry or
        // leave.
        addButton("Actualizar estado", false, () -> refreshAccount(false));
        addButton("Cerrar sesión", false, this::confirmLogout);
        TextView note = label("Se necesita internet para validar tu acceso. Tus colores y favoritos permanecen guardados en este dispositivo.", 13, muted, false);
        note.setPadding(0, dp(18), 0, 0);
        note.setGravity(Gravity.CENTER);
        body.addView(note);
    }

    /**
     * An error that needs login, or a lost session, returns to the login form; other errors redraw
     * the previous account. Success opens MainActivity only if enterWhenReady, the fresh
     * membership allows playing and the activity is resumed; otherwise the account is redrawn.
     */
    private void refreshAccount(boolean enterWhenReady) {
        if (busy) return;
        setBusy(true, "Verificando tu membresía…");
        api.me((result, error) -> {
            if (isFinishing() || isDestroyed()) return;
            busy = false;
            if (error != null) {
                pendingMessage = error.getMessage();
                if (error.needsLogin() || !api.hasSession()) {
                    renderLogin();
                } else {
                    renderAccount(account, false);
                }
            } else if (enterWhenReady && result.membership.canPlay && resumed) {
                // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, and
                // finish() ends this one, so back does not return here.
                startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } else {
                renderAccount(result, resumed);
            }
        });
    }

    private void showRedeem() {
        if (busy) return;
        EditText keyInput = new EditText(this);
        keyInput.setHint("PM-…");
        keyInput.setSingleLine(true);
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // 80 characters leaves room above the 35 a valid key needs, so surrounding whitespace
        // still fits before trimming.
        keyInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        keyInput.setSaveEnabled(false);
        LinearLayout container = new LinearLayout(this);
        container.setPadding(dp(20), dp(8), dp(20), dp(8));
        container.addView(keyInput, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Activar o renovar acceso")
            .setMessage("Pega la clave que te entregó el administrador. Solo funciona con tu cuenta.")
            .setView(container)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Activar", null)
            .create();
        // The positive button is rewired so an invalid key keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String key = keyInput.getText().toString().trim();
            // A valid key is PM- followed by exactly 32 letters, digits, underscores or hyphens,
            // 35 characters in all; anything else sets an inline error and keeps the dialog open.
            if (!key.matches("PM-[A-Za-z0-9_-]{32}")) {
                keyInput.setError("Revisa la clave completa, respetando mayúsculas y minúsculas.");
                return;
            }
            hideKeyboard();
            // Dismissed before the request so the same key cannot be submitted twice from the
            // dialog.
            dialog.dismiss();
            setBusy(true, "Verificando la clave…");
            api.redeem(key, (result, error) -> {
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                if (error != null) {
                    pendingMessage = error.getMessage();
                    // Unlike refreshAccount, only needsLogin returns to the login form here; any
                    // other error redraws the previous account.
                    if (error.needsLogin()) renderLogin();
                    else renderAccount(account, false);
                } else {
                    // alreadyRedeemed only changes the confirmation text; either way the returned
                    // account is drawn.
                    pendingMessage = result.alreadyRedeemed
                        ? "Esta clave ya estaba activada. Tu vencimiento sigue siendo el mismo."
                        : "Clave activada. Tu membresía está lista.";
                    renderAccount(result, resumed);
                }
            });
        }));
        dialog.show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
            .setTitle("Cerrar sesión")
            .setMessage("Se cerrará tu cuenta en este teléfono. Tus favoritos y colores se conservarán.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Cerrar sesión", (dialog, which) -> {
                // Playback is stopped before signing out. The callback never reads error, so the
                // login form appears whatever signOut reports.
                setBusy(true, "Cerrando sesión…");
                AudioPlaybackService.stop(this);
                api.signOut((ignored, error) -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    pendingMessage = "Sesión cerrada en este teléfono.";
                    renderLogin();
                });
            })
            .show();
    }

    /**
     * Opens only an https URL that has a host, through a browsable activity; anything else returns
     * silently, and a missing handler shows a toast.
     */
    private void openAdminPanel() {
        if (busy || ADMIN_PANEL_URL.isEmpty()) return;
        Uri uri = Uri.parse(ADMIN_PANEL_URL);
        if (!("https".equals(uri.getScheme()) && uri.getHost() != null)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "Instala un navegador para abrir tu panel.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the message to the feedback line and toggles every button and text field under body.
     */
    private void setBusy(boolean value, String message) {
        busy = value;
        feedback.setText(message);
        enableControls(body, !value);
    }

    /**
     * Walks the view tree recursively, toggling buttons and text fields and descending into other
     * containers such as the account card.
     */
    private void enableControls(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button || child instanceof EditText) {
                // The view tagged logout stays enabled whatever the requested state.
                child.setEnabled(enabled || "logout".equals(child.getTag()));
            } else if (child instanceof ViewGroup) {
                enableControls((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Adds the field to body at once, so call order sets on-screen order; disabling state saving
     * keeps the framework from restoring its text after recreation.
     */
    private EditText field(String hint, int inputType, int maxLength) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTextColor(foreground);
        input.setHintTextColor(muted);
        input.setBackgroundTintList(ColorStateList.valueOf(accent));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setSaveEnabled(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        params.bottomMargin = dp(10);
        body.addView(input, params);
        return input;
    }

    /**
     * Primary buttons use the accent as background with text picked by contrast; secondary ones
     * use the surface colour with foreground text.
     */
    private void addButton(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? contrast(accent) : foreground);
        button.setBackgroundTintList(ColorStateList.valueOf(primary ? accent : surface));
        button.setOnClickListener(view -> action.run());
        // The tag lets enableControls keep logout usable while busy; it depends on this exact
        // button text.
        if ("Cerrar sesión".equals(text)) button.setTag("logout");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56));
        params.topMargin = dp(12);
        body.addView(button, params);
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounding; for example 24 at density 2.75
        // gives 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Picks black or white text based on the perceived brightness of the color.
    private int contrast(int color) {
        // Weights each channel by 299, 587 and 114, a maximum of 255000. For the default accent
        // 0xFF9A8AFF: 154*299 + 138*587 + 255*114 = 156122, above 150000, so the text is black.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) > 150000
            ? Color.BLACK : Color.WHITE;
    }

    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses body's window token, so it works on whichever screen is currently shown.
        input.hideSoftInputFromWindow(body.getWindowToken(), 0);
    }
}
