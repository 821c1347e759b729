package ru.zaltevio.mykey.sdk.v1.migration;

import app.log.LogHelper;

import static app.log.LogHelper.logInfo;
import static app.log.LogHelper.logWarning;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import java.security.KeyStore;

/**
 * Класс, предназначенный для осуществления миграции при переезде связок с DSS
 */
public final class MyKeyMigration {
    /**
     * Name of the old preferences file read and deleted during migration; fixed for the lifetime
     * of the singleton.
     */
    final String deprecatedStorageName;
    /**
     * Lazily created without synchronization, so concurrent first calls may build two instances.
     */
    private static MyKeyMigration instance;

    private MyKeyMigration() {
        this.deprecatedStorageName = "ru.zaltevio.mydss.sdk.v2";
        // Constructing the instance overwrites any level set earlier through LogHelper.logLevel.
        setLogLevel(31);
    }

    private MyKeyMigration(String oldPrefName) {
        this.deprecatedStorageName = oldPrefName;
        setLogLevel(31);
    }

    /**
     * Возвращает объект, через который производится миграция
     *
     * @return Объект класса MyKeyMigration для миграции связок с DSS
     */
    @NonNull
    public static MyKeyMigration getInstance() {
        if (instance == null) {
            instance = new MyKeyMigration();
        }
        return instance;
    }

    /**
     * Возвращает объект, через который производится миграция
     * @param oldPrefName имя старого хранилища, используемого в DSS
     * @return Объект класса MyKeyMigration для миграции связок с DSS
     */
    @NonNull
    public static MyKeyMigration getInstance(String oldPrefName) {
        // Once an instance exists, oldPrefName is ignored, so the first getInstance call decides
        // which storage is migrated.
        if (instance == null) {
            instance = new MyKeyMigration(oldPrefName);
        }
        return instance;
    }

    /**
     * Проверяет, требуется ли миграция данных
     *
     * @param context Любой существующий в системе контекст; Activity заменяется контекстом приложения
     * @return true - если требуется миграция и false - в противном случае
     */
    public boolean isMigrationRequired(Context context) {
        // Swapping an Activity for the application context avoids holding onto the Activity;
        // preferences resolve the same either way.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }

        SharedPreferences preferences =
                context.getSharedPreferences("ru.zaltevio.mykey.sdk.v1", Context.MODE_PRIVATE);

        // Missing key defaults to true, so a fresh install counts as a first launch. Only migrate
        // writes false, so this check repeats until migration runs.
        boolean firstLaunch = preferences.getBoolean("FirstLaunch", true);
        logInfo("MyKey launched first time: " + firstLaunch);
        if (firstLaunch) {
            logInfo("Checking deprecated storage..");
            SharedPreferences deprecatedPreferences =
                    context.getSharedPreferences(deprecatedStorageName, Context.MODE_PRIVATE);
            boolean firstLaunchForDSS =
                    deprecatedPreferences.getBoolean("DSSFirstLaunch", true);

            logInfo(firstLaunchForDSS ?
                    "Launched first time" :
                    "Find deprecated storage");

            // DSSFirstLaunch stored as false means the old storage was used, and data can be
            // copied.
            if (!firstLaunchForDSS) {
                // Мы нашли каталог с данными для DSS.
                // В этот момент миграция действительно требуется.
                return true;
            }

            // Так как firstLaunchForDSS оказался true, то нужно только проверить, что от
            // залёжавшегося каталога не осталось мусора.
            if (context.deleteSharedPreferences(deprecatedStorageName)) {
                logInfo("Deprecated storage deleted");
            }
            else {
                logWarning("Deprecated storage not deleted");
            }
        }
        return false;
    }

    /**
     * Функция, осуществляющая миграцию связок при переезде с DSS
     *
     * @param context Любой существующий в системе контекст; Activity заменяется контекстом приложения
     */
    public void migrate(@NonNull Context context) {
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }

        SharedPreferences preferences =
                context.getSharedPreferences("ru.zaltevio.mykey.sdk.v1", Context.MODE_PRIVATE);
        boolean firstLaunch = preferences.getBoolean("FirstLaunch", true);
        logInfo("MyKey launched first time: " + firstLaunch);
        if (firstLaunch) {
            logInfo("Checking deprecated storage..");
            SharedPreferences deprecatedPreferences =
                    context.getSharedPreferences(deprecatedStorageName, Context.MODE_PRIVATE);
            boolean firstLaunchForDSS =
                    deprecatedPreferences.getBoolean("DSSFirstLaunch", true);

            logInfo(firstLaunchForDSS ?
                    "Launched first time" :
                    "Find deprecated storage");

            // Editor is opened in both branches so FirstLaunch is written false either way, making
            // later calls no-ops.
            SharedPreferences.Editor editor = preferences.edit();
            if (firstLaunchForDSS) {
                // Да, нужно не забыть удалить ключ в AndroidKeyStore
                try {
                    // Keys under these aliases are removed only when the old storage was never
                    // used; a populated storage keeps them.
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);

                    if (ks.containsAlias("MyDssHWKey")) {
                        ks.deleteEntry("MyDssHWKey");
                        logWarning("Found and deleted previous ECB-key");
                    }

                    if (ks.containsAlias("HWEncryptionKey")) {
                        ks.deleteEntry("HWEncryptionKey");
                        logWarning("Found and deleted previous CBC-key");
                    }
                }
                catch (Exception e) {
                    // Bit 1 gates error output, so any level with the low bit set reports the
                    // failure; the exception never propagates and the cleanup continues.
                    if ((LogHelper.logLevel & 1) == 1) {
                        Log.e("MYKEY-SDK", "[MYMIGRATION_SDK] Caught exception while deleting key", e);
                    }
                }

                if (context.deleteSharedPreferences(deprecatedStorageName)) {
                    logInfo("Deprecated storage deleted, if exist");
                }
                else {
                    logWarning("Deprecated storage not deleted");
                }
            }
            else {
                logInfo("Migration key pairs..");
                // A missing old value is copied as null, which removes the key in the new file
                // rather than storing an empty string.
                editor.putString("KeyPairs",
                        deprecatedPreferences.getString("DSSKeyPairs", null));

                logInfo("Migration key protection..");
                editor.putString("KeyProtection",
                        deprecatedPreferences.getString("DSSKeyProtection", null));

                logInfo("Migration key list..");
                editor.putString("KeysList",
                        deprecatedPreferences.getString("DSSKeysList", null));
            }

            // commit writes synchronously and returns success; the three copied strings and the
            // flag land together. The old storage is left in place after copying.
            logInfo("Remembered first mykey launch: " +
                    editor.putBoolean("FirstLaunch", false).commit());
        }
    }

    /**
     * Метод для включения и отключения логгирования в API
     * @param level Уровень логгирования. В зависимости от него лог будет подробным или скучным
     */
    public void setLogLevel(int level) {
        // Static field, so the level applies process-wide to every caller of LogHelper, not just
        // this instance.
        LogHelper.logLevel = level;
    }
}
