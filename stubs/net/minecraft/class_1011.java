// Stand-in for Minecraft's NativeImage (intermediary class_1011): pixels in memory. Like the game's reader,
// method_4309 reads PNG only and throws IOException for anything else.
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
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), nativeImage.pixels, 0, image.getWidth());
        return nativeImage;
    }

    public void method_4305(int x, int y, int color) {
        pixels[y * width + x] = color;
    }
}
