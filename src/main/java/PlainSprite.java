/*
 * A stationary animated sprite whose hit box comes from a shape code in its data record. It has no
 * update logic, and each tick advances its animation through nextFrame, with a frame delay of 3.
 */
import javax.microedition.lcdui.Image;

public final class PlainSprite extends AnimatedSprite {
    public PlainSprite(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        frameDelay = 3;
    }
    
    /**
     * Resets bounds and picks hit box values by data[2]; data[3] is its script id and optional
     * data[4..5] override the area box.
     */
    public final void applyData(byte[] data) {
        boundBottom = 0;
        boundTop = 0;
        boundLeft = 0;
        boundRight = 0;
        // Codes 1, 2 and 4 give boxes with half-widths of 7, 13 and 14. Code 3 and unknown codes
        // fall through to the default all-zero box.
        switch (data[2]) {
        case 0: {
            offsetX = 0;
            // The left edge is set far to the right of the right edge, so this box spans no width.
            hitLeft = 10000;
            hitTop = 0;
            hitRight = -10000;
            areaBottom = 0;
            areaLeft = -100;
            areaRight = 100;
            areaTop = -100;
        }
        break;
        
        case 1: {
            offsetX = 0;
            hitLeft = -7;
            hitTop = -7;
            hitRight = 7;
            areaBottom = 0;
            areaLeft = -100;
            areaRight = 100;
            areaTop = -100;
        }
        break;
        
        case 2: {
            offsetX = 0;
            hitLeft = -13;
            hitTop = -15;
            hitRight = 13;
            areaBottom = 0;
            areaLeft = -100;
            areaRight = 100;
            areaTop = -100;
        }
        break;
        
        case 4: {
            offsetX = 0;
            hitLeft = -14;
            hitTop = -30;
            hitRight = 14;
            areaBottom = 0;
            areaLeft = -100;
            areaRight = 100;
            areaTop = -100;
        }
        break;
        
        default: {
            offsetX = 0;
            hitLeft = 0;
            hitTop = 0;
            hitRight = 0;
            areaBottom = 0;
            areaLeft = -100;
            areaRight = 100;
            areaTop = -100;
        }
        break;
        }
        scriptId = data[3];
        // kind is set after the switch, so every shape code ends up as kind 2.
        kind = 2;
        // Records shorter than 6 bytes keep the default area box set above.
        if (data.length < 6) {
            return;
        }
        // If both bytes are zero, the 100-pixel default stays. Otherwise data[4] is a half-width,
        // so 40 gives an area from -40 to 40, and data[5] is used directly as the top.
        if (data[4] == 0 && data[5] == 0) {
            areaBottom = 0;
            areaLeft = -100;
            areaRight = 100;
            areaTop = -100;
        } else {
            areaBottom = 0;
            areaLeft = (short)-data[4];
            areaRight = data[4];
            areaTop = data[5];
        }
    }

    public final void onUpdate() {
    }

    public final void onTick() {
    	nextFrame();
    }
}
