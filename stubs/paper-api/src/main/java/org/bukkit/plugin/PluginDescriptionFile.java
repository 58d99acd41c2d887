// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.configuration.file.YamlConfiguration;

/** plugin.yml as read from the plug-in. */
public class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name", null);
    }

    public String getVersion() {
        return yaml.getString("version", null);
    }

    public String getMain() {
        return yaml.getString("main", null);
    }
}
