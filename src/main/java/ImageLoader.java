import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images and holds the small helpers the script and map readers share.
 */
public final class ImageLoader {
	private static final Random random = new Random();

	/**
	 * Returns the image stored as path + ".png", or null when there is none.
	 */
	public static Image load(String path) {
		try {
			return Image.createImage(path + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The signed 16-bit value of two script bytes, high byte first.
	 */
	public static int unpack(byte high, byte low) {
		// & 0xFF stops the low byte sign-extending: 0x01, 0xF4 gives 500, and 0xFF, 0xFF gives -1.
		return (short) (high << 8 | low & 0xFF);
	}

	/**
	 * A random value from low to high, both ends included.
	 */
	public static int randomInRange(int low, int high) {
		// high must be at least low, as nextInt rejects a bound of 0 or less.
		return low + random.nextInt(high - low + 1);
	}

	public static int square(int value) {
		return value * value;
	}

	/**
	 * The orientation code kept in a tile byte's top two bits.
	 */
	public static int transformOf(byte tile) {
		// The & 3 keeps the result in 0 to 3 for negative bytes too.
		return tile >> 6 & 3;
	}

	/**
	 * A copy of the image turned by a Sprite transform constant.
	 */
	public static Image transformImage(Image image, int transform) {
		return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
	}

	public static Image toImmutable(Image image) {
		return Image.createImage(image);
	}
}
