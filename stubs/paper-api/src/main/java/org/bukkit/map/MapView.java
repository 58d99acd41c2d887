// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {
    public enum Scale { CLOSE }

    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    // One canvas kept across renders, so a renderer that draws once stays drawn.
    private final MapCanvas canvas = new MapCanvas();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public List<MapRenderer> getRenderers() {
        return List.copyOf(renderers);
    }

    public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    // Locking, scale and cursors change only what the game draws itself, which this host does not.
    public void setLocked(boolean locked) {}

    public void setScale(Scale scale) {}

    public void setTrackingPosition(boolean trackingPosition) {}

    public void setUnlimitedTracking(boolean unlimitedTracking) {}

    /** Host side: runs the renderers for the player, as a map in view is drawn, and gives the canvas. */
    public MapCanvas render(Player player) {
        for (MapRenderer renderer : renderers) renderer.render(this, canvas, player);
        return canvas;
    }
}
