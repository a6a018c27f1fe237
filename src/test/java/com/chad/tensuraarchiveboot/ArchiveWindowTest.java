/*
 * Boots the host with fml.toml picking the tensuraarchive window provider at 960x540 and a QA
 * property that makes the plug-in save PNG captures, then checks the log and those images. start
 * runs one boot for the whole class and keeps its printed output. Most tests look for the order of
 * milestone messages in that log, or read the early and handoff captures and measure brightness in
 * boxes given as fractions of the image. settingsChooseTheScene boots again in fresh directories
 * with client settings files. The QA property is process-wide, so each use sets it and then clears
 * it.
 */
package com.chad.tensuraarchiveboot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.neoforged.fml.loading.Boot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in through the host's boot, as FML and Minecraft do, at a size other than FML's own. */
class ArchiveWindowTest {
    /**
     * Static, so one directory serves the boot in start and every test that reads its log or
     * captures.
     */
    @TempDir
    static Path game;
    static String log;

    @BeforeAll
    static void start() throws Exception {
        // With null for both the file and the text, no client settings file is written.
        log = boot(game, null, null);
    }

    /** Runs the boot with the archive picked in fml.toml, a client settings file if named, and the QA property set. */
    static String boot(Path gameDir, String settingsFile, String settings) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Selects the plug-in as FML's early window provider by the name tensuraarchive.
        Files.writeString(gameDir.resolve("config/fml.toml"), "earlyWindowProvider = \"tensuraarchive\"\n");
        if (settingsFile != null) {
            Files.writeString(gameDir.resolve("config").resolve(settingsFile), settings);
        }
        // Captures go to qa under the game directory, and the property is cleared in finally so a
        // failing boot does not leave it set for later tests.
        System.setProperty("tensura.archive.boot.qa", gameDir.resolve("qa").toString());
        try {
            // Everything Boot.main prints to standard output or standard error becomes the
            // returned log text.
            return Output.of(() -> Boot.main(new String[]{"--gameDir", gameDir.toString(), "--width", "960", "--height", "540"}));
        } finally {
            System.clearProperty("tensura.archive.boot.qa");
        }
    }

    static BufferedImage capture(Path gameDir, String phase) throws IOException {
        // The file name joins the phase and the window size, so "early" reads
        // qa/early-window-960x540.png.
        return ImageIO.read(gameDir.resolve("qa/" + phase + "-window-960x540.png").toFile());
    }

    static int[] pixels(BufferedImage image) {
        // Returns ARGB ints in row-major order, one row of width values after another.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Brightest channel over a box of the image. */
    static int brightest(BufferedImage image, double x0, double y0, double x1, double y1) {
        int best = 0;
        // Fractions scale to pixels: 0.4 to 0.6 of a width of 960 covers columns 384 to 575,
        // because the start is truncated and the end is exclusive.
        for (int y = (int) (y0 * image.getHeight()); y < y1 * image.getHeight(); y++) {
            for (int x = (int) (x0 * image.getWidth()); x < x1 * image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Takes the highest of red, green and blue, and ignores alpha.
                best = Math.max(best, Math.max(rgb >> 16 & 255, Math.max(rgb >> 8 & 255, rgb & 255)));
            }
        }
        return best;
    }

    @Test
    void archiveReplacesTheEarlyWindowBeforeMinecraft() {
        int active = log.indexOf("Tensura startup crystal active before Minecraft initialization");
        assertTrue(active >= 0, log);
        // The crystal must be reported active before the handoff message, that is, before
        // Minecraft takes the window.
        assertTrue(active < log.indexOf("Handing startup crystal to Minecraft's resource progress"), log);
        assertFalse(log.contains("Early archive unavailable"), log);
        assertFalse(log.contains("Startup crystal unavailable"), log);
    }

    @Test
    void crystalSceneIsDrawnUpright() throws IOException {
        BufferedImage scene = capture(game, "early");
        assertTrue(brightest(scene, 0.0, 0.0, 0.05, 0.05) < 40, "near-black corner");
        long red = 0, blue = 0;
        // Sums over a 280x160 box around the centre: columns 340 to 619 and rows 160 to 319.
        for (int y = 160; y < 320; y++) {
            for (int x = 340; x < 620; x++) {
                red += scene.getRGB(x, y) >> 16 & 255;
                blue += scene.getRGB(x, y) & 255;
            }
        }
        // Blue must exceed three times red and average more than 20 per pixel, since 20 * 160 *
        // 280 = 896000.
        assertTrue(blue > 3 * red && blue > 20 * 160 * 280, "cyan glow around the centre");
        assertTrue(brightest(scene, 0.48, 0.43, 0.52, 0.49) > 200, "the crystal");
        assertTrue(brightest(scene, 0.4, 0.05, 0.6, 0.1) > 120, "title near the top");
        // Checks the band where the title would land if the frame were flipped vertically; it must
        // stay dark.
        assertTrue(brightest(scene, 0.4, 0.9, 0.6, 0.95) < 60, "nothing where a flipped title would be");
        assertTrue(brightest(scene, 0.17, 0.86, 0.4, 0.9) > 120, "status line under the bar");
    }

    @Test
    void handoffKeepsTheArchiveUntilClose() throws IOException {
        int handing = log.indexOf("Handing startup crystal to Minecraft's resource progress");
        int overlay = log.indexOf("NeoForge loading overlay for Minecraft 1.21.1");
        int released = log.indexOf("Early archive resources released after the native window handoff");
        // The milestones must come in this order: the handoff, then the NeoForge overlay, then the
        // release of the early resources.
        assertTrue(handing >= 0 && handing < overlay && overlay < released, log);
        assertTrue(brightest(capture(game, "handoff"), 0.4, 0.05, 0.6, 0.1) > 120, "archive drawn after the handoff");
    }

    @Test
    void sceneFillsTheWindowSize() throws IOException {
        BufferedImage scene = capture(game, "handoff");
        assertEquals(960, scene.getWidth());
        assertEquals(540, scene.getHeight());
        // The right edge must be dark, which shows the scene covers the full 960 width and no host
        // background shows through.
        assertTrue(brightest(scene, 0.95, 0.4, 1.0, 0.5) < 60, "FML's own background is gone at the right edge");
        assertTrue(brightest(scene, 0.17, 0.83, 0.83, 0.85) > 30, "the bar spans the window's width");
    }

    @Test
    void qaCapturesEachPhaseAndSizeOnce() throws IOException {
        // Expects exactly the two phases at the single 960x540 size, with no repeats and no extra
        // sizes.
        try (Stream<Path> files = Files.list(game.resolve("qa"))) {
            assertEquals(Set.of("early-window-960x540.png", "handoff-window-960x540.png"),
                    files.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertEquals(2, Output.count(log, "BOOT_QA presented"), log);
    }

    @Test
    void failedCaptureIsLoggedAndIgnored(@TempDir Path dir) throws Exception {
        WindowCapture capture = new WindowCapture();
        // With the property unset, presented prints nothing at all.
        assertEquals("", Output.of(() -> capture.presented(64, 64, false)), "no property, no capture");
        // The property names an existing regular file rather than a directory, so the capture
        // cannot be written there.
        System.setProperty("tensura.archive.boot.qa", Files.createFile(dir.resolve("taken")).toString());
        try {
            String text = Output.of(() -> capture.presented(64, 64, false));
            // The failure is reported, no BOOT_QA line follows, and presented returns without
            // throwing.
            assertTrue(text.contains("Window capture failed") && !text.contains("BOOT_QA"), text);
        } finally {
            System.clearProperty("tensura.archive.boot.qa");
        }
    }

    @Test
    void settingsChooseTheScene(@TempDir Path reduced, @TempDir Path disabled, @TempDir Path archiveOff) throws Exception {
        // With no settings file the archive animates, so the early and handoff frames differ.
        assertFalse(java.util.Arrays.equals(pixels(capture(game, "early")), pixels(capture(game, "handoff"))),
                "no settings file: the archive moves");

        boot(reduced, "tensura_interface-client.toml", "[ui]\nreduced_motion = true\n");
        // With reduced_motion set, the two captures must match pixel for pixel.
        assertArrayEquals(pixels(capture(reduced, "early")), pixels(capture(reduced, "handoff")), "still scene");

        for (Path gameDir : new Path[]{disabled, archiveOff}) {
            // Setting either general.enabled or startup.archive to false must keep the archive
            // from starting.
            String settings = gameDir == disabled ? "[general]\nenabled = false\n" : "[startup]\narchive = false\n";
            String text = boot(gameDir, "tensura_mainmenu-client.toml", settings);
            assertFalse(text.contains("Tensura startup crystal active"), text);
            assertFalse(text.contains("BOOT_QA"), text);
            // No QA directory may exist, so nothing tried to capture.
            assertFalse(Files.exists(gameDir.resolve("qa")));
        }
    }
}
