/*
 * An AnimatedSprite with fixed bounds and hit box that advances a frame each tick. It moves to
 * sequence 3 once its Assets.shown flag is set and the running sequence reaches its last frame.
 */
import javax.microedition.lcdui.Image;

public final class Walker extends AnimatedSprite {
	public Walker(Image image, byte[][] partData,
			byte[][][] frames, byte[][] sequences) {
		super(image, partData, frames, sequences);
	}

	/**
	 * data[2] picks the flag in Assets.shown that starts this walker in sequence 3 rather than
	 * 0.
	 */
	public final void applyData(byte[] data) {
		scriptId = data[2];
		if (Assets.shown[scriptId]) {
			setSequence(3);
		} else {
			setSequence(0);
		}
		boundBottom = 5;
		boundLeft = -12;
		boundRight = 12;
		boundTop = -12;
		offsetX = 0;
		hitLeft = -7;
		hitRight = 7;
		hitTop = -7;
		areaBottom = 5;
		areaLeft = -12;
		areaRight = 12;
		areaTop = -12;
		kind = 32;
	}

	public final void onUpdate() {
	}

	public final void onTick() {
		nextFrame();
		// Checked every tick, so a flag set later acts when the sequence ends.
		if (Assets.shown[scriptId] && isLastFrame()) {
			setSequence(3);
		}
	}
}
