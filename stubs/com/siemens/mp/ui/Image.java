// Stand-in for the Siemens phone's com.siemens.mp.ui.Image: flips a loaded image in
// MicroEmulator, where it is an org.microemu.device.j2se.J2SEImmutableImage.
package com.siemens.mp.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

public class Image {

    /** Flips the image left to right in place, so every holder of it sees the mirrored picture. */
    public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        BufferedImage mirrored = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                mirrored.setRGB(w - 1 - x, y, pixels[y * w + x]);
            }
        }
        try {
            Field img = image.getClass().getDeclaredField("img");
            img.setAccessible(true);
            img.set(image, mirrored);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
