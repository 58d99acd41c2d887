/*
 * Shows advertising images on vertical walls as grids of item frames holding map tiles, rebuilt
 * from a snapshot of placements and ads, and reports impressions and clicks from them. refresh
 * turns each active, anchored placement into bounds, skips any that overlap an earlier one, picks
 * one ad per placement by minute-based rotation (or a placeholder when it has none) and passes it
 * to spawnPanel. spawnPanel cuts the image into 128-pixel tiles whose map views and frames are
 * reused by tile key, with map ids saved to map-views.yml. Commands call the remote API on an
 * async task and return to the main thread through the scheduler before touching world state.
 * Per-player visibility hides frames beyond render distance, and trackImpressions samples one of
 * five player groups per call, feeding nearby and gazed banners to each viewer's
 * ImpressionTracker, whose contacts become queued events.
 */
package com.pelnedex.plugin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;

public final class BannerManager implements Listener {
  /**
   * Each format pairs a command alias and a pixel size with the wall size in blocks; a panel is
   * 128 map pixels per block, so SQUARE becomes a 6×6 grid of 768×768 map pixels.
   */
  public enum WallFormat {
    SQUARE("square", "1080x1080", 6, 6), VERTICAL("vertical", "1080x1920", 6, 10),
    WORLD("world", "1408x896", 8, 5), PANORAMA("panorama", "1400x400", 14, 4);

    private final String alias;
    private final String pixelFormat;
    private final int widthBlocks;
    private final int heightBlocks;

    WallFormat(String alias, String pixelFormat, int widthBlocks, int heightBlocks) {
      this.alias = alias;
      this.pixelFormat = pixelFormat;
      this.widthBlocks = widthBlocks;
      this.heightBlocks = heightBlocks;
    }

    /**
     * Trims, lowercases and turns the multiplication sign into 'x', then matches either the alias
     * or the pixel size; for example " 1408×896" becomes "1408x896" and resolves to WORLD, while
     * null or an unknown value gives null.
     */
    private static WallFormat from(String value) {
      if (value == null) return null;
      String normalized = value.trim().toLowerCase().replace('×', 'x');
      for (WallFormat format : values()) {
        if (format.alias.equals(normalized) || format.pixelFormat.equals(normalized)) {
          return format;
        }
      }
      return null;
    }
  }

  private final PelnedexPlugin plugin;
  private final int gazeRangeBlocks;
  private final int bannerRenderDistanceBlocks;
  private final int passRadiusBlocks;
  private final NamespacedKey managedKey;
  private final NamespacedKey placementKey;
  private final NamespacedKey campaignKey;
  private final NamespacedKey materialKey;
  private final File mapViewsFile;
  private final YamlConfiguration mapViewsConfig;
  /**
   * Players are split into this many groups by UUID hash, and each trackImpressions call handles
   * one group, so every player is sampled once per five calls.
   */
  private static final int TRACKING_PHASES = 5;
  /**
   * Placements with a recognised format, keyed by their internal code; the async error branch of
   * clear reads it through displayCode while the main thread may be rebuilding it.
   */
  private final Map<String, BannerSnapshot.PlacementSnapshot> placements = new ConcurrentHashMap<>();
  /**
   * World name to the banners shown there, with the centre of each anchor block; rebuilt by every
   * refresh and used for distance checks in trackViewer.
   */
  private final Map<String, List<TrackedBanner>> trackedBannersByWorld = new HashMap<>();
  /**
   * Placement id to the campaign and material currently shown; gazeTarget compares a frame's tags
   * against this entry, so frames showing an older rotation are not counted.
   */
  private final Map<String, ImpressionTracker.Banner> trackingByPlacementId = new HashMap<>();
  /**
   * Per-player impression state; entries outlive logout until updateBannerVisibility finds no
   * recent impressions for an offline player.
   */
  private final Map<UUID, ViewerTracking> trackedViewers = new HashMap<>();
  private int trackingPhase;
  /**
   * Keys are "playerUuid:placementId" and values the last visibility sent to that player.
   */
  private final Map<String, Boolean> bannerVisibility = new HashMap<>();
  /**
   * Ids of frames this instance spawned; cleanupManagedEntities and removeExistingManagedEntity
   * spare tagged entities whose id is listed here.
   */
  private final List<UUID> activeFrames = new ArrayList<>();
  /**
   * Tile key to the frame entity currently showing that tile.
   */
  private final Map<String, UUID> activeFramesByTile = new HashMap<>();
  /**
   * Map views already resolved this session, by tile key, so persisted ids are looked up only once
   * per key.
   */
  private final Map<String, MapView> tileMapViews = new HashMap<>();
  /**
   * Hash of the pixels last rendered into each tile's view; an unchanged hash lets acquireMapView
   * skip rebuilding the renderer.
   */
  private final Map<String, Long> tileContentHashes = new HashMap<>();
  /**
   * Tile key to map id, loaded from and saved to map-views.yml so frames keep the same map items
   * across restarts; mapViewsDirty marks unsaved changes.
   */
  private final Map<String, Short> persistedMapViewIds = new HashMap<>();
  private boolean mapViewsDirty;
  /**
   * Written on the main thread by refresh and read by shouldRefresh and placedBannerIds, hence
   * volatile; placedBannerIds always holds an immutable list once set.
   */
  private volatile String appliedSnapshotKey;
  private volatile List<String> placedBannerIds;

  public BannerManager(PelnedexPlugin plugin) {
    this.plugin = plugin;
    // Config values are clamped to minimums: gaze range 16, render distance 8 and pass radius 1
    // blocks, with defaults 64, 32 and 32.
    this.gazeRangeBlocks = Math.max(16, plugin.getConfig().getInt("gaze-range-blocks", 64));
    this.bannerRenderDistanceBlocks =
        Math.max(8, plugin.getConfig().getInt("banner-render-distance-blocks", 32));
    this.passRadiusBlocks = Math.max(1, plugin.getConfig().getInt("pass-radius-blocks", 32));
    this.managedKey = new NamespacedKey(plugin, "managed");
    this.placementKey = new NamespacedKey(plugin, "placement");
    this.campaignKey = new NamespacedKey(plugin, "campaign");
    this.materialKey = new NamespacedKey(plugin, "material");
    this.mapViewsFile = new File(plugin.getDataFolder(), "map-views.yml");
    // A missing file yields an empty configuration, so the first start begins with no persisted
    // map ids.
    this.mapViewsConfig = YamlConfiguration.loadConfiguration(mapViewsFile);
    loadPersistedMapViews();
  }

