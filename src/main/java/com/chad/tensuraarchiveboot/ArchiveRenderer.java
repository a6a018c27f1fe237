/*
 * Renders one startup frame into the early-display buffer. Each call samples the time, advances
 * the crystal model and hands it to the GPU renderer with the scaled window size and fixed title
 * strings. If that throws, the GPU renderer is closed and a flag latches, so this frame and every
 * later one draw the sigil as coloured quads instead. close() makes render a no-op and releases
 * the GPU renderer.
 */
package com.chad.tensuraarchiveboot;

import net.neoforged.fml.earlydisplay.ElementShader;
import net.neoforged.fml.earlydisplay.RenderElement;
import net.neoforged.fml.earlydisplay.SimpleBufferBuilder;

import org.slf4j.LoggerFactory;

/**
 * Draws the startup crystal into FML's early display, falling back to the startup sigil when the
 * crystal cannot be rendered.
 */
final class ArchiveRenderer implements AutoCloseable {
    /**
     * Reduced-motion switch, passed alike to the crystal model, the GPU renderer and the sigil.
     */
    private final boolean reduced;
    private final StartupCrystal crystal = new StartupCrystal();
    private final StartupCrystalGpu graphics = new StartupCrystalGpu();
    /**
     * Set by close(); once true, render returns before touching either renderer.
     */
    private boolean closed;
    /**
     * Latches after the first crystal failure and is never cleared, so a broken GPU path is tried
     * only once.
     */
    private boolean fallback;

    ArchiveRenderer(boolean reduced) {
        this.reduced = reduced;
    }

    /**
     * Renders one frame; after the first crystal failure every later frame draws the sigil instead.
     */
    void render(SimpleBufferBuilder builder, RenderElement.DisplayContext context) {
        if (closed) {
            return;
        }
        // One time sample feeds advance, renderEarly and the sigil, so the model and what is drawn
        // agree within a frame.
        double seconds = StartupCrystal.seconds();
        if (!fallback) {
            try {
                crystal.advance(0.0f, false, seconds, reduced);
                graphics.renderEarly(crystal, context.scaledWidth(), context.scaledHeight(), seconds,
                        true, reduced, 1.0f, "TENSURA",
                        "World of Monsters", StartupCrystal.DEFAULT_STATUS);
                return;
            } catch (RuntimeException | LinkageError e) {
                LoggerFactory.getLogger("TensuraArchiveBoot")
                        .warn("Startup crystal unavailable; retaining the startup sigil", e);
                // The GPU renderer is closed here and skipped from now on; close() will call close
                // on it a second time.
                graphics.close();
                fallback = true;
            }
        }
        context.elementShader().updateRenderTypeUniform(ElementShader.RenderType.BAR);
        // Each quad the sigil emits becomes four POS_TEX_COLOR vertices with texture coordinates
        // fixed at zero, so only the vertex colour shows.
        builder.begin(SimpleBufferBuilder.Format.POS_TEX_COLOR, SimpleBufferBuilder.Mode.QUADS);
        StartupSigil.draw((x0, y0, x1, y1, x2, y2, x3, y3, colour) -> {
            // The colour is unpacked ARGB, and >>> keeps alpha positive when the top bit is set:
            // 0x80ff0000 gives alpha 128/255 ≈ 0.502, red 1.0, green 0 and blue 0.
            float alpha = (colour >>> 24) / 255.0f;
            float red = (colour >> 16 & 0xff) / 255.0f;
            float green = (colour >> 8 & 0xff) / 255.0f;
            float blue = (colour & 0xff) / 255.0f;
            builder.pos(x0, y0).tex(0.0f, 0.0f).colour(red, green, blue, alpha).endVertex();
            builder.pos(x1, y1).tex(0.0f, 0.0f).colour(red, green, blue, alpha).endVertex();
            builder.pos(x2, y2).tex(0.0f, 0.0f).colour(red, green, blue, alpha).endVertex();
            builder.pos(x3, y3).tex(0.0f, 0.0f).colour(red, green, blue, alpha).endVertex();
        }, context.scaledWidth(), context.scaledHeight(), 0.0f, (float) seconds, reduced, 1.0f);
        builder.draw();
    }

    @Override
    public void close() {
        // Setting the flag first means a render arriving after close() returns at once instead of
        // reaching the released renderer.
        closed = true;
        graphics.close();
    }
}
