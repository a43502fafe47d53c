/*
 * Runs a background service that turns system events into records for a box logging HAL, and
 * drives the generation, saving and upload of its reports. Boot, shutdown, package, clock,
 * dropbox, alarm and settings intents arrive one at a time in onHandleIntent. It writes records
 * through the reflective Log.fih wrapper, schedules repeating alarms, and asks the HAL for reports
 * through client. HAL replies come back as REPDONE or QRYDONE broadcasts; they are then zipped and
 * handed to IUploadAgent, or copied into a save directory. Bound clients use the IBBoxsBoxService
 * binder to query and control the service and to register callbacks, which CallbackReceiver
 * notifies. Static fields carry the state these paths share: preferences, the save path and the
 * force-upload flag.
 */
package com.melrolia.bboxsbox;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DropBoxManager;
import android.os.DropBoxManager.Entry;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;

import com.ralneza.info.DeviceInfo;
import com.melrolia.android.utils.FileUtils;
import com.melrolia.bboxsbox.dropbox.DropBoxParser;
import com.melrolia.bboxsbox.io.ApkInfoReverseInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vendor.fih.hardware.box.V1_0.IBox;

public class BBoxsBoxService extends IntentService {

    /**
     * Static so that binder calls such as getTaskInterval can read it after any instance has
     * passed onCreate; until then getTaskInterval returns -1.
     */
    private static SharedPreferences sPrefs;
    /**
     * Captures the text after "file:" up to the next space. For the line "x file:log_01 y", group
     * 1 is "log_01".
     */
    private static final Pattern PATTERN_BBS_CFG = Pattern.compile("file:([^ ]+)");
    /**
     * Created lazily by registerIBBSCallback and stays null until then, which is why every reader
     * checks for null first. It is copy-on-write because binder threads add and remove entries
     * while the receiver thread and the worker thread iterate over it.
     */
    private CopyOnWriteArrayList<IBBSCallback> mCallbackList;
    /**
     * Set by saveBBS and read later by handleSaveReport when the HAL's save reply arrives. It is
     * static, so the latest save request wins.
     */
    private static String sSavedPath;
    /**
     * Non-null only between onBind and onUnbind; onBind uses it to register the receiver at most
     * once.
     */
    private CallbackReceiver mCallbackReceiver;
    private HandlerThread mHandlerThread;
    /**
     * Written by the UPLOAD_DATA branch from its "force" extra and read afterwards by the RECOVER
     * branch and by handleUploadReport. A forced upload therefore also affects the steps that
     * follow it.
     */
    private static boolean sForceUpload = false;

    public BBoxsBoxService() {
        super(BBoxsBoxService.class.getSimpleName());
    }

    /**
     * Static, so only the first getDataUsage call in a process resets the stored counter baseline.
     */
    public static boolean sDataFirst = true;

