// Stand-in for Paper's API (stubs/paper-api): only what the plug-in calls, written from those calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
