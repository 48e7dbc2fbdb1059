import javax.microedition.lcdui.Image;

public final class IdleSprite extends AnimatedSprite {
    public IdleSprite(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        kind = 8;
    }
    
    /**
     * Fixed 24x16 bounds and an 8-pixel hit box; nextFrame runs each tick with delay 2.
     */
    public final void applyData(byte[] data) {
        super.lastSequence = data[2];
        
        boundBottom = 4;
        boundTop = -12;
        super.boundLeft = -12;
        super.boundRight = 12;
        
        super.offsetX = 0;
        super.otherTop = -8;
        super.otherBottom = -8;
        super.otherRight = 8;
        super.height = 100;
        super.anchorY = -100;
        super.width = 100;
        super.anchorX = -100;
        super.kind = 8;
        frameDelay = 2;
    }

    public final void onUpdate() {
    }

    public final void onTick() {
       nextFrame();
    }
}
