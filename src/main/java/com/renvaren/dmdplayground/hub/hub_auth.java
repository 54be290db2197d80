/*
 * Builds the hub sign-in screen in code as one FrameLayout and rebuilds its whole view tree
 * whenever the mode, the theme or the back-arrow setting changes. The mode decides which fields
 * exist, and submit reads them, checks them locally, then calls the HubApiService method for that
 * mode with a callback. A busy flag, set before each request and cleared in every callback, blocks
 * the action button, the links and back until the reply comes. Success for sign in or register
 * goes to the AuthListener; errors and the reset reply appear in one status line under the fields.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.DmdEditText;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.BottomFadeScrollView;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * Hub sign-in screen.
 *
 * Three forms on one screen: sign in (email + password), create account (name, email, password,
 * confirm) and forgot password (email). Sign in and create account go through
 * {@link HubApiService#login} / {@link HubApiService#register}; a successful reply is handed to
 * the {@link AuthListener}, which stores the session. Forgot password shows the server's reply.
 */
public class hub_auth implements Themeable {

    /** Called on the main thread once the hub accepted a sign in or a new account. */
    public interface AuthListener {
        /**
         * Receives the tokens and user just as the AuthCallback got them; the screen clears its
         * busy state first and does not remove itself.
         */
        void onAuthSuccess(String token, String refreshToken, HubUser user);
    }

    /**
     * Chooses the fields: name and confirm exist only in REGISTER, password in every mode but
     * FORGOT, and email always.
     */
    private enum Mode { SIGN_IN, REGISTER, FORGOT }

    // ==================== Theme Colours ====================

    private int COLOR_BG;
    /**
     * Reloaded by loadThemeColors in the constructor and in applyTheme; views keep the colours
     * they were built with until buildContent runs again.
     */
    private int COLOR_TEXT;
    private int COLOR_TEXT_SECONDARY;
    private int COLOR_FIELD_BG;
    private int COLOR_ACCENT;
    private int COLOR_ERROR;

    private static final int COLOR_BUTTON = 0xFF00B4FF;

    // ==================== Fields ====================

    private final Context context;
    /**
     * May be null; submit then shows an error instead of sending anything.
     */
    private final HubApiService apiService;
    private final FrameLayout rootView;
    /**
     * May be null; a successful reply then only clears the busy state.
     */
    private AuthListener listener;

    /**
     * Starts on the sign-in form; only switchMode changes it, and each change rebuilds the view.
     */
    private Mode mode = Mode.SIGN_IN;
    private boolean backArrowVisible = true;
    /** True while a request is out; further taps on the action button are ignored. */
    private boolean busy;

    /**
     * These views are replaced on every buildContent; name, password and confirm are null when the
     * current mode has no such field, so code reading them must check the mode or null first.
     */
    private DmdEditText nameField;
    private DmdEditText emailField;
    private DmdEditText passwordField;
    private DmdEditText confirmField;
    private TextView statusText;
    private TextView actionButton;

