/*
 * Runs a two-bar puzzle: the cursor picks one of four moves that add fixed offsets to playerX and
 * playerY, clamped to 0..10, and both landing on goal solves it. A button above offers a
 * 5000-credit skip instead. The state field steers update and render: 3 slides the background in,
 * 0 takes input, 1 waits on a dialog, 2 waits before handing over to SmsGame, and 4 runs
 * GameScreen's slide. setup must run first, as it loads the images both read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen {
	private static PuzzleScreen instance = null;
	private byte mode;
	private byte state;
	private byte level;
	private Image[] images;
	private byte playerX;
	private byte playerY;
	private byte cursor;
	private byte goal;
	private byte solved;
	/**
	 * Indexed by cursor, then by key (0 up, 1 down, 2 left, 3 right), to give the next cursor; per
	 * cellPositions, cells 0 and 1 form the top row.
	 */
	private byte[][] transitions;
	/**
	 * Per cursor, the amounts added to playerX and playerY; for example, cursor 1 adds 2 and -1.
	 */
	private byte[][] offsets;
	private int imageX;
	private int imageY;
	private int frameCounter;
	private int phase;
	private int slideOffset;
	private boolean confirming;
	private short[][] cellPositions;

	public static PuzzleScreen getInstance() {
		if (instance == null) {
			instance = new PuzzleScreen();
		}
		return instance;
	}

	public PuzzleScreen() {
		transitions = new byte[][] { { 2, 2, 3, 1 }, { 3, 3, 0, 2 },
				{ 0, 0, 1, 3 }, { 1, 1, 2, 0 } };
		offsets = new byte[][] { { 1, -2 }, { 2, -1 }, { 1, 2 }, { -1, 1 } };
		cellPositions = new short[][] { { 121, 138 }, { 156, 138 },
				{ 121, 165 }, { 156, 165 } };
	}

	public final void setup(byte mode, byte level) {
		this.mode = mode;
		this.level = level;
		this.cursor = 0;
		this.solved = 0;
		switch (this.level) {
		case 1:
			this.playerX = 1;
			this.playerY = 3;
			this.goal = 8;
			break;
		case 2:
			this.playerX = 8;
			this.playerY = 7;
			this.goal = 7;
			break;
		case 3:
			this.playerX = 5;
			this.playerY = 6;
			this.goal = 10;
			break;
		case 4:
			this.playerX = 4;
			this.playerY = 1;
			this.goal = 6;
			break;
		case 5:
			this.playerX = 5;
			this.playerY = 4;
			this.goal = 8;
			break;
		}
		this.images = new Image[5];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = ImageLoader.load("/u/o" + i);
		}
		this.state = 3;
		this.imageX = 120 - this.images[0].getWidth() / 2;
		this.imageY = -this.images[0].getHeight();
		this.slideOffset = 0;
		this.phase = 0;
	}

	public final void setState(final int newState) {
		this.state = (byte) newState;
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getLevel() {
		if (this.mode == 1) {
			return this.level;
		}
		if (this.mode == 2) {
			return this.level;
		}
		return 0;
	}

	public final void update() {
		switch (this.state) {
		case 0: {
			// Flags follow GameCanvas.keyToMask: 8 up, 4 down, 2 left, 1 right. Up from the top
			// row (cursor 0 or 1) moves focus onto the skip button instead of changing the cursor.
			if (GameCanvas.consumeKey(8)) {
				if (this.cursor < 2) {
					this.confirming = true;
				}
				if (!this.confirming) {
					this.cursor = this.transitions[this.cursor][0];
				}
			} else if (GameCanvas.consumeKey(4)) {
				if (!this.confirming) {
					this.cursor = this.transitions[this.cursor][1];
				}
				if (this.confirming) {
					this.confirming = false;
				}
			}
			if (!this.confirming) {
				if (GameCanvas.consumeKey(2)) {
					this.cursor = this.transitions[this.cursor][2];
				} else if (GameCanvas.consumeKey(1)) {
					this.cursor = this.transitions[this.cursor][3];
				}
			}
			// Fire (16) or soft key 128 opens the pay question when on the button and otherwise
			// applies the chosen move. For example, level 1 starts at 1,3 and cursor 0 moves it to
			// 2,1.
			if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
				if (this.confirming) {
					this.state = 1;
					MessageDialog.getInstance().show(-7,
							"是否支付5000通过此关卡？".toCharArray());
				} else {
					this.playerX += this.offsets[this.cursor][0];
					this.playerY += this.offsets[this.cursor][1];
					if (this.playerX > 10) {
						this.playerX = 10;
					}
					if (this.playerY > 10) {
						this.playerY = 10;
					}
					if (this.playerX < 0) {
						this.playerX = 0;
					}
					if (this.playerY < 0) {
						this.playerY = 0;
					}
					if (this.playerX == this.goal && this.playerY == this.goal) {
						this.state = 1;
						this.solved = 1;
						MessageDialog.getInstance().show(-7,
								"调整成功！".toCharArray());
					}
				}
				break;
			}
			// 768 is flags 256 and 512 together, so either key leaves through state 4. slideOffset
			// is reset so that a later slide in state 3 starts from zero.
			if (GameCanvas.consumeKey(768)) {
				this.state = 4;
				this.slideOffset = 0;
				GameScreen.getInstance().setSlideMode(1);
				break;
			}
			break;
		}
		case 1: {
			// Confirming pays 5000 when credits allow, marks the puzzle solved and calls
			// ScriptRunner.onKeyJump; short credits show a message and fall to state 2. Without
			// confirming, the dialog was the success message and the press just calls onKeyJump.
			if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
				GameScene.showUnitPanel = false;
				if (this.confirming) {
					if (Squad.credits >= 5000) {
						Squad.credits -= 5000;
						this.confirming = false;
						this.solved = 1;
						ScriptRunner.getInstance().onKeyJump();
						MessageDialog.getInstance().show(-7,
								"成功跳过机关！".toCharArray());
					} else {
						MessageDialog.getInstance().show(-7,
								"金钱不够！".toCharArray());
						this.state = 2;
					}
				} else {
					ScriptRunner.getInstance().onKeyJump();
				}
				break;
			}
			if (GameCanvas.consumeKey(768)) {
				GameScene.showUnitPanel = false;
				this.state = 0;
				break;
			}
			break;
		}
		case 2:
			// Waits until the shared GameScreen.animTimer passes 25, then resets it and hands over
			// to SmsGame with menu choice 4.
			if (++GameScreen.animTimer > 25) {
				GameScene.showUnitPanel = false;
				GameScreen.animTimer = 0;
				SmsGame.getInstance().setMenuChoice(4);
				SmsGame.getInstance().start(SmsGame.getInstance().stateOne, 2);
				GameScene.getInstance().setState(7);
			}
			break;
		case 3: {
			++this.frameCounter;
			switch (this.phase) {
			case 0:
				if (this.slideOffset < this.images[0].getHeight()) {
					// The slide eases in: frames 1, 2 and 3 give offsets 3, 12 and 27. Once it
					// reaches the image height it is clamped and state 4 takes over.
					this.slideOffset = 3 * this.frameCounter * this.frameCounter;
				}
				if (this.slideOffset >= this.images[0].getHeight()) {
					this.slideOffset = this.images[0].getHeight();
					this.frameCounter = 0;
					GameScreen.getInstance().setSlideMode(0);
					this.state = 4;
				}
				this.imageY = -this.images[0].getHeight() + this.slideOffset;
				break;
			// Phase 1 slides the background up and away, then returns GameScene to state 1 and
			// drops the images. This stops both the imageY updates and drawBackground.
			case 1:
				if (this.slideOffset < this.images[0].getHeight()) {
					this.slideOffset = 3 * this.frameCounter * this.frameCounter;
				}
				if (this.slideOffset >= this.images[0].getHeight()) {
					this.slideOffset = this.images[0].getHeight();
					this.frameCounter = 0;
					GameScene.getInstance().setState(1);
					this.images = null;
				}
				if (this.images != null) {
					this.imageY = -this.slideOffset;
				}
				break;
			}
			break;
		}
		case 4:
			GameScreen.getInstance().updateSlide(16, 3);
			break;
		}
	}

	public final void setPhase(final int newPhase) {
		this.phase = newPhase;
	}

	public final void render(final Graphics g) {
		switch (this.state) {
		case 0:
		case 1:
		case 2: {
			this.drawBackground(g);
			GameScreen.getInstance().drawPage(g, 16);
			for (int i = 0; i < 2; ++i) {
				for (int j = 0; j < 10; ++j) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 0, 11, 10, 0,
							66 + i * 17, 169 - j * 12);
				}
			}
			// Past goal, slots goal-1 to playerX-1 use the strip at y 10, slot goal-1 is redrawn
			// with the strip at y 20, and lower slots use the strip at y 30. For example, goal 8
			// and playerX 10 fill slots 7 to 9, then redraw slot 7.
			if (this.playerX > this.goal) {
				for (int i = this.goal - 1; i < this.playerX; ++i) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 10, 11, 10, 0,
							66, 169 - i * 12);
				}
				ScreenDraw.drawRegion(g, this.images[1], 0, 20, 11, 10, 0, 66,
						169 - (this.goal - 1) * 12);
				for (int i = 0; i < this.goal - 1; ++i) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 30, 11, 10, 0,
							66, 169 - i * 12);
				}
			} else {
				for (int i = 0; i < this.playerX; ++i) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 30, 11, 10, 0,
							66, 169 - i * 12);
				}
				if (this.playerX == this.goal) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 20, 11, 10, 0,
							66, 169 - (this.goal - 1) * 12);
				}
			}
			if (this.playerY > this.goal) {
				for (int i = this.goal - 1; i < this.playerY; ++i) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 10, 11, 10, 0,
							83, 169 - i * 12);
				}
				ScreenDraw.drawRegion(g, this.images[1], 0, 20, 11, 10, 0, 83,
						169 - (this.goal - 1) * 12);
				for (int i = 0; i < this.goal - 1; ++i) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 30, 11, 10, 0,
							83, 169 - i * 12);
				}
			} else {
				for (int i = 0; i < this.playerY; ++i) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 30, 11, 10, 0,
							83, 169 - i * 12);
				}
				if (this.playerY == this.goal) {
					ScreenDraw.drawRegion(g, this.images[1], 0, 20, 11, 10, 0,
							83, 169 - (this.goal - 1) * 12);
				}
			}
			// Marks the goal height on both sides of the bars, the right one with transform 3.
			ScreenDraw.drawTransformed(g, this.images[4], 0, 56,
					165 - (this.goal - 1) * 12, 0);
			ScreenDraw.drawTransformed(g, this.images[4], 3, 94,
					165 - (this.goal - 1) * 12, 0);
			int col = 0;
			// Status frame: 0 when either bar has passed goal, 1 otherwise, and 2 once solved;
			// each frame is 12 px tall in images[3].
			switch (this.solved) {
			case 0:
				col = ((this.playerY > this.goal || this.playerX > this.goal) ? 0
						: 1);
				break;
			case 1:
				col = 2;
				break;
			}
			ScreenDraw.drawRegion(g, this.images[3], 0, col * 12, 23, 12, 0, 68,
					187);
			int btnBg = 925484;
			int btnText = 0;
			if (this.confirming) {
				btnBg = 7942712;
				btnText = 1;
			}
			ScreenDraw.fillRect(g, btnBg, 120, 113, 51, 15);
			ScreenDraw.drawGlyphs(g, Assets.labels[79], btnText, 122, 115, 0,
					0, 0, 0, 0, false);
			if (!this.confirming) {
				ScreenDraw.drawRegion(g, this.images[2], this.cursor * 12, 0,
						12, 14, 0, this.cellPositions[this.cursor][0],
						this.cellPositions[this.cursor][1]);
			}
			// Move labels 75 to 78 follow the cursor, and label 80 marks the button.
			int btnGlyph = 0;
			if (this.confirming) {
				btnGlyph = 80;
			} else {
				switch (this.cursor) {
				case 0:
					btnGlyph = 75;
					break;
				case 1:
					btnGlyph = 76;
					break;
				case 2:
					btnGlyph = 77;
					break;
				case 3:
					btnGlyph = 78;
					break;
				}
			}
			ScreenDraw.drawGlyphs(g, Assets.labels[btnGlyph], 1, 60, 208, 0,
					175, 15, 0, 0, true);
			break;
		}
		case 3:
			this.drawBackground(g);
			break;
		case 4:
			this.drawBackground(g);
			GameScreen.getInstance().drawPage(g, 16);
		}
	}

	private void drawBackground(final Graphics g) {
		if (this.images != null) {
			ScreenDraw.drawTransformed(g, this.images[0], 0, this.imageX,
					this.imageY, 0);
		}
	}
}
