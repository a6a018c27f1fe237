/*
 * Animates a loading screen: a faceted crystal with light rings and orbiting photons, which
 * collapses and shatters into a burst of shards once loading finishes, plus a title, progress bar,
 * typed status line and percentage. Each frame the caller passes progress and a clock to advance,
 * then calls draw. draw keeps the given Canvas in a field for the private helpers and clears it
 * before returning. Scene coordinates are offsets from a center point, and stroke, triangle and
 * glow multiply them by scale. A fixed random seed gives every instance the same particle layout.
 */
package com.chad.tensuraarchiveboot;

import java.util.Random;

public final class StartupCrystal {

    /**
     * status returns 0 to 5, so an array passed to draw as statuses needs at least six entries in
     * this order.
     */
    public static final String[] DEFAULT_STATUS = {
            "Notice. Preparing the World of Monsters.", "Notice. Establishing magicule pathways.",
            "Notice. Reading the world's records.",
            "Notice. Synchronizing system resources.", "Notice. Finalizing the Great Sage interface.", "Confirmed. System initialization complete."
    };
    private static final int CYAN = Palette.SAGE_HEADING_RIM, ICE = Palette.SAGE, WHITE = 0xFFE1FFF8,
            MINT = 0xFF91FFD7, BLUE = 0xFF1487FF;
    private static final double TAU = 2.0 * Math.PI;

    /**
     * Each photon row holds ten values: start angle, orbit radius, vertical offset, depth offset,
     * angular speed, vertical drift speed, size, pulse frequency, phase and base alpha. The first
     * 32 rows are large, faint and set far back, with depth offsets from -240 to -360.
     */
    private final double[][] photons = new double[220][10];
    /**
     * Each debris row holds a direction scaled by distance in its first three slots, then damping
     * rate, size, phase, two spin rates, start angle, base alpha, fade start time and twinkle
     * frequency. burst draws rows below 42 as tumbling shards and the rest as glows.
     */
    private final double[][] debris = new double[462][12];
    private float progress;
    /**
     * target only grows; progress eases toward it.
     */
    private float target;
    /**
     * A value of -1 means no frame has been seen yet, and completionAt stays -1 until loading is
     * reported done.
     */
    private double lastTime = -1.0;
    private double completionAt = -1.0;
    private double statusAt;
    private int lastStatus = -1;
    private float cx, cy, scale, opacity;
    private Canvas canvas;

    public StartupCrystal() {
        // The fixed seed gives the same particle layout on every run.
        Random random = new Random(42L);
        for (int i = 0; i < photons.length; i++) {
            double[] p = photons[i];
            p[0] = random.nextDouble() * TAU;
            p[1] = i < 32 ? 100 + random.nextDouble() * 620 : 20 + random.nextDouble() * 600;
            p[2] = (random.nextDouble() - 0.5) * 540;
            p[3] = i < 32 ? -240 - random.nextDouble() * 120 : (random.nextDouble() - 0.4) * 500;
            p[4] = (0.14 + random.nextDouble() * 0.45) * (i % 2 == 0 ? 1 : -0.65);
            p[5] = 10 + random.nextDouble() * 32;
            p[6] = i < 32 ? 46 + random.nextDouble() * 72 : 5 + random.nextDouble() * 11;
            p[7] = 1.5 + random.nextDouble() * 3.5;
            p[8] = random.nextDouble() * TAU;
            p[9] = i < 32 ? 0.16 + random.nextDouble() * 0.22 : 0.45 + random.nextDouble() * 0.55;
        }
        for (int i = 0; i < debris.length; i++) {
            double[] d = debris[i];
            // Elevation stays within 0.425 pi of the horizon, and an exponent below 1 pushes
            // distances outward: a draw of 0.25 becomes 0.379, giving 60 + 311 = 371.
            double azimuth = random.nextDouble() * TAU, elevation = (random.nextDouble() - 0.5) * Math.PI * 0.85, distance = 60 + Math.pow(random.nextDouble(), 0.7) * 820;
            d[0] = Math.cos(azimuth) * Math.cos(elevation) * distance;
            d[1] = Math.sin(elevation) * distance * 0.75;
            d[2] = Math.sin(azimuth) * Math.cos(elevation) * distance;
            d[3] = 1.8 + random.nextDouble() * 2.2;
            d[4] = 4.5 + random.nextDouble() * 18;
            d[5] = random.nextDouble() * TAU;
            d[6] = (random.nextDouble() - 0.5) * 9;
            d[7] = (random.nextDouble() - 0.5) * 9;
            d[8] = random.nextDouble() * TAU;
            d[9] = 0.55 + random.nextDouble() * 0.45;
            d[10] = 0.4 + random.nextDouble() * 1.1;
            d[11] = 2.0 + random.nextDouble() * 5;
        }
    }

