/*
 * Runs the plug-in inside the in-memory Server against an AdNetworkServer on a free loopback port,
 * with every file in the test's own folder. The constructor writes data.json, anchors.json and
 * red.png and reserves the port. configure writes the plug-in's config.yml, startApi serves
 * data.json, and enable loads and enables the plug-in; running chains them in that order. Tests
 * then move time forward by hand with ticks and await, which call the scheduler's tick, and close
 * stops the scheduler and the API.
 */
package com.pelnedex.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

import standin.adnetwork.AdNetworkServer;

/**
 * The plug-in in the stand-in host, against the ad network stand-in, both in this JVM. On the wall z=10:
 * sq-a (an ad) and wd-a (no ad) share no block, sq-c overlaps sq-a; sq-b is not marked yet.
 */
final class TestHost implements AutoCloseable {
    static final String TOKEN = "test-token";
    /**
     * Every pixel of red.png has this colour, and red.png is the only ad image in DATA.
     */
    static final int AD_RGB = 0xC82828;
    /**
     * Only sq-a (pl-ad) has an ad, material mat-red. serverId and connectionToken must match TOKEN
     * and the server-id that configure writes, or AdNetworkServer answers every call with 401.
     */
    private static final String DATA = """
            {"serverId": "test-server", "connectionToken": "test-token",
             "placements": [
               {"id": "pl-ad", "code": "sq-a", "format": "1080x1080", "active": true},
               {"id": "pl-free", "code": "sq-b", "format": "1080x1080", "active": true},
               {"id": "pl-over", "code": "sq-c", "format": "1080x1080", "active": true},
               {"id": "pl-wide", "code": "wd-a", "format": "1408x896", "active": true}],
             "ads": [{"placementCode": "sq-a", "campaignId": "cmp-1", "materialId": "mat-red",
                      "campaignRevision": 1, "image": "red.png"}]}
            """;
    /**
     * sq-b has no entry, so it starts unanchored. The 6 by 6 and 8 by 5 sizes give the 36 and 40
     * frames that running waits for.
     */
    private static final String ANCHORS = """
            {"sq-a": {"world": "world", "x": 0, "y": 70, "z": 10, "face": "SOUTH", "widthBlocks": 6, "heightBlocks": 6},
             "sq-c": {"world": "world", "x": 2, "y": 70, "z": 10, "face": "SOUTH", "widthBlocks": 6, "heightBlocks": 6},
             "wd-a": {"world": "world", "x": 0, "y": 75, "z": 10, "face": "SOUTH", "widthBlocks": 8, "heightBlocks": 5}}
            """;

    final Path folder;
    final int apiPort;
    final Server server;
    AdNetworkServer api;
    PelnedexPlugin plugin;
    Player player;

    TestHost(Path folder) throws Exception {
        this.folder = folder;
        Files.writeString(folder.resolve("data.json"), DATA);
        Files.writeString(folder.resolve("anchors.json"), ANCHORS);
        BufferedImage red = new BufferedImage(108, 108, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = red.createGraphics();
        graphics.setColor(new Color(AD_RGB));
        graphics.fillRect(0, 0, 108, 108);
        ImageIO.write(red, "png", folder.resolve("red.png").toFile());
        // Port 0 makes the system pick a free port; the socket is closed at once so
        // AdNetworkServer can bind that number later in startApi.
        try (ServerSocket socket = new ServerSocket(0)) {
            apiPort = socket.getLocalPort();
        }
        // Server's constructor also calls Bukkit.setServer, replacing any host left by an earlier
        // test.
        server = new Server(folder.resolve("plugins").toFile());
    }

    /** Points the plug-in at the stand-in, with one-second intervals and batches of two events. */
    TestHost configure() throws Exception {
        // Server.load gives the plug-in the folder plugins/<name from plugin.yml>, so this path
        // holds only if that name is PELNEDEX.
        Path config = folder.resolve("plugins/PELNEDEX/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, """
                api-base-url: "http://127.0.0.1:%d"
                server-id: "test-server"
                connection-token: "%s"
                max-events-per-request: 2
                heartbeat-interval-seconds: 1
                event-flush-interval-seconds: 1
                impression-scan-interval-seconds: 1
                banner-refresh-interval-seconds: 1
                """.formatted(apiPort, TOKEN));
        return this;
    }

    TestHost startApi() throws Exception {
        api = new AdNetworkServer(apiPort, folder.resolve("data.json"));
        api.start();
        return this;
    }

    TestHost enable() throws Exception {
        // The tests' class loader is used, so plugin.yml and the main class are read from the test
        // class path.
        plugin = (PelnedexPlugin) server.load(getClass().getClassLoader());
        server.enable(plugin);
        return this;
    }

    /** All of the above, a player joined, and the first refresh's frames placed. */
    static TestHost running(Path folder) throws Exception {
        TestHost host = new TestHost(folder).configure().startApi().enable();
        // join places Viewer at 0.5, 64, 0.5 in world and loads that chunk.
        host.player = host.server.join("Viewer");
        // 36 = 6 × 6 blocks of sq-a's anchor and 40 = 8 × 5 of wd-a's.
        host.await(() -> host.frames("pl-ad").size() == 36 && host.frames("pl-wide").size() == 40);
        return host;
    }

    World world() {
        return server.getWorld("world");
    }

    List<ItemFrame> frames(String placementId) {
        // Frames are matched on the string stored under pelnedex:placement; a frame without it
        // gives null and is left out.
        NamespacedKey placement = new NamespacedKey("pelnedex", "placement");
        return world().getEntities().stream()
                .filter(entity -> entity instanceof ItemFrame)
                .map(ItemFrame.class::cast)
                .filter(frame -> placementId.equals(
                        frame.getPersistentDataContainer().get(placement, PersistentDataType.STRING)))
                .toList();
    }

    /** Teleports the player; yaw 180 looks north, at the walls' south faces. */
    void teleport(double x, double y, double z, float yaw) {
        server.teleport(player, new Location(world(), x, y, z, yaw, 0));
    }

    /** Ticks the host 5 ms apart until the condition holds; fails after 10 seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // This is 10 s in nanoseconds. The condition is checked before each tick, so a condition
        // that is already true returns with no tick.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("условие не выполнилось за 10 секунд");
            ticks(1);
        }
    }

    /**
     * Due tasks run on the calling thread; the 5 ms pause lets work on other threads, such as HTTP
     * replies, move on between ticks.
     */
    void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            server.getScheduler().tick();
            Thread.sleep(5);
        }
    }

    /** Waits for the plug-in's async tasks, so none writes into the folder once it is deleted. */
    @Override
    public void close() throws InterruptedException {
        // The plug-in is not disabled here. api is still null if startApi never ran.
        server.getScheduler().shutdown();
        if (api != null) api.stop();
    }
}
