/*
 * Builds a profile screen in code that shows the displayed account's email, membership label and a
 * circular avatar, with buttons to pick, save or remove a photo and to open the playlists and
 * YouTube screens. A MembershipGate calls onAuthorized, which syncs accountId with the displayed
 * account, applies any photo picked earlier, or else reloads the stored avatar. Each asynchronous
 * ProfileStore call captures the account id and a freshly bumped photoGeneration. sameRequest then
 * drops its result once either has moved on, the activity is destroyed or the displayed account
 * differs. busy blocks overlapping save and remove work, and setEnabledState recomputes which
 * controls respond after every state change.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class ProfileActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's result.
     */
    private static final int PICK_PHOTO = 731;

    private MembershipApi api;
    private MembershipGate gate;
    /**
     * Empty until onAuthorized sees a non-null account, so authorized() cannot match before then.
     */
    private String accountId = "";
    private ImageView avatar;
    private FrameLayout avatarFrame;
    private TextView initial, feedback, email, membership, change, remove, playlists;
    /**
     * alive is cleared in onDestroy; busy is true while a save or remove is running; hasAvatar
     * mirrors showAvatar's last bitmap, or is forced true by a failed load, and gates the remove
     * button.
     */
    private boolean alive = true, busy, hasAvatar;
    // Bumped on every new photo request so stale async callbacks are ignored.
    private int photoGeneration;
    /**
     * Account that launched the picker, kept across recreation so the result can be tied to the
     * account that asked for it.
     */
    private String pickerAccount = "";
    private String pendingAccount = "";
    /**
     * A picked image waiting for onAuthorized to save it, together with pendingAccount; both are
     * cleared once consumed.
     */
    private Uri pendingPhoto;
    private int background, surface, ink, muted, accent;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        api = MembershipApi.get(this);
        SharedPreferences prefs = getSharedPreferences("dordevex_music_prefs", MODE_PRIVATE);
        boolean dark = prefs.getBoolean("dark", true);
        background = dark ? 0xFF0A1115 : 0xFFF4F7F8;
        surface = dark ? 0xFF141F27 : 0xFFFFFFFF;
        ink = dark ? 0xFFF5F7FA : 0xFF14212B;
        muted = dark ? 0xFFA6B6C6 : 0xFF536777;
        // ORing in 0xFF000000 forces full opacity whatever alpha was stored, so a stored
        // 0x0042D7B0 becomes 0xFF42D7B0.
        accent = prefs.getInt("accent", 0xFF42D7B0) | 0xFF000000;
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // The light theme needs dark status bar icons; the navigation bar flag is only added on
        // API 26 and above.
        if (!dark) {
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // Restores the picker and pending-photo state so a picker result delivered after
        // recreation can still be matched to its account.
        if (state != null) {
            pickerAccount = state.getString("photo_picker_account", "");
            pendingAccount = state.getString("photo_pending_account", "");
            pendingPhoto = state.getParcelable("photo_pending_uri");
        }
        buildUi();
        // Created after buildUi because onAuthorized writes to the views; the second callback
        // stops playback through AudioPlaybackService.
        gate = new MembershipGate(this, this::onAuthorized, () -> AudioPlaybackService.stop(this));
        setEnabledState();
    }

    private void buildUi() {
        LinearLayout root = column(); root.setBackgroundColor(background);
        // Pads the root by the system window insets so the bar and content stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(12), dp(6), dp(18), dp(6));
        bar.addView(button("‹ Volver", false, this::finish), new LinearLayout.LayoutParams(dp(100), dp(48)));
        TextView title = text("DORDEVEX MUSIC", 15, ink, true); title.setPadding(dp(14),0,0,0); bar.addView(title);
        root.addView(bar);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout content = column(); content.setGravity(Gravity.CENTER_HORIZONTAL); content.setPadding(dp(24),dp(24),dp(24),dp(28));
        TextView header = text("Tu perfil", 28, ink, true); header.setGravity(Gravity.CENTER); content.addView(header);
        TextView subtitle = text("Tu espacio en DORDEVEX MUSIC", 14, muted, false); subtitle.setGravity(Gravity.CENTER); subtitle.setPadding(0,dp(8),0,dp(24)); content.addView(subtitle);
        // Oval accent background; clipping to the outline crops the square avatar image into the
        // circle.
        avatarFrame = new FrameLayout(this); GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(accent); avatarFrame.setBackground(circle); avatarFrame.setClipToOutline(true);
        // Fallback initial, shown whenever no bitmap is set, in black or white chosen by
        // readableOn for contrast with the accent.
        initial = text("", 64, readableOn(accent), true); initial.setGravity(Gravity.CENTER); avatarFrame.addView(initial, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        avatar = new ImageView(this); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setContentDescription("Foto de perfil"); avatarFrame.addView(avatar, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        avatarFrame.setOnClickListener(view -> choosePhoto()); avatarFrame.setContentDescription("Cambiar foto de perfil"); avatarFrame.setFocusable(true);
        content.addView(avatarFrame, new LinearLayout.LayoutParams(dp(168), dp(168)));
        email = text("", 19, ink, true); email.setGravity(Gravity.CENTER); email.setMaxLines(2); email.setEllipsize(TextUtils.TruncateAt.END); email.setPadding(0,dp(22),0,dp(8)); content.addView(email,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        membership = text("", 13, muted, false); membership.setGravity(Gravity.CENTER); content.addView(membership);
        // A polite live region makes screen readers announce each status message set here.
        feedback = text("", 13, muted, false); feedback.setGravity(Gravity.CENTER); feedback.setPadding(0,dp(16),0,dp(12)); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(feedback,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        change = button("Cambiar foto", true, this::choosePhoto); content.addView(change,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));
        remove = button("Quitar foto", false, this::removePhoto); LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)); removeParams.topMargin=dp(10); content.addView(remove,removeParams);
        TextView note = text("Tu foto se guarda para esta cuenta en este teléfono.", 12, muted, false); note.setGravity(Gravity.CENTER); note.setPadding(0,dp(16),0,dp(28)); content.addView(note,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        playlists = button("Mis playlists  ›", false, this::openPlaylists); playlists.setGravity(Gravity.CENTER_VERTICAL); content.addView(playlists,new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)));
        // This button is not kept in a field, so setEnabledState never dims it; it checks
        // authorized() at click time instead.
        TextView youtubeButton = button("Mi YouTube  ›", false, () -> { if (authorized()) startActivity(new Intent(this, YoutubeAccountActivity.class)); }); LinearLayout.LayoutParams youtubeParams = new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)); youtubeParams.topMargin=dp(12); content.addView(youtubeButton,youtubeParams);
        scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // Asks for insets at once so the listener above pads the root on first layout.
        setContentView(root); root.requestApplyInsets();
    }

    /**
     * On an account switch, bumping photoGeneration voids callbacks still running for the old
     * account, and busy and the avatar are reset. The initial is the email's first code point,
     * upper-cased, so a surrogate pair stays whole. A pending photo is consumed here: if it was
     * picked for another account it is dropped with a message and the avatar reloaded; otherwise
     * it is saved.
     */
    private void onAuthorized() { if (!alive || isFinishing()) return; MembershipApi.Account account=api.displayAccount(); if (account==null) { setEnabledState(); return; } boolean changed=!account.id.equals(accountId); if (changed){ photoGeneration++; busy=false; accountId=account.id; showAvatar(null); } email.setText(account.email); membership.setText(account.membership.label()); initial.setText(account.email.isEmpty()?"":new String(Character.toChars(account.email.codePointAt(0))).toUpperCase(Locale.ROOT)); if(pendingPhoto!=null){ Uri pendingUri=pendingPhoto; String pendingId=pendingAccount; pendingPhoto=null; pendingAccount=""; if(!accountId.equals(pendingId)){feedback.setText("La cuenta cambió. Elige la foto desde este perfil."); loadPhoto();} else savePhoto(pendingUri,pendingId);} else if(!busy) loadPhoto(); setEnabledState(); }
    /**
     * Also false once the displayed account differs from accountId, which disables actions until
     * onAuthorized resyncs.
     */
    private boolean authorized(){ MembershipApi.Account account=api.displayAccount(); return alive && gate!=null && gate.isAuthorized() && account!=null && account.id.equals(accountId); }
    /**
     * Shows the synchronous loadAvatar result at once, then lets the async result replace it if
     * sameRequest still holds. On error the message is shown and hasAvatar forced true, which
     * keeps the remove button enabled.
     */
    private void loadPhoto(){ String id=accountId; int generation=++photoGeneration; showAvatar(ProfileStore.loadAvatar(this,id)); ProfileStore.loadAvatarAsync(this,id,(bitmap,error)->{ if(!sameRequest(id,generation)) return; if(error==null) showAvatar(bitmap); else { feedback.setText(error); hasAvatar=true; } setEnabledState(); }); }
    /**
     * pickerAccount is recorded before launching and reset if no picker app exists.
     */
    private void choosePhoto(){ if(!authorized()||busy) return; pickerAccount=accountId; Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); try { startActivityForResult(intent,PICK_PHOTO); } catch (ActivityNotFoundException error){ pickerAccount=""; feedback.setText("No se pudo abrir el selector de fotos en este teléfono."); } }
    /**
     * pickerAccount is cleared even for cancelled or empty results. A valid URI becomes pending
     * and is handled now if authorized, otherwise by the next onAuthorized.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request!=PICK_PHOTO) return; String requested=pickerAccount; pickerAccount=""; if(result!=RESULT_OK||data==null||data.getData()==null) return; pendingPhoto=data.getData(); pendingAccount=requested; if(authorized()) onAuthorized(); }
    /**
     * Refuses a URI picked for another account. busy and a new generation are set before the async
     * call; setResult(RESULT_OK) on success tells the caller the profile changed.
     */
    private void savePhoto(Uri uri,String requested){ if(!authorized()||!accountId.equals(requested)) return; busy=true; feedback.setText("Guardando tu foto…"); setEnabledState(); int generation=++photoGeneration; ProfileStore.saveAvatarAsync(this,requested,uri,(bitmap,error)->{ if(!sameRequest(requested,generation)) return; busy=false; if(error==null){ showAvatar(bitmap); feedback.setText("Foto guardada en este teléfono."); setResult(RESULT_OK);} else feedback.setText(error); setEnabledState(); }); }
    /**
     * Needs a shown avatar, since remove is meaningless without one; a successful result clears it
     * back to the initial.
     */
    private void removePhoto(){ if(!authorized()||busy||!hasAvatar) return; busy=true; feedback.setText("Quitando tu foto…"); setEnabledState(); String id=accountId; int generation=++photoGeneration; ProfileStore.removeAvatarAsync(this,id,(ignored,error)->{ if(!sameRequest(id,generation)) return; busy=false; if(error==null){showAvatar(null); feedback.setText("Foto quitada de este teléfono."); setResult(RESULT_OK);} else feedback.setText(error); setEnabledState(); }); }
    /**
     * A callback counts only if no newer photo request started, the activity is alive and both
     * accountId and the displayed account still equal the id captured at launch.
     */
    private boolean sameRequest(String id,int generation){ MembershipApi.Account account=api.displayAccount(); return alive && photoGeneration==generation && id.equals(accountId) && account!=null && id.equals(account.id); }
    /**
     * A null bitmap clears the image and reveals the initial.
     */
    private void showAvatar(Bitmap bitmap){ hasAvatar=bitmap!=null; avatar.setImageBitmap(bitmap); initial.setVisibility(hasAvatar?View.GONE:View.VISIBLE); }
    /**
     * Remove additionally requires hasAvatar and dims to 0.4 instead of 0.5.
     */
    private void setEnabledState(){ boolean ok=authorized(); change.setEnabled(ok&&!busy); change.setAlpha(change.isEnabled()?1:.5f); remove.setEnabled(ok&&!busy&&hasAvatar); remove.setAlpha(remove.isEnabled()?1:.4f); avatarFrame.setEnabled(ok&&!busy); playlists.setEnabled(ok&&!busy); playlists.setAlpha(playlists.isEnabled()?1:.5f); }
    /**
     * Resolves the playlists screen by class name; a launch failure shows a Toast instead of
     * crashing.
     */
    private void openPlaylists(){ if(!authorized()||busy) return; try{startActivity(new Intent().setClassName(this,"com.dordevex.music.PlaylistsActivity"));}catch(ActivityNotFoundException error){Toast.makeText(this,"No se pudieron abrir tus playlists. Vuelve a intentarlo.",Toast.LENGTH_SHORT).show();} }
    @Override protected void onResume(){ super.onResume(); if(gate!=null) gate.onResume(); }
    /**
     * Recomputes the controls after pausing the gate, because authorized() reads
     * gate.isAuthorized().
     */
    @Override protected void onPause(){ if(gate!=null) gate.onPause(); setEnabledState(); super.onPause(); }
    /**
     * The generation bump makes sameRequest reject any callback arriving after destruction.
     */
    @Override protected void onDestroy(){ alive=false; photoGeneration++; super.onDestroy(); }
    /**
     * The URI is written only when present, so a restore without it leaves pendingPhoto null.
     */
    @Override protected void onSaveInstanceState(Bundle state){ state.putString("photo_picker_account",pickerAccount); state.putString("photo_pending_account",pendingAccount); if(pendingPhoto!=null) state.putParcelable("photo_pending_uri",pendingPhoto); super.onSaveInstanceState(state); }
    /**
     * Converts dp to pixels with rounding, e.g. dp(168) at density 2.625 gives 441.
     */
    private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
    private LinearLayout column(){ LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value,int size,int color,boolean bold){ TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return view; }
    private TextView button(String label,boolean primary,Runnable action){ TextView button=text(label,15,primary?readableOn(accent):ink,true); button.setGravity(Gravity.CENTER); button.setPadding(dp(16),dp(8),dp(16),dp(8)); button.setFocusable(true); GradientDrawable shape=new GradientDrawable(); shape.setColor(primary?accent:surface); shape.setCornerRadius(dp(20)); button.setBackground(shape); button.setOnClickListener(view->action.run()); return button; }
    /**
     * Picks black or white text for a background. The default accent 0xFF42D7B0 has luminance
     * about 0.53, above 0.179, so it gets black.
     */
    private static int readableOn(int color){ return luminance(color)>0.179?0xFF000000:0xFFFFFFFF; }
    /**
     * Weighted sum of the linearised sRGB channels, from 0 for black to 1 for white.
     */
    private static double luminance(int color){ return .2126*linear(Color.red(color)/255.0)+.7152*linear(Color.green(color)/255.0)+.0722*linear(Color.blue(color)/255.0); }
    /**
     * sRGB decoding: linear segment below 0.04045, power curve with exponent 2.4 above.
     */
    private static double linear(double channel){ return channel<=.04045?channel/12.92:Math.pow((channel+.055)/1.055,2.4); }
}
