/*
 * Integration tests that start the plugin on a test host with its fake API and check the banners
 * in the world. They cover which placements get frames and what colour their maps render, and how
 * marking and clearing a wall reach the API. They also cover hiding frames by distance and the
 * removal of stray managed frames. Each test closes its host through try-with-resources.
 */
package com.pelnedex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BannerManagerTest {
    /**
     * The colour anchorTileColour expects from a placeholder's map, as against TestHost.AD_RGB for
     * a booked ad.
     */
    private static final int PLACEHOLDER_RGB = 0xFFDF3B;

    @TempDir
    Path folder;

    @Test
    void refreshPlacesAdTilesAndPlaceholderSkipsOverlapAndDisableRemovesFrames() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            assertEquals(TestHost.AD_RGB, anchorTileColour(host, "pl-ad"));
            assertEquals(PLACEHOLDER_RGB, anchorTileColour(host, "pl-wide"));
            // sq-c overlaps sq-a, which comes first; wd-a sits right above sq-a and is placed.
            assertTrue(host.frames("pl-over").isEmpty());
            // The saved map views are read back from the plugin's data folder, and their number is
            // pinned for the fixture's placements.
            YamlConfiguration views = YamlConfiguration.loadConfiguration(
                    folder.resolve("plugins/PELNEDEX/map-views.yml").toFile());
            assertEquals(76, views.getConfigurationSection("views").getKeys(false).size());

            // After disable the world must hold no entities, so every frame the plugin spawned is
            // gone.
            host.server.disable(host.plugin);
            assertTrue(host.world().getEntities().isEmpty());
        }
    }

    @Test
    void markAnchorsNextFreePlacementAndClearRemovesIt() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            // A solid block in front of the player, who faces north at yaw 180, gives a wall whose
            // south face the mark uses, as the face assertion checks.
            host.world().setSolid(0, 70, -20);
            host.teleport(0.5, 68.4, -17.5, 180);
            // Captured before the mark so that the same frame objects can be checked afterwards.
            List<ItemFrame> placed = host.frames("pl-ad");
            host.server.dispatch(host.player, "pelnedex banner 1080x1080");
            // The mark goes to sq-b, the next free 1080x1080 placement, and its 36 frames appear
            // for pl-free.
            host.await(() -> host.frames("pl-free").size() == 36);
            // The refresh after the mark keeps the other placement's frames instead of respawning them.
            assertTrue(placed.stream().allMatch(ItemFrame::isValid));
            assertEquals(-20, host.api.anchor("sq-b").get("z").getAsInt());
            assertEquals("SOUTH", host.api.anchor("sq-b").get("face").getAsString());
            assertEquals(PLACEHOLDER_RGB, anchorTileColour(host, "pl-free"));

            // Clearing by code must remove both the frames and the API's anchor.
            host.server.dispatch(host.player, "pelnedex banner clear 1080x1080-02");
            host.await(() -> host.frames("pl-free").isEmpty() && host.api.anchor("sq-b") == null);
        }
    }

    @Test
    void framesAreHiddenBeyondRenderDistanceAndShownWithin() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            host.teleport(0.5, 70, 100, 180);
            // Far off at z 100 every ad frame must be hidden, and back at z 20 every one shown;
            // await polls until each condition holds.
            host.await(() -> host.frames("pl-ad").stream().noneMatch(host.player::canSee));
            host.teleport(0.5, 70, 20, 180);
            host.await(() -> host.frames("pl-ad").stream().allMatch(host.player::canSee));
        }
    }

    @Test
    void managedFramesTakeNoDamageAndStrayOnesGoWhenTheirChunkLoads() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            host.teleport(0.5, 68.4, 14.5, 180);
            // The attack lands on an ad frame in front of the player; the event is cancelled and
            // the frame survives.
            EntityDamageEvent hit = host.server.attack(host.player);
            assertNotNull(hit);
            assertTrue(hit.isCancelled());
            assertTrue(hit.getEntity().isValid());

            // A frame tagged as managed that belongs to no placement; teleporting beside it brings
            // its chunk in.
            ItemFrame stray = host.world().spawn(new Location(host.world(), 165.5, 70.5, 165.5), ItemFrame.class,
                    frame -> frame.getPersistentDataContainer().set(
                            new NamespacedKey("pelnedex", "managed"), PersistentDataType.BYTE, (byte) 1));
            host.teleport(165.5, 64, 160.5, 0);
            host.await(() -> !stray.isValid());
            // Only the stray goes, and the ad's own managed frames remain.
            assertFalse(host.frames("pl-ad").isEmpty());
        }
    }

    /** A corner colour of the tile on the anchor block, clear of the placeholder's text. */
    private static int anchorTileColour(TestHost host, String placementId) {
        // Takes the first frame at x 0.5 and height 70.5 or 75.5, and fails the test if there is
        // none.
        ItemFrame frame = host.frames(placementId).stream()
                .filter(candidate -> candidate.getX() == 0.5 && (candidate.getY() == 70.5 || candidate.getY() == 75.5))
                .findFirst().orElseThrow();
        return ((MapMeta) frame.getItem().getItemMeta()).getMapView().render(host.player).rgb(2, 2);
    }
}