  /**
   * Lookup tables are cleared and rebuilt, but frames are not removed up front: tiles produced
   * again keep their entities and map views, and only keys absent from desiredFrameKeys are
   * removed at the end.
   */
  public void refresh(BannerSnapshot snapshot, Map<String, BufferedImage> images) {
    placements.clear();
    trackedBannersByWorld.clear();
    trackingByPlacementId.clear();
    bannerVisibility.clear();
    // With no snapshot every frame goes, appliedSnapshotKey is left as it was, and shouldRefresh
    // keeps reporting true for the next non-null snapshot.
    if (snapshot == null || snapshot.placements == null) {
      removeFramesOutside(Set.of());
      savePersistedMapViews();
      placedBannerIds = List.of();
      return;
    }
    for (BannerSnapshot.PlacementSnapshot placement : snapshot.placements) {
      // The placement loop below walks snapshot.placements directly, so this filter only decides
      // which placements can be found by code.
      if (WallFormat.from(placement.format) != null) placements.put(placement.code, placement);
    }
    // Without an ads list no panel is placed, not even a placeholder, yet the key is recorded so
    // the same snapshot is not applied again.
    if (snapshot.ads == null) {
      removeFramesOutside(Set.of());
      appliedSnapshotKey = snapshotKey(snapshot);
      savePersistedMapViews();
      placedBannerIds = List.of();
      return;
    }
    Map<String, List<BannerSnapshot.AdSnapshot>> adsByPlacement = new HashMap<>();
    for (BannerSnapshot.AdSnapshot ad : snapshot.ads) {
      adsByPlacement.computeIfAbsent(ad.placementCode, ignored -> new ArrayList<>()).add(ad);
    }
    // Minutes since the epoch; with three ads for a placement at minute 1000 the pick is 1000 % 3
    // = 1, the second ad in snapshot order.
    long rotation = System.currentTimeMillis() / 60_000L;
    List<PlacedBounds> occupied = new ArrayList<>();
    Set<String> desiredFrameKeys = new HashSet<>();
    List<String> placed = new ArrayList<>();
    for (BannerSnapshot.PlacementSnapshot placement : snapshot.placements) {
      if (placement.anchor == null || !placement.active) continue;
      PlacedBounds bounds = bounds(placement);
      // Earlier placements in snapshot order claim their area first and later overlapping ones are
      // skipped; a placement with an incomplete anchor also gets null bounds and the same warning.
      if (bounds == null || occupied.stream().anyMatch(bounds::overlaps)) {
        plugin
            .getLogger()
            .warning(
                "Рекламное место "
                    + placement.code
                    + " пропущено: оно пересекается с другим баннером.");
        continue;
      }
      occupied.add(bounds);
      List<BannerSnapshot.AdSnapshot> ads =
          adsByPlacement.getOrDefault(placement.code, List.of());
      // A placement without ads shows a placeholder and is tracked with null campaign and
      // material, which gazeTarget accepts only for untagged frames.
      if (ads.isEmpty()) {
        int[] size = defaultSize(placement.format);
        if (spawnPanel(
            placement, null, placeholder(placement.format, size[0], size[1]), desiredFrameKeys)) {
          placed.add(placement.id);
          trackPanel(placement, null, null);
        }
        continue;
      }
      BannerSnapshot.AdSnapshot ad = ads.get((int) (rotation % ads.size()));
      BufferedImage image = images.get(ad.materialId);
      // If the chosen ad's image is not loaded, this placement spawns nothing, so its old tiles
      // miss desiredFrameKeys and are removed below, and it is not tracked.
      if (image == null) continue;
      if (spawnPanel(placement, ad, image, desiredFrameKeys)) {
        placed.add(placement.id);
        trackPanel(placement, ad.campaignId, ad.materialId);
      }
    }
    // Stale frames are removed only after all spawns so reused tiles survive, and visibility is
    // recomputed afterwards so new frames are shown or hidden per player.
    removeFramesOutside(desiredFrameKeys);
    savePersistedMapViews();
    updateBannerVisibility();
    appliedSnapshotKey = snapshotKey(snapshot);
    placedBannerIds = List.copyOf(placed);
  }

  public List<String> placedBannerIds() {
    return placedBannerIds;
  }

  /**
   * Records the banner identity and the centre of its anchor block; it is called only after
   * spawnPanel succeeded, which has already checked that the anchor coordinates are present.
   */
  private void trackPanel(
      BannerSnapshot.PlacementSnapshot placement, String campaignId, String materialId) {
    ImpressionTracker.Banner tracked =
        new ImpressionTracker.Banner(campaignId, placement.id, materialId);
    trackingByPlacementId.put(placement.id, tracked);
    BannerSnapshot.AnchorSnapshot anchor = placement.anchor;
    trackedBannersByWorld
        .computeIfAbsent(anchor.world, ignored -> new ArrayList<>())
        .add(
            new TrackedBanner(
                tracked, anchor.x + 0.5, anchor.y + 0.5, anchor.z + 0.5));
  }

  /**
   * A null snapshot never triggers a refresh; otherwise the fingerprint is compared with the last
   * applied one.
   */
  public boolean shouldRefresh(BannerSnapshot snapshot) {
    return snapshot != null && !snapshotKey(snapshot).equals(appliedSnapshotKey);
  }

  /**
   * Builds a text fingerprint of every placement field and every ad. The current minute is
   * included only when some placement has more than one ad, so a rotating snapshot changes key
   * each minute (for example "500|..." then "501|...") and rotation advances, while a non-rotating
   * one keeps prefix "0|".
   */
  private static String snapshotKey(BannerSnapshot snapshot) {
    StringBuilder key = new StringBuilder();
    Map<String, Integer> adsPerPlacement = new HashMap<>();
    if (snapshot.ads != null) {
      for (BannerSnapshot.AdSnapshot ad : snapshot.ads) {
        adsPerPlacement.merge(ad.placementCode, 1, Integer::sum);
      }
    }
    boolean rotates =
        adsPerPlacement.values().stream().anyMatch(count -> count > 1);
    key.append(rotates ? System.currentTimeMillis() / 60_000L : 0L).append('|');
    if (snapshot.placements != null) {
      for (BannerSnapshot.PlacementSnapshot placement : snapshot.placements) {
        key.append(placement.id)
            .append(':')
            .append(placement.code)
            .append(':')
            .append(placement.format)
            .append(':')
            .append(placement.active)
            .append(':');
        if (placement.anchor != null) {
          key.append(placement.anchor.world)
              .append(',')
              .append(placement.anchor.x)
              .append(',')
              .append(placement.anchor.y)
              .append(',')
              .append(placement.anchor.z)
              .append(',')
              .append(placement.anchor.face)
              .append(',')
              .append(placement.anchor.widthBlocks)
              .append(',')
              .append(placement.anchor.heightBlocks);
        }
        key.append(';');
      }
    }
    if (snapshot.ads != null) {
      for (BannerSnapshot.AdSnapshot ad : snapshot.ads) {
        key.append(ad.placementCode)
            .append(':')
            .append(ad.campaignId)
            .append(':')
            .append(ad.materialId)
            .append(':')
            .append(ad.campaignRevision)
            .append(';');
      }
    }
    return key.toString();
  }

