// Stand-in for the host (FancyModLoader's early display), written from this project's calls; not FML's code.
package net.neoforged.fml.earlydisplay;

import java.util.ArrayList;
import java.util.List;

/** FML's renderer is not rebuilt: this builder keeps the vertices it is given and draws nothing. */
public class SimpleBufferBuilder {
    public enum Format {
        POS_TEX_COLOR
    }

    public enum Mode {
        QUADS
    }

    private final List<float[]> vertices = new ArrayList<>();
    private final float[] vertex = new float[8];

    /**
     * Format and mode are ignored; FML's builder lays vertices out by them.
     */
    public void begin(Format format, Mode mode) {
        vertices.clear();
    }

    public SimpleBufferBuilder pos(float x, float y) {
        vertex[0] = x;
        vertex[1] = y;
        return this;
    }

    public SimpleBufferBuilder tex(float u, float v) {
        vertex[2] = u;
        vertex[3] = v;
        return this;
    }

    public SimpleBufferBuilder colour(float red, float green, float blue, float alpha) {
        vertex[4] = red;
        vertex[5] = green;
        vertex[6] = blue;
        vertex[7] = alpha;
        return this;
    }

    public SimpleBufferBuilder endVertex() {
        vertices.add(vertex.clone());
        return this;
    }

    public void draw() {
    }
}
