// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

/** A world held in memory: air everywhere but the blocks made solid, and the entities spawned in it. */
public class World {
    private final String name;
    private final Set<Block> solidBlocks = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final Set<Chunk> loadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public void setSolid(int x, int y, int z) {
        solidBlocks.add(getBlockAt(x, y, z));
    }

    public boolean isSolid(Block block) {
        return solidBlocks.contains(block);
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /** True the first time the chunk loads, when the host calls ChunkLoadEvent. */
    boolean load(Chunk chunk) {
        return loadedChunks.add(chunk);
    }

    // Item frames are the only entities a plug-in spawns in this host.
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity = type.cast(new ItemFrame(location));
        setup.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    /** Entities removed since the last call are dropped here. */
    public List<Entity> getEntities() {
        entities.values().removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || !entity.isValid() ? null : entity;
    }

    public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        return getEntities().stream()
                .filter(entity -> Math.abs(entity.getX() - center.getX()) <= x
                        && Math.abs(entity.getY() - center.getY()) <= y
                        && Math.abs(entity.getZ() - center.getZ()) <= z)
                .toList();
    }
}
