import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The world: the loaded map's sprites and spawn point, the story variables, the saved games and
 * purchases in the record stores, and the game's tables.
 */
public final class Assets {
	private static Assets instance;

	/**
	 * The record store that keeps SmsGame.sendCounts across runs.
	 */
	private static final String PURCHASES = "zhuangjia_sms";
	/**
	 * Holds the three slots' saveInfo rows back to back, 18 bytes in one record; load copies six
	 * bytes a slot.
	 */
	private static final String SUMMARY = "zhuangjia_llv";

	/**
	 * Per map: tile sheet, overlay sheet, stage index, and the spawn x, y and sequence used when
	 * no other spawn is set.
	 */
	private static final String[][] mapSheets = { { "t0", "o0" }, { "t0", "o0" } };
	/**
	 * A map id indexes mapSheets, mapSpawns and mapSprites alike, so each map needs a row in all
	 * three.
	 */
	private static final short[][] mapSpawns = { { 0, 72, 72, 1 }, { 1, 40, 72, 1 } };
	/**
	 * Per map, one record a sprite: its resource under /n/, then kind (AnimatedSprite.createSprite),
	 * x, y and the bytes handed to setState (sequence, flags, then the kind's own data).
	 */
	private static final Object[][][] mapSprites = {
		{
			{ "u0", new short[] { 16, 72, 72 }, new byte[] { 0, 1, -2 } },
			{ "u1", new short[] { 16, 72, 72 }, new byte[] { 0, 1, -3 } },
			{ "u2", new short[] { 16, 72, 72 }, new byte[] { 0, 1, -4 } },
			{ "94", new short[] { 8, 136, 72 }, new byte[] { 0, 0x08, 1 } },
			{ "95", new short[] { 32, 72, 136 }, new byte[] { 0, 0x20, 5 } },
			{ "108", new short[] { 64, 200, 200 }, new byte[] { 0, 0x40, 0, 16, -1, -16, 0, 16, -1, -16, 3 } },
			{ "96", new short[] { 4, 240, 320 }, new byte[] { 0, 0x04, 7, 1, 0, 20, 0 } },
		},
		{
			{ "u0", new short[] { 16, 40, 72 }, new byte[] { 0, 1, -2 } },
			{ "u1", new short[] { 16, 40, 72 }, new byte[] { 0, 1, -3 } },
			{ "u2", new short[] { 16, 40, 72 }, new byte[] { 0, 1, -4 } },
		},
	};

	/**
	 * Null from releaseMap until placeSprites fills it for the next map.
	 */
	public AnimatedSprite[] sprites;
	public int currentIndex;
	public int spawnX;
	public int spawnY;
	public int spawnSequence;
	public static int stageIndex;

	/**
	 * Saved and loaded as exactly variables.length raw bytes, so a change of size misaligns every
	 * field after it in earlier saves.
	 */
	public static byte[] variables = new byte[128];
	/**
	 * Chests already opened, by the chest's id.
	 */
	public static boolean[] shown = new boolean[128];
	/**
	 * Per slot: stage index, honour count, month (0 for an empty slot), day, hour, minute.
	 */
	public static byte[][] saveInfo = new byte[3][6];
	/**
	 * The purchase counts as last read from the record store; null when none are stored.
	 */
	public static byte[] list;

	public static AnimatedSprite template;
	public static AnimatedSprite activeTemplate;

	// The game's tables. Their values are placeholders, like the art.
	/**
	 * [unit, or unit + 3 once upgraded][part][stat]: 2 attack, 3 strength, 4 recovery, 5 level
	 * step, 6 and 7 the other parts' values, 8 the highest level, 9 health, 10 and 11 growth per level, 12 upgrade
	 * price and 13 its growth.
	 */
	public static short[][][] statTable = new short[6][7][14];
	/**
	 * Items: 1 icon, 2 sub type (0 wants one target), 4 type (0 health, 1 part strength, 2 to 10
	 * the other uses, 20 story item), 6 amount, 7 price, 8 selling price.
	 */
	public static short[][] itemData = new short[26][9];
	/**
	 * Equipment and ammunition: 1 the part it serves, 6 price, 7 selling price, 8 icon.
	 */
	public static short[][] equipData = new short[12][9];
	/**
	 * Chests by id: reward kind (0 equipment, 1 item, 2 money), type, amount.
	 */
	public static short[][] dialogData = new short[128][3];
	/**
	 * Runs of glyph numbers into glyphData: labels, names and descriptions.
	 */
	public static short[][] labels = new short[128][];
	public static short[][] itemNames = new short[itemData.length][];
	public static short[][] itemDescs = new short[itemData.length][];
	public static short[][] equipNames = new short[equipData.length][];
	public static short[][] equipDescs = new short[equipData.length][];
	public static short[][][] honorTexts = new short[32][3][];
	/**
	 * 24 bytes a 12x12 glyph; the glyph font is placeholder art, one blank glyph.
	 */
	public static byte[] glyphData = new byte[24];
	public static Image[] digitImages = new Image[4];

