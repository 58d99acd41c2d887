/*
 * Tests impressions two ways. End to end, a player's moves, gaze and clicks on the test host must
 * reach the fake API as PASS, GAZE and CLICK events for pl-ad. Directly, an ImpressionTracker fed
 * hand-made nanosecond times traces dwell, reset and cool-down without a server.
 */
package com.pelnedex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

class ImpressionTrackerTest {
    /**
     * Nanoseconds per second, matching the System.nanoTime values that observe takes.
     */
    private static final long SECOND = 1_000_000_000L;

    @TempDir
    Path folder;

    @Test
    void passGazeAndClickOnAnAdReachTheApiAndStandingStillCountsNothing() throws Exception {
        try (TestHost host = TestHost.running(folder)) {
            // Facing away, within pass radius, not moving.
            host.teleport(0.5, 68.4, 20.5, 0);
            // Sixty ticks standing still produce nothing: a pass needs movement, and the ad is
            // behind the player.
            host.ticks(60);
            assertTrue(host.plugin.statusLine().contains("событий: 0") && host.api.events.isEmpty());

            // One block closer is movement within pass radius, so exactly one PASS follows.
            host.server.move(host.player, new Location(host.world(), 0.5, 68.4, 19.5, 0, 0));
            host.await(() -> count(host, "PASS") == 1);
            // Still passing, now looking at the ad's frames.
            host.server.move(host.player, new Location(host.world(), 0.5, 68.4, 14.5, 180, 0));
            host.await(() -> count(host, "GAZE") == 1);
            assertTrue(host.server.click(host.player).isCancelled());
            host.await(() -> count(host, "CLICK") == 1);
            // Still one PASS after the second move, because the banner never left pass radius.
            assertEquals(1, count(host, "PASS"));
            for (JsonObject event : host.api.events) {
                if (!event.get("placementId").getAsString().equals("pl-ad")) continue;
                assertEquals("cmp-1", event.get("campaignId").getAsString());
                assertEquals("mat-red", event.get("materialId").getAsString());
                assertEquals(host.player.getUniqueId().toString(), event.get("viewerKey").getAsString());
            }

            // A placeholder's frame is left alone.
            host.teleport(0.5, 73.4, 14.5, 180);
            // A click on a placeholder's frame is not cancelled, unlike the click on the booked
            // ad.
            assertFalse(host.server.click(host.player).isCancelled());
        }
    }

    @Test
    void dwellCooldownResetAndRecentImpressions() {
        ImpressionTracker tracker = new ImpressionTracker();
        ImpressionTracker.Banner banner = new ImpressionTracker.Banner("cmp-1", "pl-ad", "mat-red");
        Map<String, ImpressionTracker.Banner> near = Map.of("pl-ad", banner);
        List<ImpressionTracker.Contact> counted = new ArrayList<>();

        // 0.9 s of gaze, then a reset and 0.5 s more: the dwell is never reached.
        tracker.observe(Map.of(), banner, false, 0, counted::add);
        // Gaze starts at 0 and 0.9 s is short of the 1 s dwell. The reset drops the target, so
        // gaze restarts at 1 s, and 1.5 s gives only 0.5 s.
        tracker.observe(Map.of(), banner, false, SECOND * 9 / 10, counted::add);
        tracker.resetContact();
        tracker.observe(Map.of(), banner, false, SECOND, counted::add);
        tracker.observe(Map.of(), banner, false, SECOND * 3 / 2, counted::add);
        assertTrue(counted.isEmpty());
        // Nothing was counted, so there is no entry that could be recent.
        assertFalse(tracker.hasRecentImpressions(SECOND * 3 / 2));

        // One pass a contact; leaving and coming back, or a reset, within the cool-down counts no more.
        tracker.observe(near, null, true, 2 * SECOND, counted::add);
        // PASS counts at 2 s, and at 3 s the banner is already in passing. It leaves at 4 s and
        // starts anew at 5 s and after the reset at 6 s, but both fall within the cool-down from 2
        // s.
        tracker.observe(near, null, true, 3 * SECOND, counted::add);
        tracker.observe(Map.of(), null, true, 4 * SECOND, counted::add);
        tracker.observe(near, null, true, 5 * SECOND, counted::add);
        tracker.resetContact();
        tracker.observe(near, null, true, 6 * SECOND, counted::add);
        assertEquals(List.of(new ImpressionTracker.Contact(ImpressionTracker.ContactType.PASS, banner)), counted);
        assertTrue(tracker.hasRecentImpressions(6 * SECOND));

        // Past the cool-down the impression is no longer recent, and a new contact counts again.
        long later = 2 * SECOND + ImpressionTracker.COOLDOWN_NANOS;
        // At later, the 2 s entry is exactly five minutes old, which meets the cool-down, so it is
        // pruned.
        assertFalse(tracker.hasRecentImpressions(later));
        tracker.resetContact();
        // The reset clears passing, so the banner is added again and, with its entry gone, counts
        // a second PASS.
        tracker.observe(near, null, true, later, counted::add);
        assertEquals(2, counted.size());
    }

    /**
     * Counts the events of one type that the fake API received for pl-ad only.
     */
    private static long count(TestHost host, String type) {
        return host.api.events.stream()
                .filter(event -> event.get("type").getAsString().equals(type)
                        && event.get("placementId").getAsString().equals("pl-ad"))
                .count();
    }
}
