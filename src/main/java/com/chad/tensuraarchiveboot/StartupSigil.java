/*
 * Draws an animated circular seal by rasterising line strokes into three per-thread alpha masks,
 * then sends each covered pixel to a caller-supplied quad sink. Each public entry point builds a
 * short-lived instance whose constructor fetches and clears the thread's masks. The shape helpers
 * all reduce to line, which adds a soft glow to the blue mask and a stroke to the cyan or white
 * mask; emit then blends the masks and outputs the quads. Geometry uses units where the outer
 * diamonds sit at radius 74, scaled by outerRadius / 74. The masks are shared per thread, so each
 * instance must reach emit before another is built on the same thread.
 */
package com.chad.tensuraarchiveboot;

import java.util.Arrays;

/**
 * Rasterises the archive sigil on the CPU and emits the result as one quad per covered pixel.
 */
public final class StartupSigil {
    @FunctionalInterface
    public interface Quads {
        /**
         * Takes the four corners of a quad plus a packed ARGB colour; both the scrim in draw and
         * the pixel squares in emit pass the corners in the order top-left, bottom-left,
         * bottom-right, top-right.
         */
        void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
                  int argb);
    }

    private static final float TAU = (float) (Math.PI * 2.0D);
    private static final int STROKE_UNDERLAY = Palette.ICE_CYAN;
    private static final int STROKE_ACCENT = Palette.SAGE;
    private static final int STROKE_CORE = Palette.GLOW_WHITE;
    private static final int STROKE_TRACER = Palette.ELECTRIC_BLUE;
    /**
     * Holds one Coverage per thread and rebuilds it only when the required mask size changes, so
     * repeated draws at the same scale reuse the arrays.
     */
    private static final ThreadLocal<Coverage> COVERAGE = new ThreadLocal<>();

    private final Quads sink;
    private final float cx;
    private final float cy;
    /**
     * Pixels per seal unit, taken as outerRadius / 74 and not clamped.
     */
    private final float scale;
    /**
     * Clamped to 0..1 in the constructor and multiplied into every emitted pixel alpha.
     */
    private final float opacity;
    private final Coverage coverage;

    /**
     * Coverage masks reused per thread: a blue glow underlay, cyan strokes and white highlights.
     */
    private static final class Coverage {
        final VectorMask blue;
        final VectorMask cyan;
        final VectorMask white;
        /**
         * All three masks are square and share one size, so emit can read them through a single y
         * * size + x index.
         */
        Coverage(int size) {
            blue = new VectorMask(size, size);
            cyan = new VectorMask(size, size);
            white = new VectorMask(size, size);
        }

        /**
         * Zeroes the backing arrays in place; this works because VectorMask.alpha() returns its
         * own array rather than a copy.
         */
        void clear() {
            Arrays.fill(blue.alpha(), 0.0F);
            Arrays.fill(cyan.alpha(), 0.0F);
            Arrays.fill(white.alpha(), 0.0F);
        }
    }

    private StartupSigil(Quads sink, float cx, float cy, float scale, float opacity) {
        this.sink = sink;
        this.scale = scale;
        this.cx = cx;
        this.cy = cy;
        this.opacity = clamp(opacity);
        // The mask side covers 172 units plus a two-pixel margin, rounded up: scale 1 gives 174
        // pixels and scale 0.5 gives 88. The max keeps tiny scales at one pixel or more.
        int size = Math.max(1, (int) Math.ceil(172.0F * scale) + 2);
        Coverage cached = COVERAGE.get();
        // Only blue's width is checked because all three masks are always built with the same
        // square size.
        if (cached == null || cached.blue.width != size) {
            cached = new Coverage(size);
            COVERAGE.set(cached);
        }
        this.coverage = cached;
        // Clearing here discards the coverage left by the previous draw on this thread.
        this.coverage.clear();
    }

    /**
     * Non-finite input, including positive infinity, maps to 0, so a bad value hides the element
     * instead of spreading into colours.
     */
    public static float clamp(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }

    /**
     * Maps progress to one of five assembly stages (0 to 4).
     */
    public static int stage(float progress) {
        // Progress 0.5 gives 2.5, which truncates to stage 2. Progress 1.0 gives 5, which the min
        // caps at 4.
        return Math.min(4, (int) (clamp(progress) * 5.0F));
    }

    /** Draws a black scrim over the whole area and the seal scaled against a 1280x720 reference. */
    public static void draw(Quads sink, float width, float height, float progress, float transientElapsed,
                            boolean readable, float scenePresence) {
        if (width <= 0.0F || height <= 0.0F || scenePresence <= 0.0F) {
            return;
        }
        // The scrim is black and takes its alpha from presence in the top byte: presence 0.5 gives
        // round(127.5) = 128.
        int scrim = Math.round(clamp(scenePresence) * 255.0F) << 24;
        sink.quad(0.0F, 0.0F, 0.0F, height, width, height, width, 0.0F, scrim);
        // The outer radius follows the tighter axis against 1280x720. At 1920x1080 both ratios are
        // 1.5, giving radius 111; at 1280x1024 the width ratio 1.0 wins, giving 74.
        drawSeal(sink, width / 2.0F, height / 2.0F, Math.min(width / 1280.0F, height / 720.0F) * 74.0F,
                progress, transientElapsed, readable, scenePresence);
    }

    public static void drawSeal(Quads sink, float cx, float cy, float outerRadius, float progress,
                                float transientElapsed, boolean readable, float presence) {
        if (outerRadius <= 0.0F || presence <= 0.0F) {
            return;
        }
        StartupSigil s = new StartupSigil(sink, cx, cy, outerRadius / 74.0F, presence);
        float p = clamp(progress);
        // A readable state or a non-finite elapsed time freezes all motion, because both the pulse
        // rotation and the tracer offset become 0.
        float elapsed = readable || !Float.isFinite(transientElapsed) ? 0.0F : transientElapsed;
        // The pulse is in radians and turns the hexagon, triangles and spokes; the runes turn the
        // other way at 0.55 times this rate.
        float pulse = elapsed * 0.075F;

        s.diamond(0.0F, 0.0F, 6.0F, 10.0F, 1.0F, STROKE_ACCENT);
        // The inner ring already shows 20% of its circle at progress 0 and grows to the full
        // circle by progress 0.20.
        s.arc(14.0F, (float) (-Math.PI / 2.0D), TAU * (0.20F + 0.80F * reveal(p, 0.00F, 0.20F)),
                0.95F, 0.90F, STROKE_ACCENT);
        // reveal eases through its window: p = 0.23 with the window 0.12..0.34 gives offset 0.5
        // and a result of 0.5.
        float hexagon = reveal(p, 0.12F, 0.34F);
        s.polygon(6, 27.0F, (float) (-Math.PI / 2.0D) + pulse, hexagon, STROKE_UNDERLAY);
        // The upward triangle here and the downward one on the next line form a hexagram; the
        // second triangle fades in later.
        s.polygon(3, 24.0F, (float) (-Math.PI / 2.0D) + pulse, hexagon, STROKE_ACCENT);
        s.polygon(3, 24.0F, (float) (Math.PI / 2.0D) + pulse, reveal(p, 0.26F, 0.42F), STROKE_ACCENT);
        float stars = reveal(p, 0.35F, 0.53F);
        s.arc(36.0F, 0.0F, TAU, 0.75F, stars, STROKE_UNDERLAY);
        s.arc(41.0F, 0.0F, TAU, 0.55F, stars * 0.6F, STROKE_ACCENT);
        for (int i = 0; i < 6; i++) {
            float angle = i * TAU / 6.0F - (float) (Math.PI / 2.0D) + pulse;
            // Each spoke's window starts 0.012 later than the one before, so the six spokes appear
            // in turn.
            float local = reveal(p, 0.39F + i * 0.012F, 0.52F + i * 0.012F);
            s.radial(angle, 27.0F, 36.0F, 0.80F, local, STROKE_ACCENT);
            s.diamond(s.cos(angle) * 36.0F, s.sin(angle) * 36.0F, 1.6F, 1.6F, stars, STROKE_CORE);
        }
        for (int i = 0; i < 12; i++) {
            float angle = i * TAU / 12.0F - (float) (Math.PI / 2.0D) - pulse * 0.55F;
            // Rune windows are staggered by 0.013 each, so the twelve runes light in sequence
            // around the ring.
            s.rune(angle, i, reveal(p, 0.53F + i * 0.013F, 0.59F + i * 0.013F));
        }
        float rings = reveal(p, 0.73F, 0.90F);
        s.arc(59.0F, 0.0F, TAU, 0.65F, rings * 0.70F, STROKE_UNDERLAY);
        for (int i = 0; i < 48; i++) {
            float angle = i * TAU / 48.0F - (float) (Math.PI / 2.0D);
            // Tick i shows fully once progress reaches (i+1)/48 and stays at 16% before that: at p
            // = 0.5, ticks 0 to 23 are full. Every fourth tick reaches radius 66 instead of 64.
            float visible = p >= (i + 1) / 48.0F ? 1.0F : 0.16F;
            float radius = i % 4 == 0 ? 66.0F : 64.0F;
            s.radial(angle, 62.0F, radius, 0.65F, rings * visible, STROKE_ACCENT);
        }
        // The outer arc's sweep tracks progress directly; at p = 0 the sweep is 0, so arc draws
        // nothing.
        s.arc(69.0F, (float) (-Math.PI / 2.0D), TAU * p, 1.10F, reveal(p, 0.78F, 0.92F), STROKE_ACCENT);
        for (int i = 0; i < 4; i++) {
            float angle = i * TAU / 4.0F - (float) (Math.PI / 2.0D);
            s.diamond(s.cos(angle) * 74.0F, s.sin(angle) * 74.0F, 2.7F, 4.3F,
                    reveal(p, 0.88F, 1.00F), STROKE_CORE);
        }
        // The tracer is a 12% arc at radius 19 that turns with elapsed time at a fixed alpha,
        // independent of progress.
        s.arc(19.0F, (float) (-Math.PI / 2.0D) + elapsed * 0.30F, TAU * 0.12F,
                0.70F, 0.65F, STROKE_TRACER);
        // Every element is accumulated into the masks first, so overlapping strokes blend per
        // pixel before any quad is sent.
        s.emit();
    }

    /**
     * Static outer rings, ticks and compass diamonds of the seal.
     */
    public static void drawBaseLayer(Quads sink, float cx, float cy, float outerRadius, float opacity) {
        // Draws drawSeal's centre diamond, rings, ticks, outer arc and compass diamonds fully
        // revealed and without rotation, with its own clear and emit.
        if (outerRadius <= 0.0F || opacity <= 0.0F) return;
        StartupSigil s = new StartupSigil(sink, cx, cy, outerRadius / 74.0F, opacity);
        s.diamond(0.0F, 0.0F, 6.0F, 10.0F, 1.0F, STROKE_ACCENT);
        s.arc(14.0F, (float) (-Math.PI / 2.0D), TAU, 0.95F, 0.90F, STROKE_ACCENT);
        s.arc(36.0F, 0.0F, TAU, 0.75F, 1.0F, STROKE_UNDERLAY);
        s.arc(41.0F, 0.0F, TAU, 0.55F, 0.6F, STROKE_ACCENT);
        s.arc(59.0F, 0.0F, TAU, 0.65F, 0.7F, STROKE_UNDERLAY);
        for (int i = 0; i < 48; i++) {
            float angle = i * TAU / 48.0F - (float) (Math.PI / 2.0D);
            s.radial(angle, 62.0F, i % 4 == 0 ? 66.0F : 64.0F, 0.65F, 1.0F, STROKE_ACCENT);
        }
        s.arc(69.0F, (float) (-Math.PI / 2.0D), TAU, 1.10F, 1.0F, STROKE_ACCENT);
        for (int i = 0; i < 4; i++) {
            float angle = i * TAU / 4.0F - (float) (Math.PI / 2.0D);
            s.diamond(s.cos(angle) * 74.0F, s.sin(angle) * 74.0F, 2.7F, 4.3F, 1.0F, STROKE_CORE);
        }
        s.emit();
    }

    /**
     * Draws the hexagon, hexagram, six spokes and spoke-end diamonds fully revealed, with no pulse
     * rotation.
     */
    public static void drawCoreLayer(Quads sink, float cx, float cy, float outerRadius, float opacity) {
        if (outerRadius <= 0.0F || opacity <= 0.0F) return;
        StartupSigil s = new StartupSigil(sink, cx, cy, outerRadius / 74.0F, opacity);
        s.polygon(6, 27.0F, (float) (-Math.PI / 2.0D), 1.0F, STROKE_UNDERLAY);
        s.polygon(3, 24.0F, (float) (-Math.PI / 2.0D), 1.0F, STROKE_ACCENT);
        s.polygon(3, 24.0F, (float) (Math.PI / 2.0D), 1.0F, STROKE_ACCENT);
        for (int i = 0; i < 6; i++) {
            float angle = i * TAU / 6.0F - (float) (Math.PI / 2.0D);
            s.radial(angle, 27.0F, 36.0F, 0.80F, 1.0F, STROKE_ACCENT);
            s.diamond(s.cos(angle) * 36.0F, s.sin(angle) * 36.0F, 1.6F, 1.6F, 1.0F, STROKE_CORE);
        }
        s.emit();
    }

    /**
     * Draws all twelve runes at full alpha at their resting angles, without drawSeal's
     * counter-rotation.
     */
    public static void drawRunesLayer(Quads sink, float cx, float cy, float outerRadius, float opacity) {
        if (outerRadius <= 0.0F || opacity <= 0.0F) return;
        StartupSigil s = new StartupSigil(sink, cx, cy, outerRadius / 74.0F, opacity);
        for (int i = 0; i < 12; i++) {
            float angle = i * TAU / 12.0F - (float) (Math.PI / 2.0D);
            s.rune(angle, i, 1.0F);
        }
        s.emit();
    }

    /**
     * Draws the tracer at the start angle drawSeal uses when elapsed is 0.
     */
    public static void drawTracerLayer(Quads sink, float cx, float cy, float outerRadius, float opacity) {
        if (outerRadius <= 0.0F || opacity <= 0.0F) return;
        StartupSigil s = new StartupSigil(sink, cx, cy, outerRadius / 74.0F, opacity);
        s.arc(19.0F, (float) (-Math.PI / 2.0D), TAU * 0.12F, 0.70F, 0.65F, STROKE_TRACER);
        s.emit();
    }

    private static float reveal(float progress, float start, float end) {
        // Every caller passes end greater than start. Progress before start yields 0, and progress
        // past end yields 1.
        float offset = clamp((progress - start) / (end - start));
        // Smoothstep 3t² - 2t³ has zero slope at both ends, so each element eases in and settles.
        return offset * offset * (3.0F - 2.0F * offset);
    }

    private float cos(float angle) {
        return (float) Math.cos(angle);
    }

    private float sin(float angle) {
        return (float) Math.sin(angle);
    }

    private void radial(float angle, float r0, float r1, float width, float alpha, int color) {
        // Draws a spoke along the angle from r0 to r1 units out from the centre.
        line(cos(angle) * r0, sin(angle) * r0, cos(angle) * r1, sin(angle) * r1, width, alpha, color);
    }

    private void polygon(int sides, float radius, float rotation, float alpha, int color) {
        for (int i = 0; i < sides; i++) {
            // Side i joins vertex i to vertex i+1; the last side ends at rotation + TAU, which
            // lands back on vertex 0.
            float a0 = rotation + TAU * i / sides;
            float a1 = rotation + TAU * (i + 1) / sides;
            line(cos(a0) * radius, sin(a0) * radius, cos(a1) * radius, sin(a1) * radius, 0.80F, alpha, color);
        }
    }

    private void arc(float radius, float start, float sweep, float width, float alpha, int color) {
        // Skips near-invisible alpha and empty sweeps before any trig work.
        if (alpha < 0.002F || sweep <= 0.0F) {
            return;
        }
        // Aims for about 1.5 pixels of arc per chord: radius 69 at scale 1 over a full turn is
        // about 433.5 pixels, giving 290 segments.
        int segments = Math.max(1, (int) Math.ceil(radius * scale * sweep / 1.5F));
        for (int i = 0; i < segments; i++) {
            float a0 = start + sweep * i / segments;
            float a1 = start + sweep * (i + 1) / segments;
            line(cos(a0) * radius, sin(a0) * radius, cos(a1) * radius, sin(a1) * radius, width, alpha, color);
        }
    }

    /**
     * Here cx and cy are seal-unit offsets that shadow the fields, and hw and hh are the
     * half-width and half-height.
     */
    private void diamond(float cx, float cy, float hw, float hh, float alpha, int color) {
        line(cx, cy - hh, cx + hw, cy, 0.9F, alpha, color);
        line(cx + hw, cy, cx, cy + hh, 0.9F, alpha, color);
        line(cx, cy + hh, cx - hw, cy, 0.9F, alpha, color);
        line(cx - hw, cy, cx, cy - hh, 0.9F, alpha, color);
    }

    /** Draws one rune on the rune ring: a radial stroke with two arms; the index adds extra strokes. */
    private void rune(float angle, int index, float alpha) {
        float cos = cos(angle);
        float sin = sin(angle);
        // (px, py) is the tangent, which is the radial direction turned 90 degrees.
        float px = -sin;
        float py = cos;
        float x = cos * 50.0F;
        float y = sin * 50.0F;
        line(x - cos * 3.0F, y - sin * 3.0F, x + cos * 3.0F, y + sin * 3.0F,
                0.7F, alpha, STROKE_ACCENT);
        line(x + cos * 2.0F, y + sin * 2.0F, x + px * 3.0F, y + py * 3.0F,
                0.7F, alpha, STROKE_ACCENT);
        line(x - cos * 2.0F, y - sin * 2.0F, x - px * 3.0F, y - py * 3.0F,
                0.7F, alpha, STROKE_ACCENT);
        // The index mod 3 picks the glyph: 0 keeps the three base strokes, 1 adds one cross
        // stroke, and 2 adds two.
        if (index % 3 != 0) {
            line(x + px * 3.0F, y + py * 3.0F, x - cos * 2.0F, y - sin * 2.0F,
                    0.7F, alpha, STROKE_ACCENT);
        }
        if (index % 3 == 2) {
            line(x - px * 3.0F, y - py * 3.0F, x + cos * 2.0F, y + sin * 2.0F,
                    0.7F, alpha, STROKE_ACCENT);
        }
    }

    private void line(float x0, float y0, float x1, float y1, float width, float alpha, int color) {
        // Uses the same cutoff as arc, so faint elements cost no rasterising.
        if (alpha < 0.002F) {
            return;
        }
        // The seal origin maps to the mask centre, and seal units become pixels through scale.
        float offset = coverage.blue.width / 2.0F;
        VectorMask.Path path = new VectorMask.Path()
                .moveTo(offset + x0 * scale, offset + y0 * scale)
                .lineTo(offset + x1 * scale, offset + y1 * scale);
        // Every line also lays a faint glow into blue, whatever its colour, at 22% of its alpha
        // and with a radius of at least 1.5 pixels.
        coverage.blue.glow(path, Math.max(1.5F, 2.4F * scale), alpha * 0.22F);
        // The colour argument only picks the mask: STROKE_CORE goes to white and every other
        // colour goes to cyan. emit assigns the final colour per mask, not per argument.
        VectorMask layer = color == STROKE_CORE ? coverage.white : coverage.cyan;
        // A 1.1-pixel floor keeps thin strokes visible at small scales.
        layer.stroke(path, Math.max(1.1F, width * scale), alpha);
    }

    /** Front-to-back source-over composition keeps white above cyan above blue. */
    private void emit() {
        int size = coverage.blue.width;
        // The mask's top-left corner is rounded to whole pixels, so each emitted quad lands on the
        // pixel grid.
        float x0 = Math.round(cx - size / 2.0F);
        float y0 = Math.round(cy - size / 2.0F);
        float[] blue = coverage.blue.alpha();
        float[] cyan = coverage.cyan.alpha();
        float[] white = coverage.white.alpha();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = y * size + x;
                float whiteAlpha = white[i];
                // White covers cyan, and both cover blue. For example, white 0.5, cyan 0.6 and
                // blue 0.4 give cyan 0.3, blue 0.08 and a total of 0.88, which is alpha 224 at
                // opacity 1.
                float cyanAlpha = cyan[i] * (1.0F - whiteAlpha);
                float blueAlpha = blue[i] * (1.0F - whiteAlpha) * (1.0F - cyan[i]);
                float total = whiteAlpha + cyanAlpha + blueAlpha;
                int visualAlpha = Math.round(clamp(total * opacity) * 255.0F);
                // Skipping pixels whose alpha rounds to zero also guarantees total > 0 for the
                // division in channel.
                if (visualAlpha == 0) {
                    continue;
                }
                // Each channel is the alpha-weighted mean of the three fixed palette colours.
                int rgb = channel(whiteAlpha, cyanAlpha, blueAlpha, total, 16) << 16
                        | channel(whiteAlpha, cyanAlpha, blueAlpha, total, 8) << 8
                        | channel(whiteAlpha, cyanAlpha, blueAlpha, total, 0);
                sink.quad(x0 + x, y0 + y, x0 + x, y0 + y + 1.0F,
                        x0 + x + 1.0F, y0 + y + 1.0F, x0 + x + 1.0F, y0 + y,
                        (visualAlpha << 24) | rgb);
            }
        }
    }

    private static int channel(float whiteAlpha, float cyanAlpha, float blueAlpha,
                               float total, int shift) {
        // Extracts the 8-bit channel at the given shift. A pixel covered only by white returns
        // STROKE_CORE's channel unchanged.
        return Math.round((((STROKE_CORE >> shift) & 0xFF) * whiteAlpha
                + ((STROKE_ACCENT >> shift) & 0xFF) * cyanAlpha
                + ((STROKE_TRACER >> shift) & 0xFF) * blueAlpha) / total);
    }
}
