/*
 * Streams the records of a fixed-size file of 132-byte slots as newest-first text lines, each
 * prefixed with a formatted timestamp and a semicolon. The first read() takes a starting slot from
 * the header and calls findNextLine(), which steps back one slot, wrapping from 0 to 999, and
 * loads that slot's timestamp. read() then emits the prefix characters followed by the slot's
 * bytes, and '\n' between lines. The shared fields mCurrent, mReadIndex and mByteCount carry the
 * position between these calls.
 */
package com.melrolia.bboxsbox.io;

import android.util.Log;

import com.melrolia.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The {@link InputStream} to read data in BBS APK information file in reverse order.
 */
public class ApkInfoReverseInputStream extends InputStream {

    /**
     * Formats in the default locale and time zone, giving a 14-digit prefix such as
     * yyyyMMddHHmmss.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private RandomAccessFile mReader;
    /**
     * mIndex stays -1 until the first read(); mLineCount limits the stream to 999 lines.
     */
    private int mIndex = -1, mCurrent = -1, mReadIndex = -1, mLineCount = 0;
    private short mByteCount = 0;
    private String mTimestamp;

    /**
     * Constructs a given {@link File} object.
     * @param file The {@link File} to read.
     * @throws FileNotFoundException
     */
    public ApkInfoReverseInputStream(File file) throws FileNotFoundException {
        if(file != null) {
            if(file.exists() && file.canRead()) {
                // 132004 is a 4-byte header plus 1000 slots of 132 bytes.
                if(file.length() == 132004) {
                    mReader = new RandomAccessFile(file, "r");
                } else {
                    throw new FileNotFoundException(file + " is not a valid BBS Apk information file.");
                }
            } else {
                throw new FileNotFoundException(file + " does not exist or cannot be read.");
            }
        } else {
            throw new FileNotFoundException("The file cannot be null.");
        }
    }

    /**
     * Constructs with a file location.
     * @param fileLocation The file location.
     * @throws FileNotFoundException
     */
    public ApkInfoReverseInputStream(String fileLocation) throws FileNotFoundException {
        this(new File(fileLocation));
    }

    private boolean findNextLine() throws IOException {
        if(999 < ++mLineCount) {
            return false;
        }
        // Step backwards through the lines, wrapping around at the start.
        mCurrent = mCurrent == 0 ? 999 : mCurrent - 1;
        // Slot 5 starts at 5*132+4 = 664, so its text starts at 668 and its timestamp at 664.
        mReadIndex = mCurrent * 132 + 4 + 4;
        mReader.seek(mReadIndex);
        // A zero first text byte marks an empty slot and ends the stream.
        if(mReader.read() == 0) {
            return false;
        }
        byte[] timestamp = new byte[4];
        mReader.seek(mReadIndex - 4);
        mReader.read(timestamp);
        Utils.reverse(timestamp);
        // The stored value is seconds, so it is scaled to milliseconds.
        Timestamp ts = new Timestamp(Utils.toInt(timestamp) * 1000L);
        mTimestamp = sDateFormat.format(ts) + ";";
        return true;
    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }

    @Override
    public void mark(int readlimit) {
        synchronized (this) {
            // Mark is not supported.
            Log.d("ApkInfoReverseInputStream", "Calling mark");
        }
    }

    @Override
    public int read() throws IOException {
        if(mIndex < 0) {
            byte[] index = new byte[4];
            mReader.read(index, 0, 2);
            Utils.reverse(index);
            mCurrent = mIndex = Utils.toInt(index);
            // Move to the most recent line.
            findNextLine();
        }

        // The seek is repeated on every call because findNextLine() moves the file pointer.
        mReader.seek(mReadIndex);
        int byt = mReader.read();
        // With a 15-character prefix, at most 117 text bytes are emitted before mByteCount passes
        // 131 and the line ends.
        if(byt == 0 || mByteCount > 131) {
            // Hit the end.
            mByteCount = 0;
            return findNextLine() ? '\n' : -1;
        } else if(mByteCount < mTimestamp.length()) {
            // The file byte just read is ignored here and mReadIndex stays put, so it is read
            // again once the prefix is done.
            byt = mTimestamp.charAt(mByteCount);
        } else {
            mReadIndex++;
        }
        mByteCount++;
        return byt;
    }

    @Override
    public void reset() throws IOException {
        synchronized (this) {
            throw new IOException("mark/reset not supported");
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // skip() throws rather than reading ahead, so callers must use read().
        throw new IOException("skip");
    }

}