    /**
     * Saves the first nanoTime reading in a system property, so every caller in the same JVM
     * measures from one shared epoch. A value that does not parse is replaced with the current
     * time, and that call returns 0.
     */
    public static double seconds() {
        synchronized (System.getProperties()) {
            String key = "tensura.startup.crystal.epoch";
            String value = System.getProperty(key);
            long now = System.nanoTime(), epoch = now;
            if (value != null) try {
                epoch = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                value = null;
            }
            if (value == null) System.setProperty(key, Long.toString(now));
            return Math.max(0, (now - epoch) / 1_000_000_000d);
        }
    }

    /**
     * A non-finite time is ignored. The first call has a delta of 0, and a time earlier than the
     * last one also gives 0, so lastTime never moves back. Once loaded is seen, completionAt is
     * fixed and progress holds at 1. The easing does not depend on frame rate: at 60 fps each
     * frame closes 1 - exp(-10/60), about 15% of the gap.
     */
    public void advance(float value, boolean loaded, double time, boolean reduceMotion) {
        if (!Double.isFinite(time)) return;
        double delta = lastTime < 0 ? 0 : Math.max(0, time - lastTime);
        lastTime = Math.max(time, lastTime);
        // A NaN or infinite value counts as 0, and the max keeps target from ever going down.
        target = Math.max(target, Float.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0);
        if (loaded && completionAt < 0) completionAt = lastTime;
        if (completionAt >= 0) {
            progress = 1;
            target = 1;
        } else if (reduceMotion) progress = target;
        else progress += (target - progress) * (float) (1 - Math.exp(-10 * delta));
    }

    public float progress() {
        return progress;
    }

    public boolean finished() {
        return completionAt >= 0;
    }

    /**
     * Shattering starts 0.20 s after completion, the same span that draw uses for its collapse,
     * and it never happens under reduced motion.
     */
    public boolean shattered(double time, boolean reduceMotion) {
        return !reduceMotion && finished() && time - completionAt >= 0.20;
    }

    /**
     * For example, a progress of 0.5 while not waiting falls between 0.4 and 0.9 and gives status
     * 3.
     */
    public int status(boolean waiting) {
        return finished() ? 5 : waiting ? 0 : progress < 0.18F ? 1 : progress < 0.4F ? 2 : progress < 0.9F ? 3 : 4;
    }

