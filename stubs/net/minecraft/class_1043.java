// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): keeps its image; there is no GPU to
// upload it to.
package net.minecraft;

public class class_1043 {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    // upload
    public void method_4524() {
    }

    // getImage
    public class_1011 method_4525() {
        return image;
    }
}
