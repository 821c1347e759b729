/*
 * Drives MyKeyMigration through Robolectric's application context and on-disk SharedPreferences.
 * Each test plants old storage and sometimes old keys, gets a fresh singleton, then checks the new
 * storage, the old file and the log. Since getInstance keeps one instance per process, each test
 * first clears it by reflection. Without that, a log level or old storage name set by one test
 * would carry into the next.
 */
package ru.zaltevio.mykey.sdk.v1.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.log.LogHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyKeyMigrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The instance is one per process; each test starts with none. */
    private static MyKeyMigration fresh(String oldPrefName) throws Exception {
        // Clears the private static "instance" field so the next getInstance call builds a new
        // object. A null name takes the no-argument overload and its default old storage.
        Field instance = MyKeyMigration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return oldPrefName == null ? MyKeyMigration.getInstance() : MyKeyMigration.getInstance(oldPrefName);
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * DSSKeyProtection is left out on purpose: migrateCopiesTheOldValuesOnce checks that no
     * KeyProtection value appears in the new storage.
     */
    private void leaveOldStorage(String name) {
        prefs(name).edit().putBoolean("DSSFirstLaunch", false)
                .putString("DSSKeyPairs", "pairs").putString("DSSKeysList", "list").commit();
    }

    /**
     * SharedPreferences keeps each name as an XML file under shared_prefs, so checking that file
     * is how these tests see whether the old storage was deleted.
     */
    private File file(String name) {
        return new File(context.getDataDir(), "shared_prefs/" + name + ".xml");
    }

    @Test
    public void getInstanceIsOnePerProcessAndLogsEverything() throws Exception {
        // Starts from 0 so that the 31 asserted below can only come from getInstance.
        LogHelper.logLevel = 0;
        MyKeyMigration migration = fresh(null);
        assertSame(migration, MyKeyMigration.getInstance());
        // Once an instance exists, a different old storage name does not replace it.
        assertSame(migration, MyKeyMigration.getInstance("other"));
        // 31 sets bits 1, 2, 4, 8 and 16, which logLevelMasksInfoAndWarnings shows lets both info
        // and warnings through.
        assertEquals(31, LogHelper.logLevel);
    }

    @Test
    public void migrationIsRequiredUntilMigrated() throws Exception {
        leaveOldStorage("ru.zaltevio.mydss.sdk.v2");
        MyKeyMigration migration = fresh(null);
        assertTrue(migration.isMigrationRequired(context));
        migration.migrate(context);
        assertFalse(migration.isMigrationRequired(context));
    }

    @Test
    public void migrateCopiesTheOldValuesOnce() throws Exception {
        // The new keys are the old ones without the DSS prefix, FirstLaunch ends false, and the
        // old file is kept.
        leaveOldStorage("ru.zaltevio.mydss.sdk.v2");
        MyKeyMigration migration = fresh(null);
        migration.migrate(context);
        SharedPreferences now = prefs("ru.zaltevio.mykey.sdk.v1");
        assertEquals("pairs", now.getString("KeyPairs", null));
        assertEquals("list", now.getString("KeysList", null));
        assertFalse(now.contains("KeyProtection"));
        assertFalse(now.getBoolean("FirstLaunch", true));
        assertTrue(file("ru.zaltevio.mydss.sdk.v2").exists());

        // The second migrate must not copy again, so the changed value stays out of the new
        // storage.
        prefs("ru.zaltevio.mydss.sdk.v2").edit().putString("DSSKeyPairs", "changed").commit();
        migration.migrate(context);
        assertEquals("pairs", now.getString("KeyPairs", null));
    }

    @Test
    public void namedOldStorageIsMigratedFromAnActivity() throws Exception {
        leaveOldStorage("legacy");
        // An Activity passes as the Context, and the name given to getInstance replaces the
        // default old storage.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        MyKeyMigration migration = fresh("legacy");
        assertTrue(migration.isMigrationRequired(activity));
        migration.migrate(activity);
        assertEquals("pairs", prefs("ru.zaltevio.mykey.sdk.v1").getString("KeyPairs", null));
    }

    @Test
    public void freshInstallIsNotMigratedAndDropsTheOldStorage() throws Exception {
        // Old storage without DSSFirstLaunch set to false counts as a fresh install, and merely
        // asking whether migration is required deletes the old file.
        prefs("ru.zaltevio.mydss.sdk.v2").edit().putString("DSSKeyPairs", "junk").commit();
        assertFalse(fresh(null).isMigrationRequired(context));
        assertFalse(file("ru.zaltevio.mydss.sdk.v2").exists());
    }

    @Test
    public void freshInstallMigrateDeletesTheOldKeys() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.setKeyEntry("MyDssHWKey", new SecretKeySpec(new byte[16], "AES"), null, null);
            ks.setKeyEntry("HWEncryptionKey", new SecretKeySpec(new byte[16], "AES"), null, null);
            prefs("ru.zaltevio.mydss.sdk.v2").edit().putString("DSSKeyPairs", "junk").commit();

            fresh(null).migrate(context);
            assertFalse(ks.containsAlias("MyDssHWKey"));
            assertFalse(ks.containsAlias("HWEncryptionKey"));
            assertFalse(file("ru.zaltevio.mydss.sdk.v2").exists());
            assertFalse(prefs("ru.zaltevio.mykey.sdk.v1").getBoolean("FirstLaunch", true));
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void keyStoreFailureIsLoggedOnlyWithTheErrorBitAndCleanupGoesOn() throws Exception {
        // No AndroidKeyStore provider is installed here, so migrate meets a key store failure,
        // logs it as an error and still marks the first launch as done.
        MyKeyMigration migration = fresh(null);
        // Level 1 keeps only the error bit, so exactly one ERROR entry with its throwable is
        // expected.
        migration.setLogLevel(1);
        migration.migrate(context);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MYKEY-SDK");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).throwable != null);
        assertFalse(prefs("ru.zaltevio.mykey.sdk.v1").getBoolean("FirstLaunch", true));

        ShadowLog.clear();
        // Refilling the old storage and clearing the new storage repeats the fresh install case
        // for the second run.
        prefs("ru.zaltevio.mydss.sdk.v2").edit().putString("DSSKeyPairs", "junk").commit();
        prefs("ru.zaltevio.mykey.sdk.v1").edit().clear().commit();
        // 30 = 2 + 4 + 8 + 16 drops the error bit, so the same failure leaves no ERROR entry while
        // the cleanup still runs.
        migration.setLogLevel(30);
        migration.migrate(context);
        assertTrue(ShadowLog.getLogsForTag("MYKEY-SDK").stream().noneMatch(l -> l.type == Log.ERROR));
        assertFalse(file("ru.zaltevio.mydss.sdk.v2").exists());
        assertFalse(prefs("ru.zaltevio.mykey.sdk.v1").getBoolean("FirstLaunch", true));
    }

    @Test
    public void logLevelMasksInfoAndWarnings() throws Exception {
        MyKeyMigration migration = fresh(null);
        // Each row holds a log level and then the entry types expected in order: 3 (bits 1 and 2)
        // lets warnings through but not info, and 0 lets neither through.
        int[][] expected = {{31, Log.INFO, Log.WARN}, {3, Log.WARN}, {0}};
        for (int[] row : expected) {
            ShadowLog.clear();
            migration.setLogLevel(row[0]);
            LogHelper.logInfo("info");
            LogHelper.logWarning("warning");
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MYKEY-SDK");
            assertEquals(row.length - 1, logs.size());
            for (int i = 1; i < row.length; i++) {
                assertEquals(row[i], logs.get(i - 1).type);
                assertTrue(logs.get(i - 1).msg.startsWith("[MYMIGRATION_SDK] "));
            }
        }
    }
}
