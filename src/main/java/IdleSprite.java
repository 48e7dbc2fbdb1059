/*
 * A stationary animated sprite: it never moves, applyData takes its script id from data[2] and
 * sets fixed boxes, and each tick only advances its animation frame.
 */
import javax.microedition.lcdui.Image;

public final class IdleSprite extends AnimatedSprite {
    public IdleSprite(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        kind = 8;
    }
    
    public final void applyData(byte[] data) {
        scriptId = data[2];
        
        boundBottom = 4;
        boundTop = -12;
        boundLeft = -12;
        boundRight = 12;
        
        offsetX = 0;
        hitLeft = -8;
        hitTop = -8;
        hitRight = 8;
        // The area box reaches 100 pixels in every direction from the sprite.
        areaBottom = 100;
        areaLeft = -100;
        areaRight = 100;
        areaTop = -100;
        kind = 8;
        frameDelay = 2;
    }

    public final void onUpdate() {
    }

    public final void onTick() {
       nextFrame();
    }
}
