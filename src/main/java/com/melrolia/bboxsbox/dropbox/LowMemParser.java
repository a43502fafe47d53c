/*
 * Wraps another parser and logs the block of lines that follows the first empty line of an entry,
 * ending at the next empty line.
 */
package com.melrolia.bboxsbox.dropbox;

import com.melrolia.bboxsbox.BBoxsBoxService.Log;

public class LowMemParser extends DropBoxParser {
    private DropBoxParser mDropBoxParser;
    private boolean mPrint = false;
    private boolean mFirstBlank = true;

    public LowMemParser(DropBoxParser dropboxParser) {
        mDropBoxParser = dropboxParser;
    }

    @Override
    protected void parseLine(DropBoxResult result, String line) {
        mDropBoxParser.parseLine(result, line);

        if (mPrint) {
            if (!line.isEmpty()) {
                Log.fih("BBSAPP", line);
            } else {
                mPrint = false;
            }

        }

        // This check runs after the printing step, so the first blank line itself is not logged.
        // mFirstBlank makes it fire only once. For example, with the lines header, blank, A, B,
        // blank, C, only A and B are logged.
        if (!mPrint && mFirstBlank && line.isEmpty()) {
            mPrint = true;
            mFirstBlank = false;
        }
    }
}
