/*
 * Extends the FML early window so that, shortly after the base initialization, a task on the
 * base's render scheduler reads the client config and uses reflection to reach the base's window
 * handle, framebuffer, lock and size fields. That task swaps the element list for a single
 * proxy-backed element delegating to ArchiveRenderer, and replaces the base window tick with a
 * drawFullWindow task at about 60 frames per second. Each frame syncs the framebuffer to the GLFW
 * size, calls the base render and blits its framebuffer, flipped, onto the window. During
 * Minecraft's window setup drawFullWindow becomes the repaint tick, and updateModuleReads must
 * bind the overlay factory before loadingOverlay runs.
 */
package com.chad.tensuraarchiveboot;

import com.electronwill.nightconfig.core.file.FileConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.neoforged.fml.earlydisplay.DisplayWindow;
import net.neoforged.fml.earlydisplay.RenderElement;
import net.neoforged.fml.earlydisplay.SimpleBufferBuilder;
import net.neoforged.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FMLEarlyDisplay exposes no public custom element API. Through reflection this window replaces
 * its internal element list with the archive renderer and keeps drawing it over the full window,
 * also after the window has been handed to Minecraft.
 */
public final class ArchiveWindow extends DisplayWindow {
    private static final Logger LOG = LoggerFactory.getLogger("TensuraArchiveBoot");
    /**
     * Non-null only once the element list has been replaced; every override checks it to decide
     * whether the archive path is active.
     */
    private ArchiveRenderer archive;
    /**
     * Static NeoForgeLoadingOverlay.newInstance, bound by updateModuleReads and needed by
     * loadingOverlay.
     */
    private Method overlayFactory;
    private Field contextField;
    private Field widthField;
    private Field heightField;
    private Field tickField;
    private Field repaintField;
    /**
     * The base class's own lock, shared so drawFullWindow never draws while the base is rendering.
     */
    private Semaphore renderLock;
    private long window;
    /**
     * GL id read from inside the base framebuffer wrapper; renderWidth and renderHeight are the
     * size the texture and context were last rebuilt for, zero until the first resize.
     */
    private int framebuffer, renderWidth, renderHeight;
    /**
     * Set when Minecraft's window is created; from then on drawFullWindow is throttled and keeps
     * the GL context current.
     */
    private boolean handedOff;
    /**
     * System.nanoTime deadline before which a post-handoff call to drawFullWindow is skipped.
     */
    private long nextRepaint;
    private final WindowCapture capture = new WindowCapture();

    @Override
    public String name() {
        return "tensuraarchive";
    }

    @Override
    public Runnable initialize(String[] args) {
        // The base result is always returned, so if the reflection below fails the native early
        // display keeps ticking unchanged.
        Runnable periodicTick = super.initialize(args);
        try {
            ScheduledExecutorService scheduler = (ScheduledExecutorService) field("renderScheduler").get(this);
            // Setup is deferred by 2 ms onto the base's own render scheduler instead of running on
            // the caller's thread.
            scheduler.schedule(this::installArchive, 2L, TimeUnit.MILLISECONDS);
        } catch (ReflectiveOperationException e) {
            LOG.warn("Cannot customize this FML early-window version; retaining its native display", e);
        }
        return periodicTick;
    }

