/*
 * Checks the conditions and edge cases behind the jobs: which inputs each part accepts, refuses or
 * falls back on. Most tests drive a Phone as the jobs do. parse builds a dropbox parser for a tag
 * directly, feeds it one entry text, and then runs the Phone so the parser's BBSAPP lines land in
 * seen. Results are checked through seen lines, counts of them, files left in the black-box folder
 * and the returned parse fields.
 */
package com.melrolia.bboxsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DropBoxManager;
import android.telephony.TelephonyManager;

import com.melrolia.bboxsbox.dropbox.DropBoxParser;
import com.melrolia.bboxsbox.dropbox.DropBoxParser.DropBoxResult;
import com.melrolia.bboxsbox.io.ApkInfoReverseInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

/** The rules that the jobs rest on, grouped by the part that holds them. */
public class RulesTest extends BoxTest {
    static final String UPLOAD = "am broadcast -a com.melrolia.bboxsbox.action.UPLOAD_DATA";
    static final String REMOVED = "am broadcast -a android.intent.action.PACKAGE_REMOVED -d package:com.gone";

    @Test
    public void boot_takesTheIdFromTelephonyWhenNoPropertyIsSet() throws Exception {
        ShadowTelephonyManager telephony = shadowOf(phone.app.getSystemService(TelephonyManager.class));
        // No IMEI property is set, so boot falls back to telephony's device id. It is logged under
        // 7 with the default phone type and under 35 once the type is CDMA.
        telephony.setDeviceId("999");
        phone.exec("am broadcast -a android.intent.action.BOOT_COMPLETED");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.exec("am broadcast -a android.intent.action.BOOT_COMPLETED");
        saw("BBSAPP::UPD 7::999");
        saw("BBSAPP::UPD 35::999");
    }

    @Test
    public void packages_areNotRecordedBeforeProvisioning() throws Exception {
        phone.exec("install com.a App 1.0");
        phone.exec("am broadcast -a android.intent.action.PACKAGE_ADDED -d package:com.a");
        phone.exec(REMOVED);
        // Without device_provisioned, neither the add nor the removal logs a package line.
        assertEquals(0, phone.seen.stream().filter(line -> line.startsWith("BBSAPP::UPD")).count());
    }

    @Test
    public void packages_takeTheInstallRecordWhenItIsTheLater() throws Exception {
        phone.exec("settings put secure device_provisioned 1");
        // Here the install at 13:00 is later than the update at 11:30, so its record wins.
        ringLog(Constants.INSAPK_LOG_PATH, 1, 0, at(13, 0), "com.gone,Gone,1.0");
        ringLog(Constants.UPDAPK_LOG_PATH, 1, 0, at(11, 30), "com.gone,Gone Pro,2.0");
        phone.exec(REMOVED);
        saw("BBSAPP::UPD 17::com.gone,Gone,1.0");
    }

