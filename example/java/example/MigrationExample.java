package example;

import android.content.Context;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zaltevio.mykey.sdk.v1.migration.MyKeyMigration;
import stubs.AndroidKeyStoreStandIn;

/**
 * An app's use of the migration, with Robolectric as its Android host. Not a test: run it with
 * mvn -q test -Dtest=MigrationExample
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        // The host's part: the key store a device installs at start, and the old storage that an
        // older version of the app left behind.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // DSSFirstLaunch set to false marks an earlier run. Without it, the tests show the old
        // storage counts as a fresh install and is deleted, not migrated.
        context.getSharedPreferences("ru.zaltevio.mydss.sdk.v2", Context.MODE_PRIVATE).edit()
                .putBoolean("DSSFirstLaunch", false)
                .putString("DSSKeyPairs", "pairs")
                .putString("DSSKeyProtection", "protection")
                .putString("DSSKeysList", "list")
                .commit();

        // The app's part.
        MyKeyMigration migration = MyKeyMigration.getInstance();
        if (migration.isMigrationRequired(context)) {
            migration.migrate(context);
        }
        // Prints the values under names without the DSS prefix, such as KeyPairs=pairs and
        // KeysList=list, with FirstLaunch false.
        System.out.println("New storage: " + context
                .getSharedPreferences("ru.zaltevio.mykey.sdk.v1", Context.MODE_PRIVATE).getAll());
    }
}
