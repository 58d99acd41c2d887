// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit;

public enum Material {
    FILLED_MAP
}
