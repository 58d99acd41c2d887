// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.command;

/** A command named in plugin.yml; its executor also completes it when it is a TabCompleter. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
