package com.pelnedex.plugin;

import java.time.Instant;
import java.util.List;

/** A heartbeat that could not be sent, kept to go out later as history. */
public record HeartbeatSample(int online, String version, Instant observedAt, List<String> playerKeys) {}
