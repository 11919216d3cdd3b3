/*
 * Singleton popup that blocks use of the app in one of two modes. setContents records the mode and
 * an extra message and refreshes a popup that already exists. show builds the popup from
 * panel_message and posts its display to the parent's queue. The action button either restarts
 * registration or starts the purchase flow through TrialInAppPurchase. Success dismisses the popup
 * and failure shows the error message. After dismiss, the next show builds a new popup.
 */
package com.priribex.musicplayer.UI;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priribex.musicplayer.IAPUtill.Purchase;
import com.priribex.musicplayer.R;
import com.priribex.musicplayer.TrialInAppPurchase;

/** The popup that stops the app: registration failed (Register), or trial over or app blocked (Buy). */
public class PanelRegistration {
    public enum UiMode {TrialPeriodOrAppBlocked, RegistrationFailed}

    private static PanelRegistration Instance = null;
    public static PanelRegistration GetInstance() {
        if(Instance == null)
            Instance = new PanelRegistration();
        return Instance;
    }

    /**
     * These defaults apply when show runs before any setContents: the registration-failed text
     * with no extra message.
     */
    private UiMode uiMode = UiMode.RegistrationFailed;
    private String message = "";
    private PopupWindow popupWindow = null;
    /**
     * Kept from show so the purchase flow can take its Activity from the parent's context.
     */
    private View parent = null;

    private PanelRegistration() {}

    public void setContents(UiMode uiMode, String message) {
        this.uiMode = uiMode;
        this.message = message;
        if(popupWindow != null)
            updateContents();
    }

    /** Shows the popup centred over the parent's window, once however often it is called. */
    public void show(final View parent) {
        // A popup that is built but still waiting for its posted display is not yet showing. A
        // second call in that gap builds a replacement, and the identity check below leaves the
        // older popup undisplayed.
        if(popupWindow != null && popupWindow.isShowing())
            return;
        this.parent = parent;
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_message, null);
        contentView.findViewById(R.id.button_Action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });
        final PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow = popup;
        updateContents();
        // Display is posted so the parent can be attached to a window first. The identity check
        // skips a popup that was dismissed or replaced before the post ran.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if(popupWindow == popup && !popup.isShowing())
                    popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
        });
    }

    public void dismiss() {
        if(popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
        popupWindow = null;
    }

    private void updateContents() {
        View contentView = popupWindow.getContentView();
        // Example: RegistrationFailed with message "timeout" shows the registration-failed string,
        // a newline, then "timeout". A null or empty message shows the string alone.
        String text = contentView.getContext().getString(uiMode == UiMode.RegistrationFailed ? R.string.registration_failed : R.string.trial_over_or_blocked);
        ((TextView) contentView.findViewById(R.id.textView_Message)).setText(message == null || message.isEmpty() ? text : text + "\n" + message);
        ((Button) contentView.findViewById(R.id.button_Action)).setText(uiMode == UiMode.RegistrationFailed ? R.string.register : R.string.buy);
    }

    private void onActionClicked() {
        final TrialInAppPurchase trialInAppPurchase = TrialInAppPurchase.GetInstance();
        if(uiMode == UiMode.RegistrationFailed) {
            trialInAppPurchase.startRegistrationProcess(new TrialInAppPurchase.RegistrationListener() {
                @Override
                public void OnStarted() {}

                @Override
                public void OnCompleted() {
                    dismiss();
                    // After success the popup closes and isStopTheApp(true) is called again.
                    trialInAppPurchase.isStopTheApp(true);
                }

                @Override
                public void OnError(ErrorType et, Exception e) {
                    // The popup stays in the same mode with the exception's message, so the user
                    // can press Register again; a null message shows the base text alone.
                    setContents(UiMode.RegistrationFailed, e.getMessage());
                }
            });
        }
        else {
            // The parent's context must be an Activity, because the purchase screen is started
            // from one.
            trialInAppPurchase.startPurchaseFlow((Activity) parent.getContext(), new TrialInAppPurchase.PurchaseFlowListener() {
                @Override
                public void OnComplete(Purchase purchase) {
                    dismiss();
                }

                @Override
                public void OnError(Exception ex) {
                    setContents(UiMode.TrialPeriodOrAppBlocked, ex.getMessage());
                }
            });
        }
    }
}
