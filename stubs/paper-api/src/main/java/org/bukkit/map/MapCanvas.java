// Stand-in for Paper's API (stubs/paper-api), from the plug-in's calls.
package org.bukkit.map;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** The 128 by 128 pixels of one map; kept in RGB here rather than in map colours. */
public class MapCanvas {
    private final BufferedImage pixels = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);

    public void drawImage(int x, int y, Image image) {
        Graphics2D graphics = pixels.createGraphics();
        graphics.drawImage(image, x, y, null);
        graphics.dispose();
    }

    /** Host side: the colour at one pixel, as 0xRRGGBB. */
    public int rgb(int x, int y) {
        return pixels.getRGB(x, y) & 0xFFFFFF;
    }
}