    public void draw(Canvas graphics, int width, int height, double time, boolean waiting, boolean reduceMotion, float alpha, String title, String subtitle, String[] statuses) {
        // A zero-sized area or an alpha that is zero or not finite draws nothing, and the canvas
        // field is left unset.
        if (width <= 0 || height <= 0 || !Float.isFinite(alpha) || alpha <= 0) return;
        canvas = graphics;
        opacity = Math.min(1, alpha);
        cx = width * 0.5f;
        cy = height * 0.46f;
        // Fits a 1280x760 layout into the window: at 1920x1080 the scale is min(1.5, 1.421) =
        // 1.421.
        scale = Math.min(width / 1280f, height / 760f);
        // Under reduced motion the clock stays at 0 and afterComplete at 0, so nothing animates,
        // collapses or bursts.
        double clock = reduceMotion ? 0 : time, afterComplete = finished() && !reduceMotion ? Math.max(0, time - completionAt) : 0;
        float loading = progress, densification = smooth(0.50, 0.96, loading);
        float stability = reduceMotion ? 0 : smooth(0.95, 1.00, loading);
        float collapse = finished() && !reduceMotion ? smooth(0, 0.20, afterComplete) : 0;
        // The diameter falls to 0.65 when fully stable and to 0.25 once the collapse is also
        // complete.
        float diameter = 1 - 0.35f * stability - 0.40f * collapse;
        boolean broken = shattered(time, reduceMotion);
        // rectangle takes pixel coordinates and does not apply opacity itself, so opacity is
        // passed in here.
        rectangle(0, 0, width, height, 0xFF010206, opacity);
        // settle dims the background glows between 0.2 s and 2 s after completion.
        float settle = 1 - smooth(0.20, 2, afterComplete);
        glow(0, 0, 550 + 550 * loading, 550 + 550 * loading, 0, 0xFF14B9EB, (0.11f + 0.15f * loading) * settle);
        glow(0, 0, 260, 260, 0, BLUE, 0.10f * settle);

        // After shattering, the rings, gyros and crystal are no longer drawn and burst draws the
        // debris.
        if (!broken) {
            float energy = smooth(0.18, 0.70, loading);
            // The loop stops at once while energy is 0, which holds for loading below 0.18.
            for (int i = 0; i < 12 && energy > 0; i++) {
                double orientation = i / 12d * Math.PI + clock * (i % 2 == 0 ? 0.24 : -0.19) * (1 + stability);
                float pulse = reduceMotion ? 0.8f : (float) (0.65 + 0.35 * Math.sin(clock * 2 + i));
                float ring = (460 + 430 * loading) * diameter * (0.65f + i % 5 * 0.11f);
                glow(0, 0, ring, ring * (0.042f + i % 4 * 0.02f), orientation, i % 3 == 0 ? MINT : CYAN, (0.04f + 0.07f * loading) * energy * pulse);
            }

            double speed = 1 + stability * 1.5;
            // Each of the three gyros sweeps into view as loading crosses its own window, and the
            // rings spin faster as stability rises.
            gyro(165 * diameter, 1.12, clock * 0.38 * speed, 0.25, smooth(0.35, 0.68, loading), 0.30f * densification);
            gyro(255 * diameter, -0.95, -clock * 0.26 * speed, -0.40, smooth(0.50, 0.82, loading), 0.80f * densification);
            gyro(360 * diameter, 1.28, clock * 0.17 * speed, 0.12, smooth(0.64, 0.94, loading), 0.50f * densification);

            float inner = smooth(0.10, 0.46, loading), outer = smooth(0.24, 0.62, loading);
            arc(46 * diameter, clock * 0.35, TAU * inner, inner * 0.72f, tint(densification * 0.20f), 1.1f);
            arc(68 * diameter, -clock * 0.22, TAU * outer, outer * 0.50f, tint(densification * 0.60f), 1);
            // Two triangles, offset from each other by pi/3, form a six-pointed star, and outer
            // sets how much of each edge is drawn.
            for (int plane = 0; plane < 2; plane++) for (int side = 0; side < 3; side++) {
                double start = side * TAU / 3 + plane * Math.PI / 3 - clock * 0.22, end = start + TAU / 3;
                float x1 = (float) Math.cos(start) * 68 * diameter, y1 = (float) Math.sin(start) * 68 * diameter;
                float x2 = (float) Math.cos(end) * 68 * diameter, y2 = (float) Math.sin(end) * 68 * diameter;
                line(x1, y1, x1 + (x2 - x1) * outer, y1 + (y2 - y1) * outer, 0.85f, tint(densification * 0.70f), outer * 0.38f);
            }
            crystal(clock, diameter, stability, densification);
            glow(0, 0, (280 + 530 * loading) * diameter, (4.5f + 8 * loading) * diameter, 0, ICE, 0.6f);
        }

        photons(clock, loading, stability, collapse, afterComplete, densification, reduceMotion);
        if (broken) burst(afterComplete - 0.20, clock);

        // ui never drops below 0.55, so text keeps a minimum size in small windows.
        float ui = Math.max(0.55f, scale);
        // Text fades out between 0.15 s and 1.4 s after completion.
        float visible = opacity * (finished() && !reduceMotion ? 1 - smooth(0.15, 1.4, afterComplete) : 1);
        float titleY = height * 0.075f, subY = Math.max(height * 0.12f, titleY + Math.max(16, 28 * ui));
        canvas.text(title, cx, titleY, 22 * ui, width * 0.80f, ICE, visible * 0.85f, 1, true);
        canvas.text(subtitle, cx, subY, 13 * ui, width * 0.80f, 0xFF9BC6D1, visible * 0.70f, 1, false);

        float barW = Math.min(width * 0.66f, 920 * scale), barX = cx - barW / 2, barY = height * 0.84f;
        rectangle(barX, barY, barW, Math.max(1, scale), CYAN, visible * 0.14f);
        if (!waiting) {
            rectangle(barX, barY, barW * progress, Math.max(1.5f, 2 * scale), ICE, visible * 0.80f);
            canvas.glow(barX + barW * progress, barY, 34 * scale, 12 * scale, 0, MINT, visible * 0.6f);
        } else if (!reduceMotion)
            canvas.glow(barX + barW * (float) (0.5 + 0.5 * Math.sin(clock * 0.75)), barY, 35 * scale, 3 * scale, 0, CYAN, visible * 0.4f);
        int state = status(waiting);
        // statusAt restarts the typing effect whenever the status index changes.
        if (lastStatus != state) {
            lastStatus = state;
            statusAt = time;
        }
        String status = statuses[state];
        // Typing shows 8 characters at once, then 45 more per second: 0.5 s after a change it
        // shows min(length, 30).
        int chars = reduceMotion ? status.length() : Math.min(status.length(), 8 + (int) (Math.max(0, time - statusAt) * 45));
        canvas.text(status.substring(0, chars), barX, barY + 22 * ui, 12 * ui, barW - 70 * ui, ICE, visible * 0.90f, 0, false);
        // The percentage stays capped at 99 until loading is finished, so 100% appears only after
        // completion.
        if (!waiting)
            canvas.text((finished() ? 100 : Math.min(99, (int) (progress * 100))) + "%", barX + barW, barY + 22 * ui, 14 * ui, 60 * ui, WHITE, visible, 2, true);
        // The canvas is cleared after each frame, so the helpers can only draw during a draw call.
        canvas = null;
    }