	static {
		// Every entry shares this one array, so writing into one run would change them all.
		short[] blank = { 0, 0 };
		fill(labels, blank);
		fill(itemNames, blank);
		fill(itemDescs, blank);
		fill(equipNames, blank);
		fill(equipDescs, blank);
		for (int i = 0; i < honorTexts.length; i++) {
			fill(honorTexts[i], blank);
		}
		for (int u = 0; u < statTable.length; u++) {
			for (int p = 0; p < statTable[u].length; p++) {
				short[] row = statTable[u][p];
				// Attack grows with part and unit: unit 1, part 2 gives 20 + 20 + 5 = 45.
				row[2] = (short) (20 + 10 * p + 5 * u);
				row[3] = 100;
				row[4] = 20;
				row[5] = 1;
				row[6] = 10;
				row[7] = 10;
				row[8] = 10;
				// Health runs from 150 for unit 0 to 400 for unit 5.
				row[9] = (short) (150 + 50 * u);
				row[10] = 5;
				row[11] = 10;
				row[12] = 200;
				row[13] = 100;
			}
		}
		for (int i = 0; i < itemData.length; i++) {
			// The type is i % 5, so only types 0 to 4 occur; each item costs 100 and sells for 50.
			itemData[i] = new short[] { (short) i, 0, 0, 0, (short) (i % 5), 0, 50, 100, 50 };
		}
		for (int i = 0; i < equipData.length; i++) {
			// The part is i / 4 + 1: ids 0 to 3 serve part 1, 4 to 7 part 2, 8 to 11 part 3.
			equipData[i] = new short[] { (short) i, (short) (i / 4 + 1), 0, 0, 0, 0, 100, 50, 0 };
		}
		for (int i = 0; i < dialogData.length; i++) {
			// Kinds cycle 0, 1, 2 with the id: chest 5 gives kind 2 (money), type 5, amount 100.
			dialogData[i] = new short[] { (short) (i % 3), (short) (i % 10), 100 };
		}
		// Width and height of one digit per font; each image is ten digits in a row, so the first
		// is 110 by 14.
		int[][] metrics = { { 11, 14 }, { 7, 8 }, { 6, 7 }, { 12, 16 } };
		for (int i = 0; i < digitImages.length; i++) {
			// A zeroed ARGB array with alpha processing gives fully transparent images.
			digitImages[i] = Image.createRGBImage(new int[metrics[i][0] * 10 * metrics[i][1]],
					metrics[i][0] * 10, metrics[i][1], true);
		}
	}

	private static void fill(short[][] runs, short[] run) {
		for (int i = 0; i < runs.length; i++) {
			runs[i] = run;
		}
	}

	private Assets() {
	}

	public static Assets getInstance() {
		if (instance == null) {
			instance = new Assets();
		}
		return instance;
	}

	/**
	 * Starts a new game: story variables and chests cleared, the first map at its spawn point, the
	 * squad's money, stats, conversions and bonuses as the program first starts them.
	 */
	public final void clear() {
		// New arrays of the same length replace the old ones, so a reference taken earlier still
		// sees the old values.
		variables = new byte[variables.length];
		shown = new boolean[shown.length];
		currentIndex = 0;
		// Spawn -1 lets placeSprites take the map's own spawn point once the first map loads.
		clearSpawn();
		Squad.credits = 1000;
		Squad.selectedIndex = 0;
		Squad.upgraded = new boolean[3];
		Squad.armorBonus = 0;
		Squad.attackBonus = 0;
		Squad.recoveryBonus = 0;
		Squad.health = null;
		Squad.heavyTank = false;
		Squad.formationMode = false;
		Squad.initStats();
	}

	/**
	 * Drops the spawn point so that the map's own is used; the facing is kept.
	 */
	public final void clearSpawn() {
		// placeSprites tests only spawnX < 0.
		spawnX = -1;
		spawnY = -1;
	}

