import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The turn-based battle (GameScene state 3), the flash overlay of script opcode 106 and the small
 * loading indicator. In a battle every tank picks a command first, then the round resolves and the
 * enemies answer.
 */
public final class Hud {
	private static Hud instance;

	/**
	 * Enemy ids of the next scripted battle (opcode 101), one row each.
	 */
	public static byte[][] loadedData;
	public static byte battleIndex;
	/**
	 * Rounds a scripted battle lasts when above 0 (opcode 90).
	 */
	public static byte battleTurns;
	public static boolean visible;
	public static int scrollX;
	public static int scrollY;
	public static byte hudMode;
	public static Image cachedImage;

	/**
	 * Per tank (3 the combined ship): 0 destroyed -1, 2 frozen, 3 poison, 4 guard, 5 smoke.
	 */
	public byte[][] unitStatus = new byte[7][6];
	public byte[][] entries = new byte[10][3];
	public int entryCount;
	public int hudFlag;
	/**
	 * The combined ship (purchase item 4) fights in place of the three tanks.
	 */
	public boolean specialMode;
	/**
	 * Photon-cannon shots left (purchase item 5).
	 */
	public int stage;
	public int messageShown;
	/**
	 * Indexed by unit id; 3 to 5 are the upgraded tanks.
	 */
	public String[] unitNames = { "一号车", "二号车", "三号车", "重一号车", "重二号车", "重三号车" };
	/**
	 * Indexed by part; the commands 0 to 2 use parts 1 to 3.
	 */
	public String[] partNames = { "车体", "主炮", "副炮", "导弹", "引擎", "装甲", "雷达" };
	public int timer;
	public int selectedSlot;
	public int cursorX;
	public int cursorY;
	public int battleState;
	public int actionCode;
	public byte encounterId;
	public boolean locked;

	/**
	 * Enemy values by id: health, attack, money won.
	 */
	private static final short[][] enemyTable = { { 60, 8, 100 }, { 90, 12, 200 }, { 150, 18, 400 } };
	/**
	 * The order follows cursorY; 3 opens the item page instead of firing.
	 */
	private static final String[] commandNames = { "主炮", "副炮", "导弹", "道具" };

	private byte state;
	private boolean scripted;
	private byte grade;
	private short[][] enemies;
	private byte[] commands;
	private int rounds;
	private String message;

	private Hud() {
	}

	public static Hud getInstance() {
		if (instance == null) {
			instance = new Hud();
		}
		return instance;
	}

	/**
	 * 0 ends the battle, 2 goes back to choosing after a purchase or the item panel.
	 */
	public final void setPhase(byte newPhase) {
		switch (newPhase) {
		case 0:
			enemies = null;
			break;
		case 2:
			// Choosing resumes at the current selectedSlot.
			state = 0;
			break;
		}
	}

	/**
	 * The item page (GameScreen's, caller 2): 15 opens or closes it, 20 slides its buttons, 5
	 * hands it the keys; GameScreen's state follows, so that it paints the page.
	 */
	public final void setState(int newState) {
		GameScreen screen = GameScreen.getInstance();
		switch (newState) {
		case 1:
		case 2:
		case 3:
			break;
		case 5:
			screen.setState(1);
			break;
		case 15:
			screen.setState(11);
			break;
		case 20:
			screen.setState(30);
			break;
		default:
			// Unknown states fall back to 0, choosing.
			newState = 0;
		}
		state = (byte) newState;
		timer = 0;
	}

	/**
	 * The item command opens GameScreen's item page, as the in-game menu does.
	 */
	private void openItems() {
		GameScreen screen = GameScreen.getInstance();
		screen.phase = 2;
		screen.clearFields();
		GameScreen.initItemList();
		screen.positions = new int[3][2];
		screen.setActionStep(0);
		screen.setActivePanel(2, 6);
		screen.propPanel.setHidden(false);
		screen.setPanelPosition(120, 225);
		setState(15);
	}

	/**
	 * A scripted battle (opcode 76): the enemies listed by opcode 101, or the one given here.
	 */
	public final void setBattleParams(int unitX, int unitY, int unitId, int level) {
		scripted = true;
		grade = (byte) level;
		// A list from opcode 101 wins; only without one does the single given unit make the
		// battle.
		if (loadedData == null) {
			loadedData = new byte[][] { { (byte) unitId, 0 } };
		}
	}

	public final void setAction(int code, int first, int second) {
		actionCode = code;
	}