    /**
     * Returns {label, version} for a package. An installed package is looked up in PackageManager.
     * For one that is gone, the name and version come from the install and update logs, and
     * whichever of the two matching entries is newer wins.
     */
    private String[] getAppInfo(String packageName) {
        String ApkName = "Unknown";
        String ApkVersion = "Unknown";
        String InsApkName = "";
        String InsApkVersion = "";
        Timestamp InsApkTimestamp = new Timestamp(0);
        String UpdApkName = "";
        String UpdApkVersion = "";
        Timestamp UpdApkTimestamp = new Timestamp(0);

        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
            ApkName = pm.getApplicationLabel(packageInfo.applicationInfo) + "";
            // The character class [V|v] strips one leading 'V', 'v' or '|'. For example, "V2.1"
            // becomes "2.1".
            ApkVersion = packageInfo.versionName != null ? packageInfo.versionName.replaceFirst("^[V|v]", "") : "Unknown";
        } catch (NameNotFoundException notFound) {
            // the package is not installed any more, look it up in the install and update logs
            InputStream is = null;
            InputStreamReader ir = null;
            BufferedReader br = null;
            String line;

            try
            {
                is = new ApkInfoReverseInputStream(Constants.INSAPK_LOG_PATH);
                ir = new InputStreamReader(is);
                br = new BufferedReader(ir);
                while((line = br.readLine()) != null)
                {
                    String []parts = line.split(",|;");
                    // A three-field match leaves the version empty.
                    if(parts.length == 3 && parts[1].equals(packageName))
                    {
                        InsApkName = parts[2];
                        InsApkTimestamp = getTimestamp(parts[0]);
                        break;
                    }

                    if(parts.length == 4 && parts[1].equals(packageName))
                    {
                        InsApkName = parts[2];
                        InsApkVersion = parts[3];
                        InsApkTimestamp = getTimestamp(parts[0]);
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (Throwable e) {
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) { }
            }

            try
            {
                is = new ApkInfoReverseInputStream(Constants.UPDAPK_LOG_PATH);
                ir = new InputStreamReader(is);
                br = new BufferedReader(ir);
                while((line = br.readLine()) != null)
                {
                    String []parts = line.split(",|;");
                    if(parts.length == 3 && parts[1].equals(packageName))
                    {
                        UpdApkName = parts[2];
                        UpdApkTimestamp = getTimestamp(parts[0]);
                        break;
                    }

                    if(parts.length == 4 && parts[1].equals(packageName))
                    {
                        UpdApkName = parts[2];
                        UpdApkVersion = parts[3];
                        UpdApkTimestamp = getTimestamp(parts[0]);
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (Throwable e) {
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) { }
            }

            // Both timestamps start at epoch zero, so with no match in either log the comparison
            // is 0. The update values then win, and the result is two empty strings instead of
            // "Unknown". An install entry is used only when it is strictly newer than the update
            // entry.
            if(UpdApkTimestamp.compareTo(InsApkTimestamp) < 0)
            {
                ApkName = InsApkName;
                ApkVersion = InsApkVersion;
            }
            else
            {
                ApkName = UpdApkName;
                ApkVersion = UpdApkVersion;
            }
        }

        return new String[]{
                ApkName,
                ApkVersion
        };
    }

    /**
     * Parses a yyyyMMddHHmmss string, trimmed, in the default locale. Text that cannot be parsed
     * yields epoch zero, which compares as oldest in getAppInfo.
     */
    private Timestamp getTimestamp(String strDate){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Timestamp tdt = null;
        try {
            Date dt = sdf.parse(strDate.trim());
            tdt = new Timestamp(dt.getTime());
        }catch (ParseException e) {
            tdt = new Timestamp(0);
        }
        return tdt;
    }

    /**
     * Returns the mobile bytes sent and received since the previous call, using the TrafficStats
     * counters and a baseline stored in default preferences. For example, with a stored 5,000,000
     * and a current 7,500,000 it returns 2,500,000 and stores 7,500,000.
     */
    private long getDataUsage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // reset the stored mobile traffic value on the first call
        if (sDataFirst) {
            editor.putLong("com.melrolia.blackbox.prefs.PREFS_DATA", 0L);
            editor.commit();
            sDataFirst = false;
        } 
        long mobileDataUsageAcc = prefs.getLong("com.melrolia.blackbox.prefs.PREFS_DATA", 0L);
        long mobileDataUsageCurrent = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        editor.putLong("com.melrolia.blackbox.prefs.PREFS_DATA", mobileDataUsageCurrent);
        editor.commit();
        // A current value at or below the stored one gives 0 rather than a negative delta. This
        // happens, for instance, when the counters have restarted from a lower value.
        if (mobileDataUsageAcc < mobileDataUsageCurrent) {
            return mobileDataUsageCurrent - mobileDataUsageAcc;
        }
        return 0L;
    }

    /**
     * Relays three internal broadcasts to every registered IBBSCallback. It is registered in
     * onBind with a Handler on a dedicated thread, so the callback calls run there. A
     * RemoteException from one callback is ignored so that the rest are still notified.
     */
    private class CallbackReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("melrolia.BBSYS.STARTED")) {
                if (mCallbackList == null) {
                    return;
                }

                for (IBBSCallback callback : mCallbackList) {
                    try {
                        callback.onServcieStart();
                    } catch(RemoteException e) {
                    }
                }
            } else if(action.equals("com.melrolia.bboxsbox.action.UPLOAD_DATA_STARTED")) {
                if (mCallbackList == null) {
                    return;
                }

                for (IBBSCallback callback : mCallbackList) {
                    try {
                        callback.onDataUpload();
                    } catch(RemoteException e) {
                    }
                }
            } else if(action.equals("com.melrolia.bboxsbox.action.INTERVAL_CHANGED")) {
                if (mCallbackList == null) {
                    return;
                }

                String task = intent.getStringExtra("task");
                long interval = intent.getLongExtra("interval", -1);
                // An INTERVAL_CHANGED broadcast without a task, or with the -1 default for
                // interval, is dropped without notifying anyone.
                if (task == null || interval == -1) {
                    return;
                }
                for (IBBSCallback callback : mCallbackList) {
                    try {
                        callback.onIntervalChanged(task, interval);
                    } catch(RemoteException e) {
                    }
                }
            }
        }
    }

    /**
     * Binder interface for bound clients. onHandleIntent also calls it in-process, either directly
     * or through Stub.asInterface.
     */
    private final IBBoxsBoxService.Stub mBinder = new IBBoxsBoxService.Stub() {
        @Override
        public void startService() throws RemoteException {
            // The only effect here is a Log.fih record on the PTY tag.
            Log.fih("BBSAPP::PTY", "on");
        }

        @Override
        public void stopService() throws RemoteException {
            Log.fih("BBSAPP::PTY", "off");
            if (mCallbackList == null) {
                return;
            }

            for (IBBSCallback callback : mCallbackList) {
                // Unlike CallbackReceiver, this loop does not catch RemoteException, so a failing
                // callback ends the loop and the exception goes back to the caller.
                callback.onServiceStop();
            }
        }

        @Override
        public boolean isRunning() throws RemoteException {
            try {
                // Init publishes each service's state as init.svc.<name>. Only the exact value
                // "running" counts, and a missing property defaults to "stopped".
                return (SystemProperties.get("init.svc.box-hal-1-0", "stopped").equals("running"));
            }
            catch (Exception e) { }
            return false;
        }

        @Override
        public void setTaskInterval(String task, long interval)
                throws RemoteException {
            // Nothing is stored here. The CHANGE_SETTINGS branch of onHandleIntent does the
            // storing and rescheduling, and then broadcasts INTERVAL_CHANGED.
            Intent i = new Intent("com.melrolia.bboxsbox.action.CHANGE_SETTINGS");
            i.setPackage("com.ralneza.bboxsbox");
            i.putExtra("task", task);
            i.putExtra("interval", interval);
            sendBroadcastAsUser(i, UserHandle.ALL);
        }

        @Override
        public long getTaskInterval(String task) throws RemoteException {
            if (sPrefs == null) {
                return -1;
            }
            // The defaults match those in onHandleIntent: 64800000 ms is 18 hours for upload, and
            // 21600000 ms is 6 hours for data usage.
            if (task.equals("com.melrolia.bboxsbox.action.UPLOAD_DATA")) {
                return sPrefs.getLong(task, 64800000L);
            }
            if (task.equals("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE")) {
                return sPrefs.getLong(task, 21600000L);
            }
            // Any other task name yields -1, the same value as when preferences are not yet
            // loaded.
            return -1;
        }

        // Deletes every log file named in the _infcfg config, then the config itself. It refuses
        // with false while the HAL reports running.
        @Override
        public boolean deleteBBS() throws RemoteException {
            if (isRunning()) {
                return false;
            }

            String line = null;
            BufferedReader br = null;
            String configFile = Constants.BBS_LOG_PATH + File.separator + "_infcfg";

            try {
                //parse configFile to get the file names
                InputStream is = null;
                InputStreamReader ir = null;

                is = new FileInputStream(configFile);
                ir = new InputStreamReader(is);
                br = new BufferedReader(ir);
                //skip version informations
                br.skip(4);
                //parse config file
                while((line = br.readLine()) != null) {
                    // Files are deleted one line at a time. A delete that fails is ignored, so the
                    // rest are still removed.
                    Matcher m = PATTERN_BBS_CFG.matcher(line);
                    if (m.find()) {
                        try {
                            String path = Constants.BBS_LOG_PATH + File.separator
                                            + m.group(1);
                            FileUtils.delete(path);
                        } catch (IOException e) {
                        }
                    }
                }

                // remove config file
                try {
                    FileUtils.delete(configFile);
                } catch (IOException e) {
                }
            } catch (IOException e) {
                // False is returned only when opening or reading the config fails, for example
                // when it does not exist. Failed deletes still give true.
                return false;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }

            return true;
        }

        @Override
        public void uploadData() throws RemoteException {
            // Nothing is sent unless the HAL is running. The "force" flag makes the UPLOAD_DATA
            // branch skip the user-consent check and the Wi-Fi-only rule.
            if (isRunning()) {
                Intent uploadData = new Intent("com.melrolia.bboxsbox.action.UPLOAD_DATA");
                uploadData.setPackage("com.ralneza.bboxsbox");
                uploadData.putExtra("force", true);
                sendBroadcastAsUser(uploadData, UserHandle.ALL);
            }
        }

        @Override
        public boolean saveBBS(String path) throws RemoteException {
            boolean ret = true;

            // Stored statically because handleSaveReport runs later, on a different intent, and
            // needs this path.
            sSavedPath = path;
            File savedDir = new File(BBoxsBoxService.sSavedPath);
            // clean before copy
            try {
                // Deleting first means mkdirs below normally returns true. If the delete fails and
                // the directory remains, mkdirs returns false and the method reports failure
                // without copying.
                FileUtils.delete(savedDir);
            } catch (IOException e) { }

            // create directory if it does not exist
            ret = savedDir.mkdirs();

            if (!ret || !savedDir.exists() || !savedDir.canRead() || !savedDir.canWrite()) {
                ret = false;
            } else {
                try {
                    // A failed copy sets the result to false but still goes on to request the
                    // report.
                    FileUtils.copy(Constants.BBS_LOG_PATH, BBoxsBoxService.sSavedPath);
                } catch (IOException e) {
                    ret = false;
                }

                // request a save report from the box HAL and broadcast its reply
                try
                {
                    String repCMD = "REP:BBSSAVE";
                    // client catches HAL RemoteExceptions itself and returns null. In that case
                    // the broadcast carries a null RP, and the REPDONE branch ignores it.
                    String repCMDRes = client(repCMD, repCMD.length());

                    Intent i = new Intent("melrolia.BBSYS.REPDONE");
                    i.setPackage("com.ralneza.bboxsbox");
                    i.putExtra("owner", "BBSSAVE");
                    i.putExtra("RP", repCMDRes);

                    getApplicationContext().sendBroadcast(i);

                } catch(RemoteException re) {
                    System.out.println("\nbox hidl Server ERROR: " + re);
                }
            }

            return ret;
        }

        @Override
        public void registerIBBSCallback(IBBSCallback callback)
            throws RemoteException {
            // The list is created even when callback is null, so later readers see an empty list
            // rather than null.
            if (mCallbackList == null) {
                mCallbackList = new CopyOnWriteArrayList<IBBSCallback>();
            }

            if (callback == null) {
                return;
            }

            for (int i = 0; i < mCallbackList.size(); i++) {
                // Duplicates are detected by binder identity. Registering the same remote object
                // twice therefore keeps one entry.
                if (mCallbackList.get(i).asBinder().equals(callback.asBinder())) {
                    return;
                }
            }
            mCallbackList.add(callback);
        }

        @Override
        public void unRegisterIBBSCallback(IBBSCallback callback)
            throws RemoteException {
            if (callback == null || mCallbackList == null) {
                return;
            }

            // The index advances only when nothing was removed, so every entry with the same
            // binder is removed, including adjacent ones.
            for (int i = 0; i < mCallbackList.size();) {
                if (mCallbackList.get(i).asBinder().equals(callback.asBinder())) {
                    mCallbackList.remove(i);
                } else {
                    i++;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded once per process and shared by the static accessors.
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Schedules action as a broadcast to this package, repeating every interval ms with
     * RTC_WAKEUP. The first fire comes one interval from now: 21600000 first fires 6 hours later,
     * then every 6 hours. An interval of 0 cancels the alarm, and a negative one schedules
     * nothing.
     */
    private void setRepeatingTask(String action, long interval) {
        Intent i = new Intent(action);
        i.setPackage("com.ralneza.bboxsbox");
        // Both tasks use request code 1. Their PendingIntents still differ because the intent
        // actions differ, and FLAG_CANCEL_CURRENT replaces only the one for the same action.
        int requestCode = 1;
        PendingIntent sender = PendingIntent.getBroadcast(this, requestCode, i,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (interval == 0) {
            am.cancel(sender);
        } else if (interval > 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, sender);
        }
    }

    /**
     * Logs each non-empty identifier property on the UPD tag, as "<code>::<value>". Unlike the
     * boot path, it has no TelephonyManager fallback when all of them are empty.
     */
    private void updateIMEIinfo(){
        String imei, imei2, meid, meid2;
        String imeiCode = "7";
        String imei2Code = "34";
        String meidCode = "35";
        String meid2Code = "36";

        imei = SystemProperties.get("persist.radio.imei");
        imei2 = SystemProperties.get("persist.radio.imei2");
        meid = SystemProperties.get("persist.radio.meid");
        meid2 = SystemProperties.get("persist.radio.meid2");

        if(imei != null && imei.length() > 0){
            Log.fih("BBSAPP::UPD", imeiCode + "::" + imei);
            android.util.Log.e("bboxsboxService", "bbs SystemProperties.get imei");
        }
        if(imei2 != null && imei2.length() > 0){
            Log.fih("BBSAPP::UPD", imei2Code + "::" + imei2);
        }
        if(meid != null && meid.length() > 0){
            Log.fih("BBSAPP::UPD", meidCode + "::" + meid);
        }
        if(meid2 != null && meid2.length() > 0){
            Log.fih("BBSAPP::UPD", meid2Code + "::" + meid2);
        }
    }

    /**
     * Carries one dropbox intent to handleDropbox on its own thread.
     */
    private class DropboxRunnable implements Runnable {
        Intent intent;
        public DropboxRunnable(Intent intent) {
            this.intent = intent;
        }
        @Override
        public void run() {
            handleDropbox(intent);
        }
    }

    /**
     * Reads the dropbox entry named by the intent, parses it with the parser for its tag, and logs
     * one "8::" record. The record has the form tag;process;packages;subject, and each package is
     * written as name|versionCode|versionName. For example:
     * "anr;proc;a.b|12|1.0,c.d|N/A|N/A;subject".
     */
    private void handleDropbox(Intent intent) {
        String tag = intent.getStringExtra(DropBoxManager.EXTRA_TAG);
        long time = intent.getLongExtra(DropBoxManager.EXTRA_TIME, 0);
        // A missing tag or a time of 0 means there is no entry to look up.
        if (tag == null || time == 0) {
            return;
        }

        DropBoxManager dbm = (DropBoxManager) getSystemService(Context.DROPBOX_SERVICE);
        // getNextEntry returns the first entry strictly after the given time, so asking from time
        // - 1 returns the entry stamped exactly at time.
        Entry entry = dbm.getNextEntry(tag, time - 1);
        if (entry == null) {
            return;
        }

        boolean isEmpty = (entry.getFlags() & DropBoxManager.IS_EMPTY) > 0;
        if (isEmpty) { // nothing to parse in an empty entry
            return;
        }

        // Parse dropbox tag: anr, tombstone
        DropBoxParser parser = DropBoxParser.DropboxParserFactory
                .createParser(getApplicationContext(), tag);
        if (parser == null) {
            return;
        }

        // The entry is closed right after parsing, because the record is built only from the
        // parsed result.
        DropBoxParser.DropBoxResult result = parser.parseEntry(entry);
        entry.close();

        if (result == null) {
            return;
        }

        StringBuilder dbResult = new StringBuilder(1024);
        dbResult.append(tag);
        dbResult.append(";");
        dbResult.append(result.process);
        dbResult.append(";");
        PackageManager pm = getPackageManager();
        final String NOT_FOUND = "N/A";
        List<String> pkgs = result.getPackages();
        int size = pkgs.size();
        for (int i = 0; i < size; i++) {
            String pkg = pkgs.get(i);
            try {
                // A package that is no longer installed is recorded as N/A for both its version
                // code and its version name.
                PackageInfo packageInfo = pm.getPackageInfo(pkg,
                                PackageManager.GET_META_DATA);
                dbResult.append(pkg);
                dbResult.append("|");
                dbResult.append(packageInfo.versionCode + "");
                dbResult.append("|");
                dbResult.append(packageInfo.versionName);
            } catch (NameNotFoundException e) {
                dbResult.append(pkg);
                dbResult.append("|");
                dbResult.append(NOT_FOUND);
                dbResult.append("|");
                dbResult.append(NOT_FOUND);
            }
            // Commas go between packages only; there is none after the last one.
            if (i < size - 1) {
                dbResult.append(",");
            }
        }
        dbResult.append(";");
        dbResult.append(result.subject);
        Log.fih("BBSAPP::UPD", "8::" + dbResult.toString());
    }


    /**
     * Reaches a Log.fih(String, String) method that is looked up by reflection on
     * android.util.Log.
     */
    static public class Log
    {
        private static Method sFihMethod;

        static {
            try
            {
                // If the method does not exist, sFihMethod stays null and every fih call does
                // nothing.
                sFihMethod = android.util.Log.class.getDeclaredMethod("fih", String.class, String.class);
                sFihMethod.setAccessible(true);
            }
            catch (NoSuchMethodException nsme) { }
        }

        public static void fih(String tag, String msg)
        {
            // Failures of the reflective call are swallowed, so logging never throws to its
            // callers.
            if (sFihMethod != null) {
                try {
                    sFihMethod.invoke(null, tag, msg);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        }
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time, so branches never
     * overlap with each other. Each branch below handles one action.
     */
    @SuppressLint("SdCardPath")
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        Log.fih("BBSAPP::TRG", "BBS: onHandleIntent action = " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            String bbox = SystemProperties.get("ro.boot.bbox");

            String treble = SystemProperties.get("ro.treble.enabled");
            Log.fih("BBSAPP::TRG", "BBS: treble = " + treble);

            // The DeviceInfo copy and the serial record happen only when ro.boot.bbox is "8" or
            // "16".
            if(bbox.equals("8") || bbox.equals("16"))
            {
                try
                {
                    File OTAupdateDir = new File("/data/data/com.ralneza.OTAUpdate/");
                    if (OTAupdateDir.exists())
                        FileUtils.copy("/data/data/com.ralneza.OTAUpdate/shared_prefs/DeviceInfo.xml",
                                       "/vendor/BBSYS/files/DeviceInfo.xml");

                    String serial = Build.getSerial();
                    if(serial != null && serial.length() > 0)
                        Log.fih("BBSAPP::SNN", serial);
                } catch(IOException e) {
                }
            }

            // Stays true only if all four identifier properties are empty. In that case the device
            // ID is read from TelephonyManager instead.
            boolean bNonSlot = true;

            String imei, imei2, meid, meid2;
            String imeiCode = "7";
            String imei2Code = "34";
            String meidCode = "35";
            String meid2Code = "36";

            imei = SystemProperties.get("persist.radio.imei");
            imei2 = SystemProperties.get("persist.radio.imei2");
            meid = SystemProperties.get("persist.radio.meid");
            meid2 = SystemProperties.get("persist.radio.meid2");

            if(imei != null && imei.length() > 0){
                Log.fih("BBSAPP::UPD", imeiCode + "::" + imei);
                bNonSlot = false;
            }
            if(imei2 != null && imei2.length() > 0){
                Log.fih("BBSAPP::UPD", imei2Code + "::" + imei2);
                bNonSlot = false;
            }
            if(meid != null && meid.length() > 0){
                Log.fih("BBSAPP::UPD", meidCode + "::" + meid);
                bNonSlot = false;
            }
            if(meid2 != null && meid2.length() > 0){
                Log.fih("BBSAPP::UPD", meid2Code + "::" + meid2);
                bNonSlot = false;
            }

            if(bNonSlot)
            {
                TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // Code 7 is used for non-CDMA phones and code 35 for CDMA, the same codes the
                // property path uses for imei and meid.
                if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                {
                    String imeiID = telephonyManager.getDeviceId();
                    Log.fih("BBSAPP::UPD", imeiCode + "::" + imeiID);
                }
                else
                {
                    String meid_id = telephonyManager.getDeviceId();
                    Log.fih("BBSAPP::UPD", meidCode + "::" + meid_id);
                }
            }

            updateVersionInfo(true);
            // sPrefs is set in onCreate, so the stored intervals, or the defaults of 6 and 18
            // hours, are rescheduled on every boot.
            setRepeatingTask("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE", sPrefs.getLong(
                            "com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE", 21600000L));
            setRepeatingTask("com.melrolia.bboxsbox.action.UPLOAD_DATA", sPrefs.getLong(
                            "com.melrolia.bboxsbox.action.UPLOAD_DATA", 64800000L));
        } else if (action.equals("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE")) {
            updateDataUsage();
        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
            // On shutdown, the version check and a data-usage record are written before the device
            // goes down.
            updateVersionInfo(true);
            updateDataUsage();
        } else if (action.equals("com.melrolia.bboxsbox.action.SAVE_DATA")) {
            String savedPath = intent.getStringExtra("com.melrolia.bboxsbox.extra.DATA_PATH");
            if (savedPath == null) {
                // Without an extra, the save goes to BBSReport under external storage.
                savedPath = Environment.getExternalStorageDirectory() + File.separator + "BBSReport";
            }
            try {
                mBinder.saveBBS(savedPath);
            } catch (RemoteException e) { }
        } else if (action.equals("com.melrolia.bboxsbox.action.CLEAR_DATA")) {
            try {
                mBinder.stopService();
                // deleteBBS does nothing while isRunning is true, so the 2-second pause sits
                // between the stop request and that check.
                Thread.sleep(2000);
                mBinder.deleteBBS();
                mBinder.startService();
            } catch (RemoteException e) {
            } catch (InterruptedException e) {
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                // Package events are recorded only after device provisioning is complete.
                if (Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.DEVICE_PROVISIONED) == 1) {
                    // The data string has the form "package:<name>", and the 8-character scheme
                    // prefix is dropped. For example, "package:com.example.app" becomes
                    // "com.example.app".
                    String packageName = intent.getDataString().substring(8);
                    String appInfo[] = getAppInfo(packageName);

                    // A replacing add is recorded with code 20, and a fresh install with code 10.
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        //let's log Intent.ACTION_PACKAGE_REPLACED event
                        Log.fih("BBSAPP::UPD", "20::" + packageName + "," + appInfo[0] + "," + appInfo[1]);
                    } else {
                        Log.fih("BBSAPP::UPD", "10::" + packageName + "," + appInfo[0] + "," + appInfo[1]);
                    }
                }
            } catch(SettingNotFoundException e) {
            }
        }
        else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            // check=false lets updateVersionInfo postpone the record while the clock still shows
            // an unset-looking date.
            updateVersionInfo(false);
        }
        else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            try {
                if (Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.DEVICE_PROVISIONED) == 1) {
                    //ignore package replace mode.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        String packageName = intent.getDataString().substring(8);
                        String appInfo[] = getAppInfo(packageName);
                        Log.fih("BBSAPP::UPD", "17::" + packageName + "," + appInfo[0] + "," + appInfo[1]);
                    }
                }
            } catch(SettingNotFoundException e) {
            }
        } else if (action.equals("com.melrolia.bboxsbox.action.UPLOAD_DATA")) {
          try {
            IUploadAgent agent = IUploadAgent.getUploadAgent(getApplicationContext());

            // forced upload option from the intent
            sForceUpload = intent.getBooleanExtra("force", false);

            // All four checks are read before deciding. Any Throwable in this branch is caught by
            // the outer handler and ends it with no effect.
            boolean isWifiOnly = agent.isWifiOnly();
            boolean isUserAgree = agent.isUserAgreeUpload();
            boolean isWifiAvailable = agent.checkWifiStatus(this);
            boolean isNetworkAvailable = agent.check3GStatus(this);

            // check user's setting
            if (isUserAgree == false && sForceUpload == false) {
                // do nothing because of user's setting
                return;
            }

            // request an upload report only when a usable network is available
            if (isWifiAvailable || (
                    (isNetworkAvailable && !(isWifiOnly && sForceUpload == false)))) {
                Editor editor = sPrefs.edit();
                // Clearing the last report time disables the RECOVER branch's 20-second guard
                // until the next REPDONE sets it again.
                editor.remove("com.melrolia.blackbox.prefs.PREFS_LAST_GEN_REP_TIME");
                editor.commit();

                try {
                    String repCMD = "REP:BBSUPLOAD::last";
                    // The HAL reply comes back through a REPDONE broadcast with owner BBSUPLOAD,
                    // and handleUploadReport zips and uploads it.
                    String repCMDRes = client(repCMD, repCMD.length());

                    Intent i = new Intent("melrolia.BBSYS.REPDONE");
                    i.setPackage("com.ralneza.bboxsbox");
                    i.putExtra("owner", "BBSUPLOAD");
                    i.putExtra("RP", repCMDRes);

                    getApplicationContext().sendBroadcast(i);

                } catch(RemoteException re) {
                    System.out.println("\nbox hidl Server ERROR: " + re);
                }
            }
          } catch (Throwable e) {
          }
        } else if (action.equals("com.melrolia.bboxsbox.action.RECOVER")) {
            long lastTime = sPrefs.getLong("com.melrolia.blackbox.prefs.PREFS_LAST_GEN_REP_TIME", -1);

            // Skipped if a report was generated in the last 20 s. For example, with lastTime = now
            // - 15000, the test now - 20000 <= lastTime holds and the branch returns. A value of
            // -1 (never, or cleared by UPLOAD_DATA) never blocks.
            if (lastTime != -1 && System.currentTimeMillis() - 20000 <= lastTime) {
                // do not recover again within 20 seconds of the last generated report
                return;
            }
            if (mBinder == null) {
                return;
            }

            // asInterface on a local Stub returns the same object, so these are in-process calls.
            IBBoxsBoxService service = IBBoxsBoxService.Stub.asInterface(mBinder);
            try {
                // stop report mode service first
                service.stopService();
                File srcLogDir = new File(Constants.BBS_LOG_PATH);
                // This is the app's data directory, where the "report" directory and "report.zip"
                // live.
                File lst = getFilesDir().getParentFile();
                File zipFile = new File(getFilesDir(), "bbs_log.zip");

                IUploadAgent agent = IUploadAgent.getUploadAgent(getApplicationContext());

                boolean isWifiOnly = agent.isWifiOnly();
                boolean isUserAgree = agent.isUserAgreeUpload();
                boolean isWifiAvailable = agent.checkWifiStatus(this);
                boolean isNetworkAvailable = agent.check3GStatus(this);

                // check user's setting
                if (isUserAgree == false && sForceUpload == false) {
                    // do nothing because of user's setting
                } else if (!isWifiAvailable
                        && (!isNetworkAvailable || (isWifiOnly && sForceUpload == false))) {
                    // do nothing because no network is ready
                } else {
                    File reportDir = new File(lst, "report");
                    File[] files = reportDir.listFiles();
                    if (files != null) {
                        // create a text file (list of file names and the size) for the files under "report" directory
                        File fInfo = new File(srcLogDir, "file_info");
                        PrintWriter writer = null;
                        try {
                            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fInfo)));

                            for (File f : files) {
                                writer.println(f.getName() + ", " + f.length() + " bytes");
                            }
                        } catch (FileNotFoundException e) {
                        } finally {
                            if (writer != null) {
                                writer.close();
                            }
                        }
                    }

                    // pack up the bbs_log log directory and upload it.
                    try {
                        // The whole log directory is zipped to files/bbs_log.zip and uploaded
                        // under the BBSLOG tag.
                        FileUtils.fileToZip(srcLogDir, zipFile);
                        agent.startAgentUpload(getApplicationContext(),
                            new File[]{ zipFile }, "BBSLOG", true, sForceUpload);

                        Intent uploadData = new Intent("com.melrolia.bboxsbox.action.UPLOAD_DATA_STARTED");
                        sendBroadcastAsUser(uploadData, UserHandle.ALL);
                    }catch (FileNotFoundException e) {
                    }
                }

                // remove the "report" entries whether the upload was done or not
                if (lst != null) {
                    File[] files = lst.listFiles();
                    for (File f : files) {
                        if (f.getName().startsWith("report")) {
                            try {
                                FileUtils.delete(f);
                            } catch (IOException e) { }
                        }
                    }
                }

                try {
                    // The log files are cleared and the service is started again even when nothing
                    // was uploaded.
                    service.deleteBBS();
                    service.startService();
                } catch (RemoteException e) {
                }
            } catch (RemoteException e1) {
            }
        } else if (action.equals("melrolia.BBOXAP.REPDONE") ||
                   action.equals("melrolia.BBSYS.REPDONE"))
        {
            // Records the time for the RECOVER branch's 20-second guard. This happens before the
            // RP check, so a failed HAL reply also counts.
            Editor editor = sPrefs.edit();
            editor.putLong("com.melrolia.blackbox.prefs.PREFS_LAST_GEN_REP_TIME", System.currentTimeMillis());
            editor.commit();

            updateIMEIinfo();
            String strRP    = intent.getStringExtra("RP");
            String strOwner = intent.getStringExtra("owner");
            if (strRP == null) {
                return;
            }
            // The owner picks the handler: BBSUPLOAD goes to upload, BBSSAVE goes to the save
            // directory, and any other owner does nothing.
            if ("BBSUPLOAD".equals(strOwner)) {
                handleUploadReport(strRP, false);
            } else if ("BBSSAVE".equals(strOwner)) {
                handleSaveReport(strRP);
            }
        } else if(action.equals("com.melrolia.bboxsbox.action.CHANGE_SETTINGS")) {
            String task = intent.getStringExtra("task");
            Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            // The interval is stored, rescheduled and announced. CallbackReceiver relays
            // INTERVAL_CHANGED to bound clients. An unknown task commits no changes.
            if (task != null && task.equals("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE")) {
                long interval = intent.getLongExtra("interval", 21600000L);
                editor.putLong("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE", interval);
                setRepeatingTask("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE", interval);

                Intent i = new Intent("com.melrolia.bboxsbox.action.INTERVAL_CHANGED");
                i.setPackage("com.ralneza.bboxsbox");
                i.putExtra("task", task);
                i.putExtra("interval", interval);
                sendBroadcastAsUser(i, UserHandle.ALL);
            } else if (task != null && task.equals("com.melrolia.bboxsbox.action.UPLOAD_DATA")) {
                long interval = intent.getLongExtra("interval", 64800000L);
                editor.putLong("com.melrolia.bboxsbox.action.UPLOAD_DATA", interval);
                setRepeatingTask("com.melrolia.bboxsbox.action.UPLOAD_DATA", interval);

                Intent i = new Intent("com.melrolia.bboxsbox.action.INTERVAL_CHANGED");
                i.setPackage("com.ralneza.bboxsbox");
                i.putExtra("task", task);
                i.putExtra("interval", interval);
                sendBroadcastAsUser(i, UserHandle.ALL);
            }
            editor.commit();
        } else if(action.equals("com.melrolia.action.DMC.NewValueSet")) {
            String pkg = intent.getPackage();
            // Only intents addressed explicitly to this package are accepted.
            if (pkg == null || !pkg.equals(getPackageName())) {
                return;
            }
            Bundle options = intent.getExtras();
            Set<String> keySet = options.keySet();
            // Every known key in the bundle is handled, so one intent can carry several settings.
            // Keys not listed are ignored.
            for (String key : keySet) {
                if (key.equals("bbs.dmc.extra.BASIC_INFORMATION")) {
                    String info = options.getString("bbs.dmc.extra.BASIC_INFORMATION");
                    String repCMD = "BBSAPP::QRY:BBSAPP::info::" + info;
                    try {
                        // The HAL reply is sent back as QRYDONE with owner BBSAPP, which the
                        // QRYDONE branch passes to handleUploadReport.
                        String repCMDRes = client(repCMD, repCMD.length());

                        Intent i = new Intent("melrolia.BBSYS.QRYDONE");
                        i.setPackage("com.ralneza.bboxsbox");
                        i.putExtra("owner", "BBSAPP");
                        i.putExtra("RSP", repCMDRes);

                        getApplicationContext().sendBroadcast(i);

                    } catch(RemoteException re) {
                        System.out.println("\nbox hidl Server ERROR: " + re);
                    }
                } else if (key.equals("bbs.dmc.extra.ERROR_TABLE")) {
                    String info = options.getString("bbs.dmc.extra.ERROR_TABLE");
                    String repCMD = "BBSAPP::QRY:BBSAPP::err::" + info;
                    try {
                        String repCMDRes = client(repCMD, repCMD.length());

                        Intent i = new Intent("melrolia.BBSYS.QRYDONE");
                        i.setPackage("com.ralneza.bboxsbox");
                        i.putExtra("owner", "BBSAPP");
                        i.putExtra("RSP", repCMDRes);

                        getApplicationContext().sendBroadcast(i);

                    } catch(RemoteException re) {
                        System.out.println("\nbox hidl Server ERROR: " + re);
                    }
                } else if (key.equals("bbs.dmc.extra.DEBUG_MSG")) {
                    String info = options.getString("bbs.dmc.extra.DEBUG_MSG");
                    String repCMD = "BBSAPP::QRY:BBSAPP::dbgmsg::" + info;
                    try {
                        String repCMDRes = client(repCMD, repCMD.length());

                        Intent i = new Intent("melrolia.BBSYS.QRYDONE");
                        i.setPackage("com.ralneza.bboxsbox");
                        i.putExtra("owner", "BBSAPP");
                        i.putExtra("RSP", repCMDRes);

                        getApplicationContext().sendBroadcast(i);

                    } catch(RemoteException re) {
                        System.out.println("\nbox hidl Server ERROR: " + re);
                    }
                } else if (key.equals("bbs.dmc.extra.FILE")) {
                    String info = options.getString("bbs.dmc.extra.FILE");
                    String repCMD = "BBSAPP::QRY:BBSAPP::file::" + info;
                    try {
                        String repCMDRes = client(repCMD, repCMD.length());

                        Intent i = new Intent("melrolia.BBSYS.QRYDONE");
                        i.setPackage("com.ralneza.bboxsbox");
                        i.putExtra("owner", "BBSAPP");
                        i.putExtra("RSP", repCMDRes);

                        getApplicationContext().sendBroadcast(i);

                    } catch(RemoteException re) {
                        System.out.println("\nbox hidl Server ERROR: " + re);
                    }
                } else if (key.equals("bbs.dmc.extra.CONFIG_SERVICE_SWITCH")) {
                    String info = options.getString("bbs.dmc.extra.CONFIG_SERVICE_SWITCH");
                    if (info != null && info.equals("on")) {
                        try {
                            // mBinder is final and set when the instance is created, so this check
                            // always passes. The switch only accepts "on" or "off".
                            if (mBinder != null) {
                                IBBoxsBoxService b = IBBoxsBoxService.Stub.asInterface(mBinder);
                                b.startService();
                            }
                        } catch (RemoteException e) {
                        }
                    } else if (info != null && info.equals("off")) {
                        try {
                            if (mBinder != null) {
                                IBBoxsBoxService b = IBBoxsBoxService.Stub.asInterface(mBinder);
                                b.stopService();
                            }
                        } catch (RemoteException e) {
                        }
                    }
                } else if (key.equals("bbs.dmc.extra.CONFIG_UPLOAD_INTERVAL")) {
                    String info = options.getString("bbs.dmc.extra.CONFIG_UPLOAD_INTERVAL");
                    if (info == null) {
                        continue;
                    }
                    // Only digits are accepted, which rules out signs and blanks. More than 19
                    // digits overflows parseLong and is skipped by the catch.
                    if (!info.matches("[0-9]+")) {
                        continue;
                    }
                    try {
                        long interval = Long.parseLong(info);
                        // check if it is a valid parameter
                        if (interval < 10000 && interval != 0)
                            continue;

                        // The change takes the same CHANGE_SETTINGS path as setTaskInterval, so it
                        // is stored, scheduled and announced in one place.
                        Intent i = new Intent("com.melrolia.bboxsbox.action.CHANGE_SETTINGS");
                        i.setPackage("com.ralneza.bboxsbox");
                        i.putExtra("task", "com.melrolia.bboxsbox.action.UPLOAD_DATA");
                        i.putExtra("interval", interval);
                        sendBroadcastAsUser(i, UserHandle.ALL);
                    } catch(NumberFormatException e) {
                        continue;
                    }
                } else if (key.equals("bbs.dmc.extra.CONFIG_DATA_USAGE_INTERVAL")) {
                    String info = options.getString("bbs.dmc.extra.CONFIG_DATA_USAGE_INTERVAL");
                    if (info == null) {
                        continue;
                    }
                    if (!info.matches("[0-9]+")) {
                        continue;
                    }
                    try {
                        long interval = Long.parseLong(info);
                        // check if it is a valid parameter
                        if (interval < 10000 && interval != 0)
                            continue;

                        Intent i = new Intent("com.melrolia.bboxsbox.action.CHANGE_SETTINGS");
                        i.setPackage("com.ralneza.bboxsbox");
                        i.putExtra("task", "com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE");
                        i.putExtra("interval", interval);
                        sendBroadcastAsUser(i, UserHandle.ALL);
                    } catch(NumberFormatException e) {
                        continue;
                    }
                }
            }
        } else if(action.equals("com.melrolia.action.DMC.Request.ReportValue")) {
            // Reports the current switch state and both intervals back as strings. An interval of
            // -1 means preferences were not loaded.
            IBBoxsBoxService b = IBBoxsBoxService.Stub.asInterface(mBinder);

            Intent i = new Intent("com.melrolia.action.AP.intent.DMC.ReportValue");
            i.setPackage("com.ralneza.bboxsbox");
            i.putExtra("PackageName", getPackageName());
            Bundle options = new Bundle();
            try {
                options.putString("bbs.dmc.extra.CONFIG_SERVICE_SWITCH",
                                b.isRunning() ? "on" : "off");
                options.putString("bbs.dmc.extra.CONFIG_UPLOAD_INTERVAL",
                                b.getTaskInterval("com.melrolia.bboxsbox.action.UPLOAD_DATA")+ "");
                options.putString("bbs.dmc.extra.CONFIG_DATA_USAGE_INTERVAL",
                                b.getTaskInterval("com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE")+ "");
            } catch(RemoteException e) {
            }
            i.putExtras(options);
            sendBroadcastAsUser(i, UserHandle.ALL);
        } else if (action.equals("melrolia.BBSYS.QRYDONE")) {
            String strRP    = intent.getStringExtra("RSP");
            String strOwner = intent.getStringExtra("owner");
            if (strRP == null) {
                return;
            }
            // Only replies owned by BBSAPP are processed. They are uploaded the same way as upload
            // reports.
            if (!strOwner.equals("BBSAPP")) {
                return;
            }
            handleUploadReport(strRP, true);
        } else if (action.equals(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)) {
            String tag = intent.getStringExtra(DropBoxManager.EXTRA_TAG);
            // Tags that have no parser are dropped here, before any thread is started.
            DropBoxParser parser = DropBoxParser.DropboxParserFactory
                    .createParser(getApplicationContext(), tag);
            if (parser == null) {
                return;
            }

            // The entry is parsed on its own thread, so the worker thread can move on to the next
            // intent.
            Thread thread = new Thread(new DropboxRunnable(intent));
            thread.start();
        }
    }

    /**
     * strRP is the file path from the HAL reply. It is zipped into files/report.zip and uploaded
     * under the BBS tag with the current sForceUpload. The source file is deleted in every case,
     * and any Throwable is swallowed.
     */
    private void handleUploadReport(String strRP, boolean isQuery)
    {
        try {
            File reportZipDir = new File(getFilesDir(), "report.zip");
            File zipFile = new File(strRP);
            try {
                zipFile = FileUtils.fileToZip(zipFile, reportZipDir);
                IUploadAgent.getUploadAgent(getApplicationContext()).startAgentUpload(getApplicationContext(), new File[] { zipFile }, "BBS", true, sForceUpload);
                Intent uploadData = new Intent("com.melrolia.bboxsbox.action.UPLOAD_DATA_STARTED");
                sendBroadcastAsUser(uploadData, UserHandle.ALL);
            } finally {
                try {
                    // Deleting in finally removes the HAL's report file even when zipping or the
                    // upload call fails.
                    FileUtils.delete(strRP);
                } catch (IOException e) { }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Writes the HAL's save report as report.zip into the directory chosen by the last saveBBS
     * call, then notifies callbacks with that path. Nothing is written when no save path has been
     * set, but the source file is still deleted.
     */
    private void handleSaveReport(String strRP)
    {
        if (sSavedPath == null) {
            return;
        }

        File saveDir = new File(sSavedPath);
        // The directory must exist or be created and must be writable; otherwise only the source
        // file is deleted.
        if (saveDir.exists() || saveDir.mkdirs()) {
            if (saveDir.canWrite()) {
                try {
                    File zippedFile  = new File(getFilesDir(), "report.zip");
                    File originFile  = new File(strRP);
                    zippedFile = FileUtils.fileToZip(originFile, zippedFile);
                    FileUtils.copy(zippedFile, new File(saveDir, "report.zip"));
                } catch (Throwable e) { }

                // The mounted broadcast for the directory URI and the callbacks are sent even if
                // zipping or copying failed.
                sendBroadcastAsUser(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(saveDir)), UserHandle.ALL);

                if (mCallbackList != null) {
                    for (IBBSCallback callback : mCallbackList) {
                        try {
                            callback.onDataSaved(sSavedPath);
                        } catch(RemoteException ex) {
                        }
                    }
                }
            }
        }

        try {
            FileUtils.delete(strRP);
        } catch (IOException e) { }
    }

    /**
     * Records a software-version change once. The current version comes from /proc/fver or
     * DeviceInfo and is compared with the PREV_VER file. On a change or first run, a "1::" record
     * is logged and the file is rewritten. TimeSetReceiver is turned off once data is collected,
     * and turned on while the clock looks unset.
     */
    private void updateVersionInfo(boolean check)
    {
        Log.fih("BBSAPP::TRG", "BBS: updateVersionInfo("+check+")");

        RandomAccessFile versionFile = null;

        try {
            versionFile = new RandomAccessFile("/proc/fver", "r");

            String version = versionFile.readLine();
            Log.fih("BBSAPP::TRG", "BBS: FVER_LOG_PATH=/proc/fver="+version);
            // A version containing "MLF" has its first 4 characters removed and every ".mlf"
            // stripped. Otherwise the version is built as project-version-0-model-subversion.
            if(version != null && version.indexOf("MLF") >=0){
                version = version.substring(4);
                version = version.replaceAll("\\.mlf", "");
            }else {
                DeviceInfo dInfo = DeviceInfo.getInstance();
                version = dInfo.getProject() + "-" +
                          dInfo.getVersion() + "-0-" +
                          dInfo.getModel() + "-" + dInfo.getSubVersion();
                Log.fih("BBSAPP::TRG", "BBS: SW version:" + version);
            }

            // Only versions shaped like "AB1-00WW-0-12ab-C01" continue: 3, 4, 1 and 4 character
            // groups and a letter with two digits. Any other version leaves PREV_VER unchanged.
            if(version.matches("[A-Z|0-9]{3}-[0-9|A-Z|a-z]{4}-[0-9]-[0-9|A-Z|a-z]{4}-[A-Z][0-9]{2}")) {
                RandomAccessFile prevVersionFile = null;
                try {
                    if (SystemProperties.get("ro.treble.enabled").equals("true")) {
                        prevVersionFile = new RandomAccessFile("/vendor/BBSYS/PREV_VER", "rw");
                    } else {
                        prevVersionFile = new RandomAccessFile("/BBSYS/PREV_VER", "rw");
                    }

                    String prevVersion = prevVersionFile.readLine();
                    Log.fih("BBSAPP::TRG", "BBS: SW prevVersion:" + prevVersion);

                    String versionRecord = null;
                    // An empty file yields the version alone, and a changed one yields "old->new".
                    // An unchanged version leaves the record null.
                    if (prevVersion == null) {
                        versionRecord = version;
                    } else if (!prevVersion.equals(version)) {
                        //ignore first time... update case only
                        versionRecord = prevVersion + "->" + version;
                    }
                    Log.fih("BBSAPP::TRG", "BBS: SW versionRecord:" + versionRecord);

                    PackageManager pm = this.getPackageManager();
                    if (versionRecord == null) {//disable TimeSetReceiver after data collected.
                        ComponentName cn = new ComponentName(this, TimeSetReceiver.class);
                        pm.setComponentEnabledSetting(cn,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    } else {
                        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).
                                format(
                                        Calendar.getInstance().getTime()
                                );
                        // Only calls with check=false from the clock-change path wait here, when
                        // the date is in 1970, 2009 or exactly 2015-01-01. Boot and shutdown calls
                        // always record.
                        if (!check && (date.matches("1970-[0-9]{2}-[0-9]{2}") ||
                                date.matches("2015-01-01") || date.matches("2009-[0-9]{2}-[0-9]{2}"))) {
                            ComponentName cn = new ComponentName(this, TimeSetReceiver.class);
                            pm.setComponentEnabledSetting(cn,
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                            Log.fih("BBSAPP::TRG", "BBS: enable TimeSetReceiver");
                        } else {
                            Log.fih("BBSAPP::UPD", "1::" + versionRecord);
                            //disable TimeSetReceiver after data collected.
                            ComponentName cn = new ComponentName(this, TimeSetReceiver.class);
                            pm.setComponentEnabledSetting(cn,
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);
                            Log.fih("BBSAPP::TRG", "BBS: versionFile.writeBytes:" + version);
                            // The new version is written from offset 0 followed by CRLF, so the
                            // next readLine returns it.
                            prevVersionFile.seek(0);
                            prevVersionFile.writeBytes(version + "\r\n");
                        }
                    }
                } finally {
                    if (prevVersionFile != null) {
                        prevVersionFile.close();
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
        } catch(IOException e) { }
        finally
        {
            if(versionFile != null) {
                try {
                    versionFile.close();
                }catch(IOException e) {}
            }
        }
    }

    private void updateDataUsage() {
        long dataUsage = getDataUsage();
        // Zero deltas, for instance after a counter reset, produce no record.
        if (dataUsage > 0) {
            Log.fih("BBSAPP::UPD", "5::" + dataUsage);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        // Registers CallbackReceiver once, on a dedicated HandlerThread, so callback fan-out runs
        // there rather than on the main thread.
        if (mCallbackReceiver == null) {
            HandlerThread handlerThread = new HandlerThread("ReceiverThread");
            handlerThread.start();
            mHandlerThread = handlerThread;

            mCallbackReceiver = new CallbackReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("melrolia.BBSYS.STARTED");
            filter.addAction("com.melrolia.bboxsbox.action.UPLOAD_DATA_STARTED");
            filter.addAction("com.melrolia.bboxsbox.action.INTERVAL_CHANGED");
            registerReceiver(mCallbackReceiver, filter, null,
                    new Handler(handlerThread.getLooper()));
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        if (mCallbackReceiver != null) {
            // Unregistering and quitting the thread here pairs with onBind. Clearing the field
            // lets a later onBind register a fresh receiver and thread.
            unregisterReceiver(mCallbackReceiver);
            mCallbackReceiver = null;
            mHandlerThread.quitSafely();
        }
        return false;
    }

    /**
     * Sends one command string and its length to the IBox HAL and returns its reply. It returns
     * null when the HAL service is absent or the call throws RemoteException, which is caught
     * here, so callers' catch blocks do not see it.
     */
    public String client(String input, int len) throws RemoteException
    {
        String resultStr = null;

        try {
            IBox hidlServer = IBox.getService();
            if (hidlServer != null) resultStr = hidlServer.BoxCMD(input, len);
        } catch(RemoteException re) {
            System.out.println("\nServer ERROR: " + re);
        }

        return resultStr;
    }
}
