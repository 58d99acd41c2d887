// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** A missing or unreadable file gives an empty configuration, as in Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            config.load(reader);
        } catch (IOException | YAMLException error) {
            Logger.getLogger("YamlConfiguration").warning("Не удалось прочитать " + file + ": " + error.getMessage());
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        // Bad YAML throws SnakeYAML's YAMLException, where Bukkit throws
        // InvalidConfigurationException.
        if (new Yaml().load(reader) instanceof Map<?, ?> map) values.putAll((Map<String, Object>) map);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        // YAML comments from the loaded file are not written back, unlike Paper, which keeps them.
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
