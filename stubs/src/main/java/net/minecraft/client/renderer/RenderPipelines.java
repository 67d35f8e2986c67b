// Stand-in for the host class net.minecraft.client.renderer.RenderPipelines.
package net.minecraft.client.renderer;

/** The pipelines the GUI draws with; here only their names, recorded with each blit. */
public final class RenderPipelines {
    /**
     * A name string here; the real constant is a pipeline object.
     */
    public static final String GUI_TEXTURED = "minecraft:pipeline/gui_textured";

    private RenderPipelines() {
    }
}
