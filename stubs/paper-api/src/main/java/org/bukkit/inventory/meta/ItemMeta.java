// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.inventory.meta;

public class ItemMeta {}
