import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gate extends AnimatedSprite {
    public Gate(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        this.kind = 64;
    }

    public final void onUpdate() {
    }

    public final void onTick() {
    }

    /**
     * Starts hidden. data[2..9] are read as four 16-bit pairs for areaBottom, areaLeft, areaRight
     * and areaTop, and data[10] is its script id.
     */
    public final void applyData(byte[] data) {
        this.hidden = true;
        this.scriptId = data[10];
        this.areaBottom = (short)ImageLoader.unpack(data[2], data[3]);
        this.areaLeft = (short)ImageLoader.unpack(data[4], data[5]);
        this.areaRight = (short)ImageLoader.unpack(data[6], data[7]);
        this.areaTop = (short)ImageLoader.unpack(data[8], data[9]);
    }

    /**
     * Paints nothing when an offset is given.
     */
    public final void paintWithOffset(Graphics g) {
    }
}
