// Stand-in for Paper's server (stubs/paper-api): a plain host that loads plug-ins from their plugin.yml,
// keeps worlds, players, item frames and maps in memory, and runs the scheduler's ticks when told.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Paper's Server is an interface. Here it is a class with extra driver methods such as join,
 * teleport, click, attack, dispatch and complete, and it makes only the worlds world and
 * world_nether.
 */
public class Server {
    /** How far a player reaches to click or hit an entity. */
    private static final int REACH = 5;

    private final File pluginsFolder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<Integer, MapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        for (String name : List.of("world", "world_nether")) worlds.put(name, new World(name));
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml through the loader (a plug-in jar's, or the tests' class path) and makes the plug-in. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml не найден");
            yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) {
            for (String name : section.getKeys(false)) commands.put(name, new PluginCommand());
        }
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Включение " + plugin.getName() + " " + plugin.getDescription().getVersion());
        plugin.onEnable();
    }

    public void disable(JavaPlugin plugin) {
        plugin.getLogger().info("Выключение " + plugin.getName());
        // Here tasks are cancelled and listeners unregistered before onDisable; Paper calls
        // onDisable first and only then cancels the plug-in's tasks and unregisters its listeners.
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        plugin.onDisable();
    }

    public Player join(String name) {
        Player player = new Player(name, new Location(worlds.get("world"), 0.5, 64, 0.5));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        loadChunk(player.getLocation().getChunk());
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
    }

    public void teleport(Player player, Location to) {
        World from = player.getWorld();
        pluginManager.callEvent(new PlayerTeleportEvent(player));
        move(player, to);
        if (from != to.getWorld()) pluginManager.callEvent(new PlayerChangedWorldEvent(player));
    }

    /** Walking: the player moves with no teleport, and the chunk it enters loads. */
    public void move(Player player, Location to) {
        player.setLocation(to);
        loadChunk(to.getChunk());
    }

    private void loadChunk(Chunk chunk) {
        if (chunk.getWorld().load(chunk)) pluginManager.callEvent(new ChunkLoadEvent(chunk));
    }

    /** Right-clicks the entity the player looks at; null when none is within reach. */
    public PlayerInteractEntityEvent click(Player player) {
        Entity target = player.getTargetEntity(REACH, false);
        if (target == null) return null;
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, target);
        pluginManager.callEvent(event);
        return event;
    }

    /** Hits the entity the player looks at; it is removed unless a plug-in cancels the damage. */
    public EntityDamageEvent attack(Player player) {
        Entity target = player.getTargetEntity(REACH, false);
        if (target == null) return null;
        EntityDamageEvent event = new EntityDamageEvent(target);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) target.remove();
        return event;
    }

    /** Runs a typed command line (without the slash); false when no plug-in has that command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) return false;
        // This stub ignores the boolean that onCommand returns; Paper sends the command's usage
        // message when it is false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** What Tab offers for a partly typed line; the last word may be empty. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        if (words.length == 1) {
            return commands.keySet().stream().filter(name -> name.startsWith(words[0])).sorted().toList();
        }
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !(command.getExecutor() instanceof TabCompleter completer)) return List.of();
        return completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * This stub looks the name up exactly, with no lowercasing and no aliases, whereas Paper's
     * command map lowercases the name before the lookup.
     */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            Entity entity = world.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public MapView getMap(int id) {
        return maps.get(id);
    }

    public MapView createMap(World world) {
        MapView view = new MapView(nextMapId.getAndIncrement(), world);
        maps.put(view.getId(), view);
        return view;
    }
}
