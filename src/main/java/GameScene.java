/*
 * Runs the map scene: a byte state picks what tick and render do. The states are a staged loading
 * screen (0), free roaming (1), script-driven play (6), screens handed to other singletons (2, 3,
 * 5, 7, 8) and a money popup (9). tick advances logic once per frame and render paints that
 * state's layers. render then stacks overlays driven by public flags that scripts and other
 * classes set: cutscenes, help, mission menu, particles, fades, a border flash, typed intro text
 * and a countdown timer. The camera position is static shared state, clamped to the TileMap pixel
 * size. Most overlays end by calling ScriptRunner.advance, so each acts as a blocking script step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kept as one lazily created instance behind a private constructor.
 */
public final class GameScene implements Scene {
	private static GameScene instance;
	
	//internal state
	public static int cameraX;
	public static int cameraY;
	/**
	 * Mode selector read by tick and render; change it through setState so that each state's entry
	 * side effects run.
	 */
	private byte state = 0;
	/**
	 * Indexes into world.sprites, rebuilt on every drawMap call; only the first visibleCount
	 * entries are valid, sorted by sprite y.
	 */
	public byte[] visibleIndices;//for visible objects
	public byte visibleCount;//visible object count
	private Assets world;//current loaded map object
	
	//flags
	private byte loadProgress;//progress of loading
	public boolean showOverlay = false;//overlay flag
	public int frameCounter = 0;
	public static boolean showUnitPanel;
	public static boolean showBattle;
	private static boolean showEffects;
	/**
	 * pause flag
	 */
	public static boolean paused;
	/**
	 * Chooses what render draws while showBattle is set: 0 steps and paints Assets.template, 1
	 * steps and paints every ScriptRunner actor.
	 */
	public static byte battleMode;
	
	
	//tips data
	public char[][] tipTexts = { "关闭音乐可以使游戏更加流畅。".toCharArray(), "重型战车遇敌获取金钱。".toCharArray(), "本游戏采用半回合制战斗系统，在主角全部选择完后方可以进入战斗。".toCharArray(), "主炮有很高的攻击力，但只能命中一个目标；副炮可以命中所有目标，但攻击力较弱；导弹可以命中全部目标，且攻击力强劲，但价格昂贵。".toCharArray(), "经常检查武器的强度，如有损伤或损坏，请尽快修理以免影响使用。".toCharArray(), "弹药的充足与否是维持长时间作战的必要条件。".toCharArray(), "扳手可以用来维修损坏或损伤的战机。".toCharArray(), "战车装置状态分为，OK、损伤和损坏，装置损坏时该装置将不能使用。".toCharArray(), "重型战车和合体战舰将大大提升主角的移动速度和战斗力。".toCharArray(), "赏金任务虽然有一定难度，但回报也是非常可观的。".toCharArray(), "荣誉榜中徽章越多，人员的军衔越高，每提高一次军衔，战机的能力就会提高一级。".toCharArray(), "荣誉榜中徽章的获得可以通过，完成赏金或剧情任务得到。".toCharArray() };
	/**
	 * Row of tipTexts shown on the loading screen; picked at random by setState for states 0 and
	 * 3.
	 */
	public byte tipIndex;
	
	//mission data
	public byte subState;//secondary state flag
	/**
	 * Upward offset of the money popup in state 9; it grows 3 per frame, so the text is drawn at
	 * offsets 0, 3, ... 24 (nine frames) before 27 passes 25 and the reward is paid.
	 */
	private byte popupTimer;//money popup offset
	
	//particle data
	private short[][] particles;
	/**
	 * Which branch of drawParticles runs; set by setEffect.
	 */
	private byte effectType;
	/**
	 * Speed factor for particle types 0 and 2; type 1 overwrites it per particle as the inner dot
	 * size, so its value between calls is only scratch.
	 */
	private byte effectSpeed;
	public AnimatedSprite background;
	/**
	 * One sprite per particle slot, created only for effect types 3 to 5 from the loaded
	 * animation.
	 */
	private AnimatedSprite[] sprites;
	
	//battle data
	public boolean attackQueued = false;
	private byte chargeStep = 1;
	private short pendingShots = 0;
	/**
	 * Grows only in chargeAttack; once it is positive, each call just clears attackQueued.
	 */
	private short chargeLevel = 0;
	/**
	 * When set, render calls drawBorder each frame after the state layer.
	 */
	public boolean showFlash;//overlay flag
    
	//cutscene data
	public boolean showCutscene;//overlay flag
	/**
	 * Picks the renderCutscene branch: 0 panning sequence with sprites, 2 result page, 3 centred
	 * image, any other value a full-screen image at the origin.
	 */
	public static byte cutsceneType;//cutscene type
	/**
	 * Step of the type 0 cutscene, 0 to 6; steps 0 to 2 also show the moving sprite and typed
	 * text.
	 */
	public static byte cutscenePhase;
	/**
	 * Chooses which strips of the result images are shown: 0, 1 to 3, or 4.
	 */
	public static byte resultPhase;//result phase
	public Image cutsceneImage;//cutscene image
	public Image[] resultImages;//result page image
	public AnimatedSprite cutsceneSprite;
	public AnimatedSprite tankSprite;
	public AnimatedSprite flagSprite;
	/**
	 * Frame counter shared by the type 0 pan offset, the result and type 3 hold time, the fade
	 * mode 2 hold, the drawBorder blink and sprite effect phase 1; each user resets it to 0 when
	 * it finishes.
	 */
	public short cutsceneTimer;//cutscene timer
	/**
	 * Wait counter for type 0 steps 2 and 5 and for the default cutscene branch.
	 */
	private short phaseTimer;//wait timer
	/**
	 * Frames waited in cutscene step 2; the check is strictly greater, so 15 means 16 frames.
	 */
	private int phaseLimit = 15;//wait time
	
	//intro story data
	public boolean showTyping;
	private short typeTimer;//typing effect timer
	/**
	 * Number of typedChars drawn so far; drawIntroText raises it by one every third call until the
	 * whole array shows.
	 */
	public short typedCount;//typed character count
	/**
	 * Filled from introText by prepareIntroText; the help overlay also wraps and draws this array.
	 */
	public char[] typedChars;//character array
	/**
	 * Source text copied into typedChars by prepareIntroText.
	 */
	public String introText = "2537年人类已成功的在月球上建立了太空基地，为了能够和宇宙其他生物联系上而不断的向外太空发射信号，而这个信号正好被远在外星系的星际恶魔虫族截获，虫族决定侵略地球获取资源。";
	/**
	 * drawBorder mode: 1 fills the screen with black, 2 blinks a coloured border, any other value
	 * draws nothing.
	 */
	public byte flashMode;//flash mode
	/**
	 * Border colours from the outer ring inward; ring i is drawn inset by i pixels, so the eight
	 * colours make an eight-pixel band.
	 */
	private int[] flashColors = {0xFF0000, 0xF7255B, 0xF14A75, 0xF384A0, 0xF897B0, 0xF7A9B4, 0xF6C1C8, 0xF6D9DD};

