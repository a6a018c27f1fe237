/*
 * Tests StartupSigil's geometry through a Quads sink that counts quads and tracks the leftmost and
 * rightmost x. This lets the size, bounds and progress checks run without GL.
 */
package com.chad.tensuraarchiveboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupSigilTest {
    /**
     * These fields are per test, because JUnit creates a new instance for each test method.
     */
    private int quads;
    /**
     * Start at the opposite extremes, so the first quad sets both.
     */
    private float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;

    private final StartupSigil.Quads sink = (x0, y0, x1, y1, x2, y2, x3, y3, argb) -> {
        quads++;
        // x0 is taken as each quad's left side and x2 as its right side.
        left = Math.min(left, x0);
        right = Math.max(right, x2);
    };

    @Test
    void stageAndClampStayInBounds() {
        // stage maps progress to 0 to 4: negatives and NaN give 0, 0.2 gives 1, and 0.99 or more
        // gives 4.
        assertEquals(0, StartupSigil.stage(-1.0F));
        assertEquals(0, StartupSigil.stage(Float.NaN));
        assertEquals(1, StartupSigil.stage(0.2F));
        assertEquals(4, StartupSigil.stage(0.99F));
        assertEquals(4, StartupSigil.stage(7.0F));
        assertEquals(0.0F, StartupSigil.clamp(-0.5F));
        assertEquals(0.25F, StartupSigil.clamp(0.25F));
        assertEquals(1.0F, StartupSigil.clamp(3.0F));
        // An infinite value clamps to 0, not to 1 as 3.0 does.
        assertEquals(0.0F, StartupSigil.clamp(Float.POSITIVE_INFINITY));
    }

    @Test
    void nothingIsDrawnAtZeroSizeOrPresence() {
        // Each call sets one argument, which is 74 or 1.0 in the other tests, to 0 or -1 instead,
        // and none of these calls may emit a quad.
        StartupSigil.draw(sink, 0.0F, 720.0F, 1.0F, 0.0F, true, 1.0F);
        StartupSigil.draw(sink, 1280.0F, 720.0F, 1.0F, 0.0F, true, 0.0F);
        StartupSigil.drawSeal(sink, 64.0F, 64.0F, 0.0F, 1.0F, 0.0F, true, 1.0F);
        StartupSigil.drawBaseLayer(sink, 64.0F, 64.0F, 74.0F, 0.0F);
        StartupSigil.drawCoreLayer(sink, 64.0F, 64.0F, -1.0F, 1.0F);
        assertEquals(0, quads);
    }

    @Test
    void sealGrowsWithProgressAroundItsCentre() {
        StartupSigil.drawSeal(sink, 200.0F, 100.0F, 74.0F, 0.0F, 0.0F, true, 1.0F);
        int assembling = quads;
        // Draws the same seal at progress 1 instead of 0.
        StartupSigil.drawSeal(sink, 200.0F, 100.0F, 74.0F, 1.0F, 0.0F, true, 1.0F);
        // The second call must add more than twice as many quads as the first call.
        assertTrue(quads - assembling > 2 * assembling, "the complete seal covers far more pixels");
        // With 74 as the size, nothing may reach more than 88 from the centre x of 200.
        assertTrue(left >= 200.0F - 88.0F && right <= 200.0F + 88.0F, "within the seal's box");
    }

    @Test
    void layersDrawTheirParts() {
        int before = 0;
        for (Runnable layer : new Runnable[]{
                () -> StartupSigil.drawBaseLayer(sink, 100.0F, 100.0F, 74.0F, 1.0F),
                () -> StartupSigil.drawCoreLayer(sink, 100.0F, 100.0F, 74.0F, 1.0F),
                () -> StartupSigil.drawRunesLayer(sink, 100.0F, 100.0F, 74.0F, 1.0F),
                () -> StartupSigil.drawTracerLayer(sink, 100.0F, 100.0F, 74.0F, 1.0F)}) {
            layer.run();
            // Each layer must add at least one quad.
            assertTrue(quads > before);
            before = quads;
        }
        assertTrue(left >= 100.0F - 88.0F && right <= 100.0F + 88.0F);
    }
}
