/*
 * Builds and manages a full-screen overlay that covers a parent view group while the app has no
 * license. It offers two ways out: activating a pasted code, or signing in to the hub and
 * re-checking. attach builds the view tree once, adds it over the parent, registers a license
 * callback with the checker and renders the idle status. That callback either removes the overlay
 * on a licensed result or re-renders the idle status. The activate button and the signed-in hub
 * button switch the status block into a busy state, and a later callback or dismissal ends it. The
 * spinner, status texts and buttons are fields shared by the builders, renderers and tap handlers,
 * and every renderer null-checks them so it does nothing before the tree exists.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

/**
 * Full-screen lock overlay shown while the app is running without a valid
 * license. Built entirely from code (no XML layout).
 *
 * <p>When {@link LicenseChecker} reports a licensed state the overlay removes
 * itself and the main app UI becomes visible again.
 *
 * <p>Action paths:
 * <ul>
 *   <li><b>Paste a key</b> &mdash; calls
 *       {@link OfflineKeyManager#activate}.</li>
 *   <li><b>Hub sign-in</b> / <b>Check again</b> &mdash; forwarded to the
 *       {@link Listener}.</li>
 * </ul>
 */
public class LicenseLockView {

    /**
     * Log tag shared by the license callback and the debug escape path.
     */
    private static final String TAG = "LicenseLockView";

    /**
     * Receives the two hub actions the overlay does not perform itself. onHubActionTap calls
     * exactly one of them per tap, and only once a listener has been set, so taps made before
     * setListener are ignored.
     */
    public interface Listener {
        void onRequestHubLogin();
        void onRequestHubLicenseCheck();
    }

    /**
     * ARGB colors: the top byte is alpha, so the 0x33 and 0xB3 values are translucent white for
     * borders and secondary text, while the 0xFF values are opaque.
     */
    private static final int COLOR_BG            = 0xFF0A0A12;
    private static final int COLOR_CARD_BG       = 0xFF1A1A2A;
    private static final int COLOR_INNER_BG      = 0xFF2A2A4E;
    private static final int COLOR_BORDER_DIM    = 0x33FFFFFF;
    private static final int COLOR_ACCENT        = 0xFF00B4FF;
    private static final int COLOR_TEXT          = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM      = 0xB3FFFFFF;
    private static final int COLOR_ERROR         = 0xFFF44336;

    /** Orange used by the debug-only "force unlicensed" escape card. */
    private static final int COLOR_DEBUG         = 0xFFFF9800;

    /**
     * Collaborators supplied at construction. licenseChecker is used without a null check in
     * attach, detach, the callback cleanup and the activation path, so it must be non-null there,
     * even though the debug helpers test it for null.
     */
    private final Context context;
    private final LicenseChecker licenseChecker;
    private final HubSessionManager hubSessionManager;

    private Listener listener;
    /**
     * The overlay root and the views below are created by buildRoot and kept so the render and
     * busy methods can update them in place. They stay null until the first attach.
     */
    private FrameLayout root;
    private ProgressBar progressSpinner;
    private TextView lockStatusText;
    private EditText codeInput;
    private TextView codeActivateBtn;
    private TextView hubActionBtn;
    private TextView deviceInfoText;
    private TextView hubStatusText;
    /** Container for the "debug force unlicensed" escape card so
     *  {@link #onDisableForceUnlicensedTap()} can remove it without
     *  rebuilding the whole layout. Null on non-debuggable builds. */
    private LinearLayout debugEscapeCard;

    /**
     * True between attach and either detach or auto-dismissal; it is only reported through
     * isAttached and is not consulted inside this class.
     */
    private boolean attached;

