// Stand-in for the host (FancyModLoader's early display window), written from this project's calls; not FML's code.
package net.neoforged.fml.earlydisplay;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;

/**
 * The early window: a GLFW window with an OpenGL 3.2 core context, drawn on its own render thread
 * through an offscreen framebuffer until it is handed to the game. Its own elements only clear the
 * framebuffer to one colour; FML's renderer is not rebuilt.
 */
public abstract class DisplayWindow implements ImmediateWindowProvider {
    private ScheduledExecutorService renderScheduler;
    private ScheduledFuture<?> initialization;
    private long window;
    private RenderElement.DisplayContext context;
    private int fbWidth;
    private int fbHeight;
    private ScheduledFuture<?> windowTick;
    private Runnable repaintTick = () -> {
    };
    private final Semaphore renderLock = new Semaphore(1);
    private EarlyFramebuffer framebuffer;
    private List<RenderElement> elements;
    private final SimpleBufferBuilder buffer = new SimpleBufferBuilder();
    private int frame;

    private record EarlyFramebuffer(int framebuffer, int texture) {
    }

    @Override
    public Runnable initialize(String[] arguments) {
        // Only --width and --height change the size here, starting from 854x480; FML also reads
        // the early window size from its own config.
        int width = 854;
        int height = 480;
        for (int i = 0; i + 1 < arguments.length; i++) {
            if (arguments[i].equals("--width")) {
                width = Integer.parseInt(arguments[i + 1]);
            } else if (arguments[i].equals("--height")) {
                height = Integer.parseInt(arguments[i + 1]);
            }
        }
        renderScheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "fml-early-display");
            thread.setDaemon(true);
            return thread;
        });
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Cannot initialise GLFW");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, "Minecraft* NeoForge Loading...", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("Cannot open the early window");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(window, w, h);
            fbWidth = w.get(0);
            fbHeight = h.get(0);
        }
        initialization = renderScheduler.schedule(this::start, 1L, TimeUnit.MILLISECONDS);
        return this::periodicTick;
    }

    private void start() {
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // This stub passes null for the colour scheme and performance info, where FML gives its
        // elements real ones.
        context = new RenderElement.DisplayContext(854, 480, 1, new ElementShader(), null, null);
        int texture = GL32C.glGenTextures();
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_LINEAR);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_LINEAR);
        GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA8, context.scaledWidth(), context.scaledHeight(), 0,
                GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        int id = GL32C.glGenFramebuffers();
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, id);
        GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER, GL32C.GL_COLOR_ATTACHMENT0, GL32C.GL_TEXTURE_2D, texture, 0);
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, 0);
        framebuffer = new EarlyFramebuffer(id, texture);
        elements = new ArrayList<>(List.of(new RenderElement(() -> (buffer, displayContext, frameNumber) -> {
            GL32C.glClearColor(0.94F, 0.20F, 0.24F, 1.0F);
            GL32C.glClear(GL32C.GL_COLOR_BUFFER_BIT);
        })));
        GLFW.glfwMakeContextCurrent(0L);
        windowTick = renderScheduler.scheduleAtFixedRate(this::renderThreadTick, 50L, 50L, TimeUnit.MILLISECONDS);
    }

    private void renderThreadTick() {
        if (!renderLock.tryAcquire()) {
            return;
        }
        try {
            GLFW.glfwMakeContextCurrent(window);
            present();
        } finally {
            GLFW.glfwMakeContextCurrent(0L);
            renderLock.release();
        }
    }

    /** Draws the elements and shows the framebuffer, scaled to the window. */
    private void present() {
        render(255);
        GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, 0);
        GL32C.glBindFramebuffer(GL32C.GL_READ_FRAMEBUFFER, framebuffer.framebuffer());
        GL32C.glBlitFramebuffer(0, 0, context.scaledWidth(), context.scaledHeight(), 0, 0, fbWidth, fbHeight,
                GL32C.GL_COLOR_BUFFER_BIT, GL32C.GL_LINEAR);
        GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, 0);
        GLFW.glfwSwapBuffers(window);
    }

    /** Draws every element into the offscreen framebuffer, then puts the previous bindings back. */
    public void render(int alpha) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int previousFramebuffer = GL32C.glGetInteger(GL32C.GL_DRAW_FRAMEBUFFER_BINDING);
            IntBuffer viewport = stack.mallocInt(4);
            GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, viewport);
            GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, framebuffer.framebuffer());
            GL32C.glViewport(0, 0, context.scaledWidth(), context.scaledHeight());
            for (RenderElement element : elements) {
                element.render(buffer, context, frame);
            }
            frame++;
            GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, previousFramebuffer);
            GL32C.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
        }
    }

    public int getFramebufferTextureId() {
        return framebuffer.texture();
    }

    public RenderElement.DisplayContext context() {
        return context;
    }

    @Override
    public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        try {
            initialization.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("The early window did not start", e);
        }
        windowTick.cancel(false);
        renderLock.acquireUninterruptibly();
        try {
            GLFW.glfwMakeContextCurrent(window);
            GLFW.glfwSetWindowTitle(window, title.get());
            repaintTick = this::present;
        } finally {
            renderLock.release();
        }
        return window;
    }

    @Override
    public void periodicTick() {
        GLFW.glfwPollEvents();
        repaintTick.run();
    }

    /** Frees the framebuffer and stops the render thread; the window itself now belongs to the game. */
    public void close() {
        renderScheduler.shutdown();
        GL32C.glDeleteFramebuffers(framebuffer.framebuffer());
        GL32C.glDeleteTextures(framebuffer.texture());
    }
}
