/*
 * Reads a DropBox entry line by line and hands each line to a subclass's parseLine, which fills
 * one shared DropBoxResult. The factory picks a parser from the entry tag. The crash, tombstone
 * and low-memory parsers wrap a BaseParser and call it on each line before doing their own work.
 * Parsers keep their state in fields, so each instance suits a single entry.
 */
package com.melrolia.bboxsbox.dropbox;

import android.content.Context;
import android.os.DropBoxManager;
import android.os.DropBoxManager.Entry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public abstract class DropBoxParser {

    /**
     * Fields default to "N/A" so callers still get a value when no matching line appears.
     */
    public static class DropBoxResult {
        public String process = "N/A";
        public String subject = "N/A";
        private List<String> mPackages;

        /**
         * The list is created on first use. getPackages returns a fresh empty list when nothing
         * was added, so callers never receive null.
         */
        void addPackage(String pkg) {
            if (mPackages == null) mPackages = new ArrayList<String>();
            mPackages.add(pkg);
        }

        public List<String> getPackages() {
            return mPackages != null ? mPackages : new ArrayList<String>();
        }
    }

    /**
     * Returns null for a null entry or one flagged empty. Otherwise it returns a result, even when
     * reading fails part way through.
     */
    public final DropBoxResult parseEntry(Entry entry) {
        if (entry == null)
            return null;

        int flag = entry.getFlags();
        boolean isEmpty = (flag & DropBoxManager.IS_EMPTY) > 0;
        boolean isGzip = (flag & DropBoxManager.IS_GZIPPED) > 0;

        if (isEmpty) {
            return null;
        }

        DropBoxResult result = new DropBoxResult();

        //Parsing output.
        BufferedReader reader = null;
        try {
            // Gzipped entries are decompressed as they are read, so subclasses always see plain
            // text lines.
            final InputStream is = isGzip ? new GZIPInputStream(entry.getInputStream())
                    : entry.getInputStream();
            // No charset is given, so the platform default charset decodes the bytes.
            reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            while ((line = reader.readLine()) != null) {
                parseLine(result, line);
            }
        } catch (IOException e) {
            // Keep whatever was parsed before the read failed.
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    protected abstract void parseLine(DropBoxResult result, String line);

    public static final class DropboxParserFactory {
        /**
         * Tags are tested in this order with contains, so a tag holding both "anr" and "crash"
         * gets a plain BaseParser. "TOMBSTONE" is matched case-sensitively, and an unmatched tag
         * returns null.
         */
        public static DropBoxParser createParser(Context context, String tag) {
            DropBoxParser dropboxParser = null;

            if (tag.contains("anr")) {
                dropboxParser = new BaseParser();
            } else if (tag.contains("crash")) {
                dropboxParser = new CrashParser(new BaseParser());
            } else if (tag.contains("TOMBSTONE")) {
                dropboxParser = new TombstoneParser(new BaseParser());
            } else if (tag.contains("lowmem")) {
                dropboxParser = new LowMemParser(new BaseParser());
            }

            return dropboxParser;
        }
    }
}
