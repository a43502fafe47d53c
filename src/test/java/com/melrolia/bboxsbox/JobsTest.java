/*
 * Runs each job of the app once through a Phone, from a shell-like line to what the app logged,
 * broadcast, scheduled or called back. Each test sets properties, settings, packages or files,
 * then sends the broadcast or service call that starts the job. It then checks seen lines, files
 * in the black-box folder or zips in the uploads folder. Expected lines follow Phone's formats:
 * BBSAPP log lines as tag and message, alarms as action and interval in milliseconds, and
 * callbacks by name.
 */
package com.melrolia.bboxsbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.melrolia.android.utils.FileUtils;
import com.ralneza.info.DeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** One test a job of the app, as ../shared/JOBS.md numbers them. */
public class JobsTest extends BoxTest {
    static final String RECORD = "com.melrolia.bboxsbox.action.RECORD_DATA_USSAGE";
    static final String UPLOAD = "com.melrolia.bboxsbox.action.UPLOAD_DATA";

    @Test
    public void boot_recordsIdsAndSerialCopiesDeviceInfoAndSchedulesAlarms() throws Exception {
        // Boot copies this preferences file into /vendor/BBSYS/files. The finally block removes
        // the /data tree so other tests start without it, and removes /data/data and /data only
        // once they are empty.
        write(new File("/data/data/com.ralneza.OTAUpdate/shared_prefs/DeviceInfo.xml"), "<map />");
        phone.exec("setprop persist.radio.imei 111");
        phone.exec("setprop persist.radio.meid2 444");
        phone.exec("setprop ro.boot.bbox 8");
        phone.exec("setprop ro.serialno SN1");
        try {
            phone.exec("am broadcast -a android.intent.action.BOOT_COMPLETED");
            assertEquals("<map />", Files.readString(new File("/vendor/BBSYS/files/DeviceInfo.xml").toPath()));
        } finally {
            FileUtils.delete("/data/data/com.ralneza.OTAUpdate");
            new File("/data/data").delete();
            new File("/data").delete();
        }
        saw("BBSAPP::UPD 7::111");
        saw("BBSAPP::UPD 36::444");
        saw("BBSAPP::SNN SN1");
        // Boot schedules both jobs: 21600000 ms is 6 hours and 64800000 ms is 18 hours.
        saw("alarms [" + RECORD + " every 21600000, " + UPLOAD + " every 64800000]");
    }

    @Test
    public void dataUsage_logsMobileBytesSinceTheLastRecord() throws Exception {
        phone.exec("traffic 100 200");
        phone.exec("am broadcast -a " + RECORD);
        phone.exec("traffic 150 250");
        phone.exec("am broadcast -a android.intent.action.ACTION_SHUTDOWN");
        // The first record logs 100 + 200 = 300 mobile bytes. At shutdown the total of 150 + 250 =
        // 400, less the 300 already logged, gives 100.
        saw("BBSAPP::UPD 5::300");
        saw("BBSAPP::UPD 5::100");
    }

    @Test
    public void packages_areRecordedFromThePackageManagerOrTheLaterLogRecord() throws Exception {
        // Package events are logged only once the device is provisioned.
        phone.exec("settings put secure device_provisioned 1");
        phone.exec("install com.a App 1.0");
        phone.exec("am broadcast -a android.intent.action.PACKAGE_ADDED -d package:com.a");
        phone.exec("am broadcast -a android.intent.action.PACKAGE_ADDED -d package:com.a --ez android.intent.extra.REPLACING true");
        // com.gone is not installed, so its removal falls back to the ring logs. There the update
        // at 13:00 beats the install at 11:30 and supplies Gone Pro,2.0.
        ringLog(Constants.INSAPK_LOG_PATH, 1, 0, at(11, 30), "com.gone,Gone,1.0");
        ringLog(Constants.UPDAPK_LOG_PATH, 1, 0, at(13, 0), "com.gone,Gone Pro,2.0");
        phone.exec("am broadcast -a android.intent.action.PACKAGE_REMOVED -d package:com.gone");
        saw("BBSAPP::UPD 10::com.a,App,1.0");
        saw("BBSAPP::UPD 20::com.a,App,1.0");
        saw("BBSAPP::UPD 17::com.gone,Gone Pro,2.0");
    }

