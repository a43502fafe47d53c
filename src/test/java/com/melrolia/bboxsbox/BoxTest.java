/*
 * Sets up a black-box folder on the real file system before each test, builds a fresh Phone on it,
 * and removes the folder afterwards. Subclasses drive the Phone and check its seen list with saw
 * and count. The static helpers write files, read one zip entry, reset the DeviceInfo singleton
 * and build ring logs in the layout the app reads.
 */
package com.melrolia.bboxsbox;

import static org.junit.Assert.assertTrue;

import com.melrolia.android.utils.FileUtils;
import com.ralneza.info.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A phone with a black-box folder: _infcfg lists bbs_1.log and bbs_2.log, other.log is not listed. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTest {
    static final File BBS = new File(Constants.BBS_LOG_PATH);
    Phone phone;

    @Before
    public void setUp() throws Exception {
        BBS.mkdirs();
        // _infcfg starts with a header line, then names each listed file after file:. other.log is
        // absent from the list, and tests check that it outlives clear and recover.
        write(new File(BBS, "_infcfg"), "V001\nfile:bbs_1.log\nfile:bbs_2.log\n");
        write(new File(BBS, "bbs_1.log"), "one");
        write(new File(BBS, "bbs_2.log"), "two");
        write(new File(BBS, "other.log"), "kept");
        phone = new Phone();
    }

    @After
    public void tearDown() throws IOException {
        FileUtils.delete("/vendor/BBSYS");
        // File.delete removes /vendor only if it is empty, so anything else there stays.
        new File("/vendor").delete();
    }

    void saw(String line) {
        assertTrue(line + " not in " + phone.seen, phone.seen.contains(line));
    }

    long count(String line) {
        return phone.seen.stream().filter(line::equals).count();
    }

    void allowUpload() throws Exception {
        phone.exec("settings put global upload_agent_user_agree 1");
        phone.exec("settings put global upload_agent_wifi_only 0");
    }

    File upload(String name) {
        return new File(phone.app.getDir("uploads", 0), name);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    static String unzip(File zip, String entry) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            // A null entry name takes the first entry, for archives holding a single file.
            ZipEntry zipEntry = entry == null ? zipFile.entries().nextElement() : zipFile.getEntry(entry);
            return new String(zipFile.getInputStream(zipEntry).readAllBytes());
        }
    }

    static DeviceInfo newDeviceInfo() throws Exception {
        // Clearing the cached instance makes getInstance build a new one that reads the properties
        // set so far.
        Field instance = DeviceInfo.class.getDeclaredField("sDeviceInfo");
        instance.setAccessible(true);
        instance.set(null, null);
        return DeviceInfo.getInstance();
    }

    /** Seconds since the epoch of a time on one day, in this machine's zone. */
    static long at(int hour, int minute) {
        // For example, at(13, 0) is later than at(11, 30) by 5400 seconds, whatever the zone.
        return LocalDateTime.of(2026, 1, 5, hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Writes a ring log whose next slot is next, with records given as slot, seconds, text. */
    static void ringLog(String path, int next, Object... records) throws IOException {
        // 132004 bytes are a 4-byte header plus 1000 slots of 132 bytes. The next slot is a
        // little-endian short at offset 0, and slot 998 starts at 4 + 998 * 132 = 131740.
        ByteBuffer ring = ByteBuffer.allocate(132004).order(ByteOrder.LITTLE_ENDIAN);
        ring.putShort(0, (short) next);
        for (int i = 0; i < records.length; i += 3) {
            ring.position(4 + (Integer) records[i] * 132);
            // Each record is its seconds as a 4-byte int followed by the text bytes; the rest of
            // the slot stays zero, which marks it empty.
            ring.putInt((int) (long) (Long) records[i + 1]).put(((String) records[i + 2]).getBytes());
        }
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), ring.array());
    }
}