    /**
     * Builds a bipyramid: four points on a 16 by 4.2 ellipse spin around the center, and every
     * point and both apexes at 28 units are tilted by the same angle. Faces whose edge points have
     * a positive summed sine are treated as the front and lit by the cosine sum.
     */
    private void crystal(double clock, float diameter, float stability, float densification) {
        double spin = clock * (0.9 + stability * 3.5), tilt = 0.26 + Math.sin(clock * 1.2) * 0.05;
        // The bob fades to nothing as stability reaches 1.
        float bob = (float) Math.sin(clock * 2) * 4 * (1 - stability);
        glow(0, bob, (65 + 145 * progress) * diameter, (65 + 145 * progress) * diameter, 0, CYAN, 0.38f);
        glow(0, bob, 30 * diameter, 30 * diameter, 0, MINT, 0.65f);
        for (int face = 0; face < 4; face++) {
            double a = spin + face * Math.PI / 2, b = a + Math.PI / 2;
            float x1 = (float) Math.cos(a) * 16 * diameter, y1 = (float) Math.sin(a) * 4.2f * diameter;
            float x2 = (float) Math.cos(b) * 16 * diameter, y2 = (float) Math.sin(b) * 4.2f * diameter;
            boolean front = Math.sin(a) + Math.sin(b) >= 0;
            float light = (float) Math.pow(0.5 + 0.25 * (Math.cos(a) + Math.cos(b)), 2.5);
            float jewel = front ? 0.18f + 0.28f * light : 0.07f;
            double ct = Math.cos(tilt), st = Math.sin(tilt);
            float top1 = (float) (28 * diameter * st), top2 = (float) (-28 * diameter * ct) + bob;
            // top2 already includes the bob and negating it removes it, so bob * 2 puts the bottom
            // apex back on the same offset.
            float bot1 = -top1, bot2 = -top2 + bob * 2;
            float r1 = (float) (x1 * ct - y1 * st), r2 = (float) (x1 * st + y1 * ct) + bob;
            float r3 = (float) (x2 * ct - y2 * st), r4 = (float) (x2 * st + y2 * ct) + bob;
            triangle(top1, top2, WHITE, r1, r2, CYAN, r3, r4, CYAN, jewel);
            triangle(bot1, bot2, BLUE, r1, r2, CYAN, r3, r4, CYAN, jewel);
            float edge = front ? 0.5f + 0.5f * light : 0.20f;
            line(top1, top2, r1, r2, front ? 1.1f : 0.7f, tint(densification * 0.5f), edge);
            line(r1, r2, bot1, bot2, front ? 1.1f : 0.7f, tint(densification * 0.5f), edge);
            line(r1, r2, r3, r4, 0.8f, tint(densification * 0.5f), edge * 0.7f);
        }
    }

