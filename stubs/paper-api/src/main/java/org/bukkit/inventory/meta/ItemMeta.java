// Stand-in for Paper's API (stubs/paper-api): only what the plug-in calls, written from those calls.
package org.bukkit.inventory.meta;

public class ItemMeta {}