	//help data
	public static boolean showHelp;
	public static String helpText = "点击右软键选择“重型战车”，购买后按9键(数字9)使用，遇敌可获取金钱。";
	
	//nav menu data
	public static boolean showMissionMenu;//mission menu flag
	/**
	 * Mission menu step used by renderMissionMenu (0, 1, 2); timer expiry forces it to 1.
	 */
	public byte menuPhase;//mission menu phase
	public static boolean showSpriteEffect;//sprite effect flag
	public byte spriteEffectPhase;//sprite effect phase
	public int fadeAlpha = 0;//fade alpha
	/**
	 * 1 draws a fixed-alpha fade using fadeStep as the alpha; 2 ramps fadeAlpha up by fadeStep and
	 * then advances the script.
	 */
	public static byte fadeMode;//fade type
	public boolean showFade;//fade overlay flag
	public boolean pauseFlag;
	public int fadeColor;//fade color
	public int fadeStep;//fade step
	/**
	 * A single 240-pixel row reused by drawFade for every line it fills.
	 */
	private static int[] pixelBuffer = new int[240];
	
	//game logic data
	static boolean scrolling;//scrolling active
	/**
	 * resource depletion flag
	 */
	public static boolean drainFuel;
	/**
	 * Sign flips each tick while scrolling, so the camera moves -1,-1 then +1,+1 and jitters in
	 * place around its start.
	 */
	private byte scrollSpeed = 1;
	/**
	 * Length of the current countdown in seconds, as passed to startTimer.
	 */
	public short countdown;//time limit in seconds
	/**
	 * Wall-clock milliseconds at the last startTimer call; the displayed time is measured from it.
	 */
	private static long startTime;//timer start timestamp
	/**
	 * Seconds left as last computed in render; after a reload with restartTimer set, it is the
	 * value the timer resumes from.
	 */
	public static short remainingSeconds;
	/**
	 * When set, load step 10 restarts the countdown from remainingSeconds and then clears this
	 * flag.
	 */
	public boolean restartTimer = false;//restart the timer once loading is done
	/**
	 * 0 while counting and drawing; 1 for one frame after reaching zero, when expiry cleanup runs
	 * and endTimer resets it to 0.
	 */
	private byte timerState;//timer state
	/**
	 * Both this and timerRunning must be set for render to show or update the countdown;
	 * startTimer sets both and endTimer clears both.
	 */
	public static boolean timerActive = false;//timer active flag
	public static boolean timerRunning = false;//timer running flag

	/**
	 * Caches the Assets singleton; drawMap, tick and the load steps read spawn data and sprites
	 * through this field.
	 */
	private GameScene() {
		world = Assets.getInstance();
	}

	/**
	 * Creates the scene on the first call; every later call returns that same object.
	 */
	public static GameScene getInstance() {
		if (instance == null) {
			instance = new GameScene();
		}
		return instance;
	}

	/**
	 * Required by Scene; nothing needs doing on activation.
	 */
	public final void activate() {
	}

	/**
	 * Returning to state 0 restarts the load steps from 0 and picks a fresh tip.
	 */
	public final void reset() {
		this.setState(0);
	}

	/**
	 * Culls sprites to the camera, orders the survivors by y, then paints tiles and sprites so
	 * sprites lower on the screen cover those above them. Only visible sprites get onTick, so
	 * off-screen sprites do not animate. For example, visible sprites with y 50, 20 and 80 are
	 * painted in the order 20, 50, 80.
	 */
	private void drawMap(Graphics graphics) {
		int i, j;
		this.visibleCount = 0;

		for (i = 0; i < this.visibleIndices.length; i++) {
			// visibleIndices is allocated only in load step 4, with the sprite count, so this loop
			// relies on loading having passed that step.
			AnimatedSprite sprite = Assets.getInstance().sprites[i];
			// A sprite is kept if it is not hidden, or if it is mirrored, and its area box overlaps
			// the camera rectangle.
			if ((!sprite.hidden || sprite.mirrored)
					&& sprite.x + sprite.areaRight > cameraX
					&& sprite.x + sprite.areaLeft < cameraX + 240
					&& sprite.y + sprite.areaTop < cameraY + 320
					&& sprite.y + sprite.areaBottom > cameraY) {
				this.visibleIndices[this.visibleCount] = (byte) i;
				++this.visibleCount;
			}
		}

		//sort visible indices by y-coordinate
		for (i = 0; i < this.visibleCount - 1; i++) {
			// Selection sort over the visible entries; j doubles as the swap temporary below.
			byte minIndex = (byte) i;

			for (j = i + 1; j < this.visibleCount; j++) {
				if (this.world.sprites[this.visibleIndices[j]].y < this.world.sprites[this.visibleIndices[minIndex]].y) {
					minIndex = (byte) j;
				}
			}

			if (minIndex != i) {
				j = this.visibleIndices[i];
				this.visibleIndices[i] = this.visibleIndices[minIndex];
				this.visibleIndices[minIndex] = (byte) j;
			}
		}

		// The tile map must scroll to the camera before it paints, or the tiles and sprites would
		// be drawn at different offsets.
		TileMap.getInstance().scrollTo(cameraX, cameraY);
		// Clears the whole screen with colour 0 so any area not covered by tiles shows black.
		ScreenDraw.fillRect(graphics, 0, 0, 0, 240,
						320);
		TileMap.getInstance().paint(graphics, 0, 0);
		for (i = 0; i < this.visibleCount; i++) {
			// onTick runs immediately before each paint, so a sprite's animation step follows its
			// draw order.
			world.sprites[this.visibleIndices[i]].onTick();
			world.sprites[this.visibleIndices[i]].paintWithOffset(graphics);
		}

		// The two corner panels show only while roaming freely and hide while the mission menu
		// covers the screen.
		if (this.state == 1
				&& !GameScene.showMissionMenu) {
			GameScreen.getInstance().menuPanel.setPosition(18, 305);
			GameScreen.getInstance().menuPanel.paint(graphics);
			GameScreen.getInstance().menuPanel.nextFrame();
			GameScreen.getInstance().ybPanel.setPosition(225, 305);
			GameScreen.getInstance().ybPanel.paint(graphics);
			GameScreen.getInstance().ybPanel.nextFrame();
		}
	}

