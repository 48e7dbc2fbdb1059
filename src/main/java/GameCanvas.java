/*
 * Runs the game loop on a full-screen canvas: run() paints, ticks the current Scene after swapping
 * in any Scene queued by setScreen, and sleeps to hold about 40 ms a frame. Key events are folded
 * into the static keyState bitmask, which scenes poll through isKeyDown and consumeKey. hideNotify
 * and showNotify stop and restart music and the scene timer. They also drive a suspended mode in
 * which a pause notice replaces the scene until a key is pressed, and the loop ends after
 * requestExit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	private boolean running;
	private long idleTime;
	private boolean paused;
	private static boolean suspended;
	public static boolean exitRequested;
	private Scene currentScreen;
	private Scene nextScreen;
	private boolean skipSleep;
	public static int keyState;
	public static byte frameIndex;
	public boolean effectActive;
	/**
	 * Set by startEffect: [0] is the cell size in pixels, [1] the cell count along y, [2] the
	 * direction -1 or 1, [3] the pattern 0 to 7 and [4] the progress step.
	 */
	private int[] effectParams;
	private static GameCanvas instance;
	private Graphics bufferGraphics;
	public Image buffer;
	private Image frameImage;
	public static boolean frameReady;
	public static boolean bufferReady;

	private GameCanvas() {
		this.running = true;
		this.paused = false;
		this.skipSleep = false;
		this.effectActive = false;
		this.effectParams = new int[5];
		// When this returns true, running is already cleared, so run() ends on its first check and
		// destroys the MIDlet.
		if (SmsGame.isSmsSupported()) {
			this.requestExit();
		}
		this.setFullScreenMode(true);
		SmsGame.loadConfig();
		this.currentScreen = TitleScreen.getInstance();
		this.currentScreen.reset();
	}

	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	public final void setSkipSleep(final boolean skip) {
		this.skipSleep = skip;
	}

	/**
	 * Clearing keyState leaves no key down across the hide, and paused stops painting and ticking.
	 * countdown saves the timer's remaining seconds so showNotify can restart from them.
	 */
	protected final void hideNotify() {
		MusicPlayer.stopPlayer();
		keyState = 0;
		suspended = true;
		this.paused = true;
		if (GameScene.timerActive) {
			GameScene.getInstance().countdown = GameScene.remainingSeconds;
		}
	}

	public final void showNotify() {
		MusicPlayer.stopPlayer();
		keyState = 0;
		// Music returns at once only after an exit request, or in GameScreen phase 107, or in
		// MainMenuScreen state 9 or 10. Otherwise suspended stays set until a key press in run().
		if (exitRequested) {
			suspended = false;
			MusicPlayer.setTrack(MusicPlayer.trackId);
		}
		if (GameScreen.getInstance().phase == 107
				|| MainMenuScreen.getInstance().state == 9
				|| MainMenuScreen.getInstance().state == 10) {
			suspended = false;
			MusicPlayer.setTrack(MusicPlayer.trackId);
		}
		this.paused = false;
		if (GameScene.timerActive) {
			GameScene.getInstance().startTimer(GameScene.getInstance().countdown);
		}
	}

	public final void openUrl(final String url) {
		try {
			// Under MIDP a true result means the suite must exit before the request is handled, so
			// the loop is ended; failures are ignored.
			if (((MIDlet) Midlet.instance).platformRequest(url)) {
				this.requestExit();
			}
		} catch (Exception ex) {
		}
	}

	public final void requestExit() {
		exitRequested = true;
		this.running = false;
	}

	private void renderFrame(final Graphics g) {
		if (!suspended) {
			this.currentScreen.render(g);
			if (this.effectActive) {
				// Mosaic transition: a grid of black squares growing or shrinking in a chosen pattern
				g.setColor(0);
				int size = 0;
				for (int row = 0; row < 8; ++row) {
					for (int col = 0; col < this.effectParams[1]; ++col) {
						// Direction -1 starts every cell at size 0, so squares grow as the step
						// rises; direction 1 starts them full, so they shrink.
						switch (this.effectParams[2]) {
						case -1:
							size = 0;
							break;
						case 1:
							size = this.effectParams[0];
							break;
						}
						// The pattern turns col, its reverse, row, its reverse or a halved
						// diagonal into a delay, and size moves by (delay - step) * direction,
						// clamped to 0..cell. For example, direction -1, pattern 0, col 3 and step
						// 10 give (3 - 10) * -1 = 7.
						switch (this.effectParams[3]) {
						case 0:
							size += (col - this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 1:
							size += (this.effectParams[1] - col - this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 2:
							size += (row - this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 3:
							size += (8 - row - this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 4:
							size += ((row + col >> 1)
									- this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 5:
							size += ((8 - row + col >> 1)
									- this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 6:
							size += ((row + this.effectParams[1] - col >> 1)
									- this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						case 7:
							size += ((8 - row + this.effectParams[1] - col >> 1)
									- this.effectParams[4])
									* this.effectParams[2];
							if (size < 0) {
								size = 0;
							}
							if (size > this.effectParams[0]) {
								size = this.effectParams[0];
								break;
							}
							break;
						}
						// row steps along x and col along y, and (cell - size) >> 1 centres the
						// square; for example, cell 30, size 7 and row 2 give x = 60 + 11 = 71.
						final int x = this.effectParams[0] * row
								+ (this.effectParams[0] - size >> 1);
						final int y = this.effectParams[0] * col
								+ (this.effectParams[0] - size >> 1);
						g.fillRect(x, y, size, size);
					}
				}
				// The step advances after drawing, so the last drawn step is 40 and the effect
				// lasts 21 frames.
				this.effectParams[4] += 2;
				if (this.effectParams[4] > 40) {
					this.effectActive = false;
				}
			}
		} else {
			// Suspended view: a full-screen fill, a framed box with the label centred at 120,160,
			// and a prompt anchored bottom-centre.
			g.setFont(GameFont.font);
			ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
			ScreenDraw.fillRect(g, 925484, 92, 135, 58, 30);
			MessageDialog.getInstance().drawFrame(g, 92, 135, 58, 30);
			ScreenDraw.drawString(g, "暂停", 120, 160, 33, 587499);
			g.drawString("-按任意键返回游戏-", 120, 310, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final void startEffect(final int effectParam) {
		this.effectParams[0] = 30;
		// 319 / 30 + 1 = 11 cells of 30 px span 330 px and cover the 320 px height, while the 8
		// cells along x span 240.
		this.effectParams[1] = 319 / this.effectParams[0] + 1;
		this.effectParams[2] = effectParam;
		this.effectParams[3] = ImageLoader.randomInRange(0, 7);
		this.effectParams[4] = 0;
		this.effectActive = true;
	}

	private int translateKey(final int keyCode) {
		// Digit, star and pound keys and the soft keys -6/-7 (matched by absolute value) stay raw
		// codes. All other codes become game actions, so keyToMask can map arrows and fire.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
				|| Math.abs(keyCode) == Math.abs(-6)
				|| Math.abs(keyCode) == Math.abs(-7) || keyCode == KEY_POUND
				|| keyCode == KEY_STAR) {
			return keyCode;
		}
		return getGameAction(keyCode);
	}

	public final void setScreen(final Scene screen) {
		this.nextScreen = screen;
	}

	public final void collectGarbage() {
		System.gc();
		this.idleTime = 0L;
	}

	// Maps key codes and game actions to the bit flags kept in keyState
	private static int keyToMask(final int key) {
		switch (key) {
		case -11:
			return 512;
		case -7:
			return 256;
		case -6:
			return 128;
		case FIRE:
		case KEY_NUM5:
			return 16;
		case UP:
		case KEY_NUM2:
			return 8;
		case DOWN:
		case KEY_NUM8:
			return 4;
		case LEFT:
		case KEY_NUM4:
			return 2;
		case RIGHT:
		case KEY_NUM6:
			return 1;
		case KEY_POUND:
			return 16384;
		case KEY_STAR:
			return 8192;
		case KEY_NUM0:
			return 32;
		case KEY_NUM1:
			return 1024;
		case KEY_NUM3:
			return 2048;
		case KEY_NUM7:
			return 4096;
		case KEY_NUM9:
			return 64;
		default:
			if (Math.abs(key) == Math.abs(-6)) {
				return 128;
			}
			if (Math.abs(key) == Math.abs(-7)) {
				return 256;
			}
			return 0;
		}
	}

	public final void keyPressed(final int keyCode) {
		keyState |= keyToMask(this.translateKey(keyCode));
	}

	public final void keyReleased(final int keyCode) {
		keyState &= ~keyToMask(this.translateKey(keyCode));
	}

	public static boolean isKeyDown(final int keyFlag) {
		if ((keyState & keyFlag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clearing the flag makes a held key act once; it is set again only by the next keyPressed.
	 */
	public static boolean consumeKey(final int keyFlag) {
		if (isKeyDown(keyFlag)) {
			GameCanvas.keyState &= ~keyFlag;
			return true;
		}
		return false;
	}

	public final void run() {
		while (this.running) {
			if (!this.paused) {
				final long frameStart = System.currentTimeMillis();
				MusicPlayer.applyPending();
				this.repaint();
				this.serviceRepaints();
				if (!suspended) {
					GameCanvas.frameIndex = ++GameCanvas.frameIndex > 31 ? (byte) 0
							: GameCanvas.frameIndex;
					// The outgoing scene gets activate() before it is dropped, and the incoming
					// one is reset before its first tick.
					if (this.nextScreen != null) {
						if (this.currentScreen != null) {
							this.currentScreen.activate();
							this.currentScreen = null;
						}
						this.currentScreen = this.nextScreen;
						this.nextScreen = null;
						this.currentScreen.reset();
						this.nextScreen = null;
					}
					this.currentScreen.tick();
				} else if (keyState != 0) {
					keyState = 0;
					suspended = false;
					exitRequested = false;
					MusicPlayer.setTrack(MusicPlayer.trackId);
				}
				final long elapsed = System.currentTimeMillis() - frameStart;
				// Short frames count as 40 ms, so System.gc runs at least every 176 frames (176 *
				// 40 = 7040 > 7000).
				this.idleTime += (elapsed > 40L ? elapsed : 40L);
				if (this.idleTime > 7000L) {
					System.gc();
					this.idleTime = 0L;
				}
				// Sleeps out the rest of a 40 ms frame, for example 25 ms after a 15 ms frame;
				// setSkipSleep(true) skips the wait.
				if (!this.skipSleep && elapsed < 40L) {
					try {
						Thread.sleep(40L - elapsed);
					} catch (InterruptedException ex) {
					}
				}
			}
		}
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}

	public final void createBuffer() {
		this.buffer = Image.createImage(240, 320);
		this.bufferGraphics = this.buffer.getGraphics();
		frameReady = false;
		bufferReady = true;
	}

	protected final void paint(final Graphics g) {
		// With a buffer, one paint renders into it and keeps the ImageLoader.toImmutable result,
		// and later paints draw that result until frameReady is cleared. Without a buffer, frames
		// go straight to the screen.
		if (bufferReady) {
			if (!frameReady) {
				this.renderFrame(this.bufferGraphics);
				this.frameImage = ImageLoader.toImmutable(this.buffer);
				frameReady = true;
			} else {
				g.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setFont(GameFont.font);
			this.renderFrame(g);
		}
	}
}
