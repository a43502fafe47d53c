/*
 * Drives the app under Robolectric as the device and other apps would. Each exec line changes a
 * property, setting, traffic counter or package, or sends a broadcast or binder call, and then run
 * drains everything pending. run alternates between idling loopers and joining app threads,
 * delivering the next unhandled broadcast and starting the next queued service. Only when none is
 * left does it note alarms, toasts and activities. The counters remember how far each shadow's
 * list has been consumed, so each event is recorded once and in order.
 */
package com.melrolia.bboxsbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.DropBoxManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ralneza.info.DeviceInfo;

import framework.FihLog;

/**
 * Plays the phone's part for the start and the tests: it takes shell-like lines, delivers each
 * broadcast to the receivers that the PackageManager resolves for it and to the registered ones,
 * runs each service start through the IntentService's own worker until nothing is left, binds a
 * client, and records what the app does in {@link #seen}.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lines in the order they happened: BBSAPP log lines, call results, callbacks, the app's
     * broadcasts, alarm changes, toasts and activities.
     */
    public final List<String> seen = new ArrayList<>();
    private final ShadowApplication shadow = shadowOf(app);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final ServiceController<BBoxsBoxService> service;
    /**
     * Threads alive before the app runs; idle waits only for those started later.
     */
    private final Set<Thread> threads = Thread.getAllStackTraces().keySet();
    private IBBoxsBoxService client;
    /**
     * How many broadcasts, log items and toasts have been recorded so far, and the last start id
     * handed to the service.
     */
    private int broadcasts, logs, toasts, startId;
    /**
     * The last alarm list recorded, so a new alarms line appears only when the list changes.
     */
    private String scheduled = "[]";
    /**
     * Intents this class sent, so run does not report them as the app's own.
     */
    private final Set<Intent> fromPhone = new HashSet<>();

    public Phone() throws Exception {
        Field fih = BBoxsBoxService.Log.class.getDeclaredField("sFihMethod");
        fih.setAccessible(true);
        // Points the service's Log helper at FihLog.fih through its static method field.
        fih.set(null, FihLog.class.getMethod("fih", String.class, String.class));
        // a new app in a sandbox that earlier runs used
        for (String name : new String[] {"sPrefs", "sSavedPath", "sForceUpload"}) {
            Field field = BBoxsBoxService.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static state left by an earlier test is reset: booleans to false, the rest to null,
            // and sDataFirst to true.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        BBoxsBoxService.sDataFirst = true;
        // the system grants a system app what it asks for; it delivers to manifest receivers itself
        shadow.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // With activity checks on, starting an activity that nothing resolves throws, as it does
        // on a device.
        shadow.checkActivities(true);
        for (ShadowApplication.Wrapper w : shadow.getRegisteredReceivers()) {
            // Receivers registered at this point are dropped, so manifest receivers get each
            // broadcast only through deliverToManifest, once each.
            app.unregisterReceiver(w.broadcastReceiver);
        }
        service = Robolectric.buildService(BBoxsBoxService.class).create();
    }

    /** Runs one script line. */
    public Object exec(String line) throws Exception {
        // Words split at whitespace, so no argument can contain a space.
        String[] w = line.trim().split("\\s+");
        Object result = null;
        switch (w[0]) {
            case "setprop":
                ShadowSystemProperties.override(w[1], w[2]);
                // ro.serialno is also set as Build's serial, so either source gives the same
                // value.
                if (w[1].equals("ro.serialno")) ShadowBuild.setSerial(w[2]);
                break;
            case "settings":
                // The form is settings put, namespace, key, value; any namespace but secure goes
                // to Global.
                if (w[2].equals("secure")) Settings.Secure.putString(app.getContentResolver(), w[3], w[4]);
                else Settings.Global.putString(app.getContentResolver(), w[3], w[4]);
                break;
            case "traffic":
                // Integer.parseInt limits these counters to int values.
                ShadowTrafficStats.setMobileRxBytes(Integer.parseInt(w[1]));
                ShadowTrafficStats.setMobileTxBytes(Integer.parseInt(w[2]));
                break;
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = w[1];
                info.versionName = w[3];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = w[1];
                // The label is stored as nonLocalizedLabel, which loadLabel returns without
                // needing resources.
                info.applicationInfo.nonLocalizedLabel = w[2];
                shadowOf(app.getPackageManager()).installPackage(info);
                break;
            case "dropbox":
                long time = System.currentTimeMillis();
                shadowOf(app.getSystemService(DropBoxManager.class))
                        .addData(w[1], time, Files.readAllBytes(new File(w[2]).toPath()));
                // The entry is stored first, and the broadcast carries the same tag and time, so
                // the app can fetch exactly this entry.
                broadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)
                        .putExtra(DropBoxManager.EXTRA_TAG, w[1]).putExtra(DropBoxManager.EXTRA_TIME, time));
                break;
            case "deviceinfo":
                DeviceInfo device = DeviceInfo.getInstance();
                note("deviceinfo " + device.getProject() + " " + device.getVersion() + " "
                        + device.getModel() + " " + device.getSubVersion());
                break;
            case "am":
                Intent intent = new Intent();
                // Options start after am broadcast, and each takes one or two following words.
                // Java evaluates w[++i], w[++i] left to right, giving key then value.
                for (int i = 2; i < w.length; i++) {
                    switch (w[i]) {
                        case "-a": intent.setAction(w[++i]); break;
                        case "-d": intent.setData(Uri.parse(w[++i])); break;
                        case "-p": intent.setPackage(w[++i]); break;
                        case "--es": intent.putExtra(w[++i], w[++i]); break;
                        case "--el": intent.putExtra(w[++i], Long.parseLong(w[++i])); break;
                        case "--ez": intent.putExtra(w[++i], Boolean.parseBoolean(w[++i])); break;
                        // Any other option fails the whole line rather than being skipped.
                        default: throw new IllegalArgumentException(line);
                    }
                }
                broadcast(intent);
                break;
            case "call":
                // Every interface method with that name is invoked. Long parameters are parsed and
                // the others are passed as strings, and result keeps the last call's value.
                for (Method m : IBBoxsBoxService.class.getMethods()) {
                    if (!m.getName().equals(w[1])) continue;
                    Object[] args = new Object[m.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = m.getParameterTypes()[i] == long.class ? Long.parseLong(w[i + 2]) : w[i + 2];
                    }
                    result = m.invoke(client(), args);
                    note("result " + w[1] + " " + result);
                }
                break;
            default:
                throw new IllegalArgumentException(line);
        }
        // Each line returns only once its effects are drained.
        run();
        return result;
    }

    /** Binds BBoxsBoxService as a client app does, with a callback that records each call. */
    public IBBoxsBoxService client() throws Exception {
        if (client == null) {
            IBinder binder = service.get().onBind(new Intent(app, BBoxsBoxService.class));
            client = IBBoxsBoxService.Stub.asInterface(binder);
            // Registration happens once, with the single shared callback.
            client.registerIBBSCallback(callback);
        }
        return client;
    }

    public final IBBSCallback callback = new IBBSCallback.Stub() {
        public void onServcieStart() { note("callback onServcieStart"); }
        public void onServiceStop() { note("callback onServiceStop"); }
        public void onDataUpload() { note("callback onDataUpload"); }
        public void onDataSaved(String path) { note("callback onDataSaved " + path); }
        public void onIntervalChanged(String task, long interval) {
            note("callback onIntervalChanged " + task + " " + interval);
        }
    };

    /** Sends a broadcast as the system or another app does; run() then delivers it. */
    private void broadcast(Intent intent) {
        fromPhone.add(intent);
        app.sendBroadcast(intent);
    }

    /** Delivers broadcasts and runs service starts until nothing is left. */
    public void run() throws Exception {
        List<Intent> sent = shadow.getBroadcastIntents();
        Intent start;
        while (true) {
            // Idling first lets queued messages and app threads finish, which may send more
            // broadcasts or start more services.
            idle();
            // Broadcasts go before service starts, one at a time, and the loop checks both again
            // after each.
            if (broadcasts < sent.size()) {
                Intent intent = sent.get(broadcasts++);
                if (!fromPhone.contains(intent)) note("broadcast " + intent.toUri(0));
                deliverToManifest(intent);
            } else if ((start = shadow.getNextStartedService()) != null) {
                // Each start gets a fresh id, 1, 2, 3 and so on, with no flags.
                service.withIntent(start).startCommand(0, ++startId);
            } else {
                break;
            }
        }
        // Flushes the log lines left from the last step before the summary lines are added.
        note(null);
        List<String> now = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            now.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " every " + alarm.interval);
        }
        // For example, after boot the line lists both actions, with 21600000 and 64800000.
        if (!now.toString().equals(scheduled)) seen.add("alarms " + (scheduled = now.toString()));
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            // Only the newest toast text is recorded, even if several were shown since the last
            // run.
            seen.add("toast " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent activity; (activity = shadow.getNextStartedActivity()) != null; ) {
            seen.add("activity " + activity.toUri(0));
        }
    }

    /** Records what happened, after the black-box lines logged before it. */
    private void note(String what) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            // Only tags starting with BBSAPP are kept, as the tag, a space and the message; logs
            // moves past every item either way.
            if (items.get(logs).tag.startsWith("BBSAPP")) seen.add(items.get(logs).tag + " " + items.get(logs).msg);
        }
        // A null what only flushes the log lines.
        if (what != null) seen.add(what);
    }

    private void deliverToManifest(Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // A new receiver is made for each match and gets its own copy of the intent, so
            // changes to it do not reach the intent in the sent list.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, new Intent(intent));
        }
    }

    /** Runs every looper, and waits for the other threads that the app started. */
    private void idle() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // HandlerThreads loop until they are quit, so they are skipped; each other new thread
            // gets at most 5000 ms.
            if (!threads.contains(thread) && !(thread instanceof HandlerThread)) {
                thread.join(5000);
            }
        }
    }
}
