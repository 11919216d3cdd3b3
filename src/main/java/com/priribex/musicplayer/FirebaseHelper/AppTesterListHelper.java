/*
 * Gates playback on a tester list held in Firebase Realtime Database, with the last known
 * permission kept in a padded local file. StartProcessingPermissionData watches the connection
 * state. When online it looks up the record for the cached email by the combined email_os_appname
 * key and attaches the shared valueEventListener to each match. That listener rewrites the file
 * and opens or closes the registration popup. When the record is missing, or offline past a fixed
 * cutoff, the file is deleted, playback stops and the popup is shown. insert and updateUsage do
 * nothing until the connection flag turns true, so StartProcessingPermissionData must run first.
 */
package com.priribex.musicplayer.FirebaseHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.priribex.musicplayer.CommonClass;
import com.priribex.musicplayer.Engine;
import com.priribex.musicplayer.MainActivity;
import com.priribex.musicplayer.UI.OperationCompleteListener;
import com.priribex.musicplayer.UI.PanelTestingRegistration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import priribex.library.Utility;

public class AppTesterListHelper {
    /**
     * Points at the app_tester_list node; every query, listener and write in this class goes
     * through it.
     */
    private final DatabaseReference databaseReference;
    /**
     * Mirrors the .info/connected flag and is written only by the listeners in
     * StartProcessingPermissionData; insert and updateUsage return false while it is false.
     */
    private boolean connected;
    /**
     * Created on first use by GetInstance and shared by the static callbacks, which reach the
     * instance's reference, flag and listener through it.
     */
    private static AppTesterListHelper Instance = null;
    private final static String EntryName = "app_tester_list";
    public static AppTesterListHelperInterface listener = null;

    private AppTesterListHelper() {
        databaseReference = FirebaseDatabase.getInstance().getReference(EntryName);
        connected = false;
    }

    public static AppTesterListHelper GetInstance() {
        if (Instance == null) {
            Instance = new AppTesterListHelper();
        }
        return Instance;
    }

