/*
 * The phones that the start and the tests run in this one JVM, for the paths that take two
 * (a shared key's owner and its guest). The first is called "owner". What the app keeps per
 * phone (its shared preferences, its databases, the key store stand-in's entries) is put
 * aside for the phone left and put back for the phone taken up; then the app's process starts
 * again, as on that phone. AppDriver.phone swaps the screens with them.
 */
package standin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Phones {
    private final Map<String, Map<String, Map<String, ?>>> mPreferences = new HashMap<>();
    private final Map<String, Map<String, KeyPair>> mKeys = new HashMap<>();
    private final File mStore;
    private String mCurrent = "owner";

    public Phones() throws Exception {
        mStore = File.createTempFile("phones", "");
        mStore.delete();
        mStore.mkdirs();
    }

    /** The phone taken up now. */
    public String current() {
        return mCurrent;
    }

    /**
     * Unlike a real restart of the app's process, only Application.onCreate runs again at the end,
     * on the same instance; static fields and other live objects keep their values across phones.
     */
    public void switchTo(String phone) throws Exception {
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

        // The databases: the app's providers close theirs, the files move aside, the next query
        // opens the other phone's.
        ProviderInfo[] providers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            ContentProviderClient client = context.getContentResolver()
                    .acquireContentProviderClient(info.authority.split(";")[0]);
            ContentProvider provider = client == null ? null : client.getLocalContentProvider();
            for (Field field : provider == null ? new Field[0] : provider.getClass().getDeclaredFields()) {
                if (SQLiteOpenHelper.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(provider);
                    if (helper != null) {
                        helper.close();
                    }
                }
            }
            if (client != null) {
                client.close();
            }
        }
        File left = new File(mStore, mCurrent);
        left.mkdirs();
        for (String name : context.databaseList()) {
            move(context.getDatabasePath(name), new File(left, name));
        }
        File[] aside = new File(mStore, phone).listFiles();
        for (File file : aside == null ? new File[0] : aside) {
            move(file, context.getDatabasePath(file.getName()));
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
        context.onCreate();
    }

    private static void move(File from, File to) {
        if (from.exists() && !from.renameTo(to)) {
            throw new IllegalStateException("cannot move " + from);
        }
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