    @Test
    public void save_copiesTheFolderAndZipsTheReportIntoThePath() throws Exception {
        File dir = new File(phone.app.getCacheDir(), "saved");
        // Binding first registers the callback, so onDataSaved is recorded.
        phone.client();
        phone.exec("am broadcast -a com.melrolia.bboxsbox.action.SAVE_DATA --es com.melrolia.bboxsbox.extra.DATA_PATH " + dir);
        assertEquals("one", Files.readString(new File(dir, "bbs_1.log").toPath()));
        // The zip's single entry holds the request line the app sends for a save.
        assertEquals("REP:BBSSAVE\n", unzip(new File(dir, "report.zip"), null));
        saw("callback onDataSaved " + dir);
    }

    @Test
    public void clear_deletesTheListedFilesWithRecordingOffAroundIt() throws Exception {
        phone.exec("am broadcast -a com.melrolia.bboxsbox.action.CLEAR_DATA");
        // Only other.log survives, so _infcfg goes along with the two files it lists; recording is
        // switched off before and on after.
        assertArrayEquals(new String[] {"other.log"}, BBS.list());
        saw("BBSAPP::PTY off");
        saw("BBSAPP::PTY on");
    }

    @Test
    public void upload_handsTheBoxReportToTheAgent() throws Exception {
        phone.client();
        allowUpload();
        phone.exec("setprop persist.radio.imei 111");
        phone.exec("am broadcast -a " + UPLOAD);
        assertEquals("REP:BBSUPLOAD::last\n", unzip(upload("BBS-report.zip"), null));
        // Phone notes only broadcasts the app sends itself, so this line shows the app announced
        // the finished report.
        assertTrue(phone.seen.stream().anyMatch(l -> l.startsWith("broadcast #Intent;action=melrolia.BBSYS.REPDONE;package=com.ralneza.bboxsbox;")));
        saw("BBSAPP::UPD 7::111");
        // The IMEI reaches the BBSAPP line but none of the bboxsboxService log messages.
        assertFalse(ShadowLog.getLogsForTag("bboxsboxService").stream().anyMatch(l -> l.msg.contains("111")));
        saw("callback onDataUpload");
    }

    @Test
    public void recover_uploadsTheZippedFolderAndClearsIt() throws Exception {
        allowUpload();
        File report = new File(phone.app.getFilesDir().getParentFile(), "report");
        // A report folder next to the files folder holds one 5-byte file. Recover lists it in
        // file_info inside the zipped bbs_log folder and then deletes the report folder.
        write(new File(report, "r1"), "12345");
        phone.exec("am broadcast -a com.melrolia.bboxsbox.action.RECOVER");
        assertEquals("r1, 5 bytes\n", unzip(upload("BBSLOG-bbs_log.zip"), "bbs_log/file_info"));
        assertFalse(report.exists());
        String[] left = BBS.list();
        Arrays.sort(left);
        // The listed logs and _infcfg are gone, while the new file_info and the unlisted other.log
        // remain.
        assertArrayEquals(new String[] {"file_info", "other.log"}, left);
        saw("BBSAPP::PTY on");
    }

    @Test
    public void intervals_areStoredScheduledAndAnnounced() throws Exception {
        // 3600000 ms is 1 hour. No boot ran here, so the alarm list holds only this job.
        phone.exec("call setTaskInterval " + RECORD + " 3600000");
        saw("callback onIntervalChanged " + RECORD + " 3600000");
        saw("alarms [" + RECORD + " every 3600000]");
        assertEquals(3600000L, phone.exec("call getTaskInterval " + RECORD));
        // An interval of 0 cancels the job's alarm.
        phone.exec("am broadcast -a com.melrolia.bboxsbox.action.CHANGE_SETTINGS --es task " + RECORD + " --el interval 0");
        saw("alarms []");
    }

