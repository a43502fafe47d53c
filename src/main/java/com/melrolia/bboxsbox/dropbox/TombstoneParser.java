/*
 * Wraps another parser, then reads the process name from a ">>> name <<<" line and the subject
 * from an "Abort message" line, and logs the backtrace block.
 */
package com.melrolia.bboxsbox.dropbox;

import com.melrolia.bboxsbox.BBoxsBoxService.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TombstoneParser extends DropBoxParser {

    private static final Pattern PATTERN_PROCESS = Pattern.compile(">>> (.+) <<<");
    private static final Pattern PATTERN_SUBJECT = Pattern.compile("^Abort message: '(.+)'$");

    private DropBoxParser mDropBoxParser;
    private boolean mPrint = false;

    public TombstoneParser(DropBoxParser dropboxParser) {
        mDropBoxParser = dropboxParser;
    }

    @Override
    protected void parseLine(DropBoxResult result, String line) {
        mDropBoxParser.parseLine(result, line);

        Matcher process = PATTERN_PROCESS.matcher(line);
        // These matches run after the inner parser, so they override the Process and Subject
        // headers. The subject pattern is anchored to the whole line, so "Abort message: 'x'"
        // yields "x".
        if (process.find()) result.process = process.group(1);

        Matcher subject = PATTERN_SUBJECT.matcher(line);
        if (subject.find()) result.subject = subject.group(1);

        // The "backtrace:" line itself is logged, because printing is checked after the flag is
        // set. The block ends at the next empty line and can start again at a later "backtrace:"
        // line.
        if (!mPrint && line.equals("backtrace:")) {
            mPrint = true;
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
