/*
 * Stand-in for the phone framework's android.util.Log.fih, the black-box log, which the stock
 * framework lacks. The start and the tests hand fih to BBoxsBoxService.Log in place of the
 * framework's method; it writes each line to android.util.Log under the line's tag.
 */
package framework;

import android.util.Log;

public class FihLog {
    public static void fih(String tag, String msg) {
        Log.i(tag, msg);
    }
}
