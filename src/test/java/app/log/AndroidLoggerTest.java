/*
 * Checks that AndroidLogger hands each AlternativeLogger call to android.util.Log, read back
 * through Robolectric's ShadowLog. Ten calls, one per method, must each leave one entry in call
 * order with the right level, message and throwable, and must return the same ints as the matching
 * direct Log calls.
 */
package app.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.zaltevio.mykey.sdk.v1.utils.AlternativeLogger;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {
    @Test
    public void handsEachCallToAndroidLog() {
        AlternativeLogger logger = new AndroidLogger();
        Throwable tr = new RuntimeException("boom");
        int[] returned = {
            logger.v("T", "v"), logger.v("T", "v", tr), logger.d("T", "d"), logger.d("T", "d", tr),
            logger.i("T", "i"), logger.i("T", "i", tr), logger.w("T", "w"), logger.w("T", "w", tr),
            logger.e("T", "e"), logger.e("T", "e", tr)
        };
        int[] types = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(10, logs.size());
        for (int i = 0; i < 10; i++) {
            ShadowLog.LogItem item = logs.get(i);
            // Each level is called twice, so i / 2 picks its type. For example, i = 5 gives
            // types[2] = INFO, message "i" from index 5, and, since 5 is odd, the throwable tr.
            assertEquals(types[i / 2], item.type);
            assertEquals("vvddiiwwee".substring(i, i + 1), item.msg);
            assertSame(i % 2 == 0 ? null : tr, item.throwable);
        }
        // The direct Log calls come only after the ten entries were counted and checked, so their
        // own entries never enter that check.
        int[] fromLog = {
            Log.v("T", "v"), Log.v("T", "v", tr), Log.d("T", "d"), Log.d("T", "d", tr),
            Log.i("T", "i"), Log.i("T", "i", tr), Log.w("T", "w"), Log.w("T", "w", tr),
            Log.e("T", "e"), Log.e("T", "e", tr)
        };
        assertArrayEquals(fromLog, returned);
    }
}
