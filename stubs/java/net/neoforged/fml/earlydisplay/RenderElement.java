// Stand-in for the host (FancyModLoader's early display), written from this project's calls; not FML's code.
package net.neoforged.fml.earlydisplay;

import java.util.function.Supplier;

/** One element of the early window, drawn into its offscreen framebuffer. */
public class RenderElement {
    private final Initializer initializer;
    private Renderer renderer;

    public RenderElement(Initializer initializer) {
        this.initializer = initializer;
    }

    void render(SimpleBufferBuilder buffer, DisplayContext context, int frame) {
        if (renderer == null) {
            renderer = initializer.get();
        }
        renderer.accept(buffer, context, frame);
    }

    public interface Renderer {
        void accept(SimpleBufferBuilder buffer, DisplayContext context, int frame);
    }

    public interface Initializer extends Supplier<Renderer> {
    }

    /**
     * Colour scheme and performance are plain Object here; FML types them.
     */
    public record DisplayContext(int width, int height, int scale, ElementShader elementShader,
            Object colourScheme, Object performance) {
        public int scaledWidth() {
            return width * scale;
        }

        public int scaledHeight() {
            return height * scale;
        }
    }
}
