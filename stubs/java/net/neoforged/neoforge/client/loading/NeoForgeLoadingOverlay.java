// Stand-in for the host (NeoForge's loading overlay), written from this project's calls; not NeoForge's code.
package net.neoforged.neoforge.client.loading;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.neoforged.fml.earlydisplay.DisplayWindow;

/** The overlay that takes over the early window's progress once Minecraft loads its resources. */
public class NeoForgeLoadingOverlay {
    private final Supplier<?> minecraft;
    private final Supplier<?> reloadInstance;

    private NeoForgeLoadingOverlay(Supplier<?> minecraft, Supplier<?> reloadInstance) {
        this.minecraft = minecraft;
        this.reloadInstance = reloadInstance;
    }

    public static Supplier<NeoForgeLoadingOverlay> newInstance(Supplier<?> minecraft, Supplier<?> reloadInstance,
            Consumer<Optional<Throwable>> errorConsumer, DisplayWindow displayWindow) {
        // Ignores the error consumer and window, which NeoForge's overlay uses.
        NeoForgeLoadingOverlay overlay = new NeoForgeLoadingOverlay(minecraft, reloadInstance);
        return () -> overlay;
    }

    @Override
    public String toString() {
        return "NeoForge loading overlay for " + minecraft.get() + " (" + reloadInstance.get() + ")";
    }
}
