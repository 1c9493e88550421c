// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): there is no GPU to upload its image to.
package net.minecraft;

public class class_1043 {
    public class_1043(class_1011 image) {
    }

    // upload
    public void method_4524() {
    }
}
