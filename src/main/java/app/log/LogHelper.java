/*
 * Gates tag-prefixed Android log output on one shared static bit mask.
 */
package app.log;

import android.util.Log;

public abstract class LogHelper {
    public static int logLevel = 0;

    public static void logInfo(String message) {
        // Info needs the three low bits set: levels 7 and 31 pass, 6 fails.
        if ((logLevel & 7) == 7) {
            Log.i("MYKEY-SDK", "[MYMIGRATION_SDK] " + message);
        }
    }

    public static void logWarning(String message) {
        // Warnings need only the two low bits, so level 3 logs warnings without info.
        if ((logLevel & 3) == 3) {
            Log.w("MYKEY-SDK", "[MYMIGRATION_SDK] " + message);
        }
    }
}
