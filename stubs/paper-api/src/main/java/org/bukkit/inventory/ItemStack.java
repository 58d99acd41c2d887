// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.meta = type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public ItemMeta getItemMeta() {
        // The held meta itself; Bukkit returns a copy.
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }
}