	public final void clearPanel() {
		GameCanvas.keyState = 0;
	}

	/**
	 * Clears the battle. A battle lost and not revived ends the game at the main menu.
	 */
	public final void reset() {
		// Taken before clearing: state 3 is the defeat finish leaves when no revive is bought.
		boolean lost = enemies != null && state == 3;
		enemies = null;
		scripted = false;
		loadedData = null;
		battleTurns = 0;
		specialMode = false;
		unitStatus = new byte[7][6];
		state = 0;
		timer = 0;
		if (lost) {
			GameCanvas.getInstance().setScreen(MainMenuScreen.getInstance());
			MusicPlayer.requestStop();
			MusicPlayer.playTrack(0);
		}
	}

	/**
	 * Revives every tank (purchase item 8).
	 */
	public final void refresh() {
		for (int i = 0; i < Squad.squadIds.length; i++) {
			int u = Squad.squadIds[i];
			// Health goes back to part 0's stat 9, the full value.
			Squad.heal(u, Squad.getMaxStat(u, 0, 9));
			unitStatus[u][0] = 0;
		}
		// -1 when no tank is alive, so choose resolves at once.
		selectedSlot = firstAlive(0);
		state = 0;
	}

	public final void updateStatus() {
		for (int i = 0; i < Squad.squadIds.length; i++) {
			int u = Squad.squadIds[i];
			// -1 marks a destroyed tank.
			unitStatus[u][0] = (byte) (Squad.health[u] <= 0 ? -1 : 0);
		}
	}

	private void build() {
		if (scripted) {
			// build runs on the first update after enemies is null.
			enemies = new short[loadedData.length][];
			for (int i = 0; i < enemies.length; i++) {
				// Ids wrap with %: id 4 uses row 1. Health scales with grade + 1, so row 0 at
				// grade 2 has 180.
				short[] row = enemyTable[loadedData[i][0] % enemyTable.length];
				enemies[i] = new short[] { (short) (row[0] * (grade + 1)), row[1], row[2] };
			}
		} else {
			short[] row = enemyTable[encounterId % enemyTable.length];
			// A random encounter is 1 to 3 copies of one enemy.
			enemies = new short[ImageLoader.randomInRange(1, 3)][];
			for (int i = 0; i < enemies.length; i++) {
				enemies[i] = new short[] { row[0], row[1], row[2] };
			}
		}
		// One command per squad slot, in squadIds order.
		commands = new byte[Squad.squadIds.length];
		unitStatus = new byte[7][6];
		updateStatus();
		selectedSlot = firstAlive(0);
		cursorX = 0;
		cursorY = 0;
		rounds = 0;
		message = null;
		state = 0;
	}

	private int firstAlive(int from) {
		for (int i = from; i < Squad.squadIds.length; i++) {
			if (Squad.health[Squad.squadIds[i]] > 0) {
				return i;
			}
		}
		return -1;
	}

	public final void update() {
		if (enemies == null) {
			build();
		}
		switch (state) {
		case 0:
			choose();
			break;
		case 1:
			// The round's message stays up to 25 frames, or until key 144.
			if (++timer > 25 || GameCanvas.consumeKey(144)) {
				timer = 0;
				message = null;
				state = 0;
			}
			break;
		case 2:
		case 3:
			if (GameCanvas.consumeKey(144)) {
				finish();
			}
			break;
		case 5:
			GameScreen screen = GameScreen.getInstance();
			byte before = screen.state;
			screen.handleInput();
			// The item page went from its use state 4 back to 1 with a reward type under 15.
			if (before == 4 && screen.state == 1 && screen.rewardType < 15) {
				// An item took effect: it is this tank's command, and the page closes.
				commands[selectedSlot] = 3;
				selectedSlot = firstAlive(selectedSlot + 1);
				screen.setSlideMode(1);
				setState(20);
			} else if (screen.state == 30) {
				setState(20);
			}
			break;
		case 15:
			GameScreen.getInstance().handleAction(2, 2);
			break;
		case 20:
			GameScreen.getInstance().updateSlide(2, 2);
			break;
		}
	}

