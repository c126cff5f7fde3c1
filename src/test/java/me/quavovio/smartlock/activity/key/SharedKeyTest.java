package me.quavovio.smartlock.activity.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ToggleButton;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.app.LaunchSelectorActivity;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.lock.EditSharedKeyActivity;
import me.quavovio.smartlock.activity.lock.KeyShareApprovalActivity;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;

/**
 * Shared keys between two phones: the owner's and a guest's. Both run in this one JVM, so the
 * test swaps what the app keeps per phone (Phones): its shared preferences, its database and the
 * key store's entries, then starts the app's process afresh on the other phone's state. The
 * screen is a phone's of today, tall enough for the home screen's message under its buttons.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SharedKeyTest {

    private LockStandIn mLock;

    @After
    public void stopLock() {
        mLock.stop();
    }

    @Test
    public void aGuestJoinsByTheLinkIsApprovedAndUnlocks() throws Exception {
        AppDriver owner = ownerAtHome("olivia@example.com", "S01-1B1C1D1");

        // The owner makes a shared key with no term of validity.
        owner.tap("button_share_shortcut");
        owner.tap("toolbar_button_make_f1");

        AppDriver guest = shareJoinAndApprove(owner, "gus@example.com", "gus");
        assertTrue(mLock.isLocked());
        guest.hold("lock_button_group_unlock_imagebutton", 1500);
        assertFalse(guest.describe(), mLock.isLocked());
    }

    @Test
    public void aKeyOutsideItsTermOfValidityIsRefused() throws Exception {
        AppDriver owner = ownerAtHome("oscar@example.com", "S01-2B2C2D2");

        // The owner makes a shared key for every week on the day before today, all day.
        owner.tap("button_share_shortcut");
        owner.tap("toggle_term_of_validity");
        if (!owner.find("toggle_repeat_allday", ToggleButton.class).isChecked()) {
            owner.tap("toggle_repeat_allday");
        }
        owner.tap("layout_repeat");
        owner.tap("layout_repeat_everyweek");
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        for (int day = 0; day < days.length; day++) {
            boolean chosen = owner.current().findViewById(owner.current().getResources().getIdentifier(
                    "chk_repeat_" + days[day], "id", owner.current().getPackageName())).getVisibility() == View.VISIBLE;
            if (chosen != (day == yesterday.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)) {
                owner.tap("layout_repeat_" + days[day]);
            }
        }
        owner.tap("toolbar_button_complete");
        owner.tap("toolbar_button_make_f1");

        AppDriver guest = shareJoinAndApprove(owner, "gina@example.com", "gina");
        // LockSliderFragment checks the key's term of validity and shows why it refuses.
        Application context = RuntimeEnvironment.getApplication();
        assertTrue(guest.describe(), guest.shows(context.getString(R.string.string_522)));
        guest.hold("lock_button_group_unlock_imagebutton", 1500);
        assertTrue(mLock.isLocked());
    }

    /**
     * From the shared key just made on the owner's phone: its link, a second phone with a new
     * account that opens the link and asks for the key, the owner's approval, then the app started
     * again on the second phone, at its home screen.
     */
    private AppDriver shareJoinAndApprove(AppDriver owner, String guestMail, String guestName) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        assertEquals(EditSharedKeyActivity.class, owner.current().getClass());
        String link = shareLink(owner);

        // A second phone: a new account, then the link opened from a browser.
        Phones phones = new Phones();
        phones.switchTo("guest");
        Flows.signUp(guestMail);
        AppDriver guest = join(link);
        assertEquals(HomeActivity.class, guest.current().getClass());
        assertTrue(guest.describe(), guest.shows(context.getString(R.string.string_244)));

        // The owner finds the request among the shared key's members and approves it.
        phones.switchTo("owner");
        owner.back();
        owner.tap("Garden gate");
        owner.tap(keyName(context));
        owner.tap("button_member_tab_a3");
        owner.tap(guestName);
        assertEquals(KeyShareApprovalActivity.class, owner.current().getClass());
        owner.tap("a0_button_accept");
        assertEquals(EditSharedKeyActivity.class, owner.current().getClass());

        // The app starts again on the second phone: the issued key is there.
        phones.switchTo("guest");
        guest = AppDriver.launch();
        guest.settle();
        assertEquals(HomeActivity.class, guest.current().getClass());
        return guest;
    }

    /** A new account that registers and sets up a new lock, "Garden gate"; on the home screen. */
    private AppDriver ownerAtHome(String mail, String serial) throws Exception {
        mLock = Flows.newLock(serial);
        return Flows.atHome(mail, mLock, "Garden gate");
    }

    /** The default name of a key made today. */
    private static String keyName(Application context) {
        return context.getString(R.string.string_199, DateFormat.format("yyyy/MM/dd", Calendar.getInstance()));
    }

    /** Taps the shared key's send button and reads the link from the message that the app sends. */
    private static String shareLink(AppDriver app) {
        app.tap("button_member_tab_a3");
        app.find("button_message_a3_member", View.class).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Opens the link as a browser does: the server's page answers with a redirect, and the page it
     * names opens the app through the manifest's filter.
     */
    private static AppDriver join(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();

        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity takes " + location, resolved);
        assertEquals(LaunchSelectorActivity.class.getName(), resolved.activityInfo.name);
        intent.setClassName(context, resolved.activityInfo.name);

        AppDriver app = new AppDriver();
        app.start(intent);
        app.settle();
        return app;
    }

    /**
     * The phones that share this JVM. What the app keeps per phone (its shared preferences, its
     * database file, the key store's entries) is put aside for the phone left and put back for
     * the phone taken up; then the app's process starts again, as on that phone.
     */
    private static final class Phones {
        private final Map<String, Map<String, Map<String, ?>>> mPreferences = new HashMap<>();
        private final Map<String, Map<String, KeyPair>> mKeys = new HashMap<>();
        private final File mStore;
        private String mCurrent = "owner";

        Phones() throws Exception {
            mStore = File.createTempFile("phones", "");
            mStore.delete();
            mStore.mkdirs();
        }

        void switchTo(String phone) throws Exception {
            Application context = RuntimeEnvironment.getApplication();

            // Shared preferences, through their own interface (they are cached in memory).
            Map<String, Map<String, ?>> preferences = new HashMap<>();
            File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName().replaceFirst("\\.xml$", "");
                    SharedPreferences shared = context.getSharedPreferences(name, 0);
                    preferences.put(name, new HashMap<>(shared.getAll()));
                    shared.edit().clear().commit();
                }
            }
            mPreferences.put(mCurrent, preferences);
            Map<String, Map<String, ?>> next = mPreferences.get(phone);
            if (next != null) {
                for (Map.Entry<String, Map<String, ?>> file : next.entrySet()) {
                    SharedPreferences.Editor editor = context.getSharedPreferences(file.getKey(), 0).edit();
                    for (Map.Entry<String, ?> entry : file.getValue().entrySet()) {
                        put(editor, entry.getKey(), entry.getValue());
                    }
                    editor.commit();
                }
            }

            // The database: the provider closes it, its files move aside, the next query opens
            // the other phone's.
            ContentProviderClient client = context.getContentResolver()
                    .acquireContentProviderClient(SmartLockContract.AUTHORITY);
            ContentProvider provider = client.getLocalContentProvider();
            Field helper = provider.getClass().getDeclaredField("mSQLiteOpenHelper");
            helper.setAccessible(true);
            ((android.database.sqlite.SQLiteOpenHelper) helper.get(provider)).close();
            client.close();
            File database = context.getDatabasePath("smartlock.db");
            for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) {
                File file = new File(database.getPath() + suffix);
                File aside = new File(mStore, mCurrent + "-" + file.getName());
                if (file.exists() && !file.renameTo(aside)) {
                    throw new IllegalStateException("cannot move " + file);
                }
                File back = new File(mStore, phone + "-" + file.getName());
                if (back.exists() && !back.renameTo(file)) {
                    throw new IllegalStateException("cannot move " + back);
                }
            }

            // The key store's entries (the stand-in's, outside the app's class loader).
            Map<String, KeyPair> entries = keyStoreEntries();
            mKeys.put(mCurrent, new HashMap<>(entries));
            entries.clear();
            if (mKeys.containsKey(phone)) {
                entries.putAll(mKeys.get(phone));
            }

            mCurrent = phone;
            // The app's process starts again: a new communicator with this phone's keys.
            ((SmartLockApp) context).onCreate();
        }

        @SuppressWarnings("unchecked")
        private static Map<String, KeyPair> keyStoreEntries() throws Exception {
            Class<?> provider = KeyStore.getInstance("AndroidKeyStore").getProvider().getClass();
            Field entries = provider.getDeclaredField("ENTRIES");
            entries.setAccessible(true);
            return (Map<String, KeyPair>) entries.get(null);
        }

        @SuppressWarnings("unchecked")
        private static void put(SharedPreferences.Editor editor, String key, Object value) {
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            }
        }
    }
}