	// Loading a map, one step a frame (GameScene state 0).

	/**
	 * Step 0: lets go of the previous map's script, with the text it left typing, and sprites.
	 */
	public final void releaseMap() {
		ScriptRunner.getInstance().releaseScript();
		GameScene.getInstance().showTyping = false;
		// Stays null until placeSprites builds the next map's sprites.
		sprites = null;
	}

	/**
	 * Step 2: the tile map.
	 */
	public final void loadTiles(int map) {
		TileMap tiles = TileMap.getInstance();
		tiles.mapId = (byte) map;
		tiles.tilesetName = mapSheets[map][0];
		tiles.overlayName = mapSheets[map][1];
		tiles.loadMap();
	}

	/**
	 * Step 3: the map's script and texts.
	 */
	public final void loadScript(int map) {
		ScriptRunner.getInstance().loadChapter(map);
	}

	/**
	 * Step 4: the map's sprites, its stage and, when none is set, its spawn point.
	 */
	public static void placeSprites(int map) {
		Assets world = getInstance();
		Object[][] records = mapSprites[map];
		world.sprites = new AnimatedSprite[records.length];
		for (int i = 0; i < records.length; i++) {
			short[] place = (short[]) records[i][1];
			AnimatedSprite archetype = MenuLoader.load("/n/" + records[i][0]);
			// The kind is set on the archetype before createSprite receives it.
			archetype.kind = place[0];
			world.sprites[i] = AnimatedSprite.createSprite(archetype);
			// The record's index becomes the sprite's first setState argument; the position is
			// handed over in a fresh array.
			world.sprites[i].setState(i, new short[] { place[1], place[2] }, (byte[]) records[i][2]);
		}
		// The stage always follows the map, even when a saved or scripted spawn point is kept.
		stageIndex = mapSpawns[map][0];
		if (world.spawnX < 0) {
			world.spawnX = mapSpawns[map][1];
			world.spawnY = mapSpawns[map][2];
			world.spawnSequence = mapSpawns[map][3];
		}
	}

	/**
	 * The sprite shown over a character while it speaks or acts.
	 */
	public static void loadSprites() {
		if (template == null) {
			// Loaded once and kept for the rest of the run; releaseMap does not drop it.
			template = MenuLoader.load("/n/mark");
		}
	}

	// Saved games.

