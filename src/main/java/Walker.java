import javax.microedition.lcdui.Image;

public final class Walker extends AnimatedSprite {
	public Walker(Image spritesheet, byte[][] frameData,
			byte[][][] visualParts, byte[][] collisionBoxes) {
		super(spritesheet, frameData, visualParts, collisionBoxes);
	}

	/**
	 * data[2] picks the flag in Assets.enabled that starts this walker in sequence 3 rather than
	 * 0.
	 */
	public final void applyData(byte[] data) {
		flagIndex = data[2];
		if (Assets.enabled[flagIndex]) {
			setSequence(3);
		} else {
			setSequence(0);
		}
		hitX = 5;
		hitY = -12;
		hitWidth = 12;
		hitHeight = -12;
		centerX = 0;
		centerY = -7;
		centerWidth = 7;
		centerHeight = -7;
		bodyX = 5;
		bodyY = -12;
		bodyWidth = 12;
		bodyHeight = -12;
		kind = 32;
	}

	public final void onUpdate() {
	}

	public final void onTick() {
		nextFrame();
		// Once the flag is set, it switches to sequence 3 at the end of the current cycle.
		if (Assets.enabled[flagIndex] && isLastFrame()) {
			setSequence(3);
		}
	}
}
