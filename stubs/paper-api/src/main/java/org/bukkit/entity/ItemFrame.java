// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private volatile ItemStack item;

    public ItemFrame(Location location) {
        super(location, UUID.randomUUID());
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    // Facing and fixing matter only to a renderer and to players' hands, which this host has none of.
    public void setFacingDirection(BlockFace face, boolean force) {}

    public void setFixed(boolean fixed) {}
}