    @Test
    public void apkLog_readsNewestFirstWrapsPastSlotZeroAndStopsAtAnEmptySlot() throws Exception {
        File log = new File(phone.app.getCacheDir(), "apk_log");
        // Next slot 1 makes slot 0 the newest. Reading goes from slot 0, wraps to 999 and then
        // 998, and stops at the empty slot 997.
        ringLog(log.getPath(), 1, 998, at(9, 0), "c", 999, at(10, 0), "b", 0, at(11, 0), "a");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ApkInfoReverseInputStream(log)))) {
            // Each line is the local time as yyyyMMddHHmmss, a semicolon and the record text.
            assertEquals("20260105110000;a 20260105100000;b 20260105090000;c",
                    reader.lines().collect(Collectors.joining(" ")));
        }
        // A file that is not the ring's size is refused with FileNotFoundException.
        write(log, "short");
        try {
            new ApkInfoReverseInputStream(log);
            throw new AssertionError("a file of the wrong size was read");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void upload_needsConsentAndAUsableNetworkUnlessForced() throws Exception {
        ShadowConnectivityManager network = shadowOf(phone.app.getSystemService(ConnectivityManager.class));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        network.setActiveNetworkInfo(mobile);
        // Without consent nothing is sent. With consent but wifi_only not 0, the mobile network is
        // not enough. With wifi_only 0 but no network, there is still nothing.
        phone.exec(UPLOAD);
        phone.exec("settings put global upload_agent_user_agree 1");
        phone.exec(UPLOAD);
        phone.exec("settings put global upload_agent_wifi_only 0");
        network.setActiveNetworkInfo(null);
        phone.exec(UPLOAD);
        assertFalse(upload("BBS-report.zip").exists());

        network.setActiveNetworkInfo(mobile);
        phone.exec("settings put global upload_agent_user_agree 0");
        phone.exec("settings put global upload_agent_wifi_only 1");
        phone.exec("setprop init.svc.box-hal-1-0 running");
        // A client call while the box runs uploads even with consent withdrawn and wifi_only set.
        phone.exec("call uploadData");
        assertTrue(upload("BBS-report.zip").exists());
    }

    @Test
    public void recover_waitsTwentySecondsAfterAReport() throws Exception {
        phone.exec("am broadcast -a melrolia.BBSYS.REPDONE");
        // A RECOVER right after REPDONE falls inside the twenty-second wait, so recording is not
        // switched off and all four files stay.
        phone.exec("am broadcast -a com.melrolia.bboxsbox.action.RECOVER");
        assertEquals(0, count("BBSAPP::PTY off"));
        assertEquals(4, BBS.list().length);
    }

    @Test
    public void deleteBBS_isRefusedWhileTheBoxRuns() throws Exception {
        phone.exec("setprop init.svc.box-hal-1-0 running");
        // While init.svc.box-hal-1-0 is running, the call returns false and no file is removed.
        assertEquals(false, phone.exec("call deleteBBS"));
        assertEquals(4, BBS.list().length);
    }

    @Test
    public void remoteConfig_ignoresOtherPackagesAndBadIntervals() throws Exception {
        String set = "am broadcast -a com.melrolia.action.DMC.NewValueSet --es bbs.dmc.extra.CONFIG_UPLOAD_INTERVAL ";
        // Without -p the broadcast is ignored, 2e4 does not parse as a whole number and 9999 is
        // refused. 20000 is accepted, and 0 cancels the alarm.
        phone.exec(set + "20000");
        phone.exec(set + "2e4 -p com.ralneza.bboxsbox");
        phone.exec(set + "9999 -p com.ralneza.bboxsbox");
        assertTrue(phone.seen.stream().noneMatch(line -> line.startsWith("alarms")));
        phone.exec(set + "20000 -p com.ralneza.bboxsbox");
        phone.exec(set + "0 -p com.ralneza.bboxsbox");
        saw("alarms [com.melrolia.bboxsbox.action.UPLOAD_DATA every 20000]");
        saw("alarms []");
    }

    @Test
    public void getTaskInterval_ofAnUnknownTaskIsMinusOne() throws Exception {
        assertEquals(-1L, phone.exec("call getTaskInterval com.melrolia.bboxsbox.action.RECOVER"));
    }

    @Test
    public void callbacks_registerOnceAndUnregister() throws Exception {
        // The client already registered this callback when it was bound, so this second
        // registration must not double the calls.
        phone.client().registerIBBSCallback(phone.callback);
        phone.exec("am broadcast -a melrolia.BBSYS.STARTED");
        phone.client().unRegisterIBBSCallback(phone.callback);
        phone.exec("am broadcast -a melrolia.BBSYS.STARTED");
        assertEquals(1, count("callback onServcieStart"));
    }

    @Test
    public void anr_headerEndsAtTheFirstEmptyLineAndKeepsEveryPackage() throws Exception {
        DropBoxResult result = parse("data_app_anr",
                "Process: p\nPackage: a v1\nPackage: b v2\nSubject: s\n\nProcess: q\nPackage: c v3\n");
        // The header stops at the first empty line, so q and c are never read, and both Package
        // lines are kept.
        assertEquals("p s [a, b]", result.process + " " + result.subject + " " + result.getPackages());
    }

    @Test
    public void crash_keepsTheHeaderSubjectForAnExceptionWithoutMessage() throws Exception {
        // An exception line with nothing after the colon leaves the header's subject s in place,
        // yet the line is still logged.
        assertEquals("s", parse("system_app_crash", "Subject: s\n\njava.lang.NullPointerException:\n").subject);
        saw("BBSAPP java.lang.NullPointerException:");
    }

    @Test
    public void tombstone_takesTheProcessAndAbortMessageAndLogsTheBacktrace() throws Exception {
        // The process is the text between >>> and <<<, and the subject is the abort message
        // without its quotes.
        DropBoxResult result = parse("SYSTEM_TOMBSTONE", "pid: 1 >>> /system/bin/foo <<<\n"
                + "Abort message: 'bad'\n\nbacktrace:\n  #00 pc 1\n\nstack:\n");
        assertEquals("/system/bin/foo bad", result.process + " " + result.subject);
        saw("BBSAPP backtrace:");
        saw("BBSAPP   #00 pc 1");
        // The backtrace block ends at the next empty line, so stack: is not logged.
        assertEquals(0, count("BBSAPP stack:"));
    }

    @Test
    public void lowmem_logsOnlyTheBlockAfterTheHeader() throws Exception {
        parse("system_server_lowmem", "Subject: low\n\nTotal: 1\nFree: 2\n\nmore\n");
        saw("BBSAPP Total: 1");
        saw("BBSAPP Free: 2");
        // Neither the header nor the block after the second empty line is logged.
        assertEquals(0, count("BBSAPP Subject: low") + count("BBSAPP more"));
    }

    @Test
    public void dropbox_ignoresOtherTags() throws Exception {
        File entry = new File(phone.app.getCacheDir(), "entry");
        write(entry, "Process: p\n");
        phone.exec("dropbox SYSTEM_BOOT " + entry);
        // SYSTEM_BOOT is not a tag the app records, so no UPD line appears.
        assertTrue(phone.seen.stream().noneMatch(line -> line.startsWith("BBSAPP::UPD")));
    }

    @Test
    public void deviceInfo_fallsThroughOnAShortSubVersionOrTooFewFields() throws Exception {
        // A sub-version of A0 is too short and ABC-1234-0 has too few fields; both leave the model
        // null.
        phone.exec("setprop ro.build.odm.fver ABC-1234-0-WXYZ-A0");
        assertNull(newDeviceInfo().getModel());
        phone.exec("setprop ro.build.odm.fver ABC-1234-0");
        assertNull(newDeviceInfo().getModel());
    }

    private DropBoxResult parse(String tag, String text) throws Exception {
        // The entry's time is 0; phone.run afterwards collects the BBSAPP lines the parser logged.
        DropBoxResult result = DropBoxParser.DropboxParserFactory.createParser(phone.app, tag)
                .parseEntry(new DropBoxManager.Entry(tag, 0, text));
        phone.run();
        return result;
    }
}