    private void loadThemeColors() {
        COLOR_BG = AppTheme.dyn(0xFF1A1A2A, AppTheme.background());
        COLOR_TEXT = AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary());
        COLOR_TEXT_SECONDARY = AppTheme.dyn(0xB0FFFFFF, AppTheme.textSecondary());
        COLOR_FIELD_BG = AppTheme.dyn(0xFF1E1E2E, AppTheme.surface());
        COLOR_ACCENT = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_ERROR = AppTheme.dyn(0xFFEF4444, AppTheme.danger());
    }

    // ==================== Constructor ====================

    public hub_auth(Context context, HubApiService apiService) {
        this.context = context;
        this.apiService = apiService;
        // Colours must be loaded before buildContent, which reads them as it creates each view.
        loadThemeColors();

        rootView = new FrameLayout(context);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Touches on the screen must not reach the views under it.
        rootView.setClickable(true);

        buildContent();
    }

    @Override
    public void applyTheme() {
        // Reloading the colours alone would recolour nothing, since every view takes its colour
        // when created; the rebuild applies them while keeping the typed email and password.
        loadThemeColors();
        buildContent();
    }

    // ==================== Public API ====================

    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the header's back arrow. */
    public void setBackArrowVisible(boolean visible) {
        backArrowVisible = visible;
        buildContent();
    }

    public View getView() {
        // The same FrameLayout for the screen's whole life; rebuilds replace its children, not the
        // root, so a parent holding it stays valid.
        return rootView;
    }

    // ==================== Layout ====================

    /**
     * Rebuilds header and form for the current mode. Text typed into email and password is kept
     * across a rebuild.
     */
    private void buildContent() {
        // Read before removeAllViews, because the old fields are about to be dropped; on the first
        // build they are null and both texts start empty.
        String email = emailField != null ? emailField.getText().toString() : "";
        // The password carries over only from a form that has a password field: going from sign in
        // to FORGOT and back leaves it empty, since FORGOT sets passwordField to null.
        String password = passwordField != null ? passwordField.getText().toString() : "";

        // Drops every old view, so the status line with any message on it and the name and confirm
        // texts are lost on each rebuild.
        rootView.removeAllViews();
        rootView.setBackgroundColor(COLOR_BG);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(column);

        column.addView(createHeaderBar());

        ScrollView scroll = new BottomFadeScrollView(context);
        DisplayUtils.styleScrollbar(scroll);
        scroll.setFillViewport(true);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(scroll);

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(20), dp(24), dp(24));
        scroll.addView(form, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView intro = new TextView(context);
        intro.setText(introText());
        intro.setTextColor(COLOR_TEXT_SECONDARY);
        intro.setTextSize(DisplayUtils.sp(15));
        intro.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(intro);
        intro.setPadding(0, 0, 0, dp(12));
        form.addView(intro);

        // Cleared first so that a field left from an earlier mode cannot be read by submit in a
        // mode without it; emailField is not cleared because every mode recreates it.
        nameField = null;
        passwordField = null;
        confirmField = null;

        if (mode == Mode.REGISTER) {
            nameField = createField("Name", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            form.addView(nameField);
        }

        emailField = createField("Email", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(email);
        form.addView(emailField);

        if (mode != Mode.FORGOT) {
            passwordField = createField("Password", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setText(password);
            form.addView(passwordField);
        }

        if (mode == Mode.REGISTER) {
            confirmField = createField("Confirm password", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(confirmField);
        }

        statusText = new TextView(context);
        statusText.setTextColor(COLOR_ERROR);
        statusText.setTextSize(DisplayUtils.sp(14));
        statusText.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(statusText);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(8), 0, dp(8));
        statusText.setVisibility(View.GONE);
        form.addView(statusText);

        actionButton = StandardButton.create(context, actionLabel(), COLOR_BUTTON, v -> submit());
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(8);
        form.addView(actionButton, btnLp);

        // Links to the other forms.
        if (mode == Mode.SIGN_IN) {
            // Sign in links to both other forms, and those forms only link back, so every path
            // between forms passes through sign in.
            form.addView(createLink("Forgot password?", () -> switchMode(Mode.FORGOT)));
            form.addView(createLink("Create an account", () -> switchMode(Mode.REGISTER)));
        } else {
            form.addView(createLink("Back to sign in", () -> switchMode(Mode.SIGN_IN)));
        }
    }

    private LinearLayout createHeaderBar() {
        LinearLayout bar = new LinearLayout(context);
        PanelHeaderStyle.applyTo(bar);

        if (backArrowVisible) {
            ImageButton backBtn = new ImageButton(context);
            backBtn.setImageDrawable(DisplayUtils.createBackIconLeft(context));
            PanelHeaderStyle.styleBackButton(backBtn);
            backBtn.setOnClickListener(v -> onBack());
            bar.addView(backBtn);
        }

        TextView title = new TextView(context);
        title.setText(titleText());
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        title.setPadding(dp(12), 0, 0, 0);
        bar.addView(title);

        PanelHeaderStyle.reserveFloatingToggleSpace(bar);
        return bar;
    }

    /**
     * Each field gets its own rounded background in the current field colour, so a theme change
     * shows only after a rebuild.
     */
    private DmdEditText createField(String hint, int inputType) {
        DmdEditText field = new DmdEditText(context);
        field.setHint(hint);
        // Single line first: setSingleLine after a password input type would put back a
        // single-line transformation and show the password in clear.
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextColor(COLOR_TEXT);
        field.setHintTextColor(COLOR_TEXT_SECONDARY);
        field.setTextSize(DisplayUtils.sp(16));
        field.setTypeface(FontCache.getRegular(context));
        field.setPadding(dp(14), dp(12), dp(14), dp(12));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(COLOR_FIELD_BG);
        bg.setCornerRadius(dp(10));
        field.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        field.setLayoutParams(lp);
        return field;
    }

    private TextView createLink(String label, Runnable action) {
        TextView link = new TextView(context);
        link.setText(label);
        link.setTextColor(COLOR_ACCENT);
        link.setTextSize(DisplayUtils.sp(15));
        link.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(link);
        link.setGravity(Gravity.CENTER);
        link.setPadding(0, dp(14), 0, dp(4));
        link.setClickable(true);
        // Taps are dropped while a request is out, so the form cannot change under a pending
        // reply.
        link.setOnClickListener(v -> {
            if (!busy) action.run();
        });
        DisplayUtils.applyTapFeedback(link);
        return link;
    }

    /**
     * titleText, introText and actionLabel all switch on mode, so a new Mode needs a case in each
     * or it falls to the sign-in text.
     */
    private String titleText() {
        switch (mode) {
            case REGISTER: return "Create Account";
            case FORGOT: return "Forgot Password";
            default: return "Sign In";
        }
    }

    private String introText() {
        switch (mode) {
            case REGISTER: return "Create a hub account.";
            case FORGOT: return "Enter your email to receive a password reset link.";
            default: return "Sign in with your hub account.";
        }
    }

    private String actionLabel() {
        switch (mode) {
            case REGISTER: return "Create Account";
            case FORGOT: return "Send Reset Link";
            default: return "Sign In";
        }
    }

    // ==================== Actions ====================

    private void switchMode(Mode newMode) {
        mode = newMode;
        buildContent();
    }

    /**
     * Back from the register and forgot forms returns to sign in; on the sign-in form it closes
     * the screen by taking it off its parent.
     */
    private void onBack() {
        // Ignored while busy, so the screen cannot close or change form with a reply still due.
        if (busy) return;
        if (mode != Mode.SIGN_IN) {
            switchMode(Mode.SIGN_IN);
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    private void submit() {
        if (busy) return;
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String email = emailField.getText().toString().trim();
        // FORGOT has no password field, so the password is empty there and goes unused.
        String password = passwordField != null ? passwordField.getText().toString() : "";

        // Email is checked before the service, so an empty email reports the email problem even
        // when there is no service.
        if (email.isEmpty()) {
            showStatus("Please enter your email", true);
            return;
        }
        if (apiService == null) {
            showStatus("Hub service not available", true);
            return;
        }

        switch (mode) {
            case SIGN_IN:
                if (password.isEmpty()) {
                    showStatus("Please enter your password", true);
                    return;
                }
                // Busy is set only after every local check passes, so a failed check leaves the
                // form usable.
                setBusy(true);
                apiService.login(email, password, authCallback());
                break;

            case REGISTER:
                // nameField and confirmField exist in this mode because buildContent created them
                // for REGISTER.
                String name = nameField.getText().toString().trim();
                String confirm = confirmField.getText().toString();
                // With name "x", password "abc" and confirm "abd", this check passes and the next
                // one stops at the mismatch; that comparison is exact, case and spaces included.
                if (name.isEmpty() || password.isEmpty()) {
                    showStatus("Please fill in all fields", true);
                    return;
                }
                if (!password.equals(confirm)) {
                    showStatus("Passwords do not match", true);
                    return;
                }
                setBusy(true);
                apiService.register(name, email, password, confirm, authCallback());
                break;

            case FORGOT:
                setBusy(true);
                // This reply goes only to the status line; the listener is never called for a
                // reset request.
                apiService.forgotPassword(email, new HubApiService.SimpleCallback() {
                    @Override
                    public void onSuccess(String message) {
                        setBusy(false);
                        // A null or empty server message falls back to the fixed hint, shown in
                        // the accent colour because error is false.
                        showStatus(message != null && !message.isEmpty()
                                ? message : "Check your email for the reset link", false);
                    }

                    @Override
                    public void onError(String message) {
                        setBusy(false);
                        showStatus(errorText(message), true);
                    }
                });
                break;
        }
    }

    /**
     * Used by both sign in and register, with a new callback per request; each branch clears busy
     * before anything else, so the form is usable again whatever the listener does.
     */
    private HubApiService.AuthCallback authCallback() {
        return new HubApiService.AuthCallback() {
            @Override
            public void onSuccess(String accessToken, String refreshToken, HubUser user) {
                setBusy(false);
                if (listener != null) listener.onAuthSuccess(accessToken, refreshToken, user);
            }

            @Override
            public void onError(String message) {
                setBusy(false);
                // The listener is not told about failures; the user sees them only in the status
                // line.
                showStatus(errorText(message), true);
            }
        };
    }

    /**
     * Touches views, so it and the reply callbacks that call it must run on the main thread.
     */
    private void setBusy(boolean b) {
        busy = b;
        if (actionButton != null) {
            actionButton.setEnabled(!b);
            actionButton.setAlpha(b ? 0.5f : 1f);
            actionButton.setText(b ? "Please wait\u2026" : actionLabel());
        }
        // Starting a request hides the previous message; finishing leaves it hidden until
        // showStatus runs.
        if (b && statusText != null) statusText.setVisibility(View.GONE);
    }

    private void showStatus(String text, boolean error) {
        if (statusText == null) return;
        statusText.setText(text);
        statusText.setTextColor(error ? COLOR_ERROR : COLOR_ACCENT);
        statusText.setVisibility(View.VISIBLE);
    }

    /** The api passes exception messages through, which may be null. */
    private static String errorText(String message) {
        // An empty message is treated like null and gives "Request failed".
        return message != null && !message.isEmpty() ? message : "Request failed";
    }

    private int dp(int dp) {
        return DisplayUtils.dp(dp);
    }
}
