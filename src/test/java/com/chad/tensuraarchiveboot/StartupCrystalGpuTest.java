/*
 * Renders the crystal into a real 640x360 hidden window and reads the frame back to check that the
 * title is at the top and the bar near the bottom. It also checks that present refuses a window
 * whose context is not current and does not run its action.
 */
package com.chad.tensuraarchiveboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

class StartupCrystalGpuTest {
    /** Brightest channel over a box of a 640x360 frame, with y counted from the top. */
    private static int brightest(ByteBuffer pixels, int x0, int y0, int x1, int y1) {
        int best = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // glReadPixels returns rows from the bottom, so a y counted from the top is
                // flipped: y = 18 reads row 341.
                int row = 359 - y;
                for (int channel = 0; channel < 3; channel++) {
                    // Each pixel has four RGBA bytes; the mask makes each byte unsigned, and alpha
                    // is skipped.
                    best = Math.max(best, pixels.get((row * 640 + x) * 4 + channel) & 255);
                }
            }
        }
        return best;
    }

    @Test
    void mainModPresentsTheCrystalUpright() {
        // An off-heap buffer for glReadPixels, freed in finally even when an assertion fails.
        ByteBuffer pixels = MemoryUtil.memAlloc(640 * 360 * 4);
        try (GlWindow window = new GlWindow(640, 360); StartupCrystalGpu gpu = new StartupCrystalGpu()) {
            StartupCrystal crystal = new StartupCrystal();
            // With the last argument true, progress jumps straight to the 0.5 target, so the bar
            // is already half full in this frame.
            crystal.advance(0.5F, false, 1.0, true);
            StartupCrystalGpu.present(window.handle, () -> {
                gpu.render(crystal, 640, 360, 1.0, false, true, 1.0F, "TENSURA", "World of Monsters",
                        StartupCrystal.DEFAULT_STATUS);
                // Reads the frame inside the present action, where the window's context is
                // current.
                GL32C.glReadPixels(0, 0, 640, 360, GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, pixels);
            });
            assertTrue(brightest(pixels, 256, 18, 384, 36) > 120, "title at the top");
            assertTrue(brightest(pixels, 120, 300, 200, 305) > 150, "progress bar near the bottom");
            // No GL error may be left pending after rendering.
            assertEquals(GL32C.GL_NO_ERROR, GL32C.glGetError());
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    @Test
    void presentRefusesAWindowWhoseContextIsNotCurrent() {
        try (GlWindow window = new GlWindow(64, 64)) {
            // Releases the context, so present must find it not current.
            GLFW.glfwMakeContextCurrent(0L);
            boolean[] ran = {false};
            assertThrows(IllegalStateException.class, () -> StartupCrystalGpu.present(window.handle, () -> ran[0] = true));
            // The action must not have run before the refusal.
            assertTrue(!ran[0]);
        }
    }
}