    @Test
    public void remoteConfig_queriesTheBoxSwitchesAndSetsIntervals() throws Exception {
        // The -p package targets the app. The three extras query the IMEI, switch the box on and
        // set the upload interval to 20000 ms.
        phone.exec("am broadcast -a com.melrolia.action.DMC.NewValueSet -p com.ralneza.bboxsbox"
                + " --es bbs.dmc.extra.BASIC_INFORMATION imei --es bbs.dmc.extra.CONFIG_SERVICE_SWITCH on"
                + " --es bbs.dmc.extra.CONFIG_UPLOAD_INTERVAL 20000");
        assertEquals("BBSAPP::QRY:BBSAPP::info::imei\n", unzip(upload("BBS-report.zip"), null));
        saw("BBSAPP::PTY on");
        saw("alarms [" + UPLOAD + " every 20000]");
    }

    @Test
    public void remoteReport_announcesTheSwitchAndBothIntervals() throws Exception {
        // With the box service property running, the report gives the switch as on and both
        // intervals at their defaults.
        phone.exec("setprop init.svc.box-hal-1-0 running");
        phone.exec("am broadcast -a com.melrolia.action.DMC.Request.ReportValue");
        saw("broadcast #Intent;action=com.melrolia.action.AP.intent.DMC.ReportValue;package=com.ralneza.bboxsbox;"
                + "S.PackageName=com.ralneza.bboxsbox;S.bbs.dmc.extra.CONFIG_UPLOAD_INTERVAL=64800000;"
                + "S.bbs.dmc.extra.CONFIG_SERVICE_SWITCH=on;S.bbs.dmc.extra.CONFIG_DATA_USAGE_INTERVAL=21600000;end");
    }

    @Test
    public void crash_isLoggedWithItsPackagesAndException() throws Exception {
        File entry = new File(phone.app.getCacheDir(), "crash");
        // The header ends at the first empty line and the exception block runs to the next one, so
        // after lies outside both.
        write(entry, "Process: com.a\nPackage: com.a v3 (3.0)\nSubject: boom\n\n"
                + "java.lang.IllegalStateException: bad\n\tat com.a.Main.run(Main.java:1)\n\nafter\n");
        phone.exec("install com.a App 3.0");
        phone.exec("dropbox data_app_crash " + entry);
        // The UPD line joins the tag, process, package entry and the exception message bad,
        // separated by semicolons.
        saw("BBSAPP::UPD 8::data_app_crash;com.a;com.a|0|3.0;bad");
        saw("BBSAPP java.lang.IllegalStateException: bad");
        saw("BBSAPP \tat com.a.Main.run(Main.java:1)");
        assertEquals(0, count("BBSAPP after"));
    }

    @Test
    public void serviceControl_startsStopsAndAnswersClients() throws Exception {
        phone.exec("call startService");
        phone.exec("call stopService");
        // After the stop, setting the property to running makes isRunning answer true. The STARTED
        // broadcast then calls onServcieStart on the bound client.
        phone.exec("setprop init.svc.box-hal-1-0 running");
        assertEquals(true, phone.exec("call isRunning"));
        phone.exec("am broadcast -a melrolia.BBSYS.STARTED");
        saw("BBSAPP::PTY on");
        saw("BBSAPP::PTY off");
        saw("callback onServiceStop");
        saw("callback onServcieStart");
    }

    @Test
    public void secretCode_opensTheUiOrToastsWhenItIsMissing() throws Exception {
        String code = "am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://2227";
        phone.exec(code);
        // No activity handles the UI's action yet, so the app shows a toast instead.
        saw("toast BBox's Box is not installed.");
        ComponentName ui = new ComponentName("com.melrolia.ui", "com.melrolia.ui.Main");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(ui);
        IntentFilter filter = new IntentFilter("com.melrolia.bboxsbox.action.qryservice");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(ui, filter);
        phone.exec(code);
        // launchFlags 0x10000000 is FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity
        // context needs.
        saw("activity #Intent;action=com.melrolia.bboxsbox.action.qryservice;launchFlags=0x10000000;end");
    }

    @Test
    public void deviceInfo_readsTheFverProperty() throws Exception {
        phone.exec("setprop ro.build.odm.fver ABC-1234-0-WXYZ-A01.mlf");
        DeviceInfo info = newDeviceInfo();
        // The fver value splits at dashes into ABC, 1234, 0, WXYZ and A01.mlf. The third field is
        // not used, and the suffix after the dot is dropped from the sub-version.
        assertEquals("ABC 1234 WXYZ A01", info.getProject() + " " + info.getVersion() + " "
                + info.getModel() + " " + info.getSubVersion());
    }
}
