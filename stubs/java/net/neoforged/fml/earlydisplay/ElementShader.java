// Stand-in for the host (FancyModLoader's early display), written from this project's calls; not FML's code.
package net.neoforged.fml.earlydisplay;

/** FML's element shader is not rebuilt: this one only keeps the render type it is set to. */
public class ElementShader {
    public enum RenderType {
        BAR
    }

    private RenderType renderType;

    public void updateRenderTypeUniform(RenderType type) {
        renderType = type;
    }
}
