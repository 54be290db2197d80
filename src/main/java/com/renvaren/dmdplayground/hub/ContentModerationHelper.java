/*
 * Shows the moderation dialogs for a piece of content: a two-item menu, a report dialog with a
 * single-choice reason, and a block confirmation. The chosen action is sent through a static
 * HubApiService, which must be set with setApiService before any dialog button is pressed. Results
 * are shown as toasts through DMDApplication.popToast. Blocking also runs an optional caller
 * callback, but only after the server confirms success.
 */
package com.renvaren.dmdplayground.hub;

import android.app.AlertDialog;
import android.content.Context;

import com.renvaren.dmdplayground.DMDApplication;

public class ContentModerationHelper {
    
    private static final int COLOR_BG = 0xFF1C1C2E;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xB3FFFFFF;
    private static final int COLOR_ACCENT = 0xFF00B4FF;
    private static final int COLOR_RED = 0xFFEF4444;
    
    private static HubApiService apiService;
    
    public static void setApiService(HubApiService api) {
        apiService = api;
    }
    
    public static void showContentMenu(Context context, String contentType, String contentId, 
                                       String contentUserId, String contentUserName, boolean isOwnContent,
                                       Runnable onBlock) {
        // No menu is shown for the user's own content, so onBlock is never run in that case.
        if (isOwnContent) return;
        
        String[] options = { "Report Content", "Block " + contentUserName };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog);
        builder.setItems(options, (dialog, which) -> {
            // which is the tapped item's index in options: 0 is report, 1 is block.
            if (which == 0) {
                showReportDialog(context, contentType, contentId);
            } else if (which == 1) {
                showBlockDialog(context, contentUserId, contentUserName, onBlock);
            }
        });
        builder.show();
    }
    
    /**
     * Display labels that match REPORT_REASON_KEYS position by position, 7 each. Both arrays must
     * change together, because the chosen index is used to look up the key.
     */
    private static final String[] REPORT_REASONS = {
        "Inappropriate Content",
        "Spam or Advertising",
        "Copyright Violation",
        "Misinformation",
        "Offensive or Hateful",
        "Harassment or Bullying",
        "Other"
    };
    
    private static final String[] REPORT_REASON_KEYS = {
        "inappropriate", "spam", "copyright", "misinformation", "offensive", "harassment", "other"
    };
    
    public static void showReportDialog(final Context context, final String contentType, final String contentId) {
        // A one-element array, because the choice listener lambda needs a mutable holder. -1 means
        // nothing has been picked yet.
        final int[] selectedReason = { -1 };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog);
        builder.setTitle("Report Content");
        builder.setSingleChoiceItems(REPORT_REASONS, -1, (dialog, which) -> selectedReason[0] = which);
        builder.setPositiveButton("Submit", (dialog, which) -> {
            // Submitting with no reason shows a toast, and the dialog closes anyway, as
            // AlertDialog buttons do by default.
            if (selectedReason[0] < 0) {
                DMDApplication.popToast("Please select a reason");
                return;
            }
            
            // For example, picking "Spam or Advertising" (index 1) sends the key "spam". The
            // details argument is always empty.
            String reason = REPORT_REASON_KEYS[selectedReason[0]];
            apiService.reportContent(contentType, contentId, reason, "", new HubApiService.SimpleCallback() {
                @Override
                public void onSuccess(String message) {
                    DMDApplication.popToast("Report submitted. Thank you!");
                }
                @Override
                public void onError(String error) {
                    // The server's error text is shown when there is any. A null or empty error
                    // falls back to a generic message.
                    DMDApplication.popToast(error != null && !error.isEmpty() ? error : "Failed to submit report");
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    public static void showBlockDialog(final Context context, final String userId, final String userName, final Runnable onBlocked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog);
        builder.setTitle("Block " + userName + "?");
        builder.setMessage("They won't be able to see your content and you won't see theirs. They won't be notified.");
        builder.setPositiveButton("Block", (dialog, which) -> {
            apiService.blockUser(userId, "User blocked from app", new HubApiService.SimpleCallback() {
                @Override
                public void onSuccess(String message) {
                    DMDApplication.popToast(userName + " has been blocked");
                    // onBlocked runs only on success, so the caller can hide the blocked user's
                    // content after the server has accepted the block.
                    if (onBlocked != null) onBlocked.run();
                }
                @Override
                public void onError(String error) {
                    DMDApplication.popToast("Failed to block user");
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