    private void photons(double clock, float loading, float stability, float collapse, double afterComplete, float densification, boolean reduceMotion) {
        // Photons fade between 0.2 s and 2 s after completion, and the loop stops once they are
        // almost invisible.
        float fadeout = 1 - smooth(0.20, 2.0, afterComplete);
        for (int i = 0; i < photons.length; i++) {
            if (fadeout <= 0.005f) break;
            double[] p = photons[i];
            double angle = p[0] + clock * p[4] * (0.6 + 1.4 * loading), orbit = p[1] * (1 - stability * 0.45 - collapse * 0.45);
            // Once the crystal shatters, orbits grow toward an extra 170 units, reaching about 78%
            // of that after one second.
            if (afterComplete > 0.20) orbit += 170 * (1 - Math.exp(-1.5 * (afterComplete - 0.20)));
            double depth = Math.sin(angle) * orbit * 0.65 + p[3];
            // Skipping depths below -470 keeps the divisor at 50 or more; a depth of -260 doubles
            // the size.
            if (depth < -470) continue;
            double perspective = 520 / (520 + depth);
            // The vertical position drifts upward and wraps within [-280, 280).
            double z = reduceMotion ? p[2] : wrap(p[2] - clock * p[5] * (0.5 + 1.2 * loading), -280, 280);
            float x = (float) (Math.cos(angle) * orbit * perspective), y = (float) ((z + (reduceMotion ? 0 : Math.sin(clock * 1.5 + p[8]) * 8)) * perspective);
            float radius = (float) (p[6] * perspective * 0.5);
            // Skips photons smaller than a pixel and photons more than 120 pixels past the left or
            // right edge, since cx * 2 is the width.
            if (radius * scale < 1 || cx + x * scale < -120 || cx + x * scale > cx * 2 + 120) continue;
            float pulse = reduceMotion ? 0.8f : (float) (0.65 + 0.35 * Math.sin(clock * p[7] + p[8]));
            float alpha = (float) (p[9] * pulse * Math.max(0.10, 1 - Math.abs(depth) / 720)) * (0.25f + 0.75f * loading) * fadeout;
            glow(x, y, radius, radius, 0, i % 3 == 0 && densification > 0.15 ? MINT : CYAN, alpha * (i < 32 ? 0.32f : 0.85f));
            if (i >= 32) glow(x, y, radius * 0.25f, radius * 0.25f, 0, WHITE, alpha * 0.5f);
        }
    }

