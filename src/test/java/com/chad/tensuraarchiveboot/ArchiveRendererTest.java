/*
 * Checks that the renderer switches to its sigil for good once the crystal cannot start. The
 * renderer's classes are loaded again by a child-first loader that hides every font resource. They
 * are then driven by reflection inside a hidden GL window, and a Recording builder keeps each
 * drawn batch. The log must report the fallback once, and the crystal's GL program must be deleted
 * after the first frame. Each recorded batch must be quads: first a full-alpha scrim over the
 * 320x180 area, then only seal vertices near the centre.
 */
package com.chad.tensuraarchiveboot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.earlydisplay.ElementShader;
import net.neoforged.fml.earlydisplay.RenderElement;
import net.neoforged.fml.earlydisplay.SimpleBufferBuilder;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL32C;

class ArchiveRendererTest {
    /** Keeps each drawn batch's vertices as x, y and alpha. */
    static final class Recording extends SimpleBufferBuilder {
        /**
         * Holds one list for each begin/draw pair, in drawing order, and one pair is expected for
         * each render call made before close.
         */
        final List<List<float[]>> batches = new ArrayList<>();
        /**
         * Only begin sets this, so begin must come before the first colour call.
         */
        private List<float[]> batch;
        /**
         * Keeps the position from the latest pos call until colour records the vertex, so each
         * vertex needs pos and then colour, in that order.
         */
        private float x, y;

        @Override
        public void begin(Format format, Mode mode) {
            batch = new ArrayList<>();
        }

        @Override
        public SimpleBufferBuilder pos(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        @Override
        public SimpleBufferBuilder colour(float red, float green, float blue, float alpha) {
            batch.add(new float[]{x, y, alpha});
            return this;
        }

        @Override
        public void draw() {
            batches.add(batch);
        }
    }

    /** The plug-in's classes, loaded again where its fonts cannot be found. */
    private static Class<?> withoutFonts(Class<?> type) throws Exception {
        // The location of the compiled plug-in classes, which the new loader reads a second time.
        URL classes = type.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the normal test loader, so library classes such as SimpleBufferBuilder and
        // RenderElement stay shared and a Recording instance can be passed in.
        ClassLoader loader = new URLClassLoader(new URL[]{classes}, type.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    // Only com.chad. classes are loaded child-first: they are defined again from
                    // the same location, so their resource lookups go through this loader, and
                    // every other class is delegated.
                    if (!name.startsWith("com.chad.")) {
                        return super.loadClass(name, resolve);
                    }
                    // Reuses a class already defined here, because defining the same name twice in
                    // one loader throws LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public URL getResource(String name) {
                // Any path containing /font/ is reported missing, which is what makes the crystal
                // fail to start.
                return name.contains("/font/") ? null : super.getResource(name);
            }
        };
        // The returned class is not the ArchiveRenderer the test compiles against, so it can only
        // be used through reflection.
        return loader.loadClass(type.getName());
    }

    @Test
    void sigilReplacesAFailingCrystalForGood() throws Exception {
        Class<?> type = withoutFonts(ArchiveRenderer.class);
        var constructor = type.getDeclaredConstructor(boolean.class);
        constructor.setAccessible(true);
        Object renderer = constructor.newInstance(false);
        Method render = type.getDeclaredMethod("render", SimpleBufferBuilder.class, RenderElement.DisplayContext.class);
        render.setAccessible(true);
        // The renderer's graphics object and its program field are read to see the GL program
        // being created and then deleted.
        Field graphics = type.getDeclaredField("graphics");
        graphics.setAccessible(true);
        Object gpu = graphics.get(renderer);
        Field program = gpu.getClass().getDeclaredField("program");
        program.setAccessible(true);
        RenderElement.DisplayContext context = new RenderElement.DisplayContext(320, 180, 1, new ElementShader(), null, null);
        Recording builder = new Recording();

        String text = Output.of(() -> {
            try (GlWindow window = new GlWindow(320, 180)) {
                // On the first frame the crystal fails without its fonts, so its program is freed
                // and the sigil is drawn instead.
                render.invoke(renderer, builder, context);
                // The id is non-zero, so a program was made before glIsProgram reports it gone.
                assertTrue(program.getInt(gpu) != 0);
                assertFalse(GL32C.glIsProgram(program.getInt(gpu)), "the crystal's program is freed");
                render.invoke(renderer, builder, context);
                ((AutoCloseable) renderer).close();
                // After close this call must draw nothing, so only two batches are expected.
                render.invoke(renderer, builder, context);
            }
        });
        // Exactly one message over three render calls shows that the choice is made once and kept.
        assertEquals(1, Output.count(text, "Startup crystal unavailable; retaining the startup sigil"), text);
        assertTrue(text.contains("Missing startup font cinzel_medium.ttf"), text);

        assertEquals(2, builder.batches.size(), "nothing drawn after close");
        for (List<float[]> batch : builder.batches) {
            // Each batch has more than 400 vertices and a multiple of four, so it is drawn as
            // quads.
            assertTrue(batch.size() > 400 && batch.size() % 4 == 0);
            // Starts as min (320, 180) and max (0, 0), so the first corner sets real bounds; a
            // full scrim then yields {0, 0, 320, 180}.
            float[] scrim = {320, 180, 0, 0};
            for (float[] corner : batch.subList(0, 4)) {
                scrim = new float[]{Math.min(scrim[0], corner[0]), Math.min(scrim[1], corner[1]),
                        Math.max(scrim[2], corner[0]), Math.max(scrim[3], corner[1])};
                assertEquals(1.0F, corner[2]);
            }
            assertArrayEquals(new float[]{0, 0, 320, 180}, scrim, "scrim over the whole area first");
            for (int i = 0; i < batch.size(); i += 4) {
                // The first and third corners differ in both x and y, so they are opposite each
                // other, as when corners run around the quad; a zig-zag order would put them on a
                // shared edge.
                float[] first = batch.get(i), third = batch.get(i + 2);
                assertTrue(first[0] != third[0] && first[1] != third[1], "corners in order around each quad");
            }
            for (float[] vertex : batch.subList(4, batch.size())) {
                // The area's centre is (160, 90), and every seal vertex must lie within 60 of it
                // in both directions.
                assertTrue(vertex[0] > 100 && vertex[0] < 220 && vertex[1] > 30 && vertex[1] < 150, "seal at the centre");
            }
        }
    }
}
