// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16 by 16 column of a world; x and z are chunk coordinates. */
public record Chunk(World world, int x, int z) {
    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> equals(entity.getLocation().getChunk()))
                .toArray(Entity[]::new);
    }
}
