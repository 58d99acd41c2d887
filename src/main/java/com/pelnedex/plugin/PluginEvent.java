package com.pelnedex.plugin;

import java.time.Instant;
import java.util.UUID;

/** An impression or click as the API receives it; the id lets the API drop a copy sent twice. */
public record PluginEvent(
        String eventId, String type, String serverId, String viewerKey, String campaignId,
        String placementId, String materialId, Instant occurredAt) {

    public static PluginEvent create(
            String type, String serverId, String viewerKey, String campaignId, String placementId, String materialId) {
        return new PluginEvent(UUID.randomUUID().toString(), type, serverId, viewerKey, campaignId, placementId,
                materialId, Instant.now());
    }
}
