/*
 * Routes incoming broadcasts. A secret-code broadcast opens the query UI as the current user, and
 * any other action is forwarded to BBoxsBoxService with the received intent, changed only in its
 * target class.
 */
package com.melrolia.bboxsbox;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String TAG = "BBS_IntentReceiver";
        String action = intent.getAction();
        Intent uiIntent = new Intent("com.melrolia.bboxsbox.action.qryservice");
        if (action.equals(Telephony.Sms.Intents.SECRET_CODE_ACTION)) {
            Log.i(TAG, "Starting BBS UI");
            uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivityAsUser(uiIntent, UserHandle.CURRENT);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(context, "BBox's Box is not installed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.i(TAG, "Received action(" + intent.getAction() + ")");
            final Class<?> svcClz = BBoxsBoxService.class;
            Log.i(TAG, "Start " + svcClz.getSimpleName());
            // Reusing the received intent keeps its action and extras, so the service can tell
            // which broadcast started it.
            intent.setClass(context, svcClz);
            context.startServiceAsUser(intent, UserHandle.CURRENT);
        }
    }
}