	/**
	 * Saves the running game into the named store and its summary into its slot. Returns whether
	 * it was written.
	 */
	public final boolean save(String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			MovingActor leader = Squad.units[Squad.selectedIndex];
			// The field order here must match load exactly. Map index and sequence are single
			// bytes read back signed, so only 0 to 127 come back unchanged.
			out.writeByte(currentIndex);
			// The leader's place is stored as the spawn point that load restores.
			out.writeShort(leader.x);
			out.writeShort(leader.y);
			out.writeByte(leader.sequenceIndex);
			out.write(variables);
			for (int i = 0; i < shown.length; i++) {
				out.writeBoolean(shown[i]);
			}
			out.writeInt(Squad.credits);
			out.writeByte(Squad.selectedIndex);
			writeBytes(out, Squad.squadIds);
			writeTable(out, Squad.itemCounts);
			writeTable(out, Squad.equipCounts);
			// Three units of seven parts each, the fixed size load expects.
			for (int u = 0; u < 3; u++) {
				out.writeShort(Squad.health[u]);
				out.writeBoolean(Squad.upgraded[u]);
				for (int p = 0; p < 7; p++) {
					out.writeShort(Squad.levels[u][p]);
					out.writeShort(Squad.experience[u][p]);
					out.writeByte(Squad.states[u][p]);
				}
			}
			writeBytes(out, Squad.getInstance().slotStates);
			out.writeShort(Squad.armorBonus);
			out.writeShort(Squad.attackBonus);
			out.writeShort(Squad.recoveryBonus);
			write(name, bytes.toByteArray());

			// The slot is the name's last digit: "zhuangjia_l1" is slot 0. A name not ending in 1
			// to 3 throws here, and save returns false after the game store was already written.
			int slot = name.charAt(name.length() - 1) - '1';
			Calendar now = Calendar.getInstance();
			// Calendar months start at 0; the + 1 keeps a real month above 0, since 0 marks an
			// empty slot.
			saveInfo[slot] = new byte[] { (byte) stageIndex, Squad.getInstance().countActive(),
					(byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
					(byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE) };
			ByteArrayOutputStream summary = new ByteArrayOutputStream();
			for (int i = 0; i < saveInfo.length; i++) {
				summary.write(saveInfo[i]);
			}
			// All three summaries are rewritten together.
			write(SUMMARY, summary.toByteArray());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Reads the summary store into saveInfo, or a saved game from its store; the game starts at
	 * its saved map and place once GameScene loads it.
	 */
	public final void load(String name) {
		byte[] data = read(name);
		// The summary store is read on its own path; a missing store leaves three empty rows.
		if (name.equals(SUMMARY)) {
			saveInfo = new byte[3][6];
			for (int i = 0; data != null && i < saveInfo.length; i++) {
				System.arraycopy(data, i * 6, saveInfo[i], 0, 6);
			}
			return;
		}
		if (data == null) {
			return;
		}
		try {
			// Squad's instance is made before its fields are set; slotStates below belongs to that
			// instance.
			Squad.getInstance();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			currentIndex = in.readByte();
			spawnX = in.readShort();
			spawnY = in.readShort();
			spawnSequence = in.readByte();
			in.readFully(variables);
			for (int i = 0; i < shown.length; i++) {
				shown[i] = in.readBoolean();
			}
			Squad.credits = in.readInt();
			Squad.selectedIndex = in.readByte();
			Squad.squadIds = readBytes(in);
			Squad.itemCounts = readTable(in);
			Squad.equipCounts = readTable(in);
			// health, levels, experience and states are allocated anew; upgraded is written in
			// place and must already hold three entries.
			Squad.health = new short[3];
			Squad.levels = new short[3][7];
			Squad.experience = new short[3][7];
			Squad.states = new byte[3][7];
			for (int u = 0; u < 3; u++) {
				Squad.health[u] = in.readShort();
				Squad.upgraded[u] = in.readBoolean();
				for (int p = 0; p < 7; p++) {
					Squad.levels[u][p] = in.readShort();
					Squad.experience[u][p] = in.readShort();
					Squad.states[u][p] = in.readByte();
				}
			}
			Squad.getInstance().slotStates = readBytes(in);
			Squad.armorBonus = in.readShort();
			Squad.attackBonus = in.readShort();
			Squad.recoveryBonus = in.readShort();
		} catch (Exception ex) {
		}
	}

	// Purchases kept across runs.

	/**
	 * Reads the stored purchase counts into list.
	 */
	public static void load() {
		// Null when the store is missing or has no record.
		list = read(PURCHASES);
	}

	/**
	 * Stores the counts the first time the game runs.
	 */
	public static void init() {
		if (list == null) {
			// The first run writes the current counts, then reads them back so list is no longer
			// null.
			release();
			load();
		}
	}

	/**
	 * Takes the stored counts into SmsGame.sendCounts.
	 */
	public static void update() {
		if (list != null) {
			// Copies sendCounts.length bytes from the start of the stored record.
			System.arraycopy(list, 0, SmsGame.sendCounts, 0, SmsGame.sendCounts.length);
		}
	}

	/**
	 * Stores SmsGame.sendCounts.
	 */
	public static void release() {
		try {
			write(PURCHASES, SmsGame.sendCounts);
		} catch (Exception ex) {
		}
	}

	// Record stores: one record each.

	private static byte[] read(String name) {
		try {
			// false: a missing store is not created, and read returns null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Record 1 is the one write adds to a fresh store.
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	private static void write(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// The first write adds record 1 and later ones overwrite it, so each store holds one
			// record.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] values) throws Exception {
		// One length byte, read back unsigned by readBytes, so up to 255 values.
		out.writeByte(values.length);
		out.write(values);
	}

	private static byte[] readBytes(DataInputStream in) throws Exception {
		byte[] values = new byte[in.readUnsignedByte()];
		in.readFully(values);
		return values;
	}

	private static void writeTable(DataOutputStream out, short[][] rows) throws Exception {
		out.writeByte(rows.length);
		for (int i = 0; i < rows.length; i++) {
			// Only the first two shorts of each row are stored; readTable rebuilds rows of exactly
			// two.
			out.writeShort(rows[i][0]);
			out.writeShort(rows[i][1]);
		}
	}

	private static short[][] readTable(DataInputStream in) throws Exception {
		short[][] rows = new short[in.readUnsignedByte()][2];
		for (int i = 0; i < rows.length; i++) {
			rows[i][0] = in.readShort();
			rows[i][1] = in.readShort();
		}
		return rows;
	}
}