  /**
   * Checks that the code exists, that the requested format resolves and that it equals the
   * placement's own format after normalisation, then anchors the banner on the wall block the
   * player looks at.
   */
  public void mark(Player player, String code, String formatAlias) {
    BannerSnapshot.PlacementSnapshot placement = placements.get(code);
    if (placement == null) {
      player.sendMessage(
          ChatColor.RED + "Рекламное место не найдено. Выполните /pelnedex refresh.");
      return;
    }
    WallFormat requestedFormat = WallFormat.from(formatAlias);
    if (requestedFormat == null) {
      player.sendMessage(
          ChatColor.RED
              + "Неизвестный формат. Используйте 1080×1080, 1080×1920, 1408×896 или 1400×400.");
      return;
    }
    if (!requestedFormat.pixelFormat.equals(normalizeFormat(placement.format))) {
      player.sendMessage(
          ChatColor.RED
              + "Этот код рассчитан на формат "
              + placement.format
              + ". Выберите команду для соответствующего размера.");
      return;
    }
    // The player must look at a block within 8 blocks and hit one of its four side faces.
    RayTraceResult hit = player.rayTraceBlocks(8);
    if (hit == null
        || hit.getHitBlock() == null
        || hit.getHitBlockFace() == null
        || !isWallFace(hit.getHitBlockFace())) {
      player.sendMessage(
          ChatColor.RED + "Посмотрите прямо на вертикальную стену и повторите команду.");
      return;
    }
    Block block = hit.getHitBlock();
    // The anchor is the wall block itself; spawnPanel later puts frames in the block on the hit
    // face's side, using the format's block size.
    BannerAnchor anchor =
        new BannerAnchor(
            code,
            block.getWorld().getName(),
            block.getX(),
            block.getY(),
            block.getZ(),
            hit.getHitBlockFace().name(),
            requestedFormat.widthBlocks,
            requestedFormat.heightBlocks);
    String displayLabel = displayCode(placement).replace('x', '×');
    player.sendMessage(
        ChatColor.YELLOW + "Сохраняю баннер формата " + displayLabel + "...");
    // The API call runs on a pool thread; player messages and the refresh request go back to the
    // main thread through runTask.
    CompletableFuture.runAsync(
        () -> {
          try {
            plugin.api().saveAnchor(anchor);
            Bukkit.getScheduler()
                .runTask(
                    plugin,
                    () -> {
                      player.sendMessage(
                          ChatColor.GREEN
                              + "Баннер "
                              + displayLabel
                              + " отмечен: "
                              + requestedFormat.widthBlocks
                              + "×"
                              + requestedFormat.heightBlocks
                              + " блоков. Предпросмотр установлен,"
                              + " реклама загрузится после модерации кампании.");
                      plugin.requestBannerRefresh();
                    });
          } catch (Exception error) {
            String message = errorMessage(error);
            plugin
                .getLogger()
                .warning("Не удалось сохранить рекламное место " + displayLabel + ": " + message);
            Bukkit.getScheduler()
                .runTask(
                    plugin,
                    () ->
                        player.sendMessage(
                            ChatColor.RED + "Не удалось сохранить место: " + message));
          }
        });
  }

  /**
   * Picks the active, unanchored placement of the requested format with the lowest code and marks
   * it through mark, which repeats the format check.
   */
  public void markNext(Player player, String formatValue) {
    WallFormat requestedFormat = WallFormat.from(formatValue);
    if (requestedFormat == null) {
      player.sendMessage(
          ChatColor.RED
              + "Формат не найден. Доступны: 1080×1080, 1080×1920, 1408×896, 1400×400.");
      return;
    }
    BannerSnapshot.PlacementSnapshot free =
        placements.values().stream()
            .filter(item -> requestedFormat.pixelFormat.equals(normalizeFormat(item.format)))
            .filter(item -> item.active && item.anchor == null)
            .sorted(Comparator.comparing(item -> item.code))
            .findFirst()
            .orElse(null);
    if (free == null) {
      player.sendMessage(
          ChatColor.YELLOW
              + "Свободных мест формата "
              + requestedFormat.pixelFormat
              + " нет. Выполните /pelnedex banner list.");
      return;
    }
    mark(player, free.code, requestedFormat.alias);
  }

  /**
   * Display codes such as "1080x1080-01", in internal code order.
   */
  public List<String> codes() {
    return placements.values().stream()
        .sorted(Comparator.comparing(item -> item.code))
        .map(this::displayCode)
        .toList();
  }

  /**
   * Accepts either the internal code or a display code; on success the placement's frames are
   * removed at once on the main thread, before the refresh request.
   */
  public void clear(Player player, String code) {
    BannerSnapshot.PlacementSnapshot target = placementForCode(code);
    if (target == null) {
      player.sendMessage(ChatColor.RED + "Баннер не найден. Используйте /pelnedex banner list.");
      return;
    }
    String internalCode = target.code;
    CompletableFuture.runAsync(
        () -> {
          try {
            plugin.api().clearAnchor(internalCode);
            Bukkit.getScheduler()
                .runTask(
                    plugin,
                    () -> {
                      removeFramesForPlacement(target.id);
                      player.sendMessage(ChatColor.GREEN + "Баннер " + displayCode(target) + " очищен.");
                      plugin.requestBannerRefresh();
                    });
          } catch (Exception error) {
            String message = errorMessage(error);
            plugin
                .getLogger()
                .warning(
                    "Не удалось очистить рекламное место "
                        + displayCode(target)
                        + ": "
                        + message);
            Bukkit.getScheduler()
                .runTask(
                    plugin,
                    () ->
                        player.sendMessage(
                            ChatColor.RED + "Не удалось очистить место: " + message));
          }
        });
  }

  /**
   * An empty map means no snapshot with recognised formats has been applied yet.
   */
  public void list(Player player) {
    if (placements.isEmpty()) {
      player.sendMessage(
          ChatColor.YELLOW
              + "Рекламные места ещё загружаются. Плагин повторит попытку автоматически.");
      return;
    }
    player.sendMessage(ChatColor.GOLD + "Рекламные места PELNEDEX:");
    placements.values().stream()
        .sorted(Comparator.comparing(value -> value.code))
        .forEach(
            placement -> {
              // The size shown is the format's default, not any width or height stored on the
              // anchor.
              int[] size = defaultSize(placement.format);
              String status = placement.anchor == null ? "не отмечено" : "отмечено";
              ChatColor statusColor =
                  placement.anchor == null ? ChatColor.YELLOW : ChatColor.GREEN;
              player.sendMessage(
                  ChatColor.WHITE
                      + "- "
                      + displayCode(placement)
                      + ChatColor.GRAY
                      + " · панель "
                      + size[0]
                      + "×"
                      + size[1]
                      + " · "
                      + statusColor
                      + status);
            });
  }

