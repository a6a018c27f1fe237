/*
 * Covers StartupCrystal's state without a GPU: how advance moves progress, when completion and
 * shattering happen, which status index each progress gives, and how the status line is typed out.
 * draw renders a full frame onto a Texts canvas that keeps only the strings, in drawing order. The
 * tests can therefore compare the title, the subtitle, the status line and the percentage.
 */
package com.chad.tensuraarchiveboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupCrystalTest {
    /** Keeps the texts drawn; shapes are ignored. */
    static final class Texts implements StartupCrystal.Canvas {
        final List<String> drawn = new ArrayList<>();

        @Override
        public void triangle(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3, float alpha) {
        }

        @Override
        public void glow(float cx, float cy, float rx, float ry, float angle, int color, float alpha) {
        }

        @Override
        public void stroke(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        }

        @Override
        public void text(String text, float cx, float y, float size, float maxWidth, int color, float alpha, int align, boolean bold) {
            drawn.add(text);
        }
    }

    private static List<String> draw(StartupCrystal crystal, double time, boolean waiting, boolean reduceMotion) {
        Texts canvas = new Texts();
        // Draws a 1280x720 frame at alpha 1.0 with the default status texts.
        crystal.draw(canvas, 1280, 720, time, waiting, reduceMotion, 1.0F, "TENSURA", "World of Monsters",
                StartupCrystal.DEFAULT_STATUS);
        return canvas.drawn;
    }

    @Test
    void advanceKeepsTheHighestClampedTarget() {
        StartupCrystal still = new StartupCrystal();
        still.advance(0.6F, false, 0.0, true);
        // Targets only rise: 0.3 after 0.6, and then a NaN target, leave progress at 0.6.
        still.advance(0.3F, false, 0.1, true);
        still.advance(Float.NaN, false, 0.2, true);
        assertEquals(0.6F, still.progress());
        // A target above 1 with a time that is not finite changes nothing; with a finite time the
        // next call clamps it to 1.0.
        still.advance(5.0F, false, Double.NaN, true);
        assertEquals(0.6F, still.progress(), "a time that is not finite is ignored");
        still.advance(5.0F, false, 0.3, true);
        assertEquals(1.0F, still.progress());
        // Reaching 1.0 through the target alone does not finish the crystal; only the completion
        // flag does.
        assertFalse(still.finished());

        StartupCrystal moving = new StartupCrystal();
        moving.advance(1.0F, false, 1.0, false);
        // Without reduced motion, the first call only records the start time, so progress stays 0
        // even with a target of 1.
        assertEquals(0.0F, moving.progress());
        moving.advance(1.0F, false, 1.1, false);
        // After 0.1 s, progress is 1 - e^-1, about 0.632 of the way to 1.
        assertEquals(1.0 - Math.exp(-1.0), moving.progress(), 1e-4);
    }

    @Test
    void completionFinishesThenShattersUnlessMotionIsReduced() {
        StartupCrystal crystal = new StartupCrystal();
        // The completion flag sets progress to 1.0 even though the target is 0.2.
        crystal.advance(0.2F, true, 3.0, false);
        assertEquals(1.0F, crystal.progress());
        assertTrue(crystal.finished());
        assertFalse(crystal.shattered(3.19, false));
        // Shattering begins 0.2 s after completion at time 3.0: at 3.19 the crystal is still
        // whole, and at 3.2 it has shattered.
        assertTrue(crystal.shattered(3.2, false));
        // With reduced motion it never shatters, even 7 s later.
        assertFalse(crystal.shattered(10.0, true));
        assertEquals(5, crystal.status(true));
    }

    @Test
    void statusFollowsProgressThresholds() {
        StartupCrystal crystal = new StartupCrystal();
        // Thresholds: below 0.18 gives 1, from 0.18 gives 2, from 0.4 gives 3 and from 0.9 gives
        // 4.
        float[] progress = {0.17F, 0.18F, 0.39F, 0.4F, 0.89F, 0.9F, 0.95F};
        int[] status = {1, 2, 2, 3, 3, 4, 4};
        for (int i = 0; i < progress.length; i++) {
            crystal.advance(progress[i], false, i, true);
            assertEquals(status[i], crystal.status(false), "progress " + progress[i]);
            // Before completion, status(true) stays 0 at every progress.
            assertEquals(0, crystal.status(true));
        }
    }

    @Test
    void statusLineIsTypedOutAndPercentageWaits() {
        StartupCrystal crystal = new StartupCrystal();
        // At time 2.0 only "Notice. " has been typed, and no percentage is drawn while waiting, so
        // there are three texts.
        assertEquals(List.of("TENSURA", "World of Monsters", "Notice. "), draw(crystal, 2.0, true, false));
        // The same crystal at time 2.2 shows more of the line, so the typing follows the time
        // passed.
        assertEquals("Notice. Preparing", draw(crystal, 2.2, true, false).get(2));
        // With reduced motion, the whole first status text appears at once.
        assertEquals(StartupCrystal.DEFAULT_STATUS[0], draw(crystal, 2.2, true, true).get(2));

        crystal.advance(0.5F, false, 3.0, true);
        List<String> loading = draw(crystal, 3.0, false, true);
        // At 0.5 progress and not waiting, status 3 is shown, followed by "50%".
        assertEquals(List.of(StartupCrystal.DEFAULT_STATUS[3], "50%"), loading.subList(2, 4));
    }
}
