/*
 * Rasterises line paths into a row-major float alpha mask with one value per pixel, producing
 * anti-aliased strokes, Gaussian glows and even-odd fills. Path records points in runs that each
 * start with moveTo. stroke, glow and fill walk the path's segments through near, which visits
 * every pixel centre within a range of a segment and reports its distance. All three operations
 * merge by keeping the larger of the old and new coverage, so repeated drawing never exceeds the
 * strongest single contribution.
 */
package com.chad.tensuraarchiveboot;

import java.util.Arrays;

/**
 * Small anti-aliased CPU rasteriser that accumulates stroke, glow and fill coverage into an alpha mask.
 */
public final class VectorMask {
    public final int width;
    public final int height;
    private final float[] alpha;

    public VectorMask(int width, int height) {
        this.width = width;
        this.height = height;
        // The mask is stored row by row at index y * width + x and starts fully transparent.
        this.alpha = new float[width * height];
    }

    /**
     * Returns the live backing array, so writes to it change the mask directly.
     */
    public float[] alpha() { return alpha; }

    public float at(int x, int y) {
        return alpha[y * width + x];
    }

    public void stroke(Path path, float width, float alpha) {
        float half = width / 2.0F;
        // The range reaches one pixel past the half-width so that the falloff band is visited.
        float range = half + 1.0F;
        path.segments((x0, y0, x1, y1) -> near(x0, y0, x1, y1, range, (index, distance) -> {
            // The edge falls off linearly over one pixel: with width 2, half is 1, so a pixel at
            // distance 1 gets 0.5 and one at 1.5 gets 0.
            float coverage = Math.min(1.0F, Math.max(0.0F, half + 0.5F - distance)) * alpha;
            // Taking the max rather than the sum stops joints between segments of one path from
            // doubling up.
            if (coverage > this.alpha[index]) {
                this.alpha[index] = coverage;
            }
        }));
    }

    public void glow(Path path, float radius, float alpha) {
        // The cutoff is at 2.6 radii, where exp(-6.76) is about 0.001, so the clipped edge is
        // practically invisible.
        float range = radius * 2.6F;
        path.segments((x0, y0, x1, y1) -> near(x0, y0, x1, y1, range, (index, distance) -> {
            float d = distance / radius;
            float coverage = (float) Math.exp(-d * d) * alpha;
            if (coverage > this.alpha[index]) {
                this.alpha[index] = coverage;
            }
        }));
    }

