// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    protected MapRenderer(boolean contextual) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