	private void choose() {
		// With no tank left to command, the round resolves.
		if (selectedSlot < 0) {
			resolve();
			return;
		}
		if (GameCanvas.consumeKey(8)) {
			// The four commands wrap: up from 0 lands on 3.
			cursorY = cursorY == 0 ? 3 : cursorY - 1;
		} else if (GameCanvas.consumeKey(4)) {
			cursorY = cursorY == 3 ? 0 : cursorY + 1;
		} else if (GameCanvas.consumeKey(2)) {
			cursorX = nextEnemy(cursorX, -1);
		} else if (GameCanvas.consumeKey(1)) {
			cursorX = nextEnemy(cursorX, 1);
		} else if (GameCanvas.consumeKey(2048)) {
			special();
		} else if (GameCanvas.consumeKey(144)) {
			int u = Squad.squadIds[selectedSlot];
			// State 2 on a part means it cannot fire.
			if (cursorY < 3 && Squad.getStateCode(u, cursorY + 1) == 2) {
				message = partNames[cursorY + 1] + "已损坏";
				return;
			}
			if (cursorY < 3 && Squad.filterEquipment(cursorY + 1) == null) {
				message = "弹药不足";
				return;
			}
			if (cursorY == 3) {
				message = null;
				openItems();
				return;
			}
			// Commands 0 to 2 are stored here; 3 is stored only once an item takes effect.
			commands[selectedSlot] = (byte) cursorY;
			message = null;
			selectedSlot = firstAlive(selectedSlot + 1);
			if (selectedSlot < 0) {
				resolve();
			}
		}
	}

	private int nextEnemy(int from, int step) {
		for (int i = 1; i <= enemies.length; i++) {
			// Adding twice the count keeps % non-negative when stepping back: from 0 with 3
			// enemies, (0 - 1 + 6) % 3 = 2. With every enemy down, from is returned.
			int e = (from + step * i + enemies.length * 2) % enemies.length;
			if (enemies[e][0] > 0) {
				return e;
			}
		}
		return from;
	}

	/**
	 * Key 3: a photon-cannon shot destroys every enemy; the combined ship joins the three tanks;
	 * with neither bought, the photon-cannon purchase opens.
	 */
	private void special() {
		if (stage > 0) {
			stage--;
			for (int e = 0; e < enemies.length; e++) {
				enemies[e][0] = 0;
			}
			endRound();
		} else if (SmsGame.sendCounts[4] < 0) {
			specialMode = !specialMode;
		} else {
			SmsGame.getInstance().start(SmsGame.getInstance().stateFive, 1);
			GameScene.getInstance().setState(7);
		}
	}

	/**
	 * The tanks fire in order, then every enemy left hits a tank.
	 */
	private void resolve() {
		int combined = 0;
		for (int i = 0; i < commands.length; i++) {
			int u = Squad.squadIds[i];
			if (Squad.health[u] <= 0) {
				continue;
			}
			// An item command already acted in state 5.
			if (commands[i] == 3) {
				continue;
			}
			int part = commands[i] + 1;
			short[][] ammo = Squad.filterEquipment(part);
			if (ammo == null) {
				continue;
			}
			// Each shot uses one round of the part's first ammunition and passes -5 to
			// adjustExperience.
			Squad.getInstance().consumeItem(Squad.equipCounts, ammo[0][0], 1, 1, 1);
			Squad.adjustExperience(u, part, -5);
			int attack = Squad.getStat(u, part, 2);
			if (specialMode) {
				// The combined ship sums the attacks and fires once as part 2: 45 + 50 + 55 = 150
				// hits each enemy for 75.
				combined += attack;
			} else {
				fire(part, attack);
			}
		}
		if (specialMode) {
			fire(2, combined);
		}
		for (int e = 0; e < enemies.length; e++) {
			if (enemies[e][0] > 0) {
				// A random start, then the first living tank from there; when none lies after it,
				// the search starts again from 0.
				int target = firstAlive(ImageLoader.randomInRange(0, Squad.squadIds.length - 1));
				if (target < 0) {
					target = firstAlive(0);
				}
				if (target >= 0) {
					// A negative heal applies the enemy's attack as damage.
					Squad.heal(Squad.squadIds[target], -enemies[e][1]);
				}
			}
		}
		updateStatus();
		Squad.collectStates();
		rounds++;
		endRound();
	}

	private void fire(int part, int attack) {
		if (part == 1) {
			// A dead target is swapped for the next living enemy.
			if (enemies[cursorX][0] <= 0) {
				cursorX = nextEnemy(cursorX, 1);
			}
			enemies[cursorX][0] -= attack;
		} else {
			for (int e = 0; e < enemies.length; e++) {
				// Part 2 hits every enemy for half its attack, part 3 every enemy in full: attack
				// 40 gives 20 or 40 each.
				enemies[e][0] -= part == 2 ? attack / 2 : attack;
			}
		}
	}