    /**
     * The listener stays registered, so the whole lookup runs again each time the connection state
     * changes, including after every reconnect.
     */
    public static void StartProcessingPermissionData() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final AppTesterListHelper helper = AppTesterListHelper.GetInstance();
                helper.connected = snapshot.getValue(Boolean.class);
                if (helper.connected) {
                    PermissionData permissionData = GetPermissionDataFromFile();
                    // An empty email covers a missing file, an unreadable file and an email that
                    // is not a device account, because GetPermissionDataFromFile returns ("",
                    // false) in each of these cases.
                    if (permissionData.email.length() > 0) {
                        final Data appTesterListHelperData = new Data(permissionData.email, permissionData.enabled);
                        // Matching on the combined key means a record counts only when the
                        // lower-cased email, OS and app name all agree.
                        helper.databaseReference.orderByChild("email_os_appname").equalTo(appTesterListHelperData.email_os_appname).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getChildrenCount() == 0) { // No record found. No permission.
                                    File file = GetPermissionFile();
                                    // Once the file is gone, later reads return an empty email, so
                                    // the next online check goes straight to the popup.
                                    file.delete();
                                    Engine.GetInstance().pause(false, null);
                                    Engine.GetInstance().stopAmbientSound();
                                    if (MainActivity.Instance != null) {
                                        PanelTestingRegistration.ShowInPopup("");
                                    }
                                } else {
                                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                                        // Attaching the shared listener to each matching record
                                        // makes later server edits to its enabled flag reach the
                                        // device as they happen.
                                        helper.databaseReference.child(data.getKey()).addValueEventListener(helper.valueEventListener);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } else {
                        if (MainActivity.Instance != null) {
                            PanelTestingRegistration.ShowInPopup("");
                        }
                    }
                } else {
                    // Offline branch: access is revoked as for a missing record once the current
                    // time passes a fixed calendar cutoff, without reading the file; the calendar
                    // keeps today's time of day.
                    Date date = new Date();
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.set(Calendar.DATE, 28);
                    calendar.set(Calendar.MONTH, Calendar.MAY);
                    calendar.set(Calendar.YEAR, 2017);
                    if (date.after(calendar.getTime())) {
                        File file = GetPermissionFile();
                        file.delete();
                        Engine.GetInstance().pause(false, null);
                        Engine.GetInstance().stopAmbientSound();
                        PanelTestingRegistration.ShowInPopup("");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                AppTesterListHelper helper = AppTesterListHelper.GetInstance();
                // A cancelled connection listener is treated as offline, which blocks insert and
                // updateUsage.
                helper.connected = false;
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns false at once when offline; otherwise returns true right away and reports the
     * outcome later through the callback.
     */
    public boolean insert(final Data data, final OperationCompleteListener operationCompleteListener) {
        if (connected) {
            databaseReference.orderByChild("email_os_appname").equalTo(data.email_os_appname).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A record is created only when none exists for the key, so registering the
                    // same email twice does not add a duplicate.
                    if (dataSnapshot.getChildrenCount() == 0) {
                        // push() gives a new unique child key. The listener is attached before
                        // setValue, so it also sees the record this write creates and caches the
                        // permission.
                        data.rowid = databaseReference.push().getKey();
                        databaseReference.child(data.rowid).addValueEventListener(valueEventListener);
                        databaseReference.child(data.rowid).setValue(data);
                    } else {
                        for (DataSnapshot iter : dataSnapshot.getChildren()) {
                            databaseReference.child(iter.getKey()).addValueEventListener(valueEventListener);
                        }
                    }
                    // Reports true both when a record was created and when one already existed.
                    if (operationCompleteListener != null) {
                        operationCompleteListener.OnOperationCompleted(true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (operationCompleteListener != null) {
                        operationCompleteListener.OnOperationCompleted(false);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Adds timeToAdd to the stored usage of the cached email's record. For example, a stored usage
     * of 120 with timeToAdd 30 writes 150. Returns false when offline or when no email is cached.
     */
    public boolean updateUsage(final int timeToAdd, final OperationCompleteListener operationCompleteListener) {
        if (connected) {
            PermissionData permissionData = GetPermissionDataFromFile();
            if (permissionData.email.length() != 0) {
                final Data data = new Data(permissionData.email, permissionData.enabled);
                databaseReference.orderByChild("email_os_appname").equalTo(data.email_os_appname).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot iter : dataSnapshot.getChildren()) {
                                Data d = iter.getValue(Data.class);
                                data.usage = d.usage + timeToAdd;
                                // setValue replaces the whole record with data, so the enabled
                                // value written back comes from the local file, not from the
                                // server's copy.
                                databaseReference.child(iter.getKey()).setValue(data);
                                if (operationCompleteListener != null) {
                                    operationCompleteListener.OnOperationCompleted(null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by every attached record. On each change it refreshes the file. When enabled it
     * closes the popup; when disabled it stops playback and shows the popup with the email filled
     * in.
     */
    private ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String email = (String) dataSnapshot.child("email").getValue();
            boolean enabled = (Boolean) dataSnapshot.child("enabled").getValue();

            // Records whose email is not an account on this device are ignored, and the file is
            // left unchanged.
            if (CommonClass.IsEmailAddressFoundInDevice(email)) {
                CreatePermissionFile(new PermissionData(email, enabled));
                if (enabled) {
                    PanelTestingRegistration.ClosePopup();
                } else {
                    Engine.GetInstance().pause(false, null);
                    Engine.GetInstance().stopAmbientSound();
                    if (MainActivity.Instance != null) {
                        PanelTestingRegistration.ShowInPopup(email);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * GetPermissionDataFromFile builds this same path itself, so renaming the file means changing
     * both places.
     */
    private static File GetPermissionFile() {
        return new File(Utility.getContext().getFilesDir(), "permission.abc");
    }

    /**
     * Layout: 50 random ints (200 bytes), then the email via writeUTF (a 2-byte length followed by
     * modified UTF-8), one boolean byte, and 50 more random ints. Any existing file is replaced.
     * An I/O error is logged and returns false.
     */
    private static boolean CreatePermissionFile(PermissionData permissionData) {
        DataOutputStream dataOutputStream = null;
        try {
            File file = GetPermissionFile();
            if (file.exists()) {
                file.delete();
            }
            dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            // Seeded from the current time, so the padding differs on every write while the fields
            // between it keep the same offsets.
            Random random = new Random(System.currentTimeMillis());
            for (int i = 0; i < 50; i++) {
                dataOutputStream.writeInt(random.nextInt());
            }
            dataOutputStream.writeUTF(permissionData.email);
            dataOutputStream.writeBoolean(permissionData.enabled);
            for (int i = 0; i < 50; i++) {
                dataOutputStream.writeInt(random.nextInt());
            }
            return true;
        } catch (Exception e) {
            // The empty anonymous classes exist only to obtain the enclosing class and method
            // names for the log tag.
            Utility.Print(e, true, String.format("%s.%s", new Object() {
            }.getClass().getEnclosingClass().getName(), new Object() {
            }.getClass().getEnclosingMethod().getName()));
            return false;
        } finally {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns ("", false) when the file is absent, cannot be read, or holds an email that is not a
     * device account, so callers only need to test the email's length.
     */
    public static PermissionData GetPermissionDataFromFile() {
        DataInputStream dataInputStream = null;
        try {
            File file = new File(Utility.getContext().getFilesDir(), "permission.abc");
            if (!file.exists()) {
                return new PermissionData("", false);
            }
            CommonClass.GetGoogleAccounts();
            dataInputStream = new DataInputStream(new FileInputStream(file));
            // Skip the 50 random padding ints written before the email
            dataInputStream.skipBytes(200);
            // readUTF consumes the 2-byte length prefix written by writeUTF, which leaves the
            // stream positioned on the enabled byte.
            String email = dataInputStream.readUTF();
            if (CommonClass.IsEmailAddressFoundInDevice(email)) {
                // enabled is read only after the email passes the account check; otherwise it
                // stays false.
                return new PermissionData(email, dataInputStream.readBoolean());
            } else {
                return new PermissionData("", false);
            }
        } catch (Exception e) {
            Utility.Print(e, true, String.format("%s.%s", new Object() {
            }.getClass().getEnclosingClass().getName(), new Object() {
            }.getClass().getEnclosingMethod().getName()));
            return new PermissionData("", false);
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public interface AppTesterListHelperInterface {
        void OnPermissionDataChanged();
    }

    /**
     * Shape of each stored record. IgnoreExtraProperties lets reads skip server fields not
     * declared here. Exclude keeps rowid out of the record, because the child key already holds
     * it.
     */
    @IgnoreExtraProperties
    public static class Data {
        @Exclude
        public String rowid;
        public String email;
        public final String os;
        public final String appName;
        public boolean enabled;
        public int usage;
        public String email_os_appname;

        /**
         * No-argument constructor that Firebase uses when mapping snapshots, as in
         * getValue(Data.class) in updateUsage.
         */
        public Data() {
            rowid = "";
            email = "";
            os = "Android";
            appName = "XPlayer3D";
            enabled = false;
            usage = 0;
            email_os_appname = "";
        }

        public Data(String email, boolean enabled) {
            this.rowid = "";
            this.email = "";
            this.os = "Android";
            this.appName = "XPlayer3D";
            this.enabled = false;
            this.usage = 0;
            this.email_os_appname = "";
            this.email = email;
            this.enabled = enabled;
            this.email_os_appname = email.toLowerCase() + "_" + this.os.toLowerCase() + "_" + this.appName.toLowerCase();
        }
    }

    /**
     * In-memory form of the permission file's two fields; an empty email stands for "no permission
     * known".
     */
    public static class PermissionData {
        public String email;
        public boolean enabled;

        public PermissionData(String email, boolean enabled) {
            this.email = "";
            this.enabled = false;
            this.email = email;
            this.enabled = enabled;
        }
    }
}
