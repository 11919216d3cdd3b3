/*
 * Drives the tester flow end to end through MainActivity and its popup. Registration writes a
 * single record under app_tester_list, remote changes to its enabled flag hide or re-show the
 * popup, and usage updates reach the record. The permission stored in the file is cleared when the
 * accounts vanish, when the record is missing in a new process, or when the connection drops.
 */
package com.priribex.musicplayer.FirebaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.priribex.musicplayer.AppTestBase;
import com.priribex.musicplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppTesterListHelperTest extends AppTestBase {
    private static final String EMAIL = "tester@gmail.com";

    private static String storedEmail() {
        return AppTesterListHelper.GetPermissionDataFromFile().email;
    }

    @Test
    public void registeredTesterIsWatchedAndEnabledOrDisabledRemotely() {
        addAccounts(EMAIL);
        launchMainActivity();
        // With an account present and nothing stored, the popup invites registration.
        assertEquals(app.getString(R.string.tester_register), shownPopupText());
        clickPopupButton();
        // The first click registers, so the popup now shows the email as waiting. The second click
        // inserts again, and the check below shows one record remains.
        assertEquals(app.getString(R.string.tester_waiting, EMAIL), shownPopupText());
        clickPopupButton();

        DatabaseReference testerList = FirebaseDatabase.getInstance().getReference("app_tester_list");
        Map<?, ?> records = (Map<?, ?>) valueOf(testerList);
        assertEquals(1, records.size());
        DatabaseReference record = testerList.child((String) records.keySet().iterator().next());
        // The record joins the email, the OS and the app name with underscores.
        assertEquals(EMAIL + "_android_xplayer3d", valueOf(record.child("email_os_appname")));

        record.child("enabled").setValue(true);
        idle();
        // Enabling the record remotely closes the popup and stores the permission as enabled.
        assertNull(shownPopupText());
        assertTrue(AppTesterListHelper.GetPermissionDataFromFile().enabled);

        final List<Boolean[]> usageUpdates = new ArrayList<>();
        AppTesterListHelper.GetInstance().updateUsage(30, usageUpdates::add);
        idle();
        // Exactly one callback arrives, and the record's usage then holds 30.
        assertEquals(1, usageUpdates.size());
        assertEquals(30L, valueOf(record.child("usage")));

        record.child("enabled").setValue(false);
        idle();
        assertEquals(app.getString(R.string.tester_waiting, EMAIL), shownPopupText());

        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // With no accounts left on the device, the stored email reads as empty.
        assertEquals("", storedEmail());
    }

    @Test
    public void storedPermissionIsRevokedWhenItsRecordIsMissingOrTheConnectionIsLost() {
        addAccounts(EMAIL);
        launchMainActivity();
        clickPopupButton();
        assertEquals(EMAIL, storedEmail());

        resetProcess(); // a new process, whose database does not hold the record
        launchMainActivity();
        assertEquals("", storedEmail());
        assertEquals(app.getString(R.string.tester_register), shownPopupText());

        clickPopupButton();
        assertEquals(EMAIL, storedEmail());
        // Writing false to .info/connected acts as a lost connection in this test database.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(false);
        idle();
        assertEquals("", storedEmail());
        assertEquals(app.getString(R.string.tester_register), shownPopupText());

        clickPopupButton();
        // With the connection gone the insert is refused, so the toast asks for internet.
        assertEquals(app.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
    }
}