    private void burst(double elapsed, double clock) {
        float energy = smooth(0, 1.4, elapsed);
        arc(800 * energy, 0, TAU, (1 - energy) * 0.18f, MINT, 16 + energy * 12);
        glow(0, 0, 110 + 260 * smooth(0, 1.8, elapsed), 110 + 260 * smooth(0, 1.8, elapsed), 0, MINT, (1 - smooth(0, 2.0, elapsed)) * 0.35f);
        for (int i = 0; i < debris.length; i++) {
            double[] d = debris[i];
            // travel approaches 1/k, so each shard slows and stops: with a rate of 2 it settles at
            // half its direction vector.
            double travel = (1 - Math.exp(-d[3] * elapsed)) / d[3], z = d[2] * travel;
            // Shards within 60 units of the eye are skipped, which keeps the perspective divisor
            // positive.
            if (520 + z < 60) continue;
            double perspective = 520 / (520 + z);
            float x = (float) ((d[0] * travel + Math.cos(clock * 1.4 + d[5]) * elapsed * 14) * perspective);
            float y = (float) ((d[1] * travel - elapsed * 8) * perspective), size = (float) (d[4] * perspective);
            // In each group of ten rows, five are MINT, three CYAN and two BLUE.
            int color = i % 10 < 5 ? MINT : i % 10 < 8 ? CYAN : BLUE;
            // Shards start fading at 0.35 s, and glows at their own start time.
            float fade = 1 - smooth(i < 42 ? 0.35 : d[10], 2.1, elapsed);
            if (i < 42) {
                double angle = d[8] + d[7] * elapsed;
                // Scaling one edge by this cosine makes the flat shard appear to turn in depth.
                float cosine = (float) Math.cos(d[5] + d[6] * elapsed);
                float brightness = fade * (float) (0.35 + 0.65 * Math.abs(Math.sin(d[5] + elapsed * d[6])));
                float x1 = x + (float) Math.sin(angle) * size, y1 = y - (float) Math.cos(angle) * size;
                float x2 = x + (float) Math.cos(angle) * size * cosine, y2 = y + (float) Math.sin(angle) * size * cosine;
                float x3 = x - (x2 - x) * 0.65f, y3 = y - (y2 - y) * 0.65f + size * 0.4f;
                triangle(x1, y1, WHITE, x2, y2, color, x3, y3, BLUE, brightness * 0.32f);
                line(x1, y1, x2, y2, 1, color, brightness * 0.55f);
                line(x2, y2, x3, y3, 1, color, brightness * 0.55f);
            } else
                glow(x, y, size * 0.5f, size * 0.5f, 0, color, (float) (d[9] * fade * (0.65 + 0.35 * Math.sin(clock * d[11] + d[5]))));
        }
    }

