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
        super.boundLeft = 0;
        super.boundRight = 0;
        switch (data[2]) {
        case 0: {
            super.offsetX = 0;
            // Top 10000 and right -10000 form an inverted box, so kind 0 sprites collide with
            // nothing.
            super.otherTop = 10000;
            super.otherBottom = 0;
            super.otherRight = -10000;
            super.height = 0;
            super.anchorY = -100;
            super.width = 100;
            super.anchorX = -100;
        }
        break;
        
        case 1: {
            super.offsetX = 0;
            super.otherTop = -7;
            super.otherBottom = -7;
            super.otherRight = 7;
            super.height = 0;
            super.anchorY = -100;
            super.width = 100;
            super.anchorX = -100;
        }
        break;
        
        case 2: {
            super.offsetX = 0;
            super.otherTop = -13;
            super.otherBottom = -15;
            super.otherRight = 13;
            super.height = 0;
            super.anchorY = -100;
            super.width = 100;
            super.anchorX = -100;
        }
        break;
        
        case 4: {
            super.offsetX = 0;
            super.otherTop = -14;
            super.otherBottom = -30;
            super.otherRight = 14;
            super.height = 0;
            super.anchorY = -100;
            super.width = 100;
            super.anchorX = -100;
        }
        break;
        
        default: {
            super.offsetX = 0;
            super.otherTop = 0;
            super.otherBottom = 0;
            super.otherRight = 0;
            super.height = 0;
            super.anchorY = -100;
            super.width = 100;
            super.anchorX = -100;
        }
        break;
        }
        super.lastSequence = data[3];
        super.kind = 2;
        // Records shorter than 6 bytes keep the default anchor values set above.
        if (data.length < 6) {
            return;
        }
        if (data[4] == 0 && data[5] == 0) {
            super.height = 0;
            super.anchorY = -100;
            super.width = 100;
            super.anchorX = -100;
        } else {
            super.height = 0;
            super.anchorY = (short)-data[4];
            super.width = (short)data[4];
            super.anchorX = (short)data[5];
        }
    }

    public final void onUpdate() {
    }

    public final void onTick() {
    	nextFrame();
    }
}
