/*
 * Static popup over MainActivity's player panel that asks the user to register as a tester. An
 * empty email means none is stored: the text invites registration and the button uses the first
 * Google account's name. Otherwise the text shows that email as waiting and the button sends it
 * again. The button inserts a record with enabled false and shows a toast when the insert is
 * refused.
 */
package com.priribex.musicplayer.UI;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.priribex.musicplayer.CommonClass;
import com.priribex.musicplayer.FirebaseHelper.AppTesterListHelper;
import com.priribex.musicplayer.MainActivity;
import com.priribex.musicplayer.R;

import priribex.library.Utility;

/** The popup over the player that asks to register as a tester, or tells that the registered email waits to be enabled. */
public class PanelTestingRegistration {
    private static PopupWindow popupWindow = null;

    public static void ShowInPopup(final String email) {
        // Without a live MainActivity there is no panel to anchor to, so nothing is shown.
        if(MainActivity.Instance == null)
            return;
        // Only one popup exists at a time, so any earlier one is closed first.
        ClosePopup();
        final View parent = MainActivity.Instance.panelAudioPlayer;
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_message, null);
        ((TextView) contentView.findViewById(R.id.textView_Message)).setText(email.isEmpty()
                ? parent.getContext().getString(R.string.tester_register)
                : parent.getContext().getString(R.string.tester_waiting, email));
        Button button = contentView.findViewById(R.id.button_Action);
        button.setText(R.string.register);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String testerEmail = email.isEmpty() ? CommonClass.GetGoogleAccounts()[0].name : email;
                // A false return from insert is treated as no connection, hence the
                // internet-required message.
                if(!AppTesterListHelper.GetInstance().insert(new AppTesterListHelper.Data(testerEmail, false), null))
                    Utility.ShowToastMessage(v.getContext().getString(R.string.internet_required), Toast.LENGTH_LONG);
            }
        });
        final PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow = popup;
        // Shown on a post so the panel can be attached first. A popup closed or replaced in the
        // meantime is skipped by the identity check.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if(popupWindow == popup)
                    popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
        });
    }

    public static void ClosePopup() {
        if(popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
        popupWindow = null;
    }
}