    /**
     * Every lookup is against DisplayWindow itself, since the private fields are declared there
     * and not in this subclass.
     */
    private static Field field(String name) throws ReflectiveOperationException {
        Field field = DisplayWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void installArchive() {
        ArchiveRenderer renderer = null;
        long glfwWindow = 0L;
        try {
            // Configuration is read from tensura_mainmenu-client.toml, or from
            // tensura_interface-client.toml when that file is missing. An explicit false for
            // general.enabled or startup.archive stops setup, while a missing key still leaves the
            // archive on. A true for either ui.low_spec or ui.reduced_motion turns on reduced
            // motion.
            boolean reduceMotion = false;
            Path config = FMLPaths.CONFIGDIR.get().resolve("tensura_mainmenu-client.toml");
            if (!Files.isRegularFile(config)) {
                config = FMLPaths.CONFIGDIR.get().resolve("tensura_interface-client.toml");
            }
            if (Files.isRegularFile(config)) {
                try (FileConfig archiveConfig = FileConfig.of(config)) {
                    archiveConfig.load();
                    if (Boolean.FALSE.equals(archiveConfig.get("general.enabled")) || Boolean.FALSE.equals(archiveConfig.get("startup.archive"))) {
                        return;
                    }
                    reduceMotion = Boolean.TRUE.equals(archiveConfig.get("ui.low_spec"))
                            || Boolean.TRUE.equals(archiveConfig.get("ui.reduced_motion"));
                }
            }
            glfwWindow = (long) field("window").get(this);
            // The early window's GL context is made current on this thread for the setup below;
            // the finally block releases it whenever a handle was read.
            GLFW.glfwMakeContextCurrent(glfwWindow);
            window = glfwWindow;
            contextField = field("context");
            widthField = field("fbWidth");
            heightField = field("fbHeight");
            tickField = field("windowTick");
            repaintField = field("repaintTick");
            renderLock = (Semaphore) field("renderLock").get(this);
            // The framebuffer field holds a wrapper object, so its own framebuffer int field is
            // read to obtain the raw GL id used for the blit.
            Object wrapper = field("framebuffer").get(this);
            Field framebufferId = wrapper.getClass().getDeclaredField("framebuffer");
            framebufferId.setAccessible(true);
            framebuffer = framebufferId.getInt(wrapper);
            renderer = new ArchiveRenderer(reduceMotion);
            // A separate final copy is needed because renderer starts as null and is reassigned,
            // so the lambda below cannot capture it.
            ArchiveRenderer renderArchive = renderer;
            Class<?> rendererType = Class.forName("net.neoforged.fml.earlydisplay.RenderElement$Renderer");
            Class<?> initializerType = Class.forName("net.neoforged.fml.earlydisplay.RenderElement$Initializer");
            // The Renderer proxy forwards only accept to the archive, answers toString, hashCode
            // and equals by identity, and throws for any other method.
            Object rendererProxy = Proxy.newProxyInstance(rendererType.getClassLoader(), new Class<?>[]{rendererType}, (proxy, method, arguments) -> {
                if (method.getName().equals("accept")) {
                    renderArchive.render((SimpleBufferBuilder) arguments[0], (RenderElement.DisplayContext) arguments[1]);
                    return null;
                }
                if (method.getName().equals("toString")) {
                    return "Tensura startup crystal";
                }
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (method.getName().equals("equals")) {
                    return proxy == arguments[0];
                }
                throw new UnsupportedOperationException(method.toString());
            });
            // The Initializer proxy returns the same renderer proxy for every call, whatever its
            // arguments.
            Object initializer = Proxy.newProxyInstance(initializerType.getClassLoader(), new Class<?>[]{initializerType}, (proxy, method, arguments) -> rendererProxy);
            RenderElement element = RenderElement.class.getConstructor(initializerType).newInstance(initializer);
            // The whole element list becomes a mutable list holding only the archive element, so
            // the base draws nothing of its own.
            field("elements").set(this, new ArrayList<>(List.of(element)));
            archive = renderer;
            ScheduledExecutorService scheduler = (ScheduledExecutorService) field("renderScheduler").get(this);
            ((ScheduledFuture<?>) tickField.get(this)).cancel(false);
            tickField.set(this, scheduler.scheduleAtFixedRate(this::drawFullWindow, 0L, 16666667L, TimeUnit.NANOSECONDS));
            LOG.info("Tensura startup crystal active before Minecraft initialization");
        } catch (Exception | LinkageError e) {
            // A renderer built before the failure is closed so its GPU resources are released, and
            // the base window stays as it was.
            if (renderer != null) {
                renderer.close();
            }
            LOG.warn("Early archive unavailable; retaining the native early window", e);
        } finally {
            if (glfwWindow != 0L) {
                GLFW.glfwMakeContextCurrent(0L);
            }
        }
    }

    /**
     * Reads the current GLFW framebuffer size. A zero width or height, as a minimized window
     * reports, returns without changing anything. Otherwise the base size fields are always
     * updated, but the texture and display context are rebuilt only when the size differs from the
     * last rebuild.
     */
    private void resizeFramebuffer() throws ReflectiveOperationException {
        int nextWidth;
        int nextHeight;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1), height = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(window, width, height);
            nextWidth = width.get(0);
            nextHeight = height.get(0);
        }
        if (nextWidth <= 0 || nextHeight <= 0) {
            return;
        }
        widthField.setInt(this, nextWidth);
        heightField.setInt(this, nextHeight);
        if (nextWidth == renderWidth && nextHeight == renderHeight) {
            return;
        }
        RenderElement.DisplayContext previous = context();
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, getFramebufferTextureId());
        // Passing null data reallocates the texture at the new size with undefined contents until
        // the next render fills it.
        GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA8, nextWidth, nextHeight, 0,
                GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        // The context is replaced rather than mutated, keeping the previous shader, colour scheme
        // and performance objects but taking the new size.
        contextField.set(this, new RenderElement.DisplayContext(nextWidth, nextHeight, 1,
                previous.elementShader(), previous.colourScheme(), previous.performance()));
        renderWidth = nextWidth;
        renderHeight = nextHeight;
        LOG.debug("Archive framebuffer resized to {}x{}", nextWidth, nextHeight);
    }

    /**
     * Draw and present the complete emblem. After the handoff, calls arriving before the next
     * frame is due are skipped.
     */
    private void drawFullWindow() {
        long now = System.nanoTime();
        // After the handoff, calls closer together than one frame are dropped: with nextRepaint
        // set at time t, a call at t + 5 ms returns here.
        if (handedOff && now < nextRepaint) {
            return;
        }
        // A frame is skipped rather than waited for if the base is rendering; this return sits
        // outside the try, so no release happens without an acquire.
        if (!renderLock.tryAcquire()) {
            return;
        }
        try {
            nextRepaint = now + 16666667L;
            GLFW.glfwMakeContextCurrent(window);
            resizeFramebuffer();
            // renderWidth stays zero until a resize succeeds, so a first call against a minimized
            // window draws nothing.
            if (renderWidth <= 0 || renderHeight <= 0) {
                return;
            }
            // Draw without any scissor so the crystal covers the full window.
            GL32C.glDisable(GL32C.GL_SCISSOR_TEST);
            super.render(255);
            // The default framebuffer is cleared to opaque black, then the base framebuffer is
            // copied into it with source rows given from renderHeight down to 0, which flips the
            // image vertically.
            GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, 0);
            GL32C.glBindFramebuffer(GL32C.GL_READ_FRAMEBUFFER, framebuffer);
            GL32C.glViewport(0, 0, renderWidth, renderHeight);
            GL32C.glClearColor(0f, 0f, 0f, 1f);
            GL32C.glClear(GL32C.GL_COLOR_BUFFER_BIT);
            GL32C.glBlitFramebuffer(0, renderHeight, renderWidth, 0, 0, 0, renderWidth, renderHeight,
                    GL32C.GL_COLOR_BUFFER_BIT, GL32C.GL_NEAREST);
            GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, 0);
            capture.presented(renderWidth, renderHeight, handedOff);
            GLFW.glfwSwapBuffers(window);
        } catch (Exception | LinkageError e) {
            LOG.error("Cannot present the archive loading screen", e);
        } finally {
            // The context is released only before the handoff; once handedOff is set it stays
            // current on the calling thread.
            if (!handedOff) {
                GLFW.glfwMakeContextCurrent(0L);
            }
            renderLock.release();
        }
    }

    @Override
    public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        // The base setup runs first; only when the archive is active is the repaint tick replaced,
        // so the full-window drawing continues on Minecraft's window.
        long minecraftWindow = super.setupMinecraftWindow(width, height, title, monitor);
        if (archive != null) {
            handedOff = true;
            try {
                repaintField.set(this, (Runnable) this::drawFullWindow);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot retain full-window archive during handoff", e);
            }
        }
        return minecraftWindow;
    }

    /**
     * When the archive is active, the framebuffer is first synced to the window size so the base
     * draws at the current size.
     */
    @Override
    public void render(int alpha) {
        if (archive != null) {
            try {
                resizeFramebuffer();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot resize archive framebuffer", e);
            }
        }
        super.render(alpha);
    }

    @Override
    public <T> Supplier<T> loadingOverlay(Supplier<?> minecraftFuture, Supplier<?> resourceFuture,
            Consumer<Optional<Throwable>> errorConsumer, boolean forceDisabled) {
        if (archive != null) {
            LOG.info("Handing startup crystal to Minecraft's resource progress");
        }
        try {
            // The result is cast unchecked to the caller's type, and this window is passed as the
            // DisplayWindow argument of newInstance.
            return (Supplier<T>) overlayFactory.invoke(null, minecraftFuture, resourceFuture, errorConsumer, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot hand the early window to NeoForge's loading overlay", e);
        }
    }

    /** Reads the neoforge module and binds its loading overlay factory for the handoff. */
    public void updateModuleReads(ModuleLayer gameLayer) {
        // orElseThrow fails when the game layer has no neoforge module. The read edge added next
        // lets this module access the overlay class it loads.
        Module neoforge = gameLayer.findModule("neoforge").orElseThrow();
        ArchiveWindow.class.getModule().addReads(neoforge);
        Class<?> overlay = Class.forName(neoforge, "net.neoforged.neoforge.client.loading.NeoForgeLoadingOverlay");
        try {
            overlayFactory = overlay.getMethod("newInstance", Supplier.class,
                    Supplier.class, Consumer.class, DisplayWindow.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Unsupported NeoForge loading overlay", e);
        }
    }

    @Override
    public void close() {
        // The base window is closed in the finally block even if closing the archive throws; the
        // log line is reached only when both complete.
        try {
            if (archive != null) {
                archive.close();
            }
        } finally {
            super.close();
        }
        LOG.info("Early archive resources released after the native window handoff");
    }
}
