package com.pelnedex.plugin;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

/** Events waiting for the API, in events.jsonl under the data folder. */
public final class OfflineEventQueue extends JsonLinesQueue<PluginEvent> {
    public OfflineEventQueue(Path dataFolder) {
        super(dataFolder.resolve("events.jsonl"), PluginEvent.class, "pelnedex-events-1");
    }

    /** Removes exactly the events sent, whatever was added meanwhile. */
    public synchronized void acknowledge(List<PluginEvent> batch) {
        items.removeAll(new HashSet<>(batch));
        save();
    }
}
