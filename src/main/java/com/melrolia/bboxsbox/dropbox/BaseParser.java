/*
 * Pulls the process name, package names and subject out of the header of a DropBox entry, reading
 * only up to the first empty line.
 */
package com.melrolia.bboxsbox.dropbox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseParser extends DropBoxParser {

    private static final Pattern PATTERN_PROCESS = Pattern.compile("Process: (.+)");
    private static final Pattern PATTERN_PACKAGE = Pattern.compile("Package: ([^ ]+)");
    private static final Pattern PATTERN_SUBJECT = Pattern.compile("Subject: (.+)");

    private boolean mIsFinished = false;

    @Override
    protected void parseLine(DropBoxResult result, String line) {
        // Once the header has ended, every later line is ignored.
        if (mIsFinished) return;

        // The empty line that ends the header still reaches the matchers below, but none of them
        // can match it. Each Package line is added, so repeats are kept, while a later Process or
        // Subject line overwrites an earlier one.
        if (line.isEmpty()) mIsFinished = true;

        Matcher process = PATTERN_PROCESS.matcher(line);
        if (process.find()) result.process = process.group(1);

        Matcher packages = PATTERN_PACKAGE.matcher(line);
        if (packages.find()) result.addPackage(packages.group(1));

        Matcher subject = PATTERN_SUBJECT.matcher(line);
        if (subject.find()) result.subject = subject.group(1);
    }
}