    /**
     * Callback registered with the checker on attach. A licensed result schedules removal of the
     * overlay. An unlicensed result re-renders the idle status through root.post, which queues the
     * render on the UI thread, so the views are touched from the main thread whichever thread the
     * checker calls back on. The render is skipped while root is null, that is before the first
     * attach. The cached flag is only logged-out, never read.
     */
    private final LicenseChecker.LicenseCallback licenseListener =
            (licensed, product, type, cached) -> {
                Log.d(TAG, "license callback: licensed=" + licensed
                        + " product=" + product + " type=" + type);
                if (licensed) {
                    requestAutoDismiss();
                } else if (root != null) {
                    root.post(this::renderUnlicensedStatus);
                }
            };

    /**
     * Only stores references; no views are built until attach, so constructing the object needs no
     * window or parent.
     */
    public LicenseLockView(Context context,
                           LicenseChecker licenseChecker,
                           HubSessionManager hubSessionManager) {
        this.context = context;
        this.licenseChecker = licenseChecker;
        this.hubSessionManager = hubSessionManager;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Attach the lock overlay to {@code parent} and start listening for
     * license-state changes. Re-registers the listener and re-runs the
     * initial render on every call.
     */
    public void attach(ViewGroup parent) {
        // A null parent is ignored without building, adding or registering anything.
        if (parent == null) return;

        // The tree is built once and reused by every later attach, so typed code text and the
        // decision on whether to show the debug card, made at first build, carry over.
        if (root == null) {
            root = buildRoot();
        }
        // A view can have only one parent, and addView throws for a child that already has one, so
        // root is first removed from any previous parent.
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        // Match-parent in both directions makes the overlay cover the whole parent; FrameLayout
        // params are used whatever the parent's own type is.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(root, lp);
        attached = true;

        // Registration happens after root is in place so a posted callback finds it attached. The
        // idle render below also clears any spinner or disabled buttons left over from a previous
        // attach or an auto-dismissal.
        licenseChecker.addListener(licenseListener);
        renderUnlicensedStatus();
    }

    /**
     * Removes root from whichever parent actually holds it, whatever parent is passed. The built
     * tree is kept, so a later attach reuses the same views.
     */
    public void detach(ViewGroup parent) {
        attached = false;
        licenseChecker.removeListener(licenseListener);
        if (root != null && root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    public boolean isAttached() {
        return attached;
    }

    // -----------------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------------

    private FrameLayout buildRoot() {
        // Assembles the overlay as an opaque frame holding a scroll view around one centered
        // vertical column, so every card stays reachable by scrolling when the content is taller
        // than the screen.
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(COLOR_BG);
        // Clickable and focusable so touches on the background are consumed by the overlay instead
        // of reaching the app views beneath it.
        frame.setClickable(true);
        frame.setFocusable(true);

        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(24), dp(48), dp(24), dp(48));
        scroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Debug-only escape hatch, pinned to the top of the column. Null
        // unless the build is debuggable and force-unlicensed is enabled.
        debugEscapeCard = buildDebugEscapeCard();
        // Because buildRoot runs only once, whether the card appears is decided at the first
        // attach; turning force-unlicensed on later does not add it.
        if (debugEscapeCard != null) column.addView(debugEscapeCard);

        // The order of these addView calls is the on-screen top-to-bottom order of the sections.
        column.addView(buildTitle());
        column.addView(buildIntro());
        column.addView(buildStatusBlock());
        column.addView(buildCodeSection());
        column.addView(buildDivider());
        column.addView(buildHubSection());
        column.addView(buildDeviceInfo());

        frame.addView(scroll);
        return frame;
    }

    private View buildTitle() {
        TextView title = new TextView(context);
        title.setText(R.string.license_lock_title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(DisplayUtils.sp(28));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        title.setLayoutParams(lp);
        return title;
    }

    private View buildIntro() {
        TextView intro = new TextView(context);
        intro.setText(R.string.license_lock_message);
        intro.setTextColor(COLOR_TEXT_DIM);
        intro.setTextSize(DisplayUtils.sp(15));
        intro.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(intro);
        intro.setGravity(Gravity.CENTER);
        // Adds 4 dp of extra space between lines with a multiplier of 1, so the base line height
        // itself is unchanged.
        intro.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(24));
        intro.setLayoutParams(lp);
        return intro;
    }

    private View buildStatusBlock() {
        // Horizontal row that pairs the spinner with the status text; both views are stored in
        // fields because renderUnlicensedStatus and showCheckingState toggle them.
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), COLOR_BORDER_DIM);
        box.setBackground(bg);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boxLp.setMargins(0, 0, 0, dp(24));
        box.setLayoutParams(boxLp);

        progressSpinner = new ProgressBar(context);
        progressSpinner.setIndeterminate(true);
        // Starts hidden. Only showCheckingState makes it visible, and the idle render hides it
        // again.
        progressSpinner.setVisibility(View.GONE);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        pbLp.setMargins(0, 0, dp(12), 0);
        progressSpinner.setLayoutParams(pbLp);
        box.addView(progressSpinner);

        lockStatusText = new TextView(context);
        lockStatusText.setTextColor(COLOR_TEXT_DIM);
        lockStatusText.setTextSize(DisplayUtils.sp(15));
        lockStatusText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(lockStatusText);
        // A width of 0 with weight 1 gives the text all the space left after the spinner. When the
        // spinner is GONE it takes no space, so the text fills the row.
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lockStatusText.setLayoutParams(tvLp);
        box.addView(lockStatusText);

        return box;
    }

