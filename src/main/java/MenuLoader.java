import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The plain animated sprite, and the reader of sprite resources.
 * <p>
 * A sprite resource is an image, path + ".png", and its tables, path + ".hy", all counts unsigned
 * bytes: the part count, then per part {height, width, x, y} in the image (unsigned); the frame
 * count, then per frame its part count and per part {part, flags, dx, dy} (flags is the
 * orientation code, dx and dy signed); the sequence count, then per sequence its length and frame
 * ids.
 */
public final class MenuLoader extends AnimatedSprite {
	public MenuLoader(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
		super(image, partData, frames, sequences);
	}

	public static AnimatedSprite load(String path) {
		try {
			// Any failure, a missing .hy included, ends in the catch and returns null.
			DataInputStream in = new DataInputStream(MenuLoader.class.getResourceAsStream(path + ".hy"));
			// The counts are unsigned bytes, so each table holds at most 255 entries.
			byte[][] parts = new byte[in.readUnsignedByte()][4];
			for (int i = 0; i < parts.length; i++) {
				in.readFully(parts[i]);
			}
			byte[][][] frames = new byte[in.readUnsignedByte()][][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new byte[in.readUnsignedByte()][4];
				for (int j = 0; j < frames[i].length; j++) {
					in.readFully(frames[i][j]);
				}
			}
			byte[][] sequences = new byte[in.readUnsignedByte()][];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new byte[in.readUnsignedByte()];
				in.readFully(sequences[i]);
			}
			in.close();
			// The image loads last; a missing .png gives a null image yet still a sprite.
			return new MenuLoader(ImageLoader.load(path), parts, frames, sequences);
		} catch (Exception ex) {
			return null;
		}
	}

	public final void applyData(byte[] data) {
		// Only byte 2 is read, into scriptId.
		scriptId = data[2];
	}

	public final void onUpdate() {
	}

	public final void onTick() {
		nextFrame();
	}
}
