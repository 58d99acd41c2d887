// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