  public void trackImpressions() {
    // Each call handles only the players whose id falls into the current phase.
    int phase = trackingPhase;
    trackingPhase = (trackingPhase + 1) % TRACKING_PHASES;

    long now = System.nanoTime();
    for (Player player : Bukkit.getOnlinePlayers()) {
      UUID viewerId = player.getUniqueId();
      // floorMod keeps the group non-negative for negative hashes; a hash of -7 lands in group 3.
      if (Math.floorMod(viewerId.hashCode(), TRACKING_PHASES) != phase) continue;
      List<TrackedBanner> candidates = trackedBannersByWorld.get(player.getWorld().getName());
      ViewerTracking viewer = trackedViewers.get(viewerId);
      // A world without banners ends any current contact but creates no viewer entry.
      if (candidates == null) {
        if (viewer != null) viewer.resetContact();
        continue;
      }
      if (viewer == null) {
        viewer = new ViewerTracking();
        trackedViewers.put(viewerId, viewer);
      }
      trackViewer(player, viewer, candidates, now);
    }
  }

  /**
   * Updates each online player's visibility, then drops viewers who are offline and have no recent
   * impressions, and visibility entries of offline players.
   */
  public void updateBannerVisibility() {
    Set<String> onlinePlayers = new HashSet<>();
    for (Player player : Bukkit.getOnlinePlayers()) {
      onlinePlayers.add(player.getUniqueId().toString());
      updateBannerVisibility(player);
    }
    long now = System.nanoTime();
    trackedViewers
        .entrySet()
        .removeIf(
            entry ->
                !entry.getValue().impressions.hasRecentImpressions(now)
                    && !onlinePlayers.contains(entry.getKey().toString()));
    // A UUID string contains no colon, so the text before the first ':' is the player id.
    bannerVisibility.keySet().removeIf(key -> !onlinePlayers.contains(key.substring(0, key.indexOf(':'))));
  }

  /**
   * Show is re-sent on every call while in range, whereas hide is sent only the first time or on a
   * change, which keeps repeated hide calls away.
   */
  private void updateBannerVisibility(Player player) {
    String playerId = player.getUniqueId().toString();
    for (BannerSnapshot.PlacementSnapshot placement : placements.values()) {
      String stateKey = playerId + ":" + placement.id;
      boolean visible = isWithinRenderDistance(player, placement);
      Boolean previous = bannerVisibility.put(stateKey, visible);
      // previous is unboxed for the comparison, and it is non-null by then because the null case
      // is tested first.
      if (previous == null || previous != visible || visible) {
        setPlacementVisibility(placement.id, visible, player);
      }
    }
  }

  /**
   * Forgets the player's stored states so the next update re-sends hides as well, then runs it two
   * ticks later if the player is still online.
   */
  private void resyncPlayer(Player player) {
    bannerVisibility.keySet().removeIf(
        key -> key.startsWith(player.getUniqueId() + ":"));
    Bukkit.getScheduler()
        .runTaskLater(plugin, () -> {
          if (player.isOnline()) updateBannerVisibility(player);
        }, 2L);
  }