    /** Section 1: paste an activation code -&gt; key activation. */
    private View buildCodeSection() {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), COLOR_BORDER_DIM);
        section.setBackground(bg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, 0, 0, dp(16));
        section.setLayoutParams(slp);

        TextView header = new TextView(context);
        header.setText(R.string.license_lock_section_code);
        header.setTextColor(COLOR_TEXT);
        header.setTextSize(DisplayUtils.sp(17));
        header.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(header);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hLp.setMargins(0, 0, 0, dp(10));
        header.setLayoutParams(hLp);
        section.addView(header);

        codeInput = new EditText(context);
        codeInput.setHint(R.string.license_offline_key_hint);
        // The 0x60 alpha makes the hint fainter than the 0xB3 dimmed text used elsewhere.
        codeInput.setHintTextColor(0x60FFFFFF);
        codeInput.setTextColor(COLOR_TEXT);
        codeInput.setTextSize(DisplayUtils.sp(16));
        codeInput.setTypeface(Typeface.MONOSPACE);
        codeInput.setSingleLine(true);
        // The cap-characters flag only asks the soft keyboard for capitals. The AllCaps filter
        // below also uppercases pasted or hardware-keyboard input, so both typed and pasted codes
        // end up upper-case.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This only sets the keyboard's action key. No editor action listener is attached, so
        // pressing Done does not start activation.
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        codeInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(COLOR_INNER_BG);
        inputBg.setCornerRadius(dp(10));
        inputBg.setStroke(dp(1), COLOR_BORDER_DIM);
        codeInput.setBackground(inputBg);
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.setMargins(0, 0, 0, dp(12));
        codeInput.setLayoutParams(inputLp);
        section.addView(codeInput);

        // Tapping runs the key activation path in onActivateCodeTap.
        codeActivateBtn = createPrimaryButton(context.getString(R.string.license_offline_activate));
        codeActivateBtn.setOnClickListener(v -> onActivateCodeTap());
        section.addView(codeActivateBtn);

        return section;
    }

    private View buildDivider() {
        // A 1 dp line in the border color separates the code card from the hub card.
        View divider = new View(context);
        divider.setBackgroundColor(COLOR_BORDER_DIM);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(0, dp(4), 0, dp(20));
        divider.setLayoutParams(lp);
        return divider;
    }

    /** Section 2: hub sign-in or hub license check. */
    private View buildHubSection() {
        // The hub status line and button label start empty here. renderUnlicensedStatus fills
        // them, which is why attach renders right after building.
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), COLOR_BORDER_DIM);
        section.setBackground(bg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, 0, 0, dp(20));
        section.setLayoutParams(slp);

        TextView header = new TextView(context);
        header.setText(R.string.license_lock_section_hub);
        header.setTextColor(COLOR_TEXT);
        header.setTextSize(DisplayUtils.sp(17));
        header.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(header);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hLp.setMargins(0, 0, 0, dp(8));
        header.setLayoutParams(hLp);
        section.addView(header);

        hubStatusText = new TextView(context);
        hubStatusText.setTextColor(COLOR_TEXT_DIM);
        hubStatusText.setTextSize(DisplayUtils.sp(14));
        hubStatusText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(hubStatusText);
        LinearLayout.LayoutParams hsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hsLp.setMargins(0, 0, 0, dp(12));
        hubStatusText.setLayoutParams(hsLp);
        section.addView(hubStatusText);

        // The label stays empty until the first render picks either the login text or the check
        // text.
        hubActionBtn = createPrimaryButton("");
        hubActionBtn.setOnClickListener(v -> onHubActionTap());
        section.addView(hubActionBtn);

        return section;
    }

    /**
     * Builds the orange "force unlicensed is enabled" card when the debug
     * escape hatch is active, returning {@code null} in any other situation.
     * On non-debuggable builds this is always {@code null}.
     */
    private LinearLayout buildDebugEscapeCard() {
        // Three guards: a debuggable APK, a checker to ask, and the force flag set. Failing any
        // one of them yields no card.
        if (!isDebuggableBuild()) return null;
        if (licenseChecker == null) return null;
        if (!licenseChecker.isForceUnlicensed()) return null;

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD_BG);
        bg.setCornerRadius(dp(12));
        // The 2 dp orange stroke is twice the width of the other cards' borders, which sets this
        // card apart.
        bg.setStroke(dp(2), COLOR_DEBUG);
        card.setBackground(bg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, 0, 0, dp(20));
        card.setLayoutParams(slp);

        TextView header = new TextView(context);
        header.setText(R.string.license_lock_debug_force_unlicensed_title);
        header.setTextColor(COLOR_DEBUG);
        header.setTextSize(DisplayUtils.sp(15));
        header.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(header);
        card.addView(header);

        TextView body = new TextView(context);
        body.setText(R.string.license_lock_debug_force_unlicensed_desc);
        body.setTextColor(COLOR_TEXT_DIM);
        body.setTextSize(DisplayUtils.sp(13));
        body.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(body);
        body.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.setMargins(0, dp(6), 0, dp(12));
        body.setLayoutParams(bodyLp);
        card.addView(body);

        TextView disableBtn = new TextView(context);
        disableBtn.setText(R.string.license_lock_debug_force_unlicensed_disable);
        disableBtn.setTextColor(COLOR_TEXT);
        disableBtn.setTextSize(DisplayUtils.sp(14));
        disableBtn.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(disableBtn);
        disableBtn.setGravity(Gravity.CENTER);
        disableBtn.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(COLOR_DEBUG);
        btnBg.setCornerRadius(dp(8));
        disableBtn.setBackground(btnBg);
        disableBtn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        DisplayUtils.applyTapFeedback(disableBtn);
        // Unlike the primary buttons, this button is not stored in a field, so showCheckingState
        // never disables it.
        disableBtn.setOnClickListener(v -> onDisableForceUnlicensedTap());
        card.addView(disableBtn);

        return card;
    }

    private View buildDeviceInfo() {
        // The version text is computed once at build time and is not refreshed on later attaches.
        deviceInfoText = new TextView(context);
        deviceInfoText.setTextColor(0x70FFFFFF);
        deviceInfoText.setTextSize(DisplayUtils.sp(12));
        deviceInfoText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(deviceInfoText);
        deviceInfoText.setGravity(Gravity.CENTER);
        deviceInfoText.setText(buildDeviceInfoText());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(8), 0, 0);
        deviceInfoText.setLayoutParams(lp);
        return deviceInfoText;
    }

    private void renderUnlicensedStatus() {
        // Idle render: hides the spinner, re-enables both buttons and rewrites the status texts
        // from current connectivity and the hub session. For example, offline and not signed in
        // gives the offline status in the error color, the not-logged-in hub line and the login
        // button label.
        boolean online = isOnline();
        boolean hubLoggedIn = isHubLoggedIn();
        // The email is fetched only when signed in. A session with an empty email still gets the
        // check button label but shows the not-logged-in line.
        String hubEmail = hubLoggedIn ? hubEmail() : "";

        if (progressSpinner != null) progressSpinner.setVisibility(View.GONE);

        if (hubActionBtn != null) hubActionBtn.setEnabled(true);
        if (codeActivateBtn != null) codeActivateBtn.setEnabled(true);

        if (lockStatusText != null) {
            // Offline takes precedence: the status shows offline in the error color even when a
            // hub session exists.
            if (!online) {
                lockStatusText.setText(R.string.license_lock_status_offline);
                lockStatusText.setTextColor(COLOR_ERROR);
            } else {
                lockStatusText.setText(R.string.license_lock_status_unlicensed);
                lockStatusText.setTextColor(COLOR_TEXT_DIM);
            }
        }

        if (hubStatusText != null) {
            if (hubLoggedIn && !hubEmail.isEmpty()) {
                hubStatusText.setText(context.getString(R.string.license_lock_hub_logged_in, hubEmail));
            } else {
                hubStatusText.setText(R.string.license_lock_hub_not_logged_in);
            }
        }
        if (hubActionBtn != null) {
            hubActionBtn.setText(hubLoggedIn
                    ? R.string.license_lock_hub_check_button
                    : R.string.license_lock_hub_login_button);
        }
    }

    private void requestAutoDismiss() {
        // Before any attach there is no view to post to, so the request is dropped.
        if (root == null) return;
        // Removal is posted so it runs on the UI thread after the callback returns. The inner
        // check skips the work if the overlay is already detached, so repeated licensed callbacks
        // do nothing extra. root is not cleared, so a later attach reuses the same tree.
        // Unregistering here mirrors detach.
        root.post(() -> {
            if (root != null && root.getParent() != null) {
                ((ViewGroup) root.getParent()).removeView(root);
                attached = false;
                licenseChecker.removeListener(licenseListener);
            }
        });
    }

    // -----------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------

    /** Activates the pasted code through the offline key manager. */
    private void onActivateCodeTap() {
        // There is nothing to read before the tree is built.
        if (codeInput == null) return;
        Editable text = codeInput.getText();
        // Surrounding whitespace is trimmed, so a code of only spaces counts as empty. It is
        // rejected with a toast before the busy state is shown or the key manager is called.
        String code = text == null ? "" : codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            DMDApplication.popToast(context.getString(R.string.license_offline_activate_failed_title),
                    context.getString(R.string.license_offline_empty_key));
            return;
        }

        // From here both buttons stay disabled until a callback re-renders or the overlay is
        // dismissed, so a second activation cannot start while one is running.
        showCheckingState();

        // Passes the hub email when signed in, and an empty string otherwise.
        String accountEmail = isHubLoggedIn() ? hubEmail() : "";
        OfflineKeyManager mgr = licenseChecker.getOfflineKeyManager();
        mgr.activate(code, accountEmail, new OfflineKeyManager.ActivateCallback() {
            @Override
            public void onSuccess(String product, String deviceLocal) {
                DMDApplication.popToast(context.getString(R.string.license_offline_activate_success_title),
                        context.getString(R.string.license_offline_activate_success_msg, deviceLocal));
                licenseChecker.notifyOfflineKeyChanged();
            }

            @Override
            public void onReject(OfflineKeyManager.RejectReason reason, String message) {
                DMDApplication.popToast(context.getString(R.string.license_offline_activate_failed_title),
                        message != null ? message : reason.name());
                renderUnlicensedStatus();
            }

            @Override
            public void onError(String message) {
                DMDApplication.popToast(context.getString(R.string.license_offline_activate_failed_title),
                        context.getString(R.string.license_offline_network_error));
                renderUnlicensedStatus();
            }
        });
    }

    private void onHubActionTap() {
        // Without a listener the tap does nothing at all, not even the busy state.
        if (listener == null) return;
        // Signed-in users trigger a license check and see the busy state until the result arrives.
        // Others are sent to login, and the UI stays idle.
        if (isHubLoggedIn()) {
            showCheckingState();
            listener.onRequestHubLicenseCheck();
        } else {
            listener.onRequestHubLogin();
        }
    }

    /** Show "checking license…" while a background check is in flight. */
    public void showCheckingState() {
        // Public so the host can show the busy state for checks it starts itself. It is undone by
        // renderUnlicensedStatus or by dismissal, and each view is null-checked so calling it
        // before attach is harmless.
        if (progressSpinner != null) progressSpinner.setVisibility(View.VISIBLE);
        if (lockStatusText != null) {
            lockStatusText.setText(R.string.license_lock_checking);
            lockStatusText.setTextColor(COLOR_TEXT_DIM);
        }
        if (hubActionBtn != null) hubActionBtn.setEnabled(false);
        if (codeActivateBtn != null) codeActivateBtn.setEnabled(false);
    }

    /**
     * Debug-only: turns the
     * {@link LicenseChecker#setForceUnlicensed(boolean) force_unlicensed}
     * flag off, removes the escape card and notifies the checker so the
     * license state is re-evaluated.
     */
    private void onDisableForceUnlicensedTap() {
        // The flag is cleared before the checker is notified, so the re-evaluation already sees
        // force-unlicensed off.
        if (licenseChecker == null) return;
        Log.i(TAG, "Disabling force_unlicensed via lock screen escape hatch");
        licenseChecker.setForceUnlicensed(false);
        // Nulling the field after removal keeps a second tap from removing the card again. Because
        // root is reused, the card does not return on later attaches.
        if (debugEscapeCard != null && debugEscapeCard.getParent() != null) {
            ((ViewGroup) debugEscapeCard.getParent()).removeView(debugEscapeCard);
            debugEscapeCard = null;
        }
        licenseChecker.notifyOfflineKeyChanged();
    }

    /** Runtime check that the installed APK is debuggable. */
    private boolean isDebuggableBuild() {
        try {
            // Reads FLAG_DEBUGGABLE from the installed application's flags at run time. Any
            // failure counts as not debuggable, which hides the card.
            return (context.getApplicationInfo().flags
                    & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isOnline() {
        try {
            // Uses the connected state of the active network. A missing service, no active network
            // or any thrown error counts as offline. The result only picks the status text; it
            // does not block either action.
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isHubLoggedIn() {
        try {
            // A null session manager or any failure inside it is treated as signed out.
            return hubSessionManager != null && hubSessionManager.isLoggedIn();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String hubEmail() {
        // Turns a null result or a failing lookup into an empty string, so callers can test
        // isEmpty without null checks.
        try {
            if (hubSessionManager == null) return "";
            String e = hubSessionManager.getUserEmail();
            return e != null ? e : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String buildDeviceInfoText() {
        // Falls back to "?" when the package lookup throws or reports no version name.
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (Throwable ignored) {}
        return context.getString(R.string.license_lock_device_info, version);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private TextView createPrimaryButton(String label) {
        // Shared style for the activate and hub buttons: an accent-filled, rounded, centered text
        // view with tap feedback. Each call creates its own drawable, so the two buttons do not
        // share background state.
        TextView btn = new TextView(context);
        btn.setText(label);
        btn.setTextColor(COLOR_TEXT);
        btn.setTextSize(DisplayUtils.sp(15));
        btn.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(btn);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_ACCENT);
        bg.setCornerRadius(dp(10));
        btn.setBackground(bg);
        btn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        DisplayUtils.applyTapFeedback(btn);
        return btn;
    }

    private int dp(int dp) {
        // Every pixel size in this class goes through this wrapper to DisplayUtils.dp.
        return DisplayUtils.dp(dp);
    }

}
