/*
 * A map enemy that patrols by its spawn point, chases the selected squad unit after touching it,
 * walks home when outrun, and sits in a timed state after an encounter before restarting its
 * patrol. applyData must run after the sprite is placed, because it records the current x and y as
 * home. onUpdate runs the four-state machine held in state, while onTick only advances animation.
 * The paused flag stops both. The static reward and popup fields are shared by every instance and
 * keep the values from the latest contact.
 */
import javax.microedition.lcdui.Image;

public final class ChaserSprite extends AnimatedSprite {
    /**
     * Spawn position taken in applyData; states 2 and 3 steer or reset the sprite back to it.
     */
    private int               homeX;
    private int               homeY;
    /**
     * Number of 25-update steps that state 3 lasts; 15 gives 375 updates.
     */
    private byte              phaseLimit;
    /**
     * Patrol velocity from the record, restored whenever patrol restarts, because the periodic
     * flips change dx and dy.
     */
    private byte              startDx;
    private byte              startDy;
    private byte              dx;
    private byte              dy;
    /**
     * Updates between velocity reversals on each axis; 0 keeps that axis moving one way.
     */
    private byte              flipXPeriod;
    private byte              flipYPeriod;
    private byte              stepTimer;
    private byte              phaseCount;
    private byte              flipXCount;
    private byte              flipYCount;
    /**
     * 0 patrol, 1 chase, 2 return home, 3 timed wait.
     */
    public byte               state;
    public boolean            paused     = false;
    private byte              moveSpeed = 2;
    private int               distSq;
    public static int             moneyReward;
    public static int             popupX;
    public static int             popupY;

    public ChaserSprite(Image image, byte[][] partData, byte[][][] frames, byte[][] sequences) {
        super(image, partData, frames, sequences);
        kind = 4;
        frameDelay = 2;
    }

    /**
     * Record layout: data[2] script id, data[3] and data[4] patrol step, data[5] and data[6] flip
     * periods, so at least seven bytes are read.
     */
    public final void applyData(byte[] data) {
        homeX = x;
        homeY = y;
        scriptId = data[2];
        dx = data[3];
        startDx = data[3];
        dy = data[4];
        startDy = data[4];
        flipXPeriod = data[5];
        flipYPeriod = data[6];
        phaseLimit = 15;
        stepSize = 2;
        boundBottom = 32;
        boundTop = -32;
        boundLeft = -32;
        boundRight = 32;
        offsetX = 0;
        hitLeft = -8;
        hitTop = -16;
        hitRight = 8;
        areaBottom = 0;
        areaLeft = -15;
        areaRight = 15;
        areaTop = -30;
    }

    public final void onUpdate() {
        if (paused) {
            return;
        }
        switch (state) {
        case 0: {
            // The counter is checked before it is incremented. With period 3 the first reversal
            // comes on the fourth update, and every third update after that.
            if (flipXPeriod != 0) {
                if (flipXCount >= flipXPeriod) {
                    dx = (byte)-dx;
                    flipXCount = 0;
                }
                flipXCount++;
            }
            if (flipYPeriod != 0) {
                if (flipYCount >= flipYPeriod) {
                    dy = (byte)-dy;
                    flipYCount = 0;
                }
                flipYCount++;
            }
            translate(dx, dy);
            // Contact only counts while Squad.moving is false.
            if (!Squad.moving && 
                collidesWith(x, y, Squad.units[Squad.selectedIndex])) {
            	// Contact while the squad rides the heavy tank opens scene state 9 at the unit's screen
            	// position instead of starting a chase.
            	if(Squad.heavyTank)
                {
            		state = 3;
                    stepTimer = 0;
                    phaseCount = 0;
                    setHidden(false);
                    // Reward and popup position go into the shared static fields; the popup uses
                    // screen coordinates, which are the unit's world position minus the camera.
                    moneyReward = ImageLoader.randomInRange(1,3);
                    popupX = Squad.units[Squad.selectedIndex].x-GameScene.cameraX;
                    popupY = Squad.units[Squad.selectedIndex].y-GameScene.cameraY;
                    GameScene.getInstance().setState(9);
                }
            	else
            		state = 1;
            }
        }
        break;

        case 1: {
            // Each axis moves moveSpeed pixels toward the unit. An equal coordinate steps
            // positive, so once aligned the chaser swings back and forth around the unit's line.
            if (x > Squad.units[Squad.selectedIndex].x) {
                x -= moveSpeed;
            } else {
                x += moveSpeed;
            }
            if (y > Squad.units[Squad.selectedIndex].y) {
                y -= moveSpeed;
            } else {
                y += moveSpeed;
            }
            distSq = 
            	      ImageLoader.square(x - Squad.units[Squad.selectedIndex].x) +
            	      ImageLoader.square(y - Squad.units[Squad.selectedIndex].y);
            // Squared distance avoids a square root: over 1600 (40 pixels) the chase is given up,
            // and under 400 (20 pixels) the encounter starts. An offset of 30,30 gives 1800 and
            // ends the chase; 12,15 gives 369 and triggers.
            if (distSq > 1600) {
                state = 2;
                return;
            }
            if (distSq < 400) {
            	// The HUD is given this sprite's script id as the encounter.
            	Hud.getInstance().encounterId = scriptId;
            	GameScene.getInstance().openHud();
                GameScene.getInstance().showOverlay = false;
                state = 3;
                setHidden(false);
                stepTimer = 0;
                phaseCount = 0;
                if (GameScene.showMissionMenu) {
                    GameScene.showUnitPanel = false;
                    GameScreen.getInstance().missionState = 0;
                    GameScreen.getInstance().setSlideMode(1);
                    GameScene.getInstance().menuPhase = 1;
                }
            }
        }
        break;

        case 2: {
            // Walks home one pixel per axis, half the chase speed of 2.
            if (x > homeX) {
                x--;
            } else {
                x++;
            }
            if (y > homeY) {
                y--;
            } else {
                y++;
            }
            // Within 10 pixels (squared distance under 100) the sprite snaps home, and patrol
            // restarts with cleared counters and the original velocity.
            if (ImageLoader.square(x - homeX) + 
                ImageLoader.square(y - homeY) < 100) {
                x = homeX;
                y = homeY;
                state = 0;
                flipXCount = 0;
                flipYCount = 0;
                dx = startDx;
                dy = startDy;
            }
            // Touching the first squad unit while heading home resumes the chase. The test runs
            // after the snap, so it also applies on the update that reached home.
            if (collidesWith(x, y, Squad.units[Squad.squadIds[0]])) {
                state = 1;
            }
        }
        break;

        case 3: {
            stepTimer++;
            // One phase passes every 25 updates. After phaseLimit phases the sprite is put back
            // home, setHidden(true) is called and patrol restarts.
            if (stepTimer == 25) {
                stepTimer = 0;
                phaseCount++;
                if (phaseCount == phaseLimit) {
                    state = 0;
                    setPosition(homeX, homeY);
                    flipXCount = 0;
                    flipYCount = 0;
                    dx = startDx;
                    dy = startDy;
                    setHidden(true);
                }
            }
        }
        break;
        }
    }

    /**
     * Advances one animation frame per tick unless paused.
     */
    public final void onTick() {
        if (paused) {
            return;
        }
        nextFrame();
    }
}
