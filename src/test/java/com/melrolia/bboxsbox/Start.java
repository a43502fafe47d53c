package com.melrolia.bboxsbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the script file named by -Dscript on the phone, line by line, and prints what
 * the app does after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        // Without -Dscript the property is null, so Paths.get throws and the test fails before any
        // line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("$ " + line);
            // Marks where this line's output starts, so only entries its own exec adds are
            // printed.
            int from = phone.seen.size();
            phone.exec(line);
            for (String seen : phone.seen.subList(from, phone.seen.size())) {
                System.out.println("  " + seen);
            }
        }
    }
}
