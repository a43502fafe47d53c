/*
 * Wraps another parser and passes it every line first. It then finds the first exception line and
 * logs that line and the lines after it, up to the next empty line.
 */
package com.melrolia.bboxsbox.dropbox;

import com.melrolia.bboxsbox.BBoxsBoxService.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashParser extends DropBoxParser {

    /**
     * For example, "java.lang.IllegalStateException: boom" matches with group 3 equal to "boom". A
     * bare "FooError:" matches with group 3 null, so the subject is left unchanged.
     */
    private static final Pattern PATTERN_EXCEPTION = Pattern
            .compile("[^:]+(Exception|Error|Failure):( (.+))?");
    private DropBoxParser mDropBoxParser;
    private boolean mPrint = false;

    public CrashParser(DropBoxParser dropboxParser) {
        mDropBoxParser = dropboxParser;
    }

    @Override
    protected void parseLine(DropBoxResult result, String line) {
        mDropBoxParser.parseLine(result, line);

        // The inner parser runs first, so a message taken from an exception line overrides any
        // Subject header. After a blank line ends a block, a later exception line starts a new
        // one.
        if (!mPrint) {
            Matcher exception = PATTERN_EXCEPTION.matcher(line);
            if (exception.find()) {
                String s = exception.group(3);
                if (s != null) result.subject = s;
                mPrint = true;
            }
        }

        if (mPrint) {
            if (!line.isEmpty()) {
                Log.fih("BBSAPP", line);
            } else {
                mPrint = false;
            }
        }
    }
}
