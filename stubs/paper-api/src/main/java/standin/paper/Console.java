// Stand-in for Paper's server console (stubs/paper-api): starts the host in the current folder with
// every jar in plugins/, joins one player, ticks 20 times a second and reads that player's actions
// from standard input, one line at a time.
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private static final String HELP = "Команды: tp x y z [yaw pitch] [мир] | walk x y z [yaw pitch] | setblock x y z"
            + " | click | attack | complete <строка> | stop | любая команда плагина, например pelnedex status";

    private Console() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File pluginsFolder = new File("plugins");
        // Bukkit's Server is an interface that plug-ins never construct; this stub builds one over
        // the plugins folder, and the loop below hands each jar's class loader to it.
        Server server = new Server(pluginsFolder);
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
            plugins.add(server.load(loader));
        }
        plugins.forEach(server::enable);
        Player player = server.join("Player");
        System.out.println("Игрок " + player.getName() + " (" + player.getUniqueId() + ") в " + player.getLocation()
                + ". " + HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // End of input stops the host like "stop".
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        String lastFrames = "";
        while (true) {
            long started = System.nanoTime();
            // Bukkit's BukkitScheduler exposes no tick method; here each pass of this loop
            // advances the scheduler once, aiming at 50 ms per pass.
            server.getScheduler().tick();
            // Typed lines run on this thread between ticks, like commands on a server's main thread.
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.quit(player);
                    plugins.forEach(server::disable);
                    server.getScheduler().shutdown();
                    System.exit(0);
                }
                handle(server, player, line);
            }
            String frames = frames(server, player);
            if (!frames.equals(lastFrames)) System.out.println("[Сервер] " + frames);
            lastFrames = frames;
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - started) / 1_000_000));
        }
    }

    private static void handle(Server server, Player player, String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "tp", "walk" -> {
                    World world = words.length > 6 ? server.getWorld(words[6]) : player.getWorld();
                    if (world == null) {
                        System.out.println("Мира " + words[6] + " нет.");
                        return;
                    }
                    Location to = new Location(world, number(words[1]), number(words[2]), number(words[3]),
                            words.length > 5 ? (float) number(words[4]) : player.getLocation().getYaw(),
                            words.length > 5 ? (float) number(words[5]) : player.getLocation().getPitch());
                    if (words[0].equals("tp")) server.teleport(player, to); else server.move(player, to);
                    System.out.println("Игрок в " + player.getLocation());
                }
                case "setblock" -> {
                    // Bukkit's World has no setSolid method; on a real server a block changes
                    // through Block.setType.
                    player.getWorld().setSolid((int) number(words[1]), (int) number(words[2]), (int) number(words[3]));
                    System.out.println("Блок поставлен.");
                }
                case "click" -> {
                    PlayerInteractEntityEvent event = server.click(player);
                    System.out.println(event == null ? "Перед игроком нет сущности."
                            : describe(event.getRightClicked(), player)
                                    + (event.isCancelled() ? "; клик отменён плагином" : "; клик прошёл"));
                }
                case "attack" -> {
                    EntityDamageEvent event = server.attack(player);
                    System.out.println(event == null ? "Перед игроком нет сущности."
                            : describe(event.getEntity(), player)
                                    + (event.isCancelled() ? "; урон отменён плагином" : "; сущность разрушена"));
                }
                // A trailing space asks for the next word, as Tab after a space does.
                case "complete" -> System.out.println(
                        server.complete(player, line.stripLeading().substring("complete".length()).stripLeading()));
                default -> {
                    if (!server.dispatch(player, line)) System.out.println("Неизвестная команда. " + HELP);
                }
            }
        } catch (RuntimeException error) {
            System.out.println("Не понял «" + line.trim() + "»: " + error + ". " + HELP);
        }
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    // A frame's map is drawn for the player and its centre colour shown, so an ad tells from a placeholder.
    private static String describe(Entity entity, Player player) {
        if (entity instanceof ItemFrame frame && frame.getItem() != null
                && frame.getItem().getItemMeta() instanceof MapMeta meta && meta.getMapView() != null) {
            return String.format("Рамка в %s, карта #%d, цвет в центре #%06X", frame.getLocation(),
                    meta.getMapView().getId(), meta.getMapView().render(player).rgb(64, 64));
        }
        return "Сущность в " + entity.getLocation();
    }

    private static String frames(Server server, Player player) {
        long all = 0;
        long seen = 0;
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                all++;
                if (entity.getWorld() == player.getWorld() && player.canSee(entity)) seen++;
            }
        }
        return "рамок в мирах: " + all + ", видно игроку: " + seen;
    }
}
