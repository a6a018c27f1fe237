/*
 * Checks VectorMask's coverage rules on small grids: stroke width and how overlapping strokes
 * combine, glow fall-off, and filling with holes and antialiased edges. It also checks that curves
 * pass through their true midpoints.
 */
package com.chad.tensuraarchiveboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VectorMaskTest {
    @Test
    void strokeCoversItsWidthAndKeepsTheHighestCoverage() {
        VectorMask mask = new VectorMask(20, 10);
        VectorMask.Path line = new VectorMask.Path().moveTo(2.0F, 5.0F).lineTo(18.0F, 5.0F);
        // Pixels are sampled at their centres, so width 2 around y = 5 reaches rows 4 and 5
        // (centres 4.5 and 5.5) but not row 6 (centre 6.5).
        mask.stroke(line, 2.0F, 0.8F);
        assertEquals(0.8F, mask.at(10, 4));
        assertEquals(0.8F, mask.at(10, 5));
        assertEquals(0.0F, mask.at(10, 6));
        assertEquals(0.0F, mask.at(10, 8));
        mask.stroke(line, 6.0F, 0.3F);
        // The wider, fainter stroke reaches row 7 at 0.3 but leaves row 5 at 0.8, so coverage
        // keeps the maximum.
        assertEquals(0.8F, mask.at(10, 5));
        assertEquals(0.3F, mask.at(10, 7));
    }

    @Test
    void glowFadesWithDistance() {
        VectorMask mask = new VectorMask(40, 40);
        // A zero-length path at the centre of pixel (20, 20): at distance 4, the width argument,
        // coverage is 0.5·e^-1, and at distance 11 it is cut to 0.
        mask.glow(new VectorMask.Path().moveTo(20.5F, 20.5F).lineTo(20.5F, 20.5F), 4.0F, 0.5F);
        assertEquals(0.5F, mask.at(20, 20), 1e-6);
        assertEquals(0.5 * Math.exp(-1.0), mask.at(24, 20), 1e-6);
        assertEquals(0.0F, mask.at(20, 31));
    }

    @Test
    void fillCoversTheInsideAndASecondRunCutsAHole() {
        VectorMask mask = new VectorMask(30, 30);
        // Both squares run the same way round, so the hole comes from crossing a second outline,
        // not from opposite winding.
        mask.fill(new VectorMask.Path().moveTo(2.5F, 2).lineTo(28, 2).lineTo(28, 28).lineTo(2.5F, 28).close()
                .moveTo(10, 10).lineTo(20, 10).lineTo(20, 20).lineTo(10, 20).close(), 1.0F);
        assertEquals(1.0F, mask.at(5, 5));
        assertEquals(0.0F, mask.at(15, 15), "hole");
        assertEquals(0.0F, mask.at(0, 15), "outside");
        // The left edge at x = 2.5 cuts pixel 2 in half, giving coverage of about 0.5.
        assertEquals(0.5F, mask.at(2, 15), 0.01F);
        VectorMask diamond = new VectorMask(30, 30);
        diamond.fill(new VectorMask.Path().diamond(15.0F, 15.0F, 10.0F), 1.0F);
        assertEquals(1.0F, diamond.at(14, 14));
        // The centre of pixel (4, 4) is 10.5 from (15, 15) in both x and y, well past the
        // diamond's radius of 10.
        assertEquals(0.0F, diamond.at(4, 4));
    }

    @Test
    void curvesPassThroughTheirMidpoints() {
        VectorMask mask = new VectorMask(40, 40);
        // At t = 0.5 the quadratic is at 0.25·(0, 0) + 0.5·(20, 40) + 0.25·(40, 0) = (20, 20).
        mask.stroke(new VectorMask.Path().moveTo(0, 0).quadTo(20, 40, 40, 0), 1.0F, 1.0F);
        // At t = 0.5 the cubic is at 0.125·(0, 40) + 0.375·(0, 0) + 0.375·(40, 0) + 0.125·(40, 40)
        // = (20, 10).
        mask.stroke(new VectorMask.Path().moveTo(0, 40).cubicTo(0, 0, 40, 0, 40, 40), 1.0F, 1.0F);
        // Both columns 19 and 20 are checked because the midpoint x = 20 lies on their shared
        // edge.
        assertTrue(mask.at(19, 19) > 0.5F && mask.at(20, 19) > 0.5F, "quadratic midpoint at (20, 20)");
        assertTrue(mask.at(19, 10) > 0.5F && mask.at(20, 10) > 0.5F, "cubic midpoint at (20, 10)");
        assertEquals(0.0F, mask.at(20, 30));
    }
}
