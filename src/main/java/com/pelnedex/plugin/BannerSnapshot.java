package com.pelnedex.plugin;

import java.util.List;

/** The ad network's view of this server's placements and the ads booked on them, as the API sends it. */
public final class BannerSnapshot {
    public List<PlacementSnapshot> placements;
    public List<AdSnapshot> ads;

    public static final class PlacementSnapshot {
        public String id;
        public String code;
        public String format;
        public boolean active;
        /** Null while the placement is not marked on a wall. */
        public AnchorSnapshot anchor;
    }

    /** Where a placement hangs; coordinates and sizes may be missing, and BannerManager checks them. */
    public static final class AnchorSnapshot {
        public String world;
        public Integer x;
        public Integer y;
        public Integer z;
        public String face;
        public Integer widthBlocks;
        public Integer heightBlocks;
    }

    public static final class AdSnapshot {
        public String placementCode;
        public String campaignId;
        public String materialId;
        public long campaignRevision;
        /** The material's path on the API. */
        public String downloadPath;
    }
}
