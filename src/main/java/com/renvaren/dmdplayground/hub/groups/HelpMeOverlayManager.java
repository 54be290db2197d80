/*
 * Shows and hides the help alert on a root view, driven by the session's own needs-help flag. When
 * the flag turns on, it adds the flash layer and the draggable beacon and starts blinking the
 * camera torch; when it turns off, it removes them and stops the torch. install registers the
 * listener, onPause and onResume pause and restart the flash and torch, and destroy unregisters
 * and hides. Tapping the beacon opens a confirmation card; confirming calls setNeedsHelp(false).
 * View work is posted to a main-looper Handler.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.PipState;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.views.Dialogs;

import java.util.List;

public class HelpMeOverlayManager {

    private static final String TAG = "HelpMeOverlayMgr";
    /**
     * The on and off phases are 600 ms each, so one full blink takes 1200 ms.
     */
    private static final long TORCH_ON_MS = 600L;
    private static final long TORCH_OFF_MS = 600L;

    private final Context context;
    private final ViewGroup root;
    private final GroupSessionManager groupSessionManager;

    /**
     * View changes and torch toggles are posted here, so they run on the main thread whichever
     * thread calls in.
     */
    private final Handler mainHandler;

    private HelpMeFlashView flashView;
    private HelpMeBeaconView beaconView;

    private CameraManager cameraManager;
    private String torchCameraId;
    /**
     * torchOn mirrors the last setTorchMode call that succeeded. torchLoopActive gates the
     * self-rescheduling toggle.
     */
    private boolean torchOn = false;
    private boolean torchLoopActive = false;

    /**
     * Flips the torch, then reposts itself with the delay for the new state: after switching on it
     * waits TORCH_ON_MS, then switches off. Clearing torchLoopActive ends the chain at the next
     * run.
     */
    private final Runnable torchToggle = new Runnable() {
        @Override
        public void run() {
            if (!torchLoopActive) return;
            setTorchEnabled(!torchOn);
            mainHandler.postDelayed(this, torchOn ? TORCH_ON_MS : TORCH_OFF_MS);
        }
    };

    /**
     * Only the self help-state callback acts; the other session events are ignored.
     */
    private final GroupSessionManager.GroupSessionListener selfListener = new GroupSessionManager.GroupSessionListener() {
        @Override public void onMembersUpdated(List<HubGroupMember> members) {}
        @Override public void onDrawingsUpdated(List<HubGroupDrawing> drawings) {}
        @Override public void onGroupCleared() {}
        @Override public void onDeviceConflict(String conflict) {}
        @Override public void onActiveGpxUrlChanged(String url) {}

        @Override
        public void onSelfNeedsHelpChanged(boolean active) {
            Log.d(TAG, "self help state changed → " + active);
            if (active) showOverlays();
            else hideOverlays();
        }
    };

    public HelpMeOverlayManager(Context context, ViewGroup root, GroupSessionManager groupSessionManager) {
        this.context = context;
        this.root = root;
        this.groupSessionManager = groupSessionManager;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Any failure is only logged. It leaves torchCameraId, and possibly cameraManager, null,
        // and the torch loop then never starts.
        try {
            this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            this.torchCameraId = findFlashCameraId();
        } catch (Throwable t) {
            Log.w(TAG, "torch init failed: " + t.getMessage());
        }
    }

    /**
     * Call once after construction. Besides registering, it shows the overlays at once if help is
     * already active.
     */
    public void install() {
        if (groupSessionManager != null) {
            groupSessionManager.addListener(selfListener);
            if (groupSessionManager.isNeedsHelp()) {
                showOverlays();
            }
        }
    }

    /**
     * Restarts only the flash pulse and the torch, and only while help is still active. The
     * beacon's pulse follows attachment, not host resume.
     */
    public void onResume() {
        if (groupSessionManager != null && groupSessionManager.isNeedsHelp()) {
            if (flashView != null) flashView.onHostResumed();
            startTorchLoop();
        }
    }

    /**
     * Runs whether help is active or not; both calls do nothing when nothing is running.
     */
    public void onPause() {
        if (flashView != null) flashView.onHostPaused();
        stopTorchLoop();
    }

    public void destroy() {
        if (groupSessionManager != null) {
            groupSessionManager.removeListener(selfListener);
        }
        hideOverlays();
    }

    private void showOverlays() {
        // Nothing is shown in picture-in-picture mode or without a root.
        if (PipState.isInPipMode() || root == null) return;
        // The views are created once and reused across show/hide cycles. Each is re-added only
        // when it is not already under root, so repeated show calls add no duplicates.
        mainHandler.post(() -> {
            if (flashView == null) {
                flashView = new HelpMeFlashView(context);
            }
            if (flashView.getParent() != root) {
                detachSelf(flashView);
                // The flash layer is added before the beacon, so the beacon draws above it.
                root.addView(flashView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (beaconView == null) {
                beaconView = new HelpMeBeaconView(context);
                beaconView.setOnStopRequestedListener(this::onStopRequested);
            }
            if (beaconView.getParent() != root) {
                detachSelf(beaconView);
                int size = beaconView.viewSizePx();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = Gravity.NO_GRAVITY;
                root.addView(beaconView, lp);
                // Default: horizontally centered, 24dp from the top. A saved
                // position takes precedence in restorePosition.
                int defaultLeft = (root.getWidth() - size) / 2;
                int defaultTop = DisplayUtils.dp(24);
                beaconView.restorePosition(defaultLeft, defaultTop);
            }
            // Keeps the beacon above the flash layer and above any views added to root after it.
            beaconView.bringToFront();
            startTorchLoop();
        });
    }

    private void hideOverlays() {
        // Removes the views from whatever parent holds them but keeps the objects for the next
        // show.
        mainHandler.post(() -> {
            if (flashView != null && flashView.getParent() != null) {
                ((ViewGroup) flashView.getParent()).removeView(flashView);
            }
            if (beaconView != null && beaconView.getParent() != null) {
                ((ViewGroup) beaconView.getParent()).removeView(beaconView);
            }
            // stopTorchLoop also switches the torch off if the last toggle left it on.
            stopTorchLoop();
        });
    }

    private void detachSelf(View v) {
        if (v == null) return;
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) parent.removeView(v);
    }

    /**
     * A root that is not a FrameLayout cannot host the confirmation card, so the flag is cleared
     * at once without asking.
     */
    private void onStopRequested() {
        if (!(root instanceof FrameLayout)) {
            clearHelpFlag();
            return;
        }
        showStopConfirmDialog((FrameLayout) root);
    }

    // Full-screen scrim with a centered confirmation card, attached directly
    // to the root FrameLayout.
    private void showStopConfirmDialog(FrameLayout overlay) {
        FrameLayout dialog = new FrameLayout(context);
        dialog.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setBackgroundColor(Dialogs.overlayScrimColor());
        // Clickable and focusable, so the scrim absorbs taps and the beacon beneath cannot be
        // pressed again while the card is open.
        dialog.setClickable(true);
        dialog.setFocusable(true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.dp(28);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = Dialogs.overlayCardBackground();
        cardBg.setStroke(DisplayUtils.dp(2), 0xFFE53935);
        card.setBackground(cardBg);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        card.setMinimumWidth(DisplayUtils.dp(360));
        card.setLayoutParams(cardLp);

        TextView title = new TextView(context);
        title.setText(R.string.help_me_stop_confirm_title);
        title.setTextColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        title.setTextSize(DisplayUtils.sp(26));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(title);

        TextView msg = new TextView(context);
        msg.setText(R.string.help_me_stop_confirm_message);
        msg.setTextColor(AppTheme.dyn(0xCCFFFFFF, AppTheme.textSecondary()));
        msg.setTextSize(DisplayUtils.sp(18));
        msg.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(msg);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(DisplayUtils.dp(4), 1.0f);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.setMargins(0, DisplayUtils.dp(14), 0, DisplayUtils.dp(24));
        msg.setLayoutParams(msgLp);
        card.addView(msg);

        TextView yes = buildBigDialogButton(
                context.getString(R.string.help_me_stop_confirm_yes),
                0xFFE53935, 0xFFFFFFFF, false);
        // Removes the card first, then clears the flag.
        yes.setOnClickListener(v -> {
            dismissStopConfirmDialog(overlay, dialog);
            clearHelpFlag();
        });
        // This cast relies on buildBigDialogButton having set LinearLayout.LayoutParams.
        LinearLayout.LayoutParams yesLp = (LinearLayout.LayoutParams) yes.getLayoutParams();
        yesLp.setMargins(0, 0, 0, DisplayUtils.dp(12));
        yes.setLayoutParams(yesLp);
        card.addView(yes);

        // Outlined neutral button for the "keep help active" choice.
        TextView no = buildBigDialogButton(
                context.getString(R.string.help_me_stop_confirm_no),
                Color.TRANSPARENT, AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()), true);
        no.setOnClickListener(v -> dismissStopConfirmDialog(overlay, dialog));
        card.addView(no);

        dialog.addView(card);
        overlay.addView(dialog);
    }

    /**
     * For outline buttons fillColor is ignored; the background is transparent with a 2 dp stroke
     * in the text colour. Buttons fill the card's width and are at least 72 dp tall.
     */
    private TextView buildBigDialogButton(String text, int fillColor, int textColor, boolean outline) {
        TextView btn = new TextView(context);
        btn.setText(text);
        btn.setAllCaps(true);
        btn.setTextColor(textColor);
        btn.setTextSize(DisplayUtils.sp(22));
        btn.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(btn);
        btn.setGravity(Gravity.CENTER);
        btn.setMaxLines(1);
        btn.setPadding(DisplayUtils.dp(16), DisplayUtils.dp(22),
                DisplayUtils.dp(16), DisplayUtils.dp(22));
        btn.setMinHeight(DisplayUtils.dp(72));

        GradientDrawable bg = new GradientDrawable();
        if (outline) {
            bg.setColor(Color.TRANSPARENT);
            bg.setStroke(DisplayUtils.dp(2), textColor);
        } else {
            bg.setColor(fillColor);
        }
        bg.setCornerRadius(DisplayUtils.dp(12));
        btn.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(lp);
        btn.setClickable(true);
        btn.setFocusable(true);
        DisplayUtils.applyTapFeedback(btn);
        return btn;
    }

    private void dismissStopConfirmDialog(FrameLayout hostRoot, View scrim) {
        // Removes the scrim only while it is still a child of hostRoot, so a second tap on either
        // button does nothing.
        if (scrim == null || scrim.getParent() != hostRoot) return;
        hostRoot.removeView(scrim);
    }

    private void clearHelpFlag() {
        if (groupSessionManager == null) return;
        Log.i(TAG, "Clearing Help Me state via beacon tap");
        groupSessionManager.setNeedsHelp(false);
    }

    private void startTorchLoop() {
        // Prevents a second toggle chain, which would post the runnable twice and double the blink
        // rate.
        if (torchLoopActive) return;
        if (torchCameraId == null || cameraManager == null) return;
        torchLoopActive = true;
        // The first run of torchToggle then switches the torch on.
        torchOn = false;
        mainHandler.post(torchToggle);
    }

    private void stopTorchLoop() {
        torchLoopActive = false;
        mainHandler.removeCallbacks(torchToggle);
        if (torchOn) setTorchEnabled(false);
    }

    /**
     * torchOn changes only when setTorchMode succeeds. On failure the loop is halted, so a failing
     * camera is not retried every 600 ms.
     */
    private void setTorchEnabled(boolean on) {
        if (cameraManager == null || torchCameraId == null) return;
        try {
            cameraManager.setTorchMode(torchCameraId, on);
            torchOn = on;
        } catch (Throwable t) {
            Log.w(TAG, "torch toggle failed: " + t.getMessage());
            torchLoopActive = false;
            mainHandler.removeCallbacks(torchToggle);
        }
    }

    /**
     * Returns the id of the first camera in the list that reports flash availability. Returns null
     * when none does or when enumeration fails.
     */
    private String findFlashCameraId() {
        if (cameraManager == null) return null;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                Boolean flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    return id;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.w(TAG, "camera enumeration failed: " + e.getMessage());
        }
        return null;
    }
}
