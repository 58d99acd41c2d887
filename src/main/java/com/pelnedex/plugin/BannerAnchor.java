package com.pelnedex.plugin;

/** A placement marked on a wall block, as BannerManager.mark sends it to the API. */
public record BannerAnchor(
        String code, String world, int x, int y, int z, String face, int widthBlocks, int heightBlocks) {}