  /**
   * Scans every tile frame and acts on those tagged with this placement; frames in unloaded chunks
   * have no entity and are skipped.
   */
  private void setPlacementVisibility(String placementId, boolean visible, Player player) {
    for (Map.Entry<String, UUID> entry : activeFramesByTile.entrySet()) {
      Entity entity = Bukkit.getEntity(entry.getValue());
      if (entity == null) continue;
      String entityPlacement =
          entity.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING);
      if (!placementId.equals(entityPlacement)) continue;
      if (visible) {
        player.showEntity(plugin, entity);
      } else {
        player.hideEntity(plugin, entity);
      }
    }
  }

  /**
   * Distance is measured to the centre of the anchor block; with a 32-block render distance the
   * limit on the squared distance is 1024.
   */
  private boolean isWithinRenderDistance(Player player, BannerSnapshot.PlacementSnapshot placement) {
    BannerSnapshot.AnchorSnapshot anchor = placement.anchor;
    if (anchor == null || anchor.world == null
        || anchor.x == null || anchor.y == null || anchor.z == null) {
      return false;
    }
    if (!player.getWorld().getName().equals(anchor.world)) return false;
    double dx = player.getX() - (anchor.x + 0.5);
    double dy = player.getY() - (anchor.y + 0.5);
    double dz = player.getZ() - (anchor.z + 0.5);
    return (dx * dx + dy * dy + dz * dz)
        <= (double) bannerRenderDistanceBlocks * bannerRenderDistanceBlocks;
  }

  /**
   * Returns the banner for the frame the player targets within range, only if the player can see
   * it. A placeholder matches only a frame with neither ad tag, and an ad matches only if both its
   * material and campaign equal the frame's tags.
   */
  private ImpressionTracker.Banner gazeTarget(Player player, int range) {
    if (player.getTargetEntity(range, false) instanceof ItemFrame frame
        && player.canSee(frame)) {
      String material =
          frame.getPersistentDataContainer().get(materialKey, PersistentDataType.STRING);
      String placement =
          frame.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING);
      String campaign =
          frame.getPersistentDataContainer().get(campaignKey, PersistentDataType.STRING);
      // An untagged frame gives a null placement, and the HashMap lookup then returns null.
      ImpressionTracker.Banner tracked = trackingByPlacementId.get(placement);
      if (tracked == null) return null;
      if (tracked.campaignId() == null) {
        return material == null && campaign == null ? tracked : null;
      }
      return tracked.materialId().equals(material) && tracked.campaignId().equals(campaign)
          ? tracked
          : null;
    }
    return null;
  }

  /**
   * Compares the player's position with stored banners, collects those within pass range and, if
   * any is within gaze range, the targeted one, then hands both to the viewer's ImpressionTracker.
   */
  private void trackViewer(
      Player player, ViewerTracking viewer, List<TrackedBanner> candidates, long now) {
    Location position = player.getLocation();
    // The first sample after a reset has no previous position and counts as not moved, as does a
    // sample after a world change.
    boolean moved =
        viewer.position != null
            && position.getWorld().equals(viewer.position.getWorld())
            && position.distanceSquared(viewer.position) > 0.0D;
    viewer.position = position;

    // Both ranges are capped at the render distance so hidden banners never count; gaze 64 with
    // render distance 32 gives 32.
    int gazeRange = Math.min(gazeRangeBlocks, bannerRenderDistanceBlocks);
    int passRange = Math.min(passRadiusBlocks, bannerRenderDistanceBlocks);
    Map<String, ImpressionTracker.Banner> nearby = new HashMap<>();
    boolean checkGaze = false;
    for (TrackedBanner candidate : candidates) {
      double dx = position.getX() - candidate.x();
      double dy = position.getY() - candidate.y();
      double dz = position.getZ() - candidate.z();
      double distance = dx * dx + dy * dy + dz * dz;
      if (distance <= (double) passRange * passRange) {
        nearby.put(candidate.banner().placementId(), candidate.banner());
      }
      if (distance <= (double) gazeRange * gazeRange) {
        checkGaze = true;
      }
    }

    // The targeting ray runs only when some banner is within gaze range.
    ImpressionTracker.Banner gaze = checkGaze ? gazeTarget(player, gazeRange) : null;
    viewer.impressions.observe(
        nearby,
        gaze,
        moved,
        now,
        contact -> {
          ImpressionTracker.Banner banner = contact.banner();
          plugin.queueEvent(
              contact.type().name(),
              player.getUniqueId().toString(),
              banner.campaignId(),
              banner.placementId(),
              banner.materialId());
        });
  }

  /**
   * Banner identity plus the centre coordinates of its anchor block.
   */
  private record TrackedBanner(
      ImpressionTracker.Banner banner, double x, double y, double z) {}

  private static final class ViewerTracking {
    private final ImpressionTracker impressions = new ImpressionTracker();
    private Location position;

    /**
     * Clearing the position makes the next sample count as not moved.
     */
    void resetContact() {
      impressions.resetContact();
      position = null;
    }
  }

  private void resetTracking(Player player) {
    ViewerTracking viewer = trackedViewers.get(player.getUniqueId());
    if (viewer != null) viewer.resetContact();
  }

  /**
   * Only frames carrying all three tags, which means ad frames and not placeholders, are cancelled
   * and counted as clicks.
   */
  @EventHandler
  public void onFrameClick(PlayerInteractEntityEvent event) {
    if (!(event.getRightClicked() instanceof ItemFrame)) return;
    Entity frame = event.getRightClicked();
    String material = frame.getPersistentDataContainer().get(materialKey, PersistentDataType.STRING);
    String placement =
        frame.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING);
    String campaign = frame.getPersistentDataContainer().get(campaignKey, PersistentDataType.STRING);
    if (material == null || placement == null || campaign == null) return;
    event.setCancelled(true);
    plugin.queueEvent(
        "CLICK", event.getPlayer().getUniqueId().toString(), campaign, placement, material);
  }

  /**
   * Deferred by one tick; removes tagged entities that are not registered frames, then resyncs
   * players within the render radius in chunks, which is (32 + 15) / 16 = 2 for the default
   * distance.
   */
  @EventHandler
  public void onChunkLoad(ChunkLoadEvent event) {
    Chunk chunk = event.getChunk();
    Bukkit.getScheduler()
        .runTask(
            plugin,
            () -> {
              cleanupManagedEntities(chunk.getEntities());
              for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.getWorld().equals(chunk.getWorld())) continue;
                int chunkRadius = Math.max(1, (bannerRenderDistanceBlocks + 15) / 16);
                if (Math.abs(player.getLocation().getChunk().getX() - chunk.getX()) <= chunkRadius
                    && Math.abs(player.getLocation().getChunk().getZ() - chunk.getZ()) <= chunkRadius) {
                  resyncPlayer(player);
                }
              }
            });
  }

  @EventHandler
  public void onPlayerJoin(PlayerJoinEvent event) {
    resyncPlayer(event.getPlayer());
  }

  /**
   * Respawn, world change and teleport end the current contact so the jump is not counted as
   * movement, then resync visibility.
   */
  @EventHandler
  public void onPlayerRespawn(PlayerRespawnEvent event) {
    resetTracking(event.getPlayer());
    resyncPlayer(event.getPlayer());
  }

  @EventHandler
  public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
    resetTracking(event.getPlayer());
    resyncPlayer(event.getPlayer());
  }

  @EventHandler
  public void onPlayerTeleport(PlayerTeleportEvent event) {
    resetTracking(event.getPlayer());
    resyncPlayer(event.getPlayer());
  }

  /**
   * Only contact is reset; the viewer entry stays until updateBannerVisibility prunes it.
   */
  @EventHandler
  public void onPlayerQuit(PlayerQuitEvent event) {
    resetTracking(event.getPlayer());
  }

  /**
   * Any entity tagged as managed takes no damage.
   */
  @EventHandler
  public void onManagedFrameDamage(EntityDamageEvent event) {
    if (event.getEntity() instanceof Entity entity
        && entity.getPersistentDataContainer().has(managedKey, PersistentDataType.BYTE)) {
      event.setCancelled(true);
    }
  }

  /**
   * Returns false without touching the world when its world is not loaded or the anchor lacks
   * coordinates or a face; otherwise lays out the grid and returns true. Size comes from the
   * anchor, falling back to the format's default.
   */
  private boolean spawnPanel(
      BannerSnapshot.PlacementSnapshot placement, BannerSnapshot.AdSnapshot ad, BufferedImage image,
      Set<String> desiredFrameKeys) {
    BannerSnapshot.AnchorSnapshot anchor = placement.anchor;
    World world = Bukkit.getWorld(anchor.world);
    if (world == null || anchor.x == null || anchor.y == null || anchor.z == null
        || anchor.face == null) return false;
    int widthBlocks = anchor.widthBlocks == null ? defaultSize(placement.format)[0] : anchor.widthBlocks;
    int heightBlocks = anchor.heightBlocks == null ? defaultSize(placement.format)[1] : anchor.heightBlocks;
    BlockFace face = BlockFace.valueOf(anchor.face);
    BufferedImage scaled = scale(image, widthBlocks * 128, heightBlocks * 128);
    // Columns are centred on the anchor with the extra one on the right: width 6 gives offset 2
    // and columns at -2..3. Rows start (height - 1) / 2 above the anchor, so height 4 covers y+1
    // down to y-2.
    int horizontalOffset = (widthBlocks - 1) / 2;
    for (int column = 0; column < widthBlocks; column++) {
      int horizontal = column - horizontalOffset;
      for (int row = 0; row < heightBlocks; row++) {
        Block wall =
            world.getBlockAt(
                anchor.x + horizontalX(face, horizontal),
                anchor.y + (heightBlocks - 1) / 2 - row,
                anchor.z + horizontalZ(face, horizontal));
        // The frame sits at the centre of the block in front of the hit face.
        Location location = wall.getRelative(face).getLocation().add(0.5, 0.5, 0.5);
        // Removes unregistered leftover frames of this placement at this spot before upserting.
        removeExistingManagedEntity(location, placement.id);
        BufferedImage tile = copyTile(scaled, column * 128, row * 128);
        // The key contains world, placement, face, size, column and row, so moving or resizing a
        // placement produces new keys, and the old tiles are removed by removeFramesOutside.
        String tileKey =
            world.getName()
                + ":"
                + placement.id
                + ":"
                + face.name()
                + ":"
                + widthBlocks
                + "x"
                + heightBlocks
                + ":"
                + column
                + ":"
                + row;
        desiredFrameKeys.add(tileKey);
        MapView view = acquireMapView(tileKey, world, tile);
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) map.getItemMeta();
        meta.setMapView(view);
        map.setItemMeta(meta);
        upsertFrame(tileKey, location, face, placement, ad, map);
      }
    }
    return true;
  }

  /**
   * Resolves a map view for the tile: cached view, then the persisted id, then a new map in the
   * world if the id is unknown or belongs to another world. Only if the pixels changed is its
   * renderer replaced; the view is unlocked meanwhile and locked two ticks later.
   */
  private MapView acquireMapView(String tileKey, World world, BufferedImage tile) {
    MapView view = tileMapViews.get(tileKey);
    if (view == null) {
      // Reuse the map id saved for this tile so existing map items stay valid.
      Short persistedId = persistedMapViewIds.get(tileKey);
      if (persistedId != null) view = Bukkit.getMap(persistedId);
      if (view == null || view.getWorld() == null || !view.getWorld().equals(world)) {
        view = Bukkit.createMap(world);
      }
      tileMapViews.put(tileKey, view);
      // Ids are stored as short and marked dirty only when new or different, so
      // savePersistedMapViews writes only after a change.
      short viewId = (short) view.getId();
      if (!persistedMapViewIds.containsKey(tileKey) || persistedMapViewIds.get(tileKey) != viewId) {
        persistedMapViewIds.put(tileKey, viewId);
        mapViewsDirty = true;
      }
    }
    long contentHash = imageHash(tile);
    // Long.MIN_VALUE stands for no hash recorded yet.
    if (contentHash == tileContentHashes.getOrDefault(tileKey, Long.MIN_VALUE)) return view;
    tileContentHashes.put(tileKey, contentHash);
    view.setLocked(false);
    view.setScale(MapView.Scale.CLOSE);
    view.setTrackingPosition(false);
    view.setUnlimitedTracking(false);
    // The renderer list is copied before removal so it is not modified while being iterated.
    for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) view.removeRenderer(renderer);
    view.addRenderer(new ImageRenderer(tile));
    MapView lockedView = view;
    Bukkit.getScheduler().runTaskLater(plugin, () -> lockedView.setLocked(true), 2L);
    return view;
  }

  /**
   * Reuses the registered frame when it is still valid at this exact spot: its tags are updated
   * and the item is swapped only when the map id differs. Otherwise the old frame is removed, its
   * mappings dropped and a new frame spawned and registered.
   */
  private void upsertFrame(
      String tileKey,
      Location location,
      BlockFace face,
      BannerSnapshot.PlacementSnapshot placement,
      BannerSnapshot.AdSnapshot ad,
      ItemStack map) {
    Entity existing = null;
    UUID existingId = activeFramesByTile.get(tileKey);
    if (existingId != null) existing = Bukkit.getEntity(existingId);
    ItemFrame frame = existing instanceof ItemFrame candidate ? candidate : null;
    if (frame != null && frame.isValid() && sameLocation(frame.getLocation(), location)) {
      configureFrame(frame, face, placement, ad);
      MapMeta currentMeta =
          frame.getItem().getItemMeta() instanceof MapMeta meta ? meta : null;
      int currentMapId =
          currentMeta == null || currentMeta.getMapView() == null
              ? Integer.MIN_VALUE
              : currentMeta.getMapView().getId();
      MapMeta nextMeta = map.getItemMeta() instanceof MapMeta mapMeta ? mapMeta : null;
      int nextMapId =
          nextMeta == null || nextMeta.getMapView() == null
              ? Integer.MIN_VALUE
              : nextMeta.getMapView().getId();
      if (currentMapId != nextMapId) frame.setItem(map);
      return;
    }
    if (existing != null) existing.remove();
    if (existingId != null) activeFrames.remove(existingId);
    activeFramesByTile.remove(tileKey);
    removeExistingManagedEntity(location, placement.id);
    // The callback configures the frame before it is added to the world.
    frame = location.getWorld().spawn(location, ItemFrame.class, entity -> configureFrame(entity, face, placement, ad));
    frame.setItem(map);
    activeFramesByTile.put(tileKey, frame.getUniqueId());
    activeFrames.add(frame.getUniqueId());
  }

  /**
   * Makes the frame silent, fixed and invulnerable on the given face and tags it. Placeholders
   * lose both ad tags, which is how gazeTarget and onFrameClick tell them apart.
   */
  private void configureFrame(
      ItemFrame frame, BlockFace face, BannerSnapshot.PlacementSnapshot placement,
      BannerSnapshot.AdSnapshot ad) {
    frame.setSilent(true);
    frame.setFacingDirection(face, true);
    frame.setFixed(true);
    frame.setInvulnerable(true);
    frame.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, (byte) 1);
    frame
        .getPersistentDataContainer()
        .set(placementKey, PersistentDataType.STRING, placement.id);
    if (ad == null) {
      frame.getPersistentDataContainer().remove(campaignKey);
      frame.getPersistentDataContainer().remove(materialKey);
    } else {
      frame
          .getPersistentDataContainer()
          .set(campaignKey, PersistentDataType.STRING, ad.campaignId);
      frame
          .getPersistentDataContainer()
          .set(materialKey, PersistentDataType.STRING, ad.materialId);
    }
  }

  private static boolean sameLocation(Location first, Location second) {
    // Worlds are compared by identity, and the positions must lie within 0.01 blocks.
    return first.getWorld() == second.getWorld() && first.distanceSquared(second) < 0.0001D;
  }

  public void clearManagedEntities() {
    clearFrames();
  }

  /**
   * Removes registered frames that are loaded, forgets all registrations, then removes every
   * loaded entity carrying the managed tag in any world; map views and hashes are kept.
   */
  private void clearFrames() {
    int removed = 0;
    for (UUID id : new ArrayList<>(activeFrames)) {
      Entity entity = Bukkit.getEntity(id);
      if (entity != null) {
        entity.remove();
        removed++;
      }
    }
    activeFrames.clear();
    activeFramesByTile.clear();
    for (World world : Bukkit.getWorlds()) {
      for (Entity entity : world.getEntities()) {
        if (entity.getPersistentDataContainer().has(managedKey, PersistentDataType.BYTE)) {
          entity.remove();
          removed++;
        }
      }
    }
    if (removed > 0) {
      plugin.getLogger().info("Очищено рамок PELNEDEX перед обновлением: " + removed);
    }
  }

  /**
   * Unloaded frames only lose their mapping here; the entity is removed later by
   * cleanupManagedEntities because it is no longer in activeFrames.
   */
  private void removeFramesOutside(Set<String> desiredFrameKeys) {
    List<String> staleKeys =
        activeFramesByTile.keySet().stream()
            .filter(key -> !desiredFrameKeys.contains(key))
            .toList();
    for (String staleKey : staleKeys) {
      UUID id = activeFramesByTile.remove(staleKey);
      if (id == null) continue;
      activeFrames.remove(id);
      Entity entity = Bukkit.getEntity(id);
      if (entity != null) entity.remove();
    }
  }

  /**
   * Keys under "views" are tile keys; values outside the short range are skipped.
   */
  private void loadPersistedMapViews() {
    ConfigurationSection section = mapViewsConfig.getConfigurationSection("views");
    if (section == null) return;
    for (String key : section.getKeys(false)) {
      int id = section.getInt(key, -1);
      if (id >= Short.MIN_VALUE && id <= Short.MAX_VALUE) persistedMapViewIds.put(key, (short) id);
    }
  }

  /**
   * Writes the whole id table; the dirty flag is cleared only after a successful save, so a failed
   * write is tried again on the next refresh.
   */
  private void savePersistedMapViews() {
    if (!mapViewsDirty) return;
    for (Map.Entry<String, Short> entry : persistedMapViewIds.entrySet()) {
      mapViewsConfig.set("views." + entry.getKey(), entry.getValue().intValue());
    }
    try {
      mapViewsConfig.save(mapViewsFile);
      mapViewsDirty = false;
    } catch (IOException error) {
      plugin
          .getLogger()
          .warning("Не удалось сохранить реестр карт PELNEDEX: " + error.getMessage());
    }
  }

  // FNV-1a over the tile's pixels.
  private static long imageHash(BufferedImage image) {
    // Each pixel's whole 32-bit ARGB value, sign-extended into the long, is mixed in one step
    // rather than byte by byte.
    long hash = 0xCBF29CE484222325L;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        hash ^= image.getRGB(x, y);
        hash *= 0x100000001B3L;
      }
    }
    return hash;
  }

  /**
   * Removes tagged entities that this instance did not register, such as frames left over from a
   * previous run.
   */
  private void cleanupManagedEntities(Entity[] entities) {
    int removed = 0;
    for (Entity entity : entities) {
      if (entity.getPersistentDataContainer().has(managedKey, PersistentDataType.BYTE)
          && !activeFrames.contains(entity.getUniqueId())) {
        entity.remove();
        removed++;
      }
    }
    if (removed > 0) {
      plugin.getLogger().info("Очищено устаревших рамок PELNEDEX при загрузке чанка: " + removed);
    }
  }

  /**
   * Drops the tile mappings whose loaded frame belongs to the placement, then removes matching
   * frames from activeFrames, then removes every loaded entity in any world tagged with this
   * placement id.
   */
  private void removeFramesForPlacement(String placementId) {
    List<String> tileKeys =
        activeFramesByTile.entrySet().stream()
            .filter(entry -> {
              Entity entity = Bukkit.getEntity(entry.getValue());
              return entity != null
                  && placementId.equals(
                      entity.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING));
            })
            .map(Map.Entry::getKey)
            .toList();
    for (String tileKey : tileKeys) {
      UUID id = activeFramesByTile.remove(tileKey);
      if (id != null) activeFrames.remove(id);
    }
    activeFrames.removeIf(
        frameId -> {
          Entity entity = Bukkit.getEntity(frameId);
          if (entity instanceof ItemFrame frame
              && placementId.equals(
                  frame.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING))) {
            frame.remove();
            return true;
          }
          // Unloaded ids that no tile maps are dropped too, so such frames are removed by
          // cleanupManagedEntities when their chunk loads. Mapped ones stay until a refresh drops
          // their tile, so other placements keep their frames.
          return entity == null && !activeFramesByTile.containsValue(frameId);
        });
    for (World world : Bukkit.getWorlds()) {
      for (Entity entity : world.getEntities()) {
        if (placementId.equals(
            entity.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING))) {
          entity.remove();
        }
      }
    }
  }

  /**
   * Removes frames of the same placement within 0.1 blocks of the spot, since the squared-distance
   * limit is 0.01.
   */
  private void removeExistingManagedEntity(Location location, String placementId) {
    for (Entity entity : location.getWorld().getNearbyEntities(location, 0.01D, 0.01D, 0.01D)) {
      if (entity.getLocation().distanceSquared(location) > 0.01D) continue;
      String existingPlacement =
          entity.getPersistentDataContainer().get(placementKey, PersistentDataType.STRING);
      // Registered frames are left to upsertFrame, which reuses or replaces them.
      if (placementId.equals(existingPlacement) && entity instanceof ItemFrame
          && !activeFrames.contains(entity.getUniqueId())) {
        entity.remove();
      }
    }
  }

  /**
   * Unknown formats are returned unchanged.
   */
  private static String displayFormat(String format) {
    WallFormat resolved = WallFormat.from(format);
    return resolved == null ? format : resolved.pixelFormat.replace('x', '×');
  }

  /**
   * Numbers placements within the same format by code order: codes B, A and C all square give A
   * the label "1080x1080-01". Math.max turns an index of -1, for a placement not in the map, into
   * 01.
   */
  private String displayCode(BannerSnapshot.PlacementSnapshot placement) {
    String format = displayFormat(placement.format).replace('×', 'x');
    List<BannerSnapshot.PlacementSnapshot> sameFormat =
        placements.values().stream()
            .filter(item -> normalizeFormat(item.format).equals(normalizeFormat(placement.format)))
            .sorted(Comparator.comparing(item -> item.code))
            .toList();
    int index = sameFormat.indexOf(placement) + 1;
    return format + "-" + String.format("%02d", Math.max(1, index));
  }

  /**
   * An exact internal code wins; otherwise the display code is matched ignoring case.
   */
  private BannerSnapshot.PlacementSnapshot placementForCode(String code) {
    BannerSnapshot.PlacementSnapshot internal = placements.get(code);
    if (internal != null) return internal;
    return placements.values().stream()
        .filter(item -> displayCode(item).equalsIgnoreCase(code))
        .findFirst()
        .orElse(null);
  }

  /**
   * Offsets along the wall match spawnPanel's grid: width 6 spans -2..3 and height 4 spans -2..1
   * relative to the anchor. Returns null when the anchor lacks world, coordinates or face.
   */
  private static PlacedBounds bounds(BannerSnapshot.PlacementSnapshot placement) {
    BannerSnapshot.AnchorSnapshot anchor = placement.anchor;
    if (anchor == null || anchor.world == null || anchor.x == null || anchor.y == null
        || anchor.z == null || anchor.face == null) return null;
    int[] size = defaultSize(placement.format);
    int width = anchor.widthBlocks == null ? size[0] : anchor.widthBlocks;
    int height = anchor.heightBlocks == null ? size[1] : anchor.heightBlocks;
    int horizontalOffset = (width - 1) / 2;
    int horizontalMin = -horizontalOffset;
    int horizontalMax = width - 1 - horizontalOffset;
    int verticalOffset = (height - 1) / 2;
    int verticalMin = -(height - 1 - verticalOffset);
    int verticalMax = verticalOffset;
    return new PlacedBounds(
        anchor.world, anchor.face, anchor.x, anchor.y, anchor.z, horizontalMin, horizontalMax, verticalMin, verticalMax);
  }

  private record PlacedBounds(
      String world, String face, int x, int y, int z, int horizontalMin, int horizontalMax, int verticalMin,
      int verticalMax) {
    /**
     * Only panels in the same world, on the same face and in the same wall plane are compared;
     * panels on different faces are never reported as overlapping. The spans along the wall and in
     * height must both intersect, inclusive of edges.
     */
    private boolean overlaps(PlacedBounds other) {
      if (!world.equals(other.world) || !face.equals(other.face)) return false;
      boolean samePlane = face.equals("NORTH") || face.equals("SOUTH") ? z == other.z : x == other.x;
      if (!samePlane) return false;
      int thisMin = face.equals("NORTH") || face.equals("SOUTH") ? x + horizontalMin : z + horizontalMin;
      int thisMax = face.equals("NORTH") || face.equals("SOUTH") ? x + horizontalMax : z + horizontalMax;
      int otherMin = face.equals("NORTH") || face.equals("SOUTH") ? other.x + other.horizontalMin : other.z + other.horizontalMin;
      int otherMax = face.equals("NORTH") || face.equals("SOUTH") ? other.x + other.horizontalMax : other.z + other.horizontalMax;
      return thisMin <= otherMax && otherMin <= thisMax
          && y + verticalMin <= other.y + other.verticalMax
          && other.y + other.verticalMin <= y + verticalMax;
    }
  }

  /**
   * Stretches to the exact size regardless of aspect ratio; the result has no alpha, so
   * transparent areas come out over the zeroed, black background.
   */
  private static BufferedImage scale(BufferedImage source, int width, int height) {
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = result.createGraphics();
    graphics.drawImage(source, 0, 0, width, height, null);
    graphics.dispose();
    return result;
  }

  private static BufferedImage copyTile(BufferedImage source, int x, int y) {
    BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = tile.createGraphics();
    // Drawing shifted by the tile origin puts that region at (0, 0); column 2, row 1 uses offset
    // (256, 128).
    graphics.drawImage(source, -x, -y, null);
    graphics.dispose();
    return tile;
  }

  /**
   * Positive offsets run to the right of a viewer facing the wall: a north face is viewed facing
   * south, so right is -x, and a south face is viewed facing north, so right is +x.
   */
  private static int horizontalX(BlockFace face, int offset) {
    if (face == BlockFace.NORTH) return -offset;
    if (face == BlockFace.SOUTH) return offset;
    return 0;
  }

  /**
   * An east face is viewed facing west, so right is -z; a west face is viewed facing east, so
   * right is +z.
   */
  private static int horizontalZ(BlockFace face, int offset) {
    if (face == BlockFace.EAST) return -offset;
    if (face == BlockFace.WEST) return offset;
    return 0;
  }

  /**
   * Only the four horizontal faces carry a panel; up and down are refused by mark.
   */
  private static boolean isWallFace(BlockFace face) {
    return face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST
        || face == BlockFace.WEST;
  }

  /**
   * Unknown formats fall back to 6 by 4 blocks.
   */
  public static int[] defaultSize(String format) {
    WallFormat resolved = WallFormat.from(format);
    return resolved == null ? new int[] {6, 4} : new int[] {resolved.widthBlocks, resolved.heightBlocks};
  }

  public static boolean isFormatAlias(String value) {
    return WallFormat.from(value) != null;
  }

  /** Every alias and pixel size that a format answers to, for tab completion. */
  public static List<String> formatNames() {
    // Alias first, then pixel size, for each format in declaration order.
    List<String> names = new ArrayList<>();
    for (WallFormat format : WallFormat.values()) {
      names.add(format.alias);
      names.add(format.pixelFormat);
    }
    return names;
  }

  private static String normalizeFormat(String value) {
    // Unlike WallFormat.from it does not trim, and null becomes the empty string.
    return value == null ? "" : value.replace("×", "x").toLowerCase();
  }

  private static String errorMessage(Throwable error) {
    String message = error.getMessage();
    // Falls back to the exception's class name when there is no message text.
    return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
  }

  private static BufferedImage placeholder(String format, int widthBlocks, int heightBlocks) {
    BufferedImage image =
        new BufferedImage(widthBlocks * 128, heightBlocks * 128, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setColor(new Color(255, 223, 59));
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setColor(new Color(41, 41, 41));
    graphics.setFont(new Font("SansSerif", Font.BOLD, Math.max(18, Math.min(58, image.getWidth() / 8))));
    String title = "PELNEDEX";
    int titleWidth = graphics.getFontMetrics().stringWidth(title);
    graphics.drawString(title, Math.max(10, (image.getWidth() - titleWidth) / 2), image.getHeight() / 2);
    graphics.setFont(new Font("SansSerif", Font.PLAIN, Math.max(10, Math.min(22, image.getWidth() / 22))));
    String subtitle = "РЕКЛАМНОЕ МЕСТО · " + format;
    int subtitleWidth = graphics.getFontMetrics().stringWidth(subtitle);
    graphics.drawString(subtitle, Math.max(8, (image.getWidth() - subtitleWidth) / 2), image.getHeight() / 2 + 32);
    graphics.dispose();
    return image;
  }

  /**
   * A non-contextual renderer, so every player sees one shared canvas; the flag makes it draw the
   * tile once instead of on every render call.
   */
  private static final class ImageRenderer extends MapRenderer {
    private final BufferedImage tile;
    private boolean rendered;

    private ImageRenderer(BufferedImage tile) {
      super(false);
      this.tile = tile;
    }

    @Override
    public void render(MapView view, MapCanvas canvas, Player player) {
      if (rendered) return;
      canvas.drawImage(0, 0, tile);
      rendered = true;
    }
  }
}
