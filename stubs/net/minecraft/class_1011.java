// Stand-in for Minecraft's NativeImage (intermediary class_1011): pixels in memory, each in the game's ABGR order
// (red in the lowest bits). Like the game's reader, method_4309 reads PNG only and throws IOException for anything else.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class class_1011 {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        if (!Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("Not a PNG image");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        class_1011 nativeImage = new class_1011(image.getWidth(), image.getHeight(), false);
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        Arrays.setAll(nativeImage.pixels, i -> argb[i] & 0xFF00FF00 | argb[i] >> 16 & 0xFF | (argb[i] & 0xFF) << 16);
        return nativeImage;
    }

    // getColor: ABGR
    public int method_4315(int x, int y) {
        // An x past the width reads into the next row; the game throws IllegalArgumentException.
        return pixels[y * width + x];
    }

    // setColor: ABGR
    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }
}
