// Stand-in for the host (FancyModLoader's SPI), written from this project's calls; not FML's code.
package net.neoforged.neoforgespi.earlywindow;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** An early loading window that FML finds through ServiceLoader and picks by name. */
public interface ImmediateWindowProvider {
    /**
     * FML's interface declares more methods than these.
     */
    String name();

    /** Opens the window; the returned tick is run by FML's loading thread. */
    Runnable initialize(String[] arguments);

    void updateModuleReads(ModuleLayer layer);

    /** Hands the window to the game, whose thread then owns its context. */
    long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor);

    void periodicTick();

    <T> Supplier<T> loadingOverlay(Supplier<?> minecraft, Supplier<?> reloadInstance,
            Consumer<Optional<Throwable>> errorConsumer, boolean forceDisabled);
}
