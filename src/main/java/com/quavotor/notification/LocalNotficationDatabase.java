/*
 * Keeps scheduled notifications in memory in a SparseArray keyed by notification id. It persists
 * them in the NotificationPref shared preferences as a set of JSON strings made by
 * NotificationData.Serialize. The constructor loads the stored set, and AddNotification and
 * ClearNotification change only the in-memory array. Nothing reaches storage until Save writes the
 * whole set back. The same preferences hold the messaging token and an on/off toggle, which are
 * committed as soon as they are set.
 */
package com.quavotor.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public class LocalNotficationDatabase {
    private final static String APP_SHARED_PREFS = "NotificationPref";
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mSharedPrefsEditor;
    /**
     * Holds one entry per id: adding a notification whose id is already present replaces the
     * earlier entry.
     */
    private SparseArray<NotificationData> mNotifications;

    public LocalNotficationDatabase(Context context)
    {
        this.mSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
                Context.MODE_PRIVATE);
        this.mSharedPrefsEditor = this.mSharedPrefs.edit();

        // Loading here ensures mNotifications exists before any other method touches it.
        LoadNotifications();
    }

    public void AddNotification(NotificationData data) {
        if(data != null) {
            mNotifications.put(data.GetNotificationId(), data);
        }
    }

    public void SetToken(String token)
    {
        this.mSharedPrefsEditor.putString("token", token);
        this.mSharedPrefsEditor.commit();
    }

    public String GetToken(){
        return this.mSharedPrefs.getString("token","");
    }

    public boolean IsNotificationToggle(){
        // Defaults to true, so notifications count as on until false has been stored.
        return this.mSharedPrefs.getBoolean("notification_toggle", true);
    }

    public void SetNotificationToggle(boolean toggle){
        this.mSharedPrefsEditor.putBoolean("notification_toggle", toggle);
        this.mSharedPrefsEditor.commit();
    }

    public void ClearNotification(int notificationId) {
        mNotifications.delete(notificationId);
    }

    /**
     * Returns the entry with the smallest date, or null when empty. Only a strictly earlier date
     * replaces the current pick, so ties keep the lower id. Example: ids 1, 2, 3 with dates 500,
     * 300, 300 give id 2.
     */
    public NotificationData GetFirstNotification() {
        NotificationData notificationData = null;
        int size = mNotifications.size();
        for (int i=0; i<size; i++) {
            NotificationData val = mNotifications.valueAt(i);
            if (notificationData == null) {
                notificationData = val;
                continue;
            }
            if (notificationData.GetNotificationDate() > val.GetNotificationDate()) {
                notificationData = val;
            }
        }
        return notificationData;
    }

    /**
     * Rebuilds the array from storage, discarding in-memory changes not yet saved; entries that
     * fail to parse are skipped.
     */
    public void LoadNotifications() {
        Set<String> notifications = this.mSharedPrefs.getStringSet("notifications",new HashSet<String>());
        String[] serializedBundles = notifications.toArray(new String[notifications.size()]);

        mNotifications = new SparseArray<>();
        for (String serializedBundle: serializedBundles) {
            NotificationData n = NotificationData.UnSerialize(serializedBundle);
            if (n != null)
                mNotifications.put(n.GetNotificationId(), n);
        }
    }

    /**
     * Scans values for a matching id and returns null when none matches.
     */
    public NotificationData GetNotification(int notificationId) {
        int size = mNotifications.size();
        for (int i=0; i<size; i++) {
            NotificationData e = mNotifications.valueAt(i);
            if (e.GetNotificationId() == notificationId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Builds a fresh set and overwrites the stored one, so ids deleted in memory also vanish from
     * storage.
     */
    public void Save()
    {
        int size = mNotifications.size();
        Set<String> bundleSet = new HashSet<>(size);

        for (int i=0; i<size; i++) {
            NotificationData val = mNotifications.valueAt(i);
            bundleSet.add(val.Serialize());
        }

        this.mSharedPrefsEditor.putStringSet("notifications",bundleSet);
        this.mSharedPrefsEditor.commit();
    }
}
