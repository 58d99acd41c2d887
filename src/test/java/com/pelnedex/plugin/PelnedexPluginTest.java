/*
 * Tests the plugin's life cycle on the test host: a first start without credentials, heartbeats
 * once banners are placed, and offline queues. The events and heartbeats in those queues must
 * outlast a restart and reach the API once it starts. Some tests build the host unstarted, so they
 * can seed the world or the data folder before enable.
 */
package com.pelnedex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

class PelnedexPluginTest {
    @TempDir
    Path folder;

    @Test
    void startWritesConfigRegistersCommandClearsLeftoversAndWaitsForCredentials() throws Exception {
        try (TestHost host = new TestHost(folder)) {
            // Spawned before enable with the managed tag, so its removal shows that the plugin
            // clears leftover frames at start.
            ItemFrame leftover = host.world().spawn(new Location(host.world(), 3.5, 70.5, 3.5), ItemFrame.class,
                    frame -> frame.getPersistentDataContainer().set(
                            new NamespacedKey("pelnedex", "managed"), PersistentDataType.BYTE, (byte) 1));
            host.enable();

            YamlConfiguration config = YamlConfiguration.loadConfiguration(
                    folder.resolve("plugins/PELNEDEX/config.yml").toFile());
            // A fresh config.yml must hold exactly these keys.
            assertEquals(Set.of("api-base-url", "server-id", "connection-token", "max-events-per-request",
                    "heartbeat-interval-seconds", "event-flush-interval-seconds", "impression-scan-interval-seconds",
                    "banner-refresh-interval-seconds", "gaze-range-blocks", "banner-render-distance-blocks",
                    "pass-radius-blocks"), config.getKeys(false));
            assertEquals(100, config.getInt("max-events-per-request", 0));
            assertInstanceOf(PelnedexCommand.class, host.plugin.getCommand("pelnedex").getExecutor());
            assertFalse(leftover.isValid());
            // Without server-id and connection-token, the status reports waiting instead of
            // connecting.
            host.await(() -> host.plugin.statusLine().startsWith("ожидает server-id и connection-token"));
        }
    }

    @Test
    void heartbeatReportsPlayersVersionAndPlacedBanners() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            // Early beats may lack placedBannerIds, so the test waits for one sent after banners
            // are placed.
            host.await(() -> host.api.heartbeats.stream().anyMatch(beat -> beat.has("placedBannerIds")));
            JsonObject beat = host.api.heartbeats.stream().filter(b -> b.has("placedBannerIds")).findFirst().get();
            assertEquals(1, beat.get("online").getAsInt());
            assertEquals(host.player.getUniqueId().toString(), beat.getAsJsonArray("playerKeys").get(0).getAsString());
            assertEquals("1.0.0", beat.get("version").getAsString());
            // pl-over is absent because its overlap kept it from being placed.
            assertEquals("[\"pl-ad\",\"pl-wide\"]", beat.get("placedBannerIds").toString());
            host.await(() -> host.plugin.statusLine().startsWith("соединён ("));
        }
    }

    @Test
    void eventsAndHeartbeatsQueuedOfflineSurviveRestartAndGoOutOnce() throws Exception {
        // Configured, but with the API not yet started, so the sends fail and queue.
        try (TestHost host = new TestHost(folder).configure()) {
            Path data = folder.resolve("plugins/PELNEDEX");
            // Seeded under another token, so its header hash differs and the queue loads without
            // it.
            new OfflineHeartbeatQueue(data, "old-token").add(new HeartbeatSample(7, "old", Instant.now(), List.of()));
            host.enable();
            host.player = host.server.join("Viewer");
            // Five clicks are queued directly, with no API to receive them.
            for (int i = 0; i < 5; i++) host.plugin.queueEvent("CLICK", "viewer", "cmp-1", "pl-ad", "mat-red");
            host.await(() -> host.plugin.statusLine().contains("событий: 5")
                    && !host.plugin.statusLine().endsWith("heartbeat: 0"));

            host.server.disable(host.plugin);
            // The restart reads the five events back from events.jsonl.
            host.enable();
            assertTrue(host.plugin.statusLine().contains("событий: 5"));
            host.startApi();
            host.await(() -> host.api.events.size() == 5 && !host.api.history.isEmpty()
                    && host.plugin.statusLine().contains("событий: 0"));

            // Every batch holds at most two events and the batches add up to five, so each event
            // went out once.
            assertTrue(host.api.eventBatches.stream().allMatch(size -> size <= 2));
            assertEquals(5, host.api.eventBatches.stream().mapToInt(Integer::intValue).sum());
            assertFalse(host.api.heartbeats.isEmpty());
            // The sample queued under another token is dropped, not sent.
            assertTrue(host.api.history.stream().noneMatch(sample -> sample.get("version").getAsString().equals("old")));
        }
    }
}
