// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uniqueId;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private volatile Location location;
    private volatile boolean valid = true;

    public Entity(Location location, UUID uniqueId) {
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A copy, as Paper gives: changing it does not move the entity. */
    public Location getLocation() {
        return location.clone();
    }

    /** Host side: moves the entity without any event. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }

    // Sound and vanilla damage rules are not modelled; damage always reaches EntityDamageEvent.
    public void setSilent(boolean silent) {}

    public void setInvulnerable(boolean invulnerable) {}
}
