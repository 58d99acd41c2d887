// Stand-in for Paper's API (stubs/paper-api): only what the plug-in calls, written from those calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
