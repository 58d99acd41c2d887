package com.pelnedex.plugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Heartbeats the API missed, in heartbeats.jsonl under the data folder. The file is bound to the connection
 * token by its hash, never the token itself: history queued under another token is dropped, not sent.
 */
public final class OfflineHeartbeatQueue extends JsonLinesQueue<HeartbeatSample> {
    public OfflineHeartbeatQueue(Path dataFolder, String token) {
        super(dataFolder.resolve("heartbeats.jsonl"), HeartbeatSample.class, "pelnedex-heartbeats-1 " + sha256(token));
    }

    public synchronized void removeFirst(int count) {
        items.subList(0, Math.min(count, items.size())).clear();
        save();
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
