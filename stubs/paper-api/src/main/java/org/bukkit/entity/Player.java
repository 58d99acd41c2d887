// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public class Player extends Entity implements CommandSender {
    private static final double EYE_HEIGHT = 1.62;
    private static final double RAY_STEP = 0.05;
    private final String name;
    private final Set<UUID> hiddenEntities = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;

    public Player(String name, Location location) {
        // Offline-mode ids: the same name always gets the same id.
        super(location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        // Also echoed to standard output with colour codes stripped, which Paper does not do.
        System.out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
    }

    /** Host side: every message sent to this player, colour codes kept. */
    public List<String> getMessages() {
        return messages;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Ignores the plugin: any plug-in's show undoes every hide, while Paper keeps the entity
     * hidden until each hiding plug-in shows it.
     */
    public void showEntity(JavaPlugin plugin, Entity entity) {
        hiddenEntities.remove(entity.getUniqueId());
    }

    public void hideEntity(JavaPlugin plugin, Entity entity) {
        hiddenEntities.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        return !hiddenEntities.contains(entity.getUniqueId());
    }

    public RayTraceResult rayTraceBlocks(double maxDistance) {
        return trace(maxDistance, false) instanceof RayTraceResult result ? result : null;
    }

    /** The first entity on the look ray (a block cube around its position), stopped by solid blocks. */
    public Entity getTargetEntity(int maxDistance, boolean ignoreBlocks) {
        // ignoreBlocks is ignored: solid blocks always end the search here.
        return trace(maxDistance, true) instanceof Entity entity ? entity : null;
    }

    // Walks the look ray from the eyes in short steps; the face hit is the side the ray came from.
    private Object trace(double range, boolean entities) {
        Location eye = getLocation().add(0, EYE_HEIGHT, 0);
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        World world = getWorld();
        Block previous = null;
        // Fixed 0.05 steps, not Paper's exact intersection, so a grazed corner can be missed.
        for (double distance = 0; distance <= range; distance += RAY_STEP) {
            double x = eye.getX() + dx * distance;
            double y = eye.getY() + dy * distance;
            double z = eye.getZ() + dz * distance;
            if (entities) {
                for (Entity entity : world.getEntities()) {
                    if (Math.abs(entity.getX() - x) <= 0.5 && Math.abs(entity.getY() - y) <= 0.5
                            && Math.abs(entity.getZ() - z) <= 0.5) {
                        return entity;
                    }
                }
            }
            Block block = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            if (world.isSolid(block)) {
                if (entities) return null;
                BlockFace hitFace = null;
                for (BlockFace face : BlockFace.values()) {
                    if (block.getRelative(face).equals(previous)) hitFace = face;
                }
                return new RayTraceResult(block, hitFace);
            }
            previous = block;
        }
        return null;
    }
}