    /**
     * Samples a circle and rotates it by pitch around x and yaw around y. It then divides by depth
     * and rolls the result in the screen plane. At least 120 samples are taken, more for larger
     * on-screen radii. Clamping the angle at arc makes the last segment end exactly at the
     * requested fraction.
     */
    private void gyro(float radius, double pitch, double yaw, double roll, float arc, float thickness) {
        if (arc < 0.002f) return;
        double prevX = 0, prevY = 0;
        int samples = Math.max(120, (int) (radius * scale * 1.4));
        for (int i = 0; i <= Math.ceil(samples * arc); i++) {
            double angle = TAU * Math.min(i / (double) samples, arc);
            double rawX = Math.cos(angle) * radius, rawY = Math.sin(angle) * radius, y1 = rawY * Math.cos(pitch), z1 = rawY * Math.sin(pitch);
            double x2 = rawX * Math.cos(yaw) + z1 * Math.sin(yaw), z2 = -rawX * Math.sin(yaw) + z1 * Math.cos(yaw);
            double scaleZ = 550 / Math.max(60, 550 + z2);
            double x = (x2 * Math.cos(roll) - y1 * Math.sin(roll)) * scaleZ, y = (x2 * Math.sin(roll) + y1 * Math.cos(roll)) * scaleZ;
            // Nearer parts of the ring are brighter, and alpha never goes below 0.3 of its base.
            if (i > 0)
                line((float) prevX, (float) prevY, (float) x, (float) y, 1.2f, tint(thickness), arc * 0.55f * (float) Math.max(0.3, 1 - z2 / 800));
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Uses about one segment per two pixels of on-screen arc length, with a minimum of 12.
     */
    private void arc(float radius, double start, double length, float thickness, int color, float weight) {
        if (thickness < 0.003 || radius < 0.1 || length < 0.001) return;
        int steps = Math.max(12, (int) Math.ceil(radius * scale * length / 2));
        float prevX = (float) Math.cos(start) * radius, prevY = (float) Math.sin(start) * radius;
        for (int i = 1; i <= steps; i++) {
            double angle = start + length * i / steps;
            float x = (float) Math.cos(angle) * radius, y = (float) Math.sin(angle) * radius;
            line(prevX, prevY, x, y, weight, color, thickness);
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Three strokes (wide and faint, medium, then a thin white core) make one glowing line.
     */
    private void line(float x1, float y1, float x2, float y2, float weight, int color, float alpha) {
        if (alpha < 0.003) return;
        stroke(x1, y1, x2, y2, weight * 8, color, alpha * 0.08f);
        stroke(x1, y1, x2, y2, weight * 2.8f, color, alpha * 0.30f);
        stroke(x1, y1, x2, y2, weight * 0.9f, WHITE, alpha * 0.85f);
    }

    /**
     * Converts scene offsets to pixels and applies the frame opacity.
     */
    private void stroke(float x1, float y1, float x2, float y2, float weight, int color, float alpha) {
        canvas.stroke(cx + x1 * scale, cy + y1 * scale, cx + x2 * scale, cy + y2 * scale, weight * scale, color, alpha * opacity);
    }

    private void triangle(float x1, float y1, int aColor, float x2, float y2, int bColor, float x3, float y3, int cColor, float alpha) {
        canvas.triangle(cx + x1 * scale, cy + y1 * scale, aColor, cx + x2 * scale, cy + y2 * scale, bColor, cx + x3 * scale, cy + y3 * scale, cColor, alpha * opacity);
    }

    private void glow(float x, float y, float rx, float ry, double angle, int color, float alpha) {
        if (alpha > 0.002)
            canvas.glow(cx + x * scale, cy + y * scale, rx * scale, ry * scale, (float) angle, color, alpha * opacity);
    }

    /**
     * Coordinates here are already in pixels, and alpha is passed through unchanged.
     */
    private void rectangle(float x, float y, float width, float height, int color, float alpha) {
        canvas.triangle(x, y, color, x + width, y, color, x + width, y + height, color, alpha);
        canvas.triangle(x, y, color, x + width, y + height, color, x, y + height, color, alpha);
    }

    /**
     * An amount of 0 gives RGB(63, 216, 255) and an amount of 1 gives (145, 255, 215), blending
     * between them.
     */
    private static int tint(float amount) {
        return 0xFF000000 | Math.round(63 + 82 * amount) << 16 | Math.round(216 + 39 * amount) << 8 | Math.round(255 - 40 * amount);
    }

    /**
     * Adding the range before the second modulo keeps negative inputs in range: -300 in [-280,
     * 280) becomes 260.
     */
    private static double wrap(double value, double min, double max) {
        return min + ((value - min) % (max - min) + max - min) % (max - min);
    }

    /**
     * Clamps the input to 0..1 over the window and applies 6t^5 - 15t^4 + 10t^3, so a point
     * halfway through maps to 0.5 with a flat start and end.
     */
    private static float smooth(double start, double end, double value) {
        double t = Math.max(0, Math.min(1, (value - start) / (end - start)));
        return (float) (t * t * t * (t * (t * 6 - 15) + 10));
    }

    /**
     * Receives pixel coordinates, pixel sizes and alphas that already include the frame opacity.
     */
    public interface Canvas {
        void triangle(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3, float alpha);

        void glow(float cx, float cy, float rx, float ry, float angle, int color, float alpha);

        void stroke(float x1, float y1, float x2, float y2, float thickness, int color, float alpha);

        // align: 0 start, 1 center, 2 end
        void text(String text, float cx, float y, float size, float maxWidth, int color, float alpha, int align, boolean bold);
    }
}