	/**
	 * Paints the state's own layer first, then overlays in a fixed order: border flash, particles,
	 * intro text, fade, unit panel, dialog options and timer, so later ones cover earlier ones.
	 */
	public final void render(Graphics graphics) {
		int i;
		switch (this.state) {
			case 0:
				// Characters per tip line; for example, a width of 12 gives 230/12 = 19, so
				// character i sits at column i % 19 and row i / 19.
				byte charsPerLine = (byte) (230 / GameFont.cjkCharWidth);
				ScreenDraw.fillRect(graphics, 0, 0, 0, 240,
								320);
				ScreenDraw.drawString(graphics, "星际征途-自由之翼", 120, 5,
								17, 0xFFFF00);
				graphics.setColor(0xffffff);
				// Rows start one font height below y = 10 so the wrapped tip sits under the title.
				for (i = 0; i < this.tipTexts[this.tipIndex].length; i++) {
					graphics.drawChar(
							this.tipTexts[this.tipIndex][i],
							5
									+ GameFont.cjkCharWidth
									* (i % charsPerLine),
							10
									+ GameFont.fontHeight
									+ GameFont.fontHeight
									* (i / charsPerLine),
							Graphics.TOP | Graphics.LEFT);
				}
				// loadProgress runs 0 to 10 while in this state, so the label reads 0% up to 100%.
				ScreenDraw.drawString(graphics,
					"加载中..." + this.loadProgress * 10 + "%",
								110, 280, 0, 0xFFFFFF);
				Hud.getInstance().paintLoading(graphics);
				break;
			// Free roaming and script play share drawing; subState 0 shows the map and 1 shows the
			// HUD instead.
			case 1:
			case 6:
				switch (this.subState) {
				case 0:
					drawMap(graphics);
					break;
				case 1:
					Hud.getInstance().paint(graphics);
					break;
				default:
					break;
			}
				if (Squad.moving) {
					Squad.getInstance().render(graphics);
				}
				// Battle actors are drawn over the map or HUD whichever subState chose.
				if (showBattle) {

					switch (battleMode) {
					case 0:
						Assets.template.nextFrame();
						Assets.template.paintWithOffset(graphics);
						break;
					case 1:
						for (i = 0; i < ScriptRunner.actors.length; i++) {
							ScriptRunner.actors[i].nextFrame();
							ScriptRunner.actors[i].paintWithOffset(graphics);
						}
						break;
					default:
						break;
				}
				}

				if (showOverlay) {
					MessageDialog.getInstance().drawTitle(graphics);
				}
				// Each overlay helper checks its own flag, so all four run every frame and draw
				// only when active.
				renderCutscene(graphics);
				renderHelpOverlay(graphics);
				renderMissionMenu(graphics);
				renderSpriteEffect(graphics);
				if (Hud.visible) {
					Hud.getInstance().paintOverlay(graphics);
				}
				break;
			// Nothing is drawn once the screen has asked to exit.
			case 2:
				if (!GameScreen.getInstance().exitRequested) {
					drawMap(graphics);
					GameScreen.getInstance().paint(graphics);
				}
				break;
			case 3:
				Hud.getInstance().paint(graphics);
				break;
			case 5:
				drawMap(graphics);
				GameScreen.getInstance().drawSubMode(graphics);
				break;
			// The map is drawn behind the SMS screen only in its states 0, 10 and 11; in its other
			// states it paints alone.
			case 7:
				if (SmsGame.getInstance().state == 0
				|| SmsGame.getInstance().state == 10
				|| SmsGame.getInstance().state == 11) {
					drawMap(graphics);
				}
				SmsGame.getInstance().paint(graphics);
				break;
			case 8:
				drawMap(graphics);
				PuzzleScreen.getInstance().render(graphics);
				break;
			// Shows the reward text rising from the popup position above the map.
			case 9:
				drawMap(graphics);
				ScreenDraw.drawString(
						graphics,
						"金钱+" + ChaserSprite.moneyReward,
						ChaserSprite.popupX, ChaserSprite.popupY
								- this.popupTimer,
						33, 0xFFFFFF);
				this.popupTimer += 3;
				if (this.popupTimer > 25) {
					this.popupTimer = 0;
					// The reward is paid once, when the popup finishes, and then free roaming
					// resumes.
					Squad.credits += ChaserSprite.moneyReward;
					this.setState(1);
				}
				break;
			default:
				break;
		}

		if (this.showFlash) {
			drawBorder(graphics);
		}

		// drawParticles also moves the particles, so skipping it while paused freezes them.
		if (GameScene.showEffects && !GameScene.paused) {
			drawParticles(graphics);
		}

		if (this.showTyping) {
			drawIntroText(graphics);
		}

		if (this.showFade) {
			switch (this.fadeMode) {
			// Fixed-strength fade: fadeStep is passed straight through as the alpha.
			case 1:
				drawFade(graphics, this.fadeColor, this.fadeStep, 0,
								0, 240,
								320);
				break;
			case 2:
				// Fade mode 2 ramps alpha up by fadeStep, holds at 255 for five frames via
				// cutsceneTimer, then advances the script and ends the fade.
				this.fadeAlpha += this.fadeStep;
				if (this.fadeAlpha > 255) {
					this.fadeAlpha = 255;
					++this.cutsceneTimer;
					if (this.cutsceneTimer % 5 == 0) {
						this.fadeAlpha = 0;
						ScriptRunner.getInstance().advance();
						this.fadeMode = 0;
						this.cutsceneTimer = 0;
					}
				}

				drawFade(graphics, this.fadeColor, Math.abs(this.fadeAlpha), 0,
								0, 240,
								320);
				break;
			default:
				break;
			}
		}

		if (GameScene.showUnitPanel) {
			MessageDialog.getInstance().paint(graphics);
		}

		if (MessageDialog.active) {
			MessageDialog.getInstance().paintOptions(graphics,
					MessageDialog.getInstance().textColor);
		}

		// The countdown is neither drawn nor checked in state 7.
		if (this.state != 7 && GameScene.timerActive
				&& GameScene.timerRunning) {
			int minutes;
			int seconds;
			switch (this.timerState) {
				case 0:
					// Elapsed whole seconds since startTimer, taken from the wall clock.
					int currentTimeSec = (int) System.currentTimeMillis() / 1000;
					int startTimeSec = (int) GameScene.startTime / 1000;
					int elapsedSec = currentTimeSec - startTimeSec;
					minutes = 0;
					// Remaining time is recomputed from wall-clock each frame rather than
					// decremented, so it keeps counting while frames are skipped; a frame that
					// lands past zero reads 0.
					GameScene.remainingSeconds = (short) Math.max(0, this.countdown - elapsedSec);
					// Countdowns over a minute show mm:ss; shorter ones keep minutes at 0 and show
					// only seconds. Example: countdown 90 with 15 s elapsed gives remainingSeconds
					// 75, then minutes 1 and seconds 15, drawn as 0 1 : 1 5.
					if (this.countdown > 60) {
						if (this.countdown / 60 == 0) {
							minutes = GameScene.remainingSeconds / 60 - 1;
							seconds = 60;
						} else {
							minutes = GameScene.remainingSeconds / 60;
							seconds = GameScene.remainingSeconds % 60;
						}
					} else {
						seconds = GameScene.remainingSeconds;
					}

					// Zero moves the timer to its expiry step; the frame after
					// expiry runs the state-specific teardown below.
					if (GameScene.remainingSeconds == 0) {
						this.timerState = 1;
					}

					// Each value is split into two digits, and every digit is drawn at its own
					// fixed x.
					int tensMinutes = minutes / 10;//minutes
					int onesMinutes = minutes % 10;
					int tensSeconds = seconds / 10;//seconds
					int onesSeconds = seconds % 10;
					// Fills the 85x25 box with a solid colour, then draws the dialog frame around
					// the same rectangle before the digits.
					ScreenDraw.fillRect(graphics, 925484,
									77, GameFont.fontHeight - 8,
									85, 25);
					MessageDialog.getInstance().drawFrame(graphics, 77,
									GameFont.fontHeight - 8, 85, 25);
					ScreenDraw.drawString(graphics,
							String.valueOf(tensMinutes), 85,
									GameFont.fontHeight - 3,
									0, 0xFFFFFF);
					ScreenDraw.drawString(graphics,
							String.valueOf(onesMinutes), 102,
									GameFont.fontHeight - 3,
									0, 0xFFFFFF);
					ScreenDraw.drawString(graphics, ":", 118,
									GameFont.fontHeight - 3,
									0, 0xFFFFFF);
					ScreenDraw.drawString(graphics,
							String.valueOf(tensSeconds), 130,
									GameFont.fontHeight - 3,
									0, 0xFFFFFF);
					ScreenDraw.drawString(graphics,
							String.valueOf(onesSeconds), 145,
									GameFont.fontHeight - 3,
									0, 0xFFFFFF);
					break;
				// Expiry: starts canvas effect 1, runs cleanup for the current state, then
				// endTimer returns to state 1 and jumps the script to its end.
				case 1:
					GameCanvas.getInstance().startEffect(1);
					switch (this.state) {
				case 2:
					// In state 2 expiry resets the GameScreen before leaving.
					GameScreen.getInstance().reset();
					break;
				case 3:
					// In state 3 expiry clears HUD mode, selection, phase, scroll and lock, and
					// sets subState back to 0 so the map is drawn.
					Hud.hudMode = 0;
					Hud.getInstance().selectedSlot = 0;
					Hud.getInstance().setPhase((byte) 0);
					Hud.scrollX = Hud.scrollY = 0;
					this.subState = 0;
					Hud.getInstance().locked = false;
					break;
				default:
					// In any other state an open mission menu is forced into its slide step with
					// the unit panel hidden.
					if (GameScene.showMissionMenu) {
						GameScene.showUnitPanel = false;
						GameScreen.getInstance().missionState = 0;
						GameScreen.getInstance().setSlideMode(1);
						this.menuPhase = 1;
					}
					break;
			}

				this.endTimer();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loading does one step per frame, so the loading screen repaints and its percentage rises
	 * between steps.
	 */
	public final void tick() {
		switch (this.state) {
			case 0:
				switch (this.loadProgress) {
					case 0:
						// Step 0 pauses the scene, sets skip-sleep on for the load (step 10 turns
						// it off), requests the music to stop, releases the old map and clears
						// input.
						GameScene.paused = true;
						GameCanvas.getInstance().setSkipSleep(true);
						MusicPlayer.requestStop();
						Assets.getInstance().releaseMap();
						GameCanvas.keyState = 0;
						break;
					case 1:
						GameCanvas.getInstance().collectGarbage();
						// The unit array is created once with three slots and kept across reloads.
						if (Squad.units == null) {
							Squad.units = new MovingActor[3];
						}
						break;
					case 2:
						// Steps 2 to 4 load the tiles, then the script, then the sprites for the
						// same currentIndex; visibleIndices can only be sized after the sprites
						// exist.
						Assets.getInstance().loadTiles(
								Assets.getInstance().currentIndex);
						break;
					case 3:
						Assets.getInstance().loadScript(
								Assets.getInstance().currentIndex);
						break;
					case 4:
						Assets.getInstance();
						Assets.placeSprites(Assets.getInstance().currentIndex);
						this.visibleIndices = new byte[this.world.sprites.length];
						break;
					case 5:
						// Places the selected unit at the spawn point and sets the camera around
						// it, then clears the spawn data once it has been read.
						Squad.units[Squad.selectedIndex].setPosition(
								this.world.spawnX, this.world.spawnY);
						Squad.units[Squad.selectedIndex].setSequenceIndex(this.world.spawnSequence);
						centerCamera(this.world.spawnX, this.world.spawnY);
						this.world.clearSpawn();
						break;
					case 6:
						ScriptRunner.getInstance().jumpOnFlags();
						break;
					case 7:
						// Clears the tile buffer with colour 0, then jumps the map to the camera
						// position set in step 5.
						ScreenDraw.fillRect(
								TileMap.getInstance().bufferGraphics,
								0,
								0,
								0,
								TileMap.getInstance().bufferWidth,
								TileMap.getInstance().bufferHeight);
						TileMap.getInstance().jumpTo(cameraX, cameraY);
						break;
					case 8:
						Squad.getInstance().rebuildPaths();
						// Outside formation and heavy-tank modes the other squad members are
						// hidden and given unit 0's column as their sequence; otherwise the leader
						// takes the spawn sequence and the squad is spawned.
						if (!Squad.formationMode && !Squad.heavyTank) {
							for (int i = 0; i < Squad.squadIds.length; ++i) {
								Squad.units[Squad.squadIds[i]].setHidden(true);
								Squad.units[Squad.squadIds[i]].setSequenceIndex(Squad.units[0].column);
							}
						} else {
							Squad.units[Squad.selectedIndex].setSequenceIndex(
									this.world.spawnSequence);
							Squad.getInstance().spawnSquad();
						}
						break;
					case 9:
						Hud.cachedImage = null;
						GameCanvas.getInstance().collectGarbage();
						break;
					case 10:
						GameCanvas.getInstance().setSkipSleep(false);
						// Final step: sets the dialog title from the stage name, enters script
						// state 6, runs the script once then suspends it, starts the track and
						// unpauses.
						char[] chars = (ScriptRunner.names[Assets.stageIndex] + "").toCharArray();
						MessageDialog.getInstance().setTitle(chars,
								40);
						this.setState(6);
						ScriptRunner.getInstance().run();
						ScriptRunner.getInstance().suspend();
						MusicPlayer.setTrack(MusicPlayer.trackId);
						GameScene.paused = false;
						// Reset here, and the return skips the increment below, so the next load
						// starts again from step 0.
						this.loadProgress = 0;
						if (this.restartTimer) {
							// Resumes the timer with the seconds left before the reload; startTime
							// is reset, so with 42 s left it counts down from 42 again.
							this.startTimer(GameScene.remainingSeconds);
							this.restartTimer = false;
						}

						return;
					default:
						break;
				}
				++this.loadProgress;
				break;
			case 1:
				// Every sprite gets onUpdate, on screen or not; only painting is limited to
				// visible ones.
				for (int i = 0; i < this.world.sprites.length; i++) {
					this.world.sprites[i].onUpdate();
				}

				Squad.getInstance().update();
				centerCamera(Squad.units[Squad.selectedIndex].x,
						Squad.units[Squad.selectedIndex].y);
				break;
			case 2:
				GameScreen.getInstance().handleInput();
				break;
			case 3:
				Hud.getInstance().update();
				break;
			case 5:
				GameScreen.getInstance().handleSubInput();
				break;
			case 6:
				// The script runs each tick; dialog input is handled only while the unit panel is
				// shown.
				ScriptRunner.getInstance().run();
				if (GameScene.showUnitPanel) {
					MessageDialog.getInstance().handleInput();
				}
				break;
			case 7:
				SmsGame.getInstance().update();
				break;
			case 8:
				PuzzleScreen.getInstance().update();
				break;
			default:
				break;
		}

		if (GameScene.scrolling) {
			this.scrollSpeed = (byte) -this.scrollSpeed;
			cameraX += this.scrollSpeed;
			cameraY += this.scrollSpeed;
			// Clamps the shaken camera to the map; the right and bottom limits apply only when the
			// map is at least as large as the 240x320 screen.
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX
					> TileMap.getInstance().pixelWidth - 240
					&& TileMap.getInstance().pixelWidth - 240
					>=0 ) {
				cameraX = TileMap.getInstance().pixelWidth - 240;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY
					> TileMap.getInstance().pixelHeight - 320
					&& TileMap.getInstance().pixelHeight - 320
					>= 0) {
				cameraY = TileMap.getInstance().pixelHeight - 320;
			}

			// While shaking with drainFuel set, one unit of resource 3 is used per tick; at zero
			// the shake stops and the script advances.
			if (GameScene.drainFuel) {
				if (ScriptRunner.getInstance().registers[3] > 0) {
					--ScriptRunner.getInstance().registers[3];
				} else {
					this.scrolling = false;
					GameScene.drainFuel = false;
					ScriptRunner.getInstance().advance();
				}
			}
		}
	}

	/**
	 * Moves the camera only when the target leaves a dead zone: 80 to 160 px from the left and 80
	 * to 240 px from the top of the screen. Example: sx = 500 with cameraX = 300 gives an offset
	 * of 200, over 160, so cameraX becomes 500 + 80 - 240 = 340 and the target sits at 160. The
	 * camera is then clamped to the map, and pinned to 0 when the map is smaller than the screen.
	 */
	public static void centerCamera(int sx, int sy) {
		if (sx - GameScene.cameraX < 80) {
			GameScene.cameraX = sx - 80;
		} else if (sx - GameScene.cameraX > 160) {
			cameraX = sx + 80 - 240;
		}

		if (sy - GameScene.cameraY < 80) {
			cameraY = sy - 80;
		} else if (sy - GameScene.cameraY > 240) {
			cameraY = sy + 80 - 320;
		}

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX
				> TileMap.getInstance().pixelWidth - 240) {
			cameraX = TileMap.getInstance().pixelWidth - 240 > 0
					? TileMap.getInstance().pixelWidth - 240 : 0;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY
				> TileMap.getInstance().pixelHeight - 320) {
			cameraY = TileMap.getInstance().pixelHeight - 320 > 0
					? TileMap.getInstance().pixelHeight - 320 : 0;
		}
	}

	/**
	 * Runs the entry side effects of the new state before storing it, so those cases still see the
	 * previous state in the field.
	 */
	public final void setState(int state) {
		switch (state) {
			case 0:
				// Restarts the load steps and picks a random tip for the loading screen.
				this.loadProgress = 0;
				this.tipIndex = (byte) ImageLoader.randomInRange(0, tipTexts.length - 1);
				break;
			case 1:
				Hud.getInstance().clearPanel();
				this.showBattle = false;
				break;
			case 2:
				GameScreen.getInstance().reset();
				break;
			case 3:
				Hud.getInstance().clearPanel();
				this.tipIndex = (byte) ImageLoader.randomInRange(0, tipTexts.length - 1);
				break;
			case 6:
				// The tile buffer is created only if it does not exist yet; input is cleared on
				// entry to script play.
				if (TileMap.getInstance().bufferImage == null) {
					TileMap.getInstance().createBuffer();
				}
				GameCanvas.keyState = 0;
				break;
			default:
				break;
		}
		this.state = (byte) state;
	}

	/**
	 * Puts the HUD cursor at 0,0 before entering the HUD state.
	 */
	public final void openHud() {
		Hud.getInstance().cursorX = 0;
		Hud.getInstance().cursorY = 0;
		this.setState(3);
	}

	/**
	 * Type -1 turns effects off and drops all particle data. Types 0 to 2 allocate only particle
	 * rows of 4 or 5 shorts; types 3 to 5 load an animation and create one sprite per row. Slot 0
	 * of each row is zero when the particle is free, so new arrays start with every particle
	 * waiting to spawn.
	 */
	public final void setEffect(byte type) {
		if (type == -1) {
			showEffects = false;
			particles = null;
			background = null;
			sprites = null;
		} else {
			showEffects = true;
			effectType = type;
			switch (type) {
				case 0:
					particles = new short[60][4];
					effectSpeed = 6;
					break;
				case 1:
					particles = new short[60][5];
					break;
				case 2:
					particles = new short[60][5];
					effectSpeed = 6;
					break;
				case 3:
					background = MenuLoader.load("/u/bs");
					sprites = new AnimatedSprite[30];
					for (byte i = 0; i < sprites.length; ++i) {
						sprites[i] = AnimatedSprite.createSprite(background);
					}
					particles = new short[30][5];
					break;
				case 4:
					background = MenuLoader.load("/u/hb");
					sprites = new AnimatedSprite[7];
					for (byte i = 0; i < sprites.length; ++i) {
						sprites[i] = AnimatedSprite.createSprite(background);
					}
					particles = new short[7][6];
					break;
				case 5:
					background = MenuLoader.load(
									"/u/shuye");
					sprites = new AnimatedSprite[30];
					for (byte i = 0; i < sprites.length; ++i) {
						sprites[i] = AnimatedSprite.createSprite(background);
					}
					particles = new short[30][6];
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Moves and draws in one pass, so the effect speed follows the frame rate. A row whose slot 0
	 * is zero is respawned and not drawn that call; a particle that leaves its bounds sets slot 0
	 * back to zero.
	 */
	public final void drawParticles(Graphics graphics) {
		int i;
		switch (this.effectType) {
			case 0:
				graphics.setColor(0xffffff);
				for (i = 0; i < particles.length; i++) {
					// Type 0: slot 0 is a 13 to 17 frame life, 1 is x, 2 is y, 3 is size. A random
					// 0 to 560 spreads spawns along two screen edges: 100 gives x 100 and y 0,
					// while 400 gives y 160 and x 240.
					if (particles[i][0] == 0) {
						particles[i][0] =
								(short) ImageLoader.randomInRange( 13, 17);
						particles[i][1] =
								(short) ImageLoader.randomInRange(0, 560);
						particles[i][2] = (short) (particles[i][1] - 240);
						particles[i][2] = ((particles[i][2] < 0) ? 0 : particles[i][2]);
						particles[i][1] -= particles[i][2];
						particles[i][3] =
								(short) ImageLoader.randomInRange( 4, 20);
					} else {
						if (particles[i][2] > 320 ||particles[i][1] < 0) {
							particles[i][0] = 0;
						} else {
							// In the last four frames of life an ellipse of radius size >> life is
							// drawn, so it grows as life counts down: size 16 gives 2x1 at life 4
							// and 16x8 at life 1.
							if (particles[i][0] < 5) {
								graphics.drawArc(particles[i][1] - (particles[i][3] >> particles[i][0]),
												particles[i][2]
														- (particles[i][3] >> particles[i][0] >> 1),
												particles[i][3] >> particles[i][0] << 1,
												particles[i][3] >> particles[i][0], 0, 360);
							} else {
								graphics.drawLine(particles[i][1], particles[i][2], particles[i][1]
										+ (particles[i][3] * effectSpeed >> 4), particles[i][2]
												- particles[i][3]);
								// Before that, each frame moves left by size * effectSpeed >> 3
								// and down by 2 * size; size 8 with speed 6 gives 6 px left and 16
								// px down.
								particles[i][1] -= particles[i][3] * effectSpeed >> 3;
								particles[i][2] += particles[i][3] << 1;
							}

							--particles[i][0];
						}
					}
				}
				break;
			case 1:
				for (i = 0; i < particles.length; i++) {
					// Type 1: slot 0 stays 45 as a live marker, 1 is a 4 to 8 diameter, 2 is x, 3
					// is y, and 4 counts frames between sideways jitters.
					if (particles[i][0] == 0) {
						particles[i][0] = 45;
						particles[i][1] =
								(short) ImageLoader.randomInRange( 4, 8);
						particles[i][2] =
								(short) ImageLoader.randomInRange(
										-30,
										270);
						particles[i][3] =
										(short) ImageLoader.randomInRange(
												-100,
												180);
						particles[i][4] = particles[i][1];
					} else {
						particles[i][3] +=
								ImageLoader.randomInRange(2, 5);
						// The counter starts at the diameter, so the first frame jitters; after
						// that the counter runs 0, 1, 2, 3 and x jitters every fourth frame by up
						// to twice the diameter.
						if (particles[i][4] > 2) {
							particles[i][2] +=
										ImageLoader.randomInRange(
													-particles[i][1] << 1,
													particles[i][1] << 1);
							particles[i][4] = 0;
						} else {
							++particles[i][4];
						}
						graphics.setColor(0x5555FF);
						graphics.fillArc(particles[i][2]
								- (particles[i][1] >> 2), particles[i][3], particles[i][1],
										particles[i][1], 0, 360);
						graphics.setColor(0xFFFFFF);
						// Inner white dot size: diameter 8 gives 8 - 2 - 1 = 5.
						effectSpeed = (byte) (particles[i][1] - 2 -(particles[i][1] >> 3));
						graphics.fillArc(particles[i][2]
								- (effectSpeed >> 2), particles[i][3], effectSpeed,
										effectSpeed, 0, 360);
						if (particles[i][3] > 320) {
							particles[i][0] = 0;
						}
					}
				}
				break;
			case 2:
				for (i = 0; i < particles.length; i++) {
					// Type 2: slot 0 is a 300 to 500 life, 1 a 1 to 5 size, 2 and 3 x and y,
					// spawned along the top and right edges as in type 0.
					if (particles[i][0] == 0) {
						particles[i][0] =
								(short) ImageLoader.randomInRange(
												300, 500);
						particles[i][1] =
										(short) ImageLoader.randomInRange(
														1, 5);
						particles[i][2] =
												(short) ImageLoader.randomInRange(
																0, 560);
						particles[i][3] = particles[i][2] < 240 ? 0 : (short) (particles[i][2] - 240);
						particles[i][2] = particles[i][2] > 240 ? 240 : particles[i][2];
						particles[i][4] = particles[i][1];
					} else {
						// Once slot 4 passes 2 it is never reset, so from then on x jitters every
						// frame.
						if (particles[i][4] > 2) {
							particles[i][2] +=
										ImageLoader.randomInRange(
													-(particles[i][1] * 6 >> 3),
													particles[i][1] * 6 >> 3);
						} else {
							++particles[i][4];
						}
						// Size 4 moves 4*3 >> 3 = 1 px left and 2 px down per frame; two
						// rectangles then draw a plus shape in one of three random colours.
						particles[i][2] -=
											particles[i][1] * 3 >> 3;
						particles[i][3] +=
												particles[i][1] >> 1;
						--particles[i][0];
						switch (ImageLoader.randomInRange(0, 2)) {
							case 0:
								graphics.setColor(0xC178C5);
								break;
							case 1:
								graphics.setColor(0x6B5895);
								break;
							case 2:
								graphics.setColor(0x8965B7);
								break;
							default:
								break;
						}
						graphics.fillRect(particles[i][2]
								+ (particles[i][1] >> 2), particles[i][3], particles[i][1] >> 1,
										particles[i][1]);
						graphics.fillRect(particles[i][2], particles[i][3]
								+ (particles[i][1] >> 2), particles[i][1], particles[i][1] >> 1);
						if (particles[i][2] < -20 || particles[i][3] > 335) {
							particles[i][0] = 0;
						}
					}
				}
				break;
			case 3:
				for (i = 0; i < particles.length; i++) {
					// Type 3: sprites spawn anywhere across the width at y 20 to 320, rise 1 to 2
					// px per frame using sequence 0 or 1, and are freed once above y 10.
					if (particles[i][0] == 0) {
						particles[i][0] =
								(short) ImageLoader.randomInRange( 1, 3);
						particles[i][1] =
								(short) ImageLoader.randomInRange(0, 240);
						particles[i][2] =
								(short) ImageLoader.randomInRange(
										20, 320);
						particles[i][3] =
								(short) ImageLoader.randomInRange( 1, 2);
						particles[i][4] =
								(short) ImageLoader.randomInRange(0, 1);
						sprites[i].setSequenceIndex(particles[i][4]);
					} else {
						if (particles[i][2]
								< 10) {
							particles[i][0] = 0;
						} else {
							sprites[i].setPosition(particles[i][1], particles[i][2]);
							sprites[i].paint(graphics);
							sprites[i].nextFrame();
							particles[i][2] -=
													particles[i][3];
						}
					}
				}
				break;
			case 4:
				for (i = 0; i < particles.length; i++) {
					// Type 4: sprites start at x 10 to 230 and y -40 to 0, fall 1 to 2 px and
					// drift -1 to 1 px per frame, and are freed past the bottom or either side.
					if (particles[i][0] == 0) {
						particles[i][0] =
								(short) ImageLoader.randomInRange( 1, 2);
						particles[i][1] =
								(short) ImageLoader.randomInRange(
										10, 230);
						particles[i][2] =
								(short) ImageLoader.randomInRange(
										-40, 0);
						particles[i][3] =
								(short) ImageLoader.randomInRange( 1, 2);
						particles[i][4] =
								(short) ImageLoader.randomInRange(0, 1);
						sprites[i].setSequenceIndex(particles[i][4]);
						particles[i][5] =
								(short) ImageLoader.randomInRange(-1, 1);
					} else {
						if (particles[i][2] > 320
								|| particles[i][1] < 0
								|| particles[i][1] > 240) {
							particles[i][0] = 0;
						} else {
							sprites[i].setPosition(particles[i][1], particles[i][2]);
							sprites[i].paint(graphics);
							sprites[i].nextFrame();
							particles[i][2] +=
													particles[i][3];
							particles[i][1] +=
															particles[i][5];
						}
					}
				}
				break;
			case 5:
				for (i = 0; i < particles.length; i++) {
					// Same as type 4, but the sprite sequence is chosen from 0 to 2.
					if (particles[i][0] == 0) {
						particles[i][0] =
								(short) ImageLoader.randomInRange( 1, 2);
						particles[i][1] =
								(short) ImageLoader.randomInRange(10, 230);
						particles[i][2] =
								(short) ImageLoader.randomInRange( -40, 0);
						particles[i][3] =
								(short) ImageLoader.randomInRange( 1, 2);
						particles[i][4] =
								(short) ImageLoader.randomInRange( 0, 2);
						sprites[i].setSequenceIndex(particles[i][4]);
						particles[i][5] =
								(short) ImageLoader.randomInRange( -1, 1);
					} else {
						if (particles[i][2] > 320
								|| particles[i][1] < 0
								|| particles[i][1] > 240) {
							particles[i][0] = 0;
						} else {
							sprites[i].setPosition(particles[i][1], particles[i][2]);
							sprites[i].paint(graphics);
							sprites[i].nextFrame();
							particles[i][2] +=
													particles[i][3];
							particles[i][1] +=
															particles[i][5];
						}
					}
				}
				break;
			default:
				break;
		}
	}

	public final void queueAttack() {
		this.attackQueued = true;
	}

	/**
	 * With chargeLevel at 0, consuming key 128 cancels the queued attack and holding key 16 adds
	 * chargeStep << 2; chargeStep is then always added. The first call therefore leaves 1, or 5
	 * with key 16 held, after which each call only clears attackQueued.
	 */
	public final void chargeAttack() {
		if (this.chargeLevel > 0) {
			this.attackQueued = false;
			return;
		}
		if (GameCanvas.consumeKey(128)) {
			this.attackQueued = false;
		} else if (GameCanvas.isKeyDown(16)) {
			this.chargeLevel = (short) (this.chargeLevel + (this.chargeStep << 2));
		}

		this.chargeLevel += this.chargeStep;
	}

	/**
	 * Mode 2 blinks: the counter draws nothing from 1 to 10, draws the rings from 11 to 21, then
	 * resets on 21, giving a 21-frame cycle.
	 */
	public final void drawBorder(Graphics graphics) {
		switch (this.flashMode) {
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240,
								320);
				break;
			case 2:
				++this.cutsceneTimer;
				if (this.cutsceneTimer > 10) {
					for (int i = 0; i < flashColors.length; ++i) {
						graphics.setColor(this.flashColors[i]);
						// Ring i covers pixels i to 239 - i horizontally and i to 319 - i
						// vertically.
						graphics.drawRect(i, i,
								239 - (i << 1),
								319 - (i << 1));
					}
				}

				if (this.cutsceneTimer > 20) {
					this.cutsceneTimer = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Must run before drawIntroText or the help overlay read typedChars.
	 */
	public final void prepareIntroText() {
		this.typedChars = this.introText.toCharArray();
	}

	/**
	 * Draws the first typedCount characters from y 120 and wraps when the next column would pass
	 * 210 px. With a 16 px character width, column 13 gives 10 + 208 = 218, so lines hold 13
	 * characters. Each call also counts one frame of the typing effect.
	 */
	private void drawIntroText(Graphics graphics) {
		graphics.setColor(0xffffff);
		int y = 0;
		int column = 0;

		for (int i = 0; i < this.typedCount; ++i) {
			graphics.drawChar(this.typedChars[i],
						15 + column * GameFont.cjkCharWidth, y
						+ 120,
						Graphics.TOP | Graphics.LEFT);
			++column;
			if (10 + column * GameFont.cjkCharWidth > 210) {
				column = 0;
				y += GameFont.fontHeight + 2;
			}
		}

		if (this.typedCount < this.typedChars.length) {
			++this.typeTimer;
			if (this.typeTimer % 3 == 0) {
				++this.typedCount;
			}
		}
	}

	/**
	 * Fills the row buffer with alpha << 24 | color and draws it with a scan length of 0, so every
	 * one of the height lines reuses the same row; width therefore must not exceed 240. Alpha 128
	 * with colour 0 gives a half-transparent black. The clip is restored to the full screen
	 * afterwards.
	 */
	public static void drawFade(Graphics graphics, int color, int alpha, int x,
							int y, int width, int height) {
		graphics.setClip(x, y, width, height);

		int i;
		for (i = 0; i < 240; ++i) {
			pixelBuffer[i] = alpha << 24 | color;
		}

		graphics.drawRGB(pixelBuffer, 0, 0, x, y, width, height, true);
		graphics.setClip(0, 0, 240,
								320);
	}
	
	private void renderCutscene(Graphics g) {
		if(this.showCutscene) {
			switch(GameScene.cutsceneType) {
				case 0:
					// The image is drawn at x = 240 - width + cutsceneTimer: timer 0 lines its
					// right edge up with the screen, and a growing timer pans it right until x
					// reaches 0.
					ScreenDraw.drawTransformed(g, this.cutsceneImage, 0, 240 - this.cutsceneImage.getWidth() + this.cutsceneTimer, 0, 0);
					switch(cutscenePhase) {
						case 0:
							// Step 0 slides the sprite left 2 px per frame until it passes the
							// screen centre.
							cutsceneSprite.x -= 2;

							if(cutsceneSprite.x < 120) {
								cutscenePhase = 1;
								cutsceneTimer = 0;
							}
							break;
						case 1:
							// Step 1 pans 2 px per frame until the image's left edge reaches 0,
							// then pins the timer to hold it there.
							cutsceneTimer += 2;

							if(240 - this.cutsceneImage.getWidth() + this.cutsceneTimer == 0) {
								cutsceneTimer = (short)(this.cutsceneImage.getWidth() - 240);
								cutscenePhase = 2;
							}
							break;
						case 2:
							phaseTimer++;

							if(phaseTimer > phaseLimit) {
								phaseTimer = 0;
								cutscenePhase = 3;
								// After the wait, the tank animation starts at the centre with a
								// frame delay of 3.
								tankSprite.setPosition(120, 160);
								tankSprite.setHidden(true);
								tankSprite.frameDelay = 3;
							}
							break;
						case 3:
							tankSprite.paint(g);
							tankSprite.nextFrame();

							// Each of the tank and flag animations plays once; reaching its last
							// frame starts the next step.
							if(tankSprite.isLastFrame()) {
								tankSprite.setHidden(false);
								flagSprite.setPosition(130, 240);
								flagSprite.setHidden(true);
								flagSprite.frameDelay = 2;
								cutscenePhase = 4;
							}
							break;
						case 4:
							flagSprite.paint(g);
							flagSprite.nextFrame();

							if(flagSprite.isLastFrame()) {
								flagSprite.setHidden(false);
								cutscenePhase = 5;
							}
							break;
						case 5:
							phaseTimer++;

							if(phaseTimer > 25) {
								phaseTimer = 0;
								cutscenePhase = 6;
							}
							break;
						case 6:
							// Step 6 drops every cutscene resource, returns to the map subState
							// and advances the script.
							cutsceneSprite = null;
							tankSprite = null;
							flagSprite = null;
							cutsceneImage = null;
							this.showCutscene = false;
							this.cutsceneTimer = 0;
							this.subState = 0;
							ScriptRunner.getInstance().advance();
							break;
						default:
							break;
					}

					if(this.cutsceneSprite != null && GameScene.cutscenePhase < 3) {
						this.cutsceneSprite.paint(g);
						this.cutsceneSprite.nextFrame();
					}

					if(GameScene.cutscenePhase < 3) {
						this.drawIntroText(g);
						// The sprite, typed text and this label are shown only during steps 0 to
						// 2.
						ScreenDraw.drawGlyphs(g, Assets.labels[65], 0, 216, 308, 0, 0, 0, 0, 0, false);
					}
					break;
				case 2:
					//paint result page
					ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
					if(this.resultImages != null) {
						// Result page images 0 and 1 form the frame, with image 1 drawn a second
						// time under transform 3.
						ScreenDraw.drawTransformed(g, this.resultImages[0], 0, 120, 210, 33);
						ScreenDraw.drawTransformed(g, this.resultImages[1], 0, 50, 110, 0);
						ScreenDraw.drawTransformed(g, this.resultImages[1], 3, 165, 110, 0);
						switch(resultPhase) {
							case 0:
								ScreenDraw.drawRegion(g, this.resultImages[2], 0, 0,
										53,26, 0,95, 110);
								ScreenDraw.drawTransformed(g, this.resultImages[3], 0, 120, 185, 33);
								break;
							case 1:
							case 2:
							case 3:
								// Phases 1 to 3 pick stacked strips 26 px tall in image 4 and 38
								// px tall in image 5; phase 2, for example, reads from y 26 and y
								// 38.
								ScreenDraw.drawRegion(g, this.resultImages[4], 0, (resultPhase - 1) * 26,
										62, 26, 0, 90, 108);
								ScreenDraw.drawRegion(g, this.resultImages[5], 0, (resultPhase - 1) * 38,
										112, 38, 0, 64, 145);
								break;
							case 4:
								// Phase 4 shows the second 26 px strip of image 2 and reads image
								// 5 from y 114.
								ScreenDraw.drawRegion(g, this.resultImages[2], 0, 26,
										53, 26, 0, 95, 110);
								ScreenDraw.drawRegion(g, this.resultImages[5], 0, (resultPhase - 1) * 38,
										112, 38, 0, 64, 145);
								break;
							default:
								break;
						}
					}

					// The result page stays for 46 frames, then its images are released and the
					// script advances.
					this.cutsceneTimer++;
					if (this.cutsceneTimer > 45) {
						this.showCutscene = false;//hide cutscene
						this.cutsceneTimer = 0;
						this.resultImages = null;//release image
						this.subState = 0;
						ScriptRunner.getInstance().advance();
					}
					break;
				case 3:
					// Type 3 centres the image on a black screen, holds it for 46 frames, then
					// releases it and advances the script.
					if(this.cutsceneImage != null) {
                        ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
						ScreenDraw.drawTransformed(g, this.cutsceneImage, 0, 120, 160 + this.cutsceneImage.getHeight() / 2, 33);
					}

					this.cutsceneTimer++;
					if(this.cutsceneTimer > 45) {
						this.showCutscene = false;//hide cutscene
						this.cutsceneTimer = 0;
						this.cutsceneImage = null;//release image
						this.subState = 0;
						ScriptRunner.getInstance().advance();
					}
					break;
				default:
					// Any other type draws the image at the origin for 46 frames, counted on
					// phaseTimer rather than cutsceneTimer.
					if(this.cutsceneImage != null) {//show animation
	                    ScreenDraw.drawTransformed(g, this.cutsceneImage, 0, 0, 0, 0);
	                }

	                this.phaseTimer++;
	                if(this.phaseTimer > 45) {
	                	phaseTimer = 0;
	                    this.showCutscene = false;//hide cutscene
	                    this.cutsceneImage = null;//release image
	                    this.subState = 0;
	                    ScriptRunner.getInstance().advance();
	                }
	                break;
			}
		}
	}
	
	/**
	 * Shows a full-screen framed panel with typedChars wrapped inside it and a two-character label
	 * in the bottom-right corner.
	 */
	private void renderHelpOverlay(Graphics g) {
		if(GameScene.showHelp) {
			ScreenDraw.fillRect(g, 925484, 0, 0, 240, 320);
			MessageDialog.getInstance().drawFrame(g, 0, 0, 240, 320);
			ScreenDraw.wrapText(g, 35, 60, this.typedChars, 0, 20, 170, 0xFFFFFF, 0);
			ScreenDraw.drawString(g, "返回", 240 - (GameFont.cjkCharWidth << 1) - 2, 320 - GameFont.fontHeight, 0, 0xF6EA08);
		}
	}
	
	/**
	 * Input and menu logic run inside rendering here: step 0 handles action 6, step 1 animates the
	 * slide, and step 2 handles the mission list while drawing it.
	 */
	private void renderMissionMenu(Graphics g) {
		if(GameScene.showMissionMenu) {
			switch(this.menuPhase) {
				case 0:
					GameScreen.getInstance().handleAction(6, 1);
					GameScreen.getInstance().drawPanel(g, 6);
					break;
				case 1:
					GameScreen.getInstance().updateSlide(6, 1);
					GameScreen.getInstance().drawPage(g, 6);
					break;
				case 2:
					GameScreen.getInstance().drawPanel(g, 6);
					GameScreen.getInstance().handleMission();
					GameScreen.getInstance().drawMissionMenu(g);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Plays cutsceneSprite on a black screen. Phase 0 ends on its last frame with frame delay 1;
	 * phase 1 uses delay 2 and ends on the third call that finds it on its last frame. Either way
	 * the sprite is dropped and the script advances.
	 */
	private void renderSpriteEffect(Graphics g) {
		if(GameScene.showSpriteEffect) {
			if(this.cutsceneSprite != null) {
				ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
				this.cutsceneSprite.paint(g);
				this.cutsceneSprite.nextFrame();
				switch(this.spriteEffectPhase) {
					case 0:
						this.cutsceneSprite.frameDelay = 1;
						if(this.cutsceneSprite.isLastFrame()) {
							GameScene.showSpriteEffect = false;
							this.cutsceneSprite = null;
							ScriptRunner.getInstance().advance();
						}
						break;
					case 1:
						this.cutsceneSprite.frameDelay = 2;
						if(this.cutsceneSprite.isLastFrame()) {
							this.cutsceneTimer++;

		                    if(this.cutsceneTimer > 2) {
		                        this.cutsceneTimer = 0;
		                        GameScene.showSpriteEffect = false;
		                        this.cutsceneSprite = null;
		                        ScriptRunner.getInstance().advance();
		                    }
						}
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Restarts the countdown from now, and sets both flags so render draws and checks it.
	 */
	public final void startTimer(short seconds) {
		GameScene.startTime = System.currentTimeMillis();
		this.countdown = seconds;
		this.timerState = 0;
		GameScene.timerActive = true;
		GameScene.timerRunning = true;
	}
	
	/**
	 * Clears both timer flags, returns to free roaming (which clears the HUD panel and battle
	 * display) and jumps the script to its end.
	 */
	private void endTimer() {
		GameScene.timerActive = false;
		GameScene.timerRunning = false;
		this.setState(1);
		this.timerState = 0;
		ScriptRunner.getInstance().jumpToEnd();
	}
}
