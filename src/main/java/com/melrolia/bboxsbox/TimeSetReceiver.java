/*
 * Forwards every received broadcast to BBoxsBoxService as the current user, reusing the intent so
 * its action and extras reach the service, just like the non-secret-code path of IntentReceiver.
 */
package com.melrolia.bboxsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

public class TimeSetReceiver extends BroadcastReceiver {
    private static String TAG = "TimeSetReceiver";

    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received action(" + intent.getAction() + ")");
        final Class<?> svcClz = BBoxsBoxService.class;
        Log.d(TAG, "Start " + svcClz.getSimpleName());
        intent.setClass(context, svcClz);
        context.startServiceAsUser(intent, UserHandle.CURRENT);
    }
}