	private void endRound() {
		boolean enemiesLeft = false;
		for (int e = 0; e < enemies.length; e++) {
			enemiesLeft |= enemies[e][0] > 0;
		}
		selectedSlot = firstAlive(0);
		// Defeat is tested first, so both sides falling in one round is a loss.
		if (selectedSlot < 0) {
			message = "全军覆没";
			state = 3;
		} else if (!enemiesLeft || (battleTurns > 0 && rounds >= battleTurns)) {
			int reward = 0;
			for (int e = 0; e < enemies.length; e++) {
				reward += enemies[e][2];
			}
			Squad.addCredits(reward);
			message = "胜利! 金钱+" + reward;
			state = 2;
		} else {
			// entries[0][1] is read as a part index.
			message = entryCount > 0 ? partNames[entries[0][1]] + "受损" : null;
			state = 1;
			// Starting one before the cursor keeps it on its enemy while that one lives.
			cursorX = nextEnemy(cursorX - 1, 1);
		}
		timer = 0;
	}

	/**
	 * A won battle returns to the map or the script; a lost one offers the revive purchase.
	 */
	private void finish() {
		if (state == 3) {
			// A loss opens the revive purchase instead of leaving the battle.
			SmsGame.getInstance().start(SmsGame.getInstance().stateEight, 1);
			GameScene.getInstance().setState(7);
			return;
		}
		boolean wasScripted = scripted;
		scripted = false;
		loadedData = null;
		battleTurns = 0;
		enemies = null;
		// A scripted battle was halted by opcode 76; advance moves the script past it.
		if (wasScripted) {
			ScriptRunner.getInstance().advance();
		} else {
			GameScene.getInstance().setState(1);
		}
	}

	public final void paint(Graphics g) {
		ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
		if (enemies == null) {
			return;
		}
		for (int e = 0; e < enemies.length; e++) {
			// Enemy boxes sit 70 pixels apart, from x 20.
			int x = 20 + e * 70 + scrollX;
			ScreenDraw.fillRect(g, enemies[e][0] > 0 ? 0x803030 : 0x303030, x, 40 + scrollY, 60, 40);
			ScreenDraw.drawString(g, String.valueOf(enemies[e][0] > 0 ? enemies[e][0] : 0), x + 30, 84, 17, 0xFFFFFF);
			if (e == cursorX && state == 0) {
				g.setColor(0xFFFF00);
				g.drawRect(x - 2, 38, 63, 43);
			}
		}
		for (int i = 0; i < Squad.squadIds.length; i++) {
			int u = Squad.squadIds[i];
			int color = i == selectedSlot && state == 0 ? 0xFFFF00 : 0xFFFFFF;
			ScreenDraw.drawString(g, unitNames[u] + " " + Squad.health[u] + "/" + Squad.getMaxStat(u, 0, 9), 10,
					150 + i * 20, 20, color);
		}
		if (state == 0) {
			for (int c = 0; c < commandNames.length; c++) {
				ScreenDraw.drawString(g, commandNames[c], 180, 150 + c * 20, 20, c == cursorY ? 0xFFFF00 : 0xA0A0A0);
			}
		}
		if (message != null) {
			ScreenDraw.drawString(g, message, 120, 260, 17, 0xFFFFFF);
		}
		if (state == 5 || state == 15 || state == 20) {
			GameScreen.getInstance().paint(g);
		}
	}

	/**
	 * Opcode 106: a white flash over the map that fades, then the script goes on.
	 */
	public final void startEffect(int type, int speed) {
		hudMode = (byte) type;
		timer = 0;
		visible = true;
	}

	public final void paintOverlay(Graphics g) {
		timer++;
		// Alpha falls 12 a frame: 243 on the first, 15 on the twentieth, when the flash ends.
		GameScene.drawFade(g, 0xFFFFFF, 255 - timer * 12, 0, 0, 240, 320);
		if (timer >= 20) {
			visible = false;
			timer = 0;
			ScriptRunner.getInstance().advance();
		}
	}

	public final void show() {
		timer = 0;
	}

	/**
	 * Eight dots, one lit, going round beside the loading text.
	 */
	public final void paintLoading(Graphics g) {
		timer++;
		for (int i = 0; i < 8; i++) {
			// Each dot stays lit two frames, so a full round takes 16.
			ScreenDraw.fillRect(g, i == (timer >> 1) % 8 ? 0xFFFFFF : 0x404040, 70 + i * 6, 300, 4, 4);
		}
	}
}