    public void fill(Path path, float alpha) {
        // Stores each pixel's distance to the nearest edge, starting at 2 for pixels outside the
        // 1.5 search range.
        float[] distance = new float[this.alpha.length];
        Arrays.fill(distance, 2.0F);
        path.segments((x0, y0, x1, y1) -> near(x0, y0, x1, y1, 1.5F, (index, value) -> {
            if (value < distance[index]) distance[index] = value;
        }));
        // segments never links a run's last point back to its first, so each run needs close() for
        // the parity to be meaningful.
        boolean[] inside = new boolean[width];
        for (int y = 0; y < height; y++) {
            float sampleY = y + 0.5F;
            Arrays.fill(inside, false);
            path.segments((x0, y0, x1, y1) -> {
                // The half-open test counts a vertex lying exactly on the scanline for only one of
                // its two edges, and it skips horizontal edges.
                if ((y0 <= sampleY) == (y1 <= sampleY)) return;
                // Pixels whose centre x + 0.5 lies at or right of the crossing point are flipped.
                int start = Math.max(0, (int) Math.ceil(
                        x0 + (sampleY - y0) * (x1 - x0) / (y1 - y0) - 0.5F));
                for (int x = start; x < width; x++) {
                    inside[x] = !inside[x];
                }
            });
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                // Inside pixels reach full coverage 0.5 pixels from the edge, and outside pixels
                // fade to 0 over the same distance.
                float edge = inside[x]
                        ? Math.min(1.0F, 0.5F + distance[index])
                        : Math.max(0.0F, 0.5F - distance[index]);
                float coverage = edge * alpha;
                if (coverage > this.alpha[index]) {
                    this.alpha[index] = coverage;
                }
            }
        }
    }

    private void near(float x0, float y0, float x1, float y1, float range, Mark mark) {
        // The box is the segment bounds grown by range and clamped to the mask, so parts lying
        // outside the mask are simply dropped.
        int left = Math.max(0, (int) Math.floor(Math.min(x0, x1) - range));
        int right = Math.min(width - 1, (int) Math.ceil(Math.max(x0, x1) + range));
        int top = Math.max(0, (int) Math.floor(Math.min(y0, y1) - range));
        int bottom = Math.min(height - 1, (int) Math.ceil(Math.max(y0, y1) + range));
        float dx = x1 - x0;
        float dy = y1 - y0;
        float lengthSquared = dx * dx + dy * dy;
        for (int y = top; y <= bottom; y++) {
            float pixelY = y + 0.5F;
            for (int x = left; x <= right; x++) {
                float pixelX = x + 0.5F;
                // A zero-length segment is treated as a point at (x0, y0).
                float t = lengthSquared <= 0.000000001F ? 0.0F
                        : Math.min(1.0F, Math.max(0.0F,
                        ((pixelX - x0) * dx + (pixelY - y0) * dy) / lengthSquared));
                float cx = pixelX - (x0 + t * dx);
                float cy = pixelY - (y0 + t * dy);
                float distance = (float) Math.sqrt(cx * cx + cy * cy);
                if (distance <= range) {
                    mark.at(y * width + x, distance);
                }
            }
        }
    }

    public interface Segments {
        void segment(float x0, float y0, float x1, float y1);
    }

    public static final class Path {
        private static final int CURVE_STEPS = 14;

        /**
         * Holds flat x, y pairs; count counts floats, not points.
         */
        private float[] points = new float[64];
        private int count;
        /**
         * Holds the start index into points for each run, one run per moveTo.
         */
        private int[] starts = new int[4];
        private int runs;
        private float startX;
        private float startY;
        private float lastX;
        private float lastY;

        public Path moveTo(float x, float y) {
            if (runs == starts.length) {
                starts = Arrays.copyOf(starts, runs * 2);
            }
            starts[runs++] = count;
            startX = x;
            startY = y;
            return add(x, y);
        }

        /**
         * A point added before any moveTo is stored but never drawn, because segments only walks
         * runs.
         */
        public Path lineTo(float x, float y) { return add(x, y); }

        /**
         * Starts from the last added point and flattens the curve into 14 chords.
         */
        public Path quadTo(float controlX, float controlY, float endX, float endY) {
            float x0 = lastX;
            float y0 = lastY;
            for (int i = 1; i <= CURVE_STEPS; i++) {
                float t = i / (float) CURVE_STEPS;
                float inv = 1.0F - t;
                add(inv * inv * x0 + 2.0F * inv * t * controlX + t * t * endX,
                        inv * inv * y0 + 2.0F * inv * t * controlY + t * t * endY);
            }
            return this;
        }

        /** Flattens a cubic Bezier curve into a fixed number of line steps. */
        public Path cubicTo(float c1x, float c1y, float c2x, float c2y, float endX, float endY) {
            float x0 = lastX;
            float y0 = lastY;
            for (int i = 1; i <= CURVE_STEPS; i++) {
                float t = i / (float) CURVE_STEPS;
                float inv = 1.0F - t;
                add(inv * inv * inv * x0 + 3.0F * inv * inv * t * c1x
                                + 3.0F * inv * t * t * c2x + t * t * t * endX,
                        inv * inv * inv * y0 + 3.0F * inv * inv * t * c1y
                                + 3.0F * inv * t * t * c2y + t * t * t * endY);
            }
            return this;
        }

        /**
         * Repeats the start of the current run, so the closing edge becomes an ordinary segment.
         */
        public Path close() { return add(startX, startY); }

        public Path diamond(float centreX, float centreY, float radius) {
            return moveTo(centreX, centreY - radius)
                    .lineTo(centreX + radius, centreY)
                    .lineTo(centreX, centreY + radius)
                    .lineTo(centreX - radius, centreY)
                    .close();
        }

        /**
         * Both arrays grow by doubling when full.
         */
        private Path add(float x, float y) {
            if (count + 2 > points.length) {
                points = Arrays.copyOf(points, points.length * 2);
            }
            points[count++] = x;
            points[count++] = y;
            lastX = x;
            lastY = y;
            return this;
        }

        void segments(Segments segments) {
            for (int run = 0; run < runs; run++) {
                // Each run ends where the next one starts; the last run ends at count.
                int end = run + 1 < runs ? starts[run + 1] : count;
                // A run with a single point yields no segment.
                for (int i = starts[run]; i + 3 < end; i += 2) {
                    segments.segment(points[i], points[i + 1],
                            points[i + 2], points[i + 3]);
                }
            }
        }
    }

    private interface Mark {
        void at(int index, float distance);
    }
}
