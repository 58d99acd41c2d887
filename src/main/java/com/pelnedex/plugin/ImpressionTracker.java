package com.pelnedex.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One viewer's contacts with banners. A contact counts once while it lasts, and the same kind of contact
 * with the same banner not again within the cool-down.
 */
public final class ImpressionTracker {
    public enum ContactType {
        /** The viewer moved within pass radius of the banner. */
        PASS,
        /** The viewer kept looking at the banner for the dwell time. */
        GAZE
    }

    public record Banner(String campaignId, String placementId, String materialId) {}

    public record Contact(ContactType type, Banner banner) {}

    /** One second in view, the usual bar for a display ad to count as seen. */
    static final long GAZE_DWELL_NANOS = TimeUnit.SECONDS.toNanos(1);
    static final long COOLDOWN_NANOS = TimeUnit.MINUTES.toNanos(5);

    private final Map<Contact, Long> lastCounted = new HashMap<>();
    private final Set<Banner> passing = new HashSet<>();
    private Banner gazeTarget;
    private long gazeSince;
    private boolean gazeCounted;

    /**
     * nearby: banners within pass radius by placement id; gaze: the banner looked at, or null; moved: whether
     * the viewer moved since the last sample; now: System.nanoTime().
     */
    public void observe(Map<String, Banner> nearby, Banner gaze, boolean moved, long now, Consumer<Contact> sink) {
        // A pass contact lasts while the banner stays near, and starts only when the viewer moves.
        passing.retainAll(nearby.values());
        if (moved) {
            for (Banner banner : nearby.values()) {
                if (passing.add(banner)) count(new Contact(ContactType.PASS, banner), now, sink);
            }
        }
        if (gaze == null || !gaze.equals(gazeTarget)) {
            gazeTarget = gaze;
            gazeSince = now;
            gazeCounted = false;
        }
        if (gazeTarget != null && !gazeCounted && now - gazeSince >= GAZE_DWELL_NANOS) {
            gazeCounted = true;
            count(new Contact(ContactType.GAZE, gazeTarget), now, sink);
        }
    }

    /** Ends the contacts in progress, so time on either side of a jump is not added up. */
    public void resetContact() {
        passing.clear();
        gazeTarget = null;
        gazeCounted = false;
    }

    /** Whether any contact counted within the cool-down, which must outlive the viewer going offline. */
    public boolean hasRecentImpressions(long now) {
        lastCounted.values().removeIf(counted -> now - counted >= COOLDOWN_NANOS);
        return !lastCounted.isEmpty();
    }

    private void count(Contact contact, long now, Consumer<Contact> sink) {
        Long counted = lastCounted.get(contact);
        if (counted != null && now - counted < COOLDOWN_NANOS) return;
        lastCounted.put(contact, now);
        sink.accept(contact);
    }
}
