// Stand-in for the host (FancyModLoader's and Minecraft's boot, their part only), written from this project's calls.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.file.FileConfig;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Supplier;

import net.neoforged.fml.earlydisplay.DisplayWindow;
import net.neoforged.neoforgespi.earlywindow.ImmediateWindowProvider;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Starts the early window the way FML does, hands it to the game and plays the game's loading:
 * {@code --gameDir DIR --width W --height H}.
 */
public final class Boot {
    private Boot() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(option(args, "--gameDir", "."));
        int width = Integer.parseInt(option(args, "--width", "854"));
        int height = Integer.parseInt(option(args, "--height", "480"));
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        String name;
        try (FileConfig fml = FileConfig.of(FMLPaths.CONFIGDIR.get().resolve("fml.toml"))) {
            fml.load();
            name = fml.getOrElse("earlyWindowProvider", "fmlearlywindow");
        }
        ImmediateWindowProvider provider = ServiceLoader.load(ImmediateWindowProvider.class).stream()
                .map(ServiceLoader.Provider::get).filter(candidate -> candidate.name().equals(name))
                .findFirst().orElse(null);
        // A missing provider exits here; FML instead falls back to a dummy window.
        if (provider == null) {
            System.err.println("No early window provider named " + name);
            System.exit(1);
        }

        // FML's loading thread ticks the early window while mods load.
        Runnable tick = provider.initialize(args);
        repeat(tick, 2000L);

        // The game layer holds NeoForge, whose loading overlay takes over the window.
        Path classes = Path.of(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ModuleFinder neoforge = ModuleFinder.of(classes.resolveSibling("neoforge"));
        Configuration configuration = ModuleLayer.boot().configuration().resolve(neoforge, ModuleFinder.of(), Set.of("neoforge"));
        ModuleLayer gameLayer = ModuleLayer.boot().defineModulesWithOneLoader(configuration, Boot.class.getClassLoader());
        provider.updateModuleReads(gameLayer);

        // Minecraft takes the window and its context on its own thread.
        long window = provider.setupMinecraftWindow(() -> width, () -> height, () -> "Minecraft* 1.21.1", () -> 0L);
        GL.createCapabilities();
        repeat(provider::periodicTick, 2000L);
        Supplier<Object> overlay = provider.loadingOverlay(() -> "Minecraft 1.21.1", () -> "resource reload",
                (Optional<Throwable> error) -> error.ifPresent(Throwable::printStackTrace), false);
        System.out.println(overlay.get());
        ((DisplayWindow) provider).close();
        GLFW.glfwDestroyWindow(window);
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }

    private static void repeat(Runnable tick, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            tick.run();
            Thread.sleep(5L);
        }
    }
}
