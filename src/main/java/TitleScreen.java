/*
 * Runs the startup sequence as a state machine that tick and render share. State 0 clears to
 * bgColor and state 1 shows the logo. State 5 loads resources one group per tick while showing a
 * percentage, and state 2 asks about music. State 6 slides the hero in, and state 3 waits for a
 * key before opening the main menu. reset loads the images that render draws, and activate drops
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements Scene {
    private int state;
    private static TitleScreen instance;
    public int animTick = 0;
    private Image bgImage;
    private Image logoImage;
    private Image cursorImage;
    public static Image[] frames;
    public static AnimatedSprite hero;
    /**
     * 0xFFFFFF as an RGB int, which is white; state 0 fills the screen with it.
     */
    public static int bgColor = 16777215;
    /**
     * When true, reset also loads the background picture drawn in state 0.
     */
    public static boolean useLayer1 = false;
    /**
     * Counts load steps in state 5, and render shows it as loadProgress * 10 percent.
     */
    private byte loadProgress;

    private TitleScreen() {
    }

    public static TitleScreen getInstance() {
        if(instance == null) {
            instance = new TitleScreen();
        }

        return instance;
    }

    /**
     * render skips null images, so until reset runs again states 0 and 1 show only their fill
     * colour.
     */
    public final void activate() {
        this.bgImage = null;
        this.logoImage = null;
        this.cursorImage = null;
    }

    /**
     * Each image loads only when absent, so calling reset again does not reload it.
     */
    public final void reset() {
        if(this.logoImage == null) {
            this.logoImage = ImageLoader.load("/l/l");
        }

        if(this.cursorImage == null) {
            this.cursorImage = ImageLoader.load("/l/c");
        }

        if(useLayer1 && this.bgImage == null) {
            this.bgImage = ImageLoader.load("/l/l1");
        }

    }

    public final void setState(int newState) {
        this.state = newState;
    }

    public final void render(Graphics g) {
        switch(this.state) {
        case 0:
            ScreenDraw.fillRect(g, bgColor, 0, 0, 240, 320);
            if(this.bgImage != null) {
                ScreenDraw.drawTransformed(g, this.bgImage, 0, 120, 160, 3);
            }
            break;
        case 1:
            ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
            if(this.logoImage != null) {
                ScreenDraw.drawTransformed(g, this.logoImage, 0, 120, 160, 3);
                ScreenDraw.drawTransformed(g, this.cursorImage, 0, 120, 315, 33);
            }
            break;
        default:
            break;
        case 2:
            ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
            ScreenDraw.drawString(g, "是否开启音乐", 120, 160, 65, 16776960);
            ScreenDraw.drawChoiceButtons(g, 6, 6);
            break;
        case 3:
            {
                paintHero(g);
                hero.nextFrame();
                hero.paint(g);
                // Blink the prompt every 16 ticks
                if((this.animTick >> 4) % 2 == 0) {
                    ScreenDraw.drawGlyphs(g, Assets.labels[81], 1, 120, 280, 33, 0, 0, 0, 0, false);
                }
            }
            break;
        case 5:
            ScreenDraw.fillRect(g, 0, 0, 0, 240, 320);
            g.setFont(GameFont.font);
            ScreenDraw.drawString(g, "星际征途-自由之翼", 120, 5, 17, 16776960);
            // A loadProgress of 3 shows as 30%.
            ScreenDraw.drawString(g, "加载中..." + this.loadProgress * 10 + "%", 110, 280, 0, 16777215);
            Hud.getInstance().paintLoading(g);
            break;
        case 6:
            paintHero(g);
            hero.nextFrame();
            hero.paint(g);
            ++this.animTick;
            // Slide the hero in from its start position until it reaches the centre
            hero.x = hero.originX - 6 * this.animTick * this.animTick;
            if(hero.x < 120) {
                GameScene.getInstance().setEffect((byte)3);
                hero.x = 120;
                hero.setSequence(0);
                hero.frameDelay = 3;
                // animTick is reset so that the blink counter in state 3 starts at zero.
                this.animTick = 0;
                this.state = 3;
            }
        }

    }

    /**
     * Draws nothing until frames is set; it draws particles only when the scene has a background.
     */
    public static void paintHero(Graphics g) {
        if(frames != null) {
            ScreenDraw.drawTransformed(g, frames[0], 0, 120, 320, 33);
            if(GameScene.getInstance().background != null) {
                GameScene.getInstance().drawParticles(g);
            }

            hero.nextFrame();
            hero.paint(g);
        }

    }

    public final void tick() {
        switch(this.state) {
        case 0:
            this.animTick += 40;
            // At 40 per tick, the count reaches 1500 after 38 ticks, which is how long each
            // picture stays.
            if(this.animTick >= 1500) {
                this.animTick = 0;
                ++this.state;
            }
            break;
        case 1:
            this.animTick += 40;
            if(this.animTick >= 1500) {
                this.animTick = 0;
                Hud.getInstance().reset();
                Hud.getInstance().show();
                this.state = 5;
            }
            break;
        case 2:
            // Key mask 144 sets the volume to 2 and mask 256 stops the player; both then start the
            // hero's entrance.
            if(GameCanvas.consumeKey(144)) {
                MusicPlayer.volume = 2;
                this.enterGameState();
            } else if(GameCanvas.consumeKey(256)) {
                MusicPlayer.stopPlayer();
                this.enterGameState();
            }
            break;
        case 3:
            {
                ++this.animTick;
                // animTick wraps within 0 to 31, so render shows the prompt for ticks 0 to 15 and
                // hides it for ticks 16 to 31.
                if(this.animTick > 31) {
                    this.animTick = 0;
                }

                if(GameCanvas.keyState != 0) {
                    GameCanvas.keyState = 0;
                    GameCanvas.getInstance().setScreen(MainMenuScreen.getInstance());
                }
            }
            break;
        case 5:
            {
                // Load one group of resources per tick
                switch(this.loadProgress) {
                case 1:
                    MainMenuScreen.getInstance();
                    MainMenuScreen.loadImages();
                    break;
                case 2:
                    if(ScriptRunner.instance == null) {
                        ScriptRunner.getInstance();
                        ScriptRunner.loadStringTables();
                    }
                    break;
                case 3:
                    Assets.getInstance().load();
                    break;
                case 4:
                    GameScreen.getInstance().loadImages();
                    break;
                case 6:
                    if(Assets.list == null) {
                        Assets.getInstance().init();
                    }
                    break;
                case 8:
                    Assets.update();
                    break;
                case 10:
                    this.loadProgress = 0;
                    this.state = 2;
                    break;
                default:
                    break;
                }

                ++this.loadProgress;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Places the hero at x 355, the origin that state 6 in render slides it from, then starts
     * track 0.
     */
    private void enterGameState() {
        hero.setSequence(1);
        hero.setPosition(355, 160);
        hero.setOrigin(355, 160);
        this.state = 6;
        MusicPlayer.playTrack(0);
    }
}
