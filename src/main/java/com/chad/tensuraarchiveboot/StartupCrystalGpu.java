/*
 * Acts as a GPU canvas for `StartupCrystal`: `crystal.draw` calls back into `triangle`, `glow`,
 * `stroke` and `text`, and each of these appends vertices to one interleaved off-heap batch. One
 * shader program draws every shape, picking its coverage from a per-vertex kind value. `render`
 * snapshots the GL state it touches, builds the GL objects on first use, resets the batch, lets
 * the crystal draw, flushes and then restores the caller's state. `mode` flushes the batch
 * whenever the blend function must change, and baked text textures live in a small
 * least-recently-used cache. `present` wraps a frame on the window's default framebuffer and swaps
 * buffers, and `close` frees everything.
 */
package com.chad.tensuraarchiveboot;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class StartupCrystalGpu implements StartupCrystal.Canvas, AutoCloseable {
    /**
     * Maps pixel coordinates to clip space, with x from 0..width to -1..1 and y flipped so y=0 is
     * the top; for example Position (width/2, 0) with YDirection 1 gives (0, 1). YDirection -1
     * mirrors the output vertically.
     */
    private static final String VERTEX = """
            #version 150
            in vec2 Position;
            in vec2 UV;
            in vec4 Color;
            in float Kind;
            uniform vec2 Viewport;
            uniform float YDirection;
            out vec2 uv;
            out vec4 color;
            out float kind;
            void main() {
               gl_Position = vec4(Position.x / Viewport.x * 2.0 - 1.0,
                  YDirection * (1.0 - Position.y / Viewport.y * 2.0), 0.0, 1.0);
               uv = UV; color = Color; kind = Kind;
            }
            """;

    /**
     * Kind is compared against half-way thresholds to absorb interpolation error: 0 is solid, 1 is
     * an elliptical glow, 2 is text alpha from the lettering texture, and 3 is a stroke whose edge
     * is anti-aliased where |uv.y| crosses 1. For a glow at d=0.5, coverage is exp(-1.375), about
     * 0.25; at d=1 the smoothstep term is 0.
     */
    private static final String FRAGMENT = """
            #version 150
            uniform sampler2D Lettering;
            in vec2 uv;
            in vec4 color;
            in float kind;
            out vec4 fragColor;
            void main() {
               float coverage = 1.0;
               if (kind > 2.5) {
                  float edge = max(0.001, fwidth(uv.y));
                  coverage = 1.0 - smoothstep(1.0 - edge, 1.0 + edge, abs(uv.y));
               } else if (kind > 1.5) coverage = texture(Lettering, uv).a;
               else if (kind > 0.5) {
                  float d = length(uv);
                  coverage = exp(-d * d * 5.5) * (1.0 - smoothstep(0.70, 1.0, d));
               }
               fragColor = vec4(color.rgb, color.a * coverage);
            }
            """;

    /**
     * A baked text image uploaded as a texture, with its pixel size so the quad can match it texel
     * for texel.
     */
    private record Letter(int texture, int width, int height) {
    }

    /**
     * Access order is on (third argument true), so iteration starts at the least recently used
     * entry, which `text` evicts once more than 32 are cached.
     */
    private final LinkedHashMap<String, Letter> letters = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Nine floats per vertex: x, y, u, v, r, g, b, a, kind. The buffer is allocated in
     * `initialize`, doubled by `vertex` and freed in `close`.
     */
    private FloatBuffer vertices;
    private Font display;
    private Font body;
    private int program;
    private int vao;
    private int vbo;
    private int viewportUniform;
    private int directionUniform;
    /**
     * 0 means no blend function has been set this frame, 1 means normal alpha blending and 2 means
     * additive.
     */
    private int blendMode;
    /**
     * Texture id last bound to unit 0 during this frame; 0 forces the next text call to bind its
     * texture.
     */
    private int boundLetter;
    /**
     * Vertices queued since the last flush.
     */
    private int count;

    private boolean closed;

    public void render(StartupCrystal crystal, int width, int height, double seconds, boolean waiting,
            boolean reduceMotion, float alpha, String title, String subtitle, String[] statuses) {
        render(crystal, width, height, seconds, waiting, reduceMotion, alpha, title, subtitle, statuses, 1.0F);
    }

    public void renderEarly(StartupCrystal crystal, int width, int height, double seconds, boolean waiting,
            boolean reduceMotion, float alpha, String title, String subtitle, String[] statuses) {
        // -1 flips clip-space y, so the same top-left pixel coordinates come out mirrored
        // vertically.
        render(crystal, width, height, seconds, waiting, reduceMotion, alpha, title, subtitle, statuses, -1.0F);
    }

    private void render(StartupCrystal crystal, int width, int height, double seconds, boolean waiting,
            boolean reduceMotion, float alpha, String title, String subtitle, String[] statuses, float yDirection) {
        // Invisible or empty frames return before any GL state is read or changed, and so does
        // every call after `close`.
        if (closed || width <= 0 || height <= 0 || alpha <= 0.0F) {
            return;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Every piece of state changed below is captured here so the finally block can hand
            // the caller back its exact state, even when drawing throws.
            int previousProgram = GL32C.glGetInteger(GL32C.GL_CURRENT_PROGRAM);
            int previousVao = GL32C.glGetInteger(GL32C.GL_VERTEX_ARRAY_BINDING);
            int previousBuffer = GL32C.glGetInteger(GL32C.GL_ARRAY_BUFFER_BINDING);
            int previousTextureUnit = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
            int previousUnpackAlignment = GL32C.glGetInteger(GL32C.GL_UNPACK_ALIGNMENT);
            IntBuffer previousViewport = stack.mallocInt(4);
            GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, previousViewport);
            int previousBlendSrcRgb = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_RGB);
            int previousBlendDstRgb = GL32C.glGetInteger(GL32C.GL_BLEND_DST_RGB);
            int previousBlendSrcAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_ALPHA);
            int previousBlendDstAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_DST_ALPHA);
            int previousBlendEquationRgb = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_RGB);
            int previousBlendEquationAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_ALPHA);
            boolean previousBlendEnabled = GL32C.glIsEnabled(GL32C.GL_BLEND);
            boolean previousDepthEnabled = GL32C.glIsEnabled(GL32C.GL_DEPTH_TEST);
            boolean previousCullEnabled = GL32C.glIsEnabled(GL32C.GL_CULL_FACE);
            boolean previousScissorEnabled = GL32C.glIsEnabled(GL32C.GL_SCISSOR_TEST);
            // The texture binding query reports the active unit, so unit 0, the unit the Lettering
            // sampler reads, is selected before the binding is read.
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
            int previousTexture = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D);

            try {
                initialize();
                GL32C.glUseProgram(program);
                GL32C.glBindVertexArray(vao);
                GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
                GL32C.glUniform2f(viewportUniform, width, height);
                GL32C.glUniform1f(directionUniform, yDirection);
                GL32C.glViewport(0, 0, width, height);
                GL32C.glEnable(GL32C.GL_BLEND);
                GL32C.glDisable(GL32C.GL_DEPTH_TEST);
                GL32C.glDisable(GL32C.GL_CULL_FACE);
                GL32C.glDisable(GL32C.GL_SCISSOR_TEST);
                GL32C.glBlendEquationSeparate(GL32C.GL_FUNC_ADD, GL32C.GL_FUNC_ADD);
                // Resetting `blendMode` to 0 makes the first `mode` call set a blend function,
                // because the finally block restored the caller's function after the previous
                // frame.
                vertices.clear();
                count = 0;
                blendMode = 0;
                boundLetter = 0;

                // The crystal's draw calls append vertices and may flush on their own; this final
                // flush draws whatever is still queued.
                crystal.draw(this, width, height, seconds, waiting, reduceMotion, alpha, title, subtitle, statuses);
                flush();
            } finally {
                GL32C.glUseProgram(previousProgram);
                GL32C.glBindVertexArray(previousVao);
                GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, previousBuffer);
                // The texture is rebound while unit 0 is still active, and only then is the
                // caller's active unit restored.
                GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, previousTexture);
                GL32C.glActiveTexture(previousTextureUnit);
                GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, previousUnpackAlignment);
                GL32C.glViewport(previousViewport.get(0), previousViewport.get(1),
                        previousViewport.get(2), previousViewport.get(3));
                GL32C.glBlendEquationSeparate(previousBlendEquationRgb, previousBlendEquationAlpha);
                GL32C.glBlendFuncSeparate(previousBlendSrcRgb, previousBlendDstRgb,
                        previousBlendSrcAlpha, previousBlendDstAlpha);
                enable(GL32C.GL_BLEND, previousBlendEnabled);
                enable(GL32C.GL_DEPTH_TEST, previousDepthEnabled);
                enable(GL32C.GL_CULL_FACE, previousCullEnabled);
                enable(GL32C.GL_SCISSOR_TEST, previousScissorEnabled);
            }
        }
    }

    private void initialize() {
        // A nonzero program means the shaders, VAO, VBO and vertex buffer are all ready. Setup
        // waits for the first render because it needs a current GL context.
        if (program != 0) {
            return;
        }

        int vertexShader = 0;
        int fragmentShader = 0;
        int newProgram = 0;
        // Shaders are deleted in every case because a linked program keeps what it needs; a
        // program that fails to link is deleted as well.
        try {
            vertexShader = shader(GL32C.GL_VERTEX_SHADER, VERTEX);
            fragmentShader = shader(GL32C.GL_FRAGMENT_SHADER, FRAGMENT);
            newProgram = GL32C.glCreateProgram();
            GL32C.glAttachShader(newProgram, vertexShader);
            GL32C.glAttachShader(newProgram, fragmentShader);
            // These locations are bound before linking so they match the attribute indices 0 to 3
            // used by the pointers below.
            GL32C.glBindAttribLocation(newProgram, 0, "Position");
            GL32C.glBindAttribLocation(newProgram, 1, "UV");
            GL32C.glBindAttribLocation(newProgram, 2, "Color");
            GL32C.glBindAttribLocation(newProgram, 3, "Kind");
            GL32C.glBindFragDataLocation(newProgram, 0, "fragColor");
            GL32C.glLinkProgram(newProgram);
            if (GL32C.glGetProgrami(newProgram, GL32C.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(GL32C.glGetProgramInfoLog(newProgram));
            }

            vao = GL32C.glGenVertexArrays();
            vbo = GL32C.glGenBuffers();
            GL32C.glBindVertexArray(vao);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
            GL32C.glEnableVertexAttribArray(0);
            // The stride is 36 bytes (9 floats × 4 bytes), with offsets 0, 8, 16 and 32 for
            // position, UV, four color floats and kind.
            GL32C.glVertexAttribPointer(0, 2, GL32C.GL_FLOAT, false, 36, 0L);
            GL32C.glEnableVertexAttribArray(1);
            GL32C.glVertexAttribPointer(1, 2, GL32C.GL_FLOAT, false, 36, 8L);
            GL32C.glEnableVertexAttribArray(2);
            GL32C.glVertexAttribPointer(2, 4, GL32C.GL_FLOAT, false, 36, 16L);
            GL32C.glEnableVertexAttribArray(3);
            GL32C.glVertexAttribPointer(3, 1, GL32C.GL_FLOAT, false, 36, 32L);

            // Starts with room for 32768 vertices.
            vertices = MemoryUtil.memAllocFloat(32768 * 9);
            viewportUniform = GL32C.glGetUniformLocation(newProgram, "Viewport");
            directionUniform = GL32C.glGetUniformLocation(newProgram, "YDirection");
            // A sampler uniform can only be set while its program is in use; this one is pointed
            // at texture unit 0.
            GL32C.glUseProgram(newProgram);
            GL32C.glUniform1i(GL32C.glGetUniformLocation(newProgram, "Lettering"), 0);
            // The field is assigned only after every step succeeds, and clearing the local stops
            // the finally block from deleting the live program.
            program = newProgram;
            newProgram = 0;
        } finally {
            if (vertexShader != 0) {
                GL32C.glDeleteShader(vertexShader);
            }
            if (fragmentShader != 0) {
                GL32C.glDeleteShader(fragmentShader);
            }
            if (newProgram != 0) {
                GL32C.glDeleteProgram(newProgram);
            }
        }
    }

    /**
     * Compiles one stage; on failure it deletes the shader and throws with the driver's info log.
     */
    private static int shader(int type, String source) {
        int shader = GL32C.glCreateShader(type);
        GL32C.glShaderSource(shader, source);
        GL32C.glCompileShader(shader);
        if (GL32C.glGetShaderi(shader, GL32C.GL_COMPILE_STATUS) == 0) {
            String log = GL32C.glGetShaderInfoLog(shader);
            GL32C.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    /**
     * Changing the blend function would also affect vertices already queued, so the batch is
     * flushed first. Mode 2 adds src.rgb × src.a onto the destination and leaves destination alpha
     * unchanged. Mode 1 is normal "over" blending, with alpha accumulating as srcA + dstA × (1 −
     * srcA).
     */
    private void mode(int target) {
        if (blendMode == target) {
            return;
        }
        flush();
        blendMode = target;
        if (target == 2) {
            GL32C.glBlendFuncSeparate(GL32C.GL_SRC_ALPHA, GL32C.GL_ONE,
                    GL32C.GL_ZERO, GL32C.GL_ONE);
        } else {
            GL32C.glBlendFuncSeparate(GL32C.GL_SRC_ALPHA, GL32C.GL_ONE_MINUS_SRC_ALPHA,
                    GL32C.GL_ONE, GL32C.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    private void flush() {
        if (count == 0) {
            return;
        }
        // Flipping limits the upload to the floats written since the last clear.
        vertices.flip();
        GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, vertices, GL32C.GL_STREAM_DRAW);
        GL32C.glDrawArrays(GL32C.GL_TRIANGLES, 0, count);
        vertices.clear();
        count = 0;
    }

    private void vertex(float x, float y, float u, float v, int rgb, float alpha, float kind) {
        // When less than one vertex of space is left, the buffer moves into one of double capacity
        // and the old buffer is freed.
        if (vertices.remaining() < 9) {
            FloatBuffer bigger = MemoryUtil.memAllocFloat(vertices.capacity() * 2);
            vertices.flip();
            bigger.put(vertices);
            MemoryUtil.memFree(vertices);
            vertices = bigger;
        }
        // Color comes from the low 24 bits, so 0xff8000 becomes 1.0, 0.502, 0.0, and alpha is
        // clamped to 0..1.
        vertices.put(x).put(y).put(u).put(v)
                .put(((rgb >> 16) & 255) / 255.0F).put(((rgb >> 8) & 255) / 255.0F)
                .put((rgb & 255) / 255.0F)
                .put(Math.max(0.0F, Math.min(1.0F, alpha))).put(kind);
        count++;
    }

    @Override
    public void triangle(float ax, float ay, int a, float bx, float by, int b,
            float cx, float cy, int c, float alpha) {
        // Normal blending is used only when all three corners are exactly 0xff010206, the same
        // color as the text shadow; any other triangle is drawn additively.
        mode(a == 0xff010206 && b == a && c == a ? 1 : 2);
        vertex(ax, ay, 0.0F, 0.0F, a, alpha, 0.0F);
        vertex(bx, by, 0.0F, 0.0F, b, alpha, 0.0F);
        vertex(cx, cy, 0.0F, 0.0F, c, alpha, 0.0F);
    }

    @Override
    public void glow(float centerX, float centerY, float radiusX, float radiusY, float angle,
            int rgb, float alpha) {
        mode(2);
        // Builds a rectangle rotated by `angle`: u runs along the angle with length radiusX, v is
        // perpendicular with length radiusY, and the corners are center ± u ± v. UVs span -1..1 so
        // the shader's length(uv) reaches 1 on the ellipse boundary.
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float ux = radiusX * cos;
        float uy = radiusX * sin;
        float vx = -radiusY * sin;
        float vy = radiusY * cos;
        vertex(centerX - ux - vx, centerY - uy - vy, -1.0F, -1.0F, rgb, alpha, 1.0F);
        vertex(centerX + ux - vx, centerY + uy - vy, 1.0F, -1.0F, rgb, alpha, 1.0F);
        vertex(centerX + ux + vx, centerY + uy + vy, 1.0F, 1.0F, rgb, alpha, 1.0F);
        vertex(centerX - ux - vx, centerY - uy - vy, -1.0F, -1.0F, rgb, alpha, 1.0F);
        vertex(centerX + ux + vx, centerY + uy + vy, 1.0F, 1.0F, rgb, alpha, 1.0F);
        vertex(centerX - ux + vx, centerY - uy + vy, -1.0F, 1.0F, rgb, alpha, 1.0F);
    }

    @Override
    public void stroke(float x1, float y1, float x2, float y2, float width, int rgb, float alpha) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        // Near-zero lengths would make the normal below divide by almost nothing, so such strokes
        // are skipped.
        if (length < 0.0001 || width <= 0.0F || alpha < 0.001) {
            return;
        }
        mode(2);
        float half = width * 0.5F;
        // The quad extends one extra pixel on each side to give the edge fade room. v =
        // expanded/half puts |uv.y| = 1 exactly at the true edge; for width 4, half is 2, expanded
        // is 3 and v is 1.5.
        float expanded = half + 1.0F;
        // (-dy, dx) divided by the length is the unit normal, which is then scaled to the expanded
        // half-width.
        float px = (float) (-(y2 - y1) / length * expanded);
        float py = (float) ((x2 - x1) / length * expanded);
        float v = expanded / half;
        vertex(x1 + px, y1 + py, 0.0F, v, rgb, alpha, 3.0F);
        vertex(x2 + px, y2 + py, 1.0F, v, rgb, alpha, 3.0F);
        vertex(x2 - px, y2 - py, 1.0F, -v, rgb, alpha, 3.0F);
        vertex(x1 + px, y1 + py, 0.0F, v, rgb, alpha, 3.0F);
        vertex(x2 - px, y2 - py, 1.0F, -v, rgb, alpha, 3.0F);
        vertex(x1 - px, y1 - py, 0.0F, -v, rgb, alpha, 3.0F);
    }

    @Override
    public void text(String text, float x, float centerY, float size, float width, int rgb,
            float alpha, int alignment, boolean display) {
        if (text.isEmpty() || alpha < 0.002 || width <= 0.0F) {
            return;
        }
        mode(1);
        int pixels = Math.max(8, Math.round(size));
        // Each cached texture is keyed by font, rounded pixel size (at least 8) and text, so
        // "D24:Title" and "B24:Title" are baked separately.
        String key = (display ? "D" : "B") + pixels + ':' + text;
        Letter letter = letters.get(key);
        if (letter == null) {
            // Baking binds its new texture to unit 0, which would change the texture used by
            // queued text vertices, so they are drawn first.
            flush();
            letter = bake(text, pixels, display);
            letters.put(key, letter);
            // Evicts the least recently accessed entry, never the one just inserted, and deletes
            // its texture.
            if (letters.size() > 32) {
                var eldest = letters.entrySet().iterator();
                Letter stale = eldest.next().getValue();
                eldest.remove();
                GL32C.glDeleteTextures(stale.texture);
            }
            // The bake left its own texture bound, so the cached binding is no longer known.
            boundLetter = 0;
        }
        if (boundLetter != letter.texture) {
            flush();
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, letter.texture);
            boundLetter = letter.texture;
        }
        // The scale only shrinks text to fit and never enlarges it; a 200-pixel image in a
        // 150-pixel width draws at 0.75.
        float scale = Math.min(1.0F, width / letter.width);
        float drawWidth = letter.width * scale;
        float drawHeight = letter.height * scale;
        // Alignment 1 centers on x, 2 right-aligns and anything else left-aligns. Rounding to
        // whole pixels keeps texels aligned at scale 1.
        float left = Math.round(x - (alignment == 1 ? drawWidth * 0.5F
                : alignment == 2 ? drawWidth : 0.0F));
        float top = Math.round(centerY - drawHeight * 0.5F);
        // The shadow is queued first, one pixel down and right at 80% alpha, so the text is
        // blended over it.
        lettering(left + 1.0F, top + 1.0F, drawWidth, drawHeight, 0xff010206, alpha * 0.8F);
        lettering(left, top, drawWidth, drawHeight, rgb, alpha);
    }

    /**
     * UV (0,0) is the top-left corner, matching the texture rows, which are uploaded top row
     * first.
     */
    private void lettering(float x, float y, float width, float height, int rgb, float alpha) {
        vertex(x, y, 0.0F, 0.0F, rgb, alpha, 2.0F);
        vertex(x + width, y, 1.0F, 0.0F, rgb, alpha, 2.0F);
        vertex(x + width, y + height, 1.0F, 1.0F, rgb, alpha, 2.0F);
        vertex(x, y, 0.0F, 0.0F, rgb, alpha, 2.0F);
        vertex(x + width, y + height, 1.0F, 1.0F, rgb, alpha, 2.0F);
        vertex(x, y + height, 0.0F, 1.0F, rgb, alpha, 2.0F);
    }

    private Letter bake(String text, int size, boolean display) {
        // Both fonts load together the first time any text is baked.
        if (this.display == null) {
            this.display = font("cinzel_medium.ttf");
            body = font("libre_baskerville.ttf");
        }
        Font source = (display ? this.display : body).deriveFont((float) size);
        // Text is measured with fractional metrics to match the drawing settings. The image gets 3
        // pixels of padding on each side (+6), and the baseline sits at ascent plus 3.
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setFont(source);
        measure.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        FontMetrics metrics = measure.getFontMetrics();
        int width = Math.max(1, metrics.stringWidth(text) + 6);
        int height = metrics.getHeight() + 6;
        int baseline = metrics.getAscent() + 3;
        measure.dispose();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D draw = image.createGraphics();
        try {
            draw.setFont(source);
            draw.setColor(Color.WHITE);
            draw.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            draw.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            draw.drawString(text, 3, baseline);
        } finally {
            draw.dispose();
        }

        // Each pixel becomes white RGBA with the image's alpha; the shader multiplies in the
        // vertex color. With 4 bytes per pixel, rows are tightly packed.
        ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
        int texture = GL32C.glGenTextures();
        // The unpack settings are saved and then set to tight defaults, and any pixel unpack
        // buffer is unbound, so glTexImage2D reads this client buffer; the finally block restores
        // them all and frees the pixels.
        int previousAlignment = GL32C.glGetInteger(GL32C.GL_UNPACK_ALIGNMENT);
        int previousRowLength = GL32C.glGetInteger(GL32C.GL_UNPACK_ROW_LENGTH);
        int previousSkipRows = GL32C.glGetInteger(GL32C.GL_UNPACK_SKIP_ROWS);
        int previousSkipPixels = GL32C.glGetInteger(GL32C.GL_UNPACK_SKIP_PIXELS);
        int previousBuffer = GL32C.glGetInteger(GL32C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    pixels.put((byte) 0xff).put((byte) 0xff).put((byte) 0xff)
                            .put((byte) (image.getRGB(px, py) >>> 24));
                }
            }
            pixels.flip();
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, 1);
            GL32C.glBindBuffer(GL32C.GL_PIXEL_UNPACK_BUFFER, 0);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ROW_LENGTH, 0);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_ROWS, 0);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_PIXELS, 0);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER,
                    GL32C.GL_LINEAR);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER,
                    GL32C.GL_LINEAR);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_S,
                    GL32C.GL_CLAMP_TO_EDGE);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_T,
                    GL32C.GL_CLAMP_TO_EDGE);
            GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA8, width, height, 0,
                    GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, pixels);
            return new Letter(texture, width, height);
        } catch (RuntimeException problem) {
            GL32C.glDeleteTextures(texture);
            throw problem;
        } finally {
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, previousAlignment);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_ROW_LENGTH, previousRowLength);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_ROWS, previousSkipRows);
            GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_PIXELS, previousSkipPixels);
            GL32C.glBindBuffer(GL32C.GL_PIXEL_UNPACK_BUFFER, previousBuffer);
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * Loads a TrueType font from the classpath. Because the catch takes any Exception, a missing
     * resource also surfaces as "Cannot read", with the "Missing" exception as its cause.
     */
    private static Font font(String name) {
        try (InputStream stream = StartupCrystalGpu.class.getResourceAsStream(
                "/assets/tensura_mainmenu/font/" + name)) {
            if (stream == null) {
                throw new IllegalStateException("Missing startup font " + name);
            }
            return Font.createFont(Font.TRUETYPE_FONT, stream);
        } catch (Exception problem) {
            throw new IllegalStateException("Cannot read startup font " + name, problem);
        }
    }

    private static void enable(int capability, boolean enabled) {
        if (enabled) {
            GL32C.glEnable(capability);
        } else {
            GL32C.glDisable(capability);
        }
    }

    /**
     * Needs the window's context to be current. It binds the default framebuffer with all color
     * channels writable so the sections draw to the window, swaps buffers, and then restores the
     * caller's framebuffer and write mask.
     */
    public static void present(long window, Runnable sections) {
        if (GLFW.glfwGetCurrentContext() != window) {
            throw new IllegalStateException(
                    "Loading presentation requires the window's current GL context");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int previousFramebuffer = GL32C.glGetInteger(
                    GL32C.GL_DRAW_FRAMEBUFFER_BINDING);
            ByteBuffer previousMask = stack.malloc(4);
            GL32C.glGetBooleanv(GL32C.GL_COLOR_WRITEMASK, previousMask);
            try {
                GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, 0);
                GL32C.glColorMask(true, true, true, true);
                sections.run();
                GLFW.glfwSwapBuffers(window);
            } finally {
                GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, previousFramebuffer);
                GL32C.glColorMask(previousMask.get(0) != 0, previousMask.get(1) != 0,
                        previousMask.get(2) != 0, previousMask.get(3) != 0);
            }
        }
    }

    /**
     * Idempotent. Setting `closed` makes any later render return at once; GL deletions need this
     * object's context to be current.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Letter letter : letters.values()) {
            GL32C.glDeleteTextures(letter.texture);
        }
        letters.clear();
        if (vertices != null) {
            MemoryUtil.memFree(vertices);
            vertices = null;
        }
        if (vbo != 0) {
            GL32C.glDeleteBuffers(vbo);
        }
        if (vao != 0) {
            GL32C.glDeleteVertexArrays(vao);
        }
        if (program != 0) {
            GL32C.glDeleteProgram(program);
        }
    }
}
