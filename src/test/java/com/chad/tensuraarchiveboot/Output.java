/*
 * Points both standard streams at one buffer while an action runs, restores them, echoes the text
 * to the old standard error and returns it.
 */
package com.chad.tensuraarchiveboot;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** What an action prints and logs, passed on to the real standard error as well. */
final class Output {
    interface Action {
        void run() throws Exception;
    }

    static String of(Action action) throws Exception {
        PrintStream err = System.err;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Both streams share one autoflushing stream, so their output keeps its order.
        PrintStream capture = new PrintStream(captured, true, StandardCharsets.UTF_8);
        System.setErr(capture);
        System.setOut(capture);
        try {
            action.run();
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
        // If the action throws, the exception leaves through finally and this echo is skipped.
        String text = captured.toString(StandardCharsets.UTF_8);
        err.print(text);
        return text;
    }

    static int count(String text, String line) {
        // The message is used as a regular expression, and limit -1 keeps trailing empty parts, so
        // "aXbX" split on "X" gives three parts and a count of 2.
        return text.split(line, -1).length - 1;
    }
}
