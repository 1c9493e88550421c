// Stand-in for Minecraft's ClickableWidget (intermediary class_339), the base of buttons, text fields and sliders:
// a position, a label and whether it is active; rendering draws the label.
package net.minecraft;

public abstract class class_339 {
    protected final int field_22760; // x
    protected final int field_22761; // y
    protected final int field_22758; // width
    protected final int field_22759; // height
    private class_2561 field_22754; // message
    public boolean field_22763 = true; // active

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    public void method_25355(class_2561 message) {
        this.field_22754 = message;
    }

    public class_2561 method_25369() {
        return field_22754;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(class_310.method_1551().field_1772, field_22754, field_22760 + field_22758 / 2,
                field_22761 + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
