import javax.microedition.lcdui.Image;

public final class PlainSprite extends AnimatedSprite {
    public PlainSprite(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        frameDelay = 3;
    }
    
    /**
     * Resets bounds and picks hit box values by data[2]; data[3] is the sequence and optional
     * data[4..5] override the anchor fields.
     */
    public final void applyData(byte[] data) {
        boundBottom = 0;
        boundTop = 0;
        boundLeft = 0;
        boundRight = 0;
        switch (data[2]) {
        case 0: {
            offsetX = 0;
            // Top 10000 and right -10000 form an inverted box, so kind 0 sprites collide with
            // nothing.
            hitLeft = 10000;
            hitTop = 0;
            hitRight = -10000;
            height = 0;
            anchorY = -100;
            width = 100;
            anchorX = -100;
        }
        break;
        
        case 1: {
            offsetX = 0;
            hitLeft = -7;
            hitTop = -7;
            hitRight = 7;
            height = 0;
            anchorY = -100;
            width = 100;
            anchorX = -100;
        }
        break;
        
        case 2: {
            offsetX = 0;
            hitLeft = -13;
            hitTop = -15;
            hitRight = 13;
            height = 0;
            anchorY = -100;
            width = 100;
            anchorX = -100;
        }
        break;
        
        case 4: {
            offsetX = 0;
            hitLeft = -14;
            hitTop = -30;
            hitRight = 14;
            height = 0;
            anchorY = -100;
            width = 100;
            anchorX = -100;
        }
        break;
        
        default: {
            offsetX = 0;
            hitLeft = 0;
            hitTop = 0;
            hitRight = 0;
            height = 0;
            anchorY = -100;
            width = 100;
            anchorX = -100;
        }
        break;
        }
        lastSequence = data[3];
        kind = 2;
        // Records shorter than 6 bytes keep the default anchor values set above.
        if (data.length < 6) {
            return;
        }
        if (data[4] == 0 && data[5] == 0) {
            height = 0;
            anchorY = -100;
            width = 100;
            anchorX = -100;
        } else {
            height = 0;
            anchorY = (short)-data[4];
            width = data[4];
            anchorX = data[5];
        }
    }

    public final void onUpdate() {
    }

    public final void onTick() {
    	nextFrame();
    }
}
