/*
 * Saves one PNG of the OpenGL back buffer per phase and window size, but only while the
 * tensura.archive.boot.qa system property names a directory. The saved set holds names written
 * successfully, so each file is written at most once per instance. A failed capture is tried again
 * on the next call.
 */
package com.chad.tensuraarchiveboot;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/** Saves the presented window once per phase and size as a PNG when the QA directory property is set. */
final class WindowCapture {
    private final Set<String> saved = new HashSet<>();

    void presented(int width, int height, boolean handoff) {
        String qa = System.getProperty("tensura.archive.boot.qa");
        if (qa == null) {
            // Capture is off unless the QA directory property is set.
            return;
        }
        // For example, the early phase at 1280x720 gives early-window-1280x720.
        String name = (handoff ? "handoff" : "early") + "-window-" + width + "x" + height;
        if (saved.contains(name)) {
            return;
        }
        ByteBuffer pixels = null;
        try {
            Path directory = Path.of(qa);
            Files.createDirectories(directory);
            // Allocates four bytes per RGBA pixel in native memory, which the finally block frees.
            pixels = MemoryUtil.memAlloc(width * height * 4);
            GL32C.glReadBuffer(GL32C.GL_BACK);
            GL32C.glReadPixels(0, 0, width, height, GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, pixels);
            // GL rows start at the bottom, so the write flips them to produce a top-down PNG;
            // finally resets this global flag.
            STBImageWrite.stbi_flip_vertically_on_write(true);
            if (!STBImageWrite.stbi_write_png(
                    directory.resolve(name + ".png").toString(),
                    width, height, 4, pixels, width * 4)) {
                throw new IllegalStateException("Cannot capture the presented archive window");
            }
            saved.add(name);
            LoggerFactory.getLogger("TensuraArchiveBoot").info("BOOT_QA presented {}", name);
        } catch (Exception e) {
            // Capture failures are logged and otherwise ignored.
            LoggerFactory.getLogger("TensuraArchiveBoot").warn("Window capture failed", e);
        } finally {
            STBImageWrite.stbi_flip_vertically_on_write(false);
            if (pixels != null) MemoryUtil.memFree(pixels);
        }
    }
}
