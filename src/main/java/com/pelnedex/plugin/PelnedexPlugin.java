/*
 * Connects the plugin's config to an API client, two disk-backed offline queues and a banner
 * manager, then schedules repeating work: heartbeats, event flushes and banner refreshes run
 * asynchronously, while visibility and impression scans run on the main thread. A failed heartbeat
 * is stored as a sample and replayed in batches after a later heartbeat succeeds. Events are read
 * from the queue in batches and acknowledged only after sendEvents returns. Two atomic flags stop
 * flushes and refreshes from overlapping, and lastStatus keeps the latest outcome for statusLine.
 */
package com.pelnedex.plugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PelnedexPlugin extends JavaPlugin {
    private PelnedexApiClient api;
    private OfflineEventQueue queue;
    private OfflineHeartbeatQueue heartbeatQueue;
    private BannerManager banners;
    private int maxBatch;
    /**
     * flushEvents claims this with compareAndSet, so a timer run that fires while a batch is still
     * in flight returns at once; the finally block releases it.
     */
    private final AtomicBoolean flushing = new AtomicBoolean(false);
    /**
     * Held from the start of refreshBanners until an early return, an error, or the main-thread
     * apply task finishes; every exit path must reset it, or no later refresh can start.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Volatile because async tasks write it and statusLine reads it on the caller's thread.
     */
    private volatile String lastStatus = "не настроен";

    @Override
    public void onEnable() {
        saveDefaultConfig();
        String baseUrl = getConfig().getString("api-base-url", "https://api.adnetwork.example");
        String serverId = getConfig().getString("server-id", "");
        String token = getConfig().getString("connection-token", "");
        // Clamped to 1..500: a config value of 0 becomes 1, 1000 becomes 500, and 100 stays 100.
        maxBatch = Math.max(1, Math.min(500, getConfig().getInt("max-events-per-request", 100)));

        api = new PelnedexApiClient(baseUrl, serverId, token);
        queue = new OfflineEventQueue(getDataFolder().toPath());
        heartbeatQueue = new OfflineHeartbeatQueue(getDataFolder().toPath(), token);
        banners = new BannerManager(this);
        getServer().getPluginManager().registerEvents(banners, this);
        banners.clearManagedEntities();
        if (getCommand("pelnedex") != null) {
            getCommand("pelnedex").setExecutor(new PelnedexCommand(this));
        }

        // Seconds become ticks at 20 per second, with a floor of 20 ticks: 60 gives 1200 and 0
        // gives 20. Multiplying by 20L widens to long before the product is formed.
        long heartbeatTicks = Math.max(20L, getConfig().getInt("heartbeat-interval-seconds", 60) * 20L);
        long flushTicks = Math.max(20L, getConfig().getInt("event-flush-interval-seconds", 30) * 20L);
        long visibilityTicks = Math.max(20L, getConfig().getInt("impression-scan-interval-seconds", 5) * 20L);
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendHeartbeat, 20L, heartbeatTicks);
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::flushEvents, 40L, flushTicks);
        // These two use runTaskTimer, so they run synchronously on the main thread; impressions
        // are tracked every tick.
        getServer().getScheduler().runTaskTimer(this, banners::updateBannerVisibility, 40L, visibilityTicks);
        getServer().getScheduler().runTaskTimer(this, banners::trackImpressions, 40L, 1L);
        long bannerRefreshTicks = Math.max(20L,
                getConfig().getInt("banner-refresh-interval-seconds", 60) * 20L);
        getServer().getScheduler().runTaskTimerAsynchronously(
                this, this::refreshBanners, 60L, bannerRefreshTicks);
        getLogger().info("PELNEDEX Plugin включён; очередь событий: " + queue.size()
                + "; heartbeat: " + heartbeatQueue.size());
        // Runs one refresh immediately instead of waiting for the timer's 60-tick delay; the
        // refreshing flag drops whichever call overlaps.
        getServer().getScheduler().runTaskAsynchronously(this, this::refreshBanners);
    }

    @Override
    public void onDisable() {
        if (banners != null) {
            banners.clearManagedEntities();
        }
    }

    public void queueEvent(String type, String viewerKey, String campaignId, String placementId, String materialId) {
        PluginEvent event = PluginEvent.create(
                type, apiServerId(), viewerKey, campaignId, placementId, materialId);
        // The event is built on the caller's thread, but adding it to the disk-backed queue is
        // moved off that thread.
        getServer().getScheduler().runTaskAsynchronously(this, () -> queue.add(event));
    }

    public String statusLine() {
        return lastStatus + "; событий: " + (queue == null ? 0 : queue.size())
                + "; heartbeat: " + (heartbeatQueue == null ? 0 : heartbeatQueue.size());
    }

    public PelnedexApiClient api() {
        return api;
    }

    public BannerManager banners() {
        return banners;
    }

    public void requestBannerRefresh() {
        getServer().getScheduler().runTaskAsynchronously(this, this::refreshBanners);
    }

    public void refreshBanners() {
        if (!refreshing.compareAndSet(false, true)) return;
        if (!api.configured()) {
            refreshing.set(false);
            return;
        }
        try {
            BannerSnapshot snapshot = api.fetchSnapshot();
            // A snapshot with more than 128 placements or more than 256 ads throws, and the outer
            // catch releases the flag.
            if (snapshot.placements != null && snapshot.placements.size() > 128) {
                throw new IllegalStateException("Слишком много рекламных мест в snapshot");
            }
            if (snapshot.ads != null && snapshot.ads.size() > 256) {
                throw new IllegalStateException("Слишком много материалов в snapshot");
            }
            // When the banner manager reports nothing to change, material downloads are skipped
            // entirely.
            if (!banners.shouldRefresh(snapshot)) {
                refreshing.set(false);
                return;
            }
            Map<String, BufferedImage> images = new HashMap<>();
            boolean missingImage = false;
            if (snapshot.ads != null) {
                for (BannerSnapshot.AdSnapshot ad : snapshot.ads) {
                    // Ads that share a materialId trigger only one download.
                    if (images.containsKey(ad.materialId)) continue;
                    try {
                        BufferedImage image = ImageIO.read(new ByteArrayInputStream(api.downloadMaterial(ad.downloadPath)));
                        // ImageIO.read returns null for an unrecognised format, so this throw
                        // makes that case count as a missing image.
                        if (image == null) throw new IllegalStateException("формат изображения не распознан");
                        images.put(ad.materialId, image);
                    } catch (Exception error) {
                        missingImage = true;
                        getLogger().fine("Не удалось скачать материал " + ad.materialId + ": " + error.getMessage());
                    }
                }
            }
            // A single failed material aborts the whole refresh and leaves the current banners in
            // place; the next timer run tries again.
            if (missingImage) {
                lastStatus = "ожидается загрузка рекламных материалов";
                refreshing.set(false);
                return;
            }
            // The snapshot is applied on the main thread, and the flag is released only after
            // that, so no new refresh can start in between.
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    banners.refresh(snapshot, images);
                } finally {
                    refreshing.set(false);
                }
            });
        } catch (Exception error) {
            getLogger().fine("Не удалось обновить рекламные места: " + error.getMessage());
            refreshing.set(false);
        }
    }

    private String apiServerId() {
        return getConfig().getString("server-id", "");
    }

    private void sendHeartbeat() {
        if (!api.configured()) {
            lastStatus = "ожидает server-id и connection-token";
            return;
        }
        Instant observedAt = Instant.now();
        List<String> playerKeys = getServer().getOnlinePlayers()
                .stream()
                .map(player -> player.getUniqueId().toString())
                .toList();
        int online = playerKeys.size();
        try {
            String response = api.heartbeat(
                    online, playerKeys, getDescription().getVersion(), observedAt,
                    banners.placedBannerIds());
            // Stored history is replayed only after the live heartbeat has reached the API.
            flushHeartbeatHistory();
            String normalized = response.replaceAll("\\s+", " ");
            // Whitespace runs collapse to single spaces, and the text is cut to at most 80
            // characters.
            lastStatus = "соединён (" + normalized.substring(0, Math.min(80, normalized.length())) + ")";
        } catch (Exception error) {
            // The sample keeps the original observedAt and player keys; placed banner ids are not
            // stored with it.
            heartbeatQueue.add(new HeartbeatSample(
                    online,
                    getDescription().getVersion(),
                    observedAt,
                    playerKeys));
            lastStatus = "нет соединения с API: " + error.getClass().getSimpleName();
            getLogger().fine(lastStatus + ": " + error.getMessage());
        }
    }

    private void flushHeartbeatHistory() {
        if (heartbeatQueue == null || heartbeatQueue.size() == 0) return;
        try {
            // Sends one batch per call: samples are peeked, and removed only after
            // sendHeartbeatHistory returns, so a failure leaves them queued.
            List<HeartbeatSample> batch = heartbeatQueue.peek(maxBatch);
            if (batch.isEmpty()) return;
            api.sendHeartbeatHistory(batch);
            heartbeatQueue.removeFirst(batch.size());
        } catch (Exception error) {
            getLogger().fine("Не удалось отправить историю heartbeat PELNEDEX: "
                    + error.getMessage());
        }
    }

    private void flushEvents() {
        // If the API is not configured, the check short-circuits before the flag is touched.
        if (!api.configured() || !flushing.compareAndSet(false, true)) return;
        try {
            List<PluginEvent> batch = queue.peek(maxBatch);
            // This return still passes through finally, so the flag is released.
            if (batch.isEmpty()) return;
            int rejected = api.sendEvents(batch);
            // The whole batch is acknowledged even when some events were rejected; rejected events
            // are only logged, not retried.
            queue.acknowledge(batch);
            lastStatus = "соединён, события обработаны";
            if (rejected > 0) getLogger().warning("API отклонил рекламные события: " + rejected);
        } catch (Exception error) {
            lastStatus = "события сохранены офлайн";
            getLogger().fine("Не удалось отправить события PELNEDEX: " + error.getMessage());
        } finally {
            flushing.set(false);
        }
    }
}
