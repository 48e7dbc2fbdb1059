/*
 * Keeps the player's squad as a singleton: the member ids in squadIds that index the three units,
 * credits, item and equipment count lists, per-unit health, levels, experience and warning states,
 * and the armor, attack and recovery bonuses. Each frame, update reads keys, moves the leader,
 * writes the leader's positions into a ring buffer that followers replay through cursors laid out
 * by rebuildPaths, and scans visible sprites for overlaps that set partner and secondary. setMode
 * starts a two-phase animation that render advances frame by frame, entering heavy-tank mode at
 * the end of mode 0 and leaving it through finishMove at the end of mode 1. spawnSquad swaps each
 * member's board sprite and restoreSprites puts the saved ones back, so the two calls must
 * alternate. The stat methods read Assets.statTable rows, using row unit + 3 once a unit is
 * upgraded, and add per-level growth and bonuses.
 */
import javax.microedition.lcdui.Graphics;

public final class Squad {
    /**
     * Created on the first getInstance call; the constructor runs reset, so the starting lists
     * exist from then on.
     */
    private static Squad instance;

    /**
     * Fixed at three actors, so every squad id and every unit argument to the stat methods must be
     * 0, 1 or 2.
     */
    public static MovingActor[] units = new MovingActor[3];
    /**
     * One label per unit, in the same order as units.
     */
    public static String[] unitLabels = {"\u8fbe\u4f26", "\u8389\u8428", "\u7ef4\u62c9"};

    /**
     * Set when the mode-0 transition finishes in render and cleared by finishMove; while it is set
     * the members' board slots hold heavy-tank sprite copies.
     */
    public static boolean heavyTank;
    /**
     * addCredits changes this with no upper or lower limit.
     */
    public static int credits = 1000;
    /**
     * Index into units of the unit the keys control; setSquad sets it to the first id, which is
     * also the trail leader.
     */
    public static int selectedIndex;
    /**
     * Member ids in trail order: position 0 leads and writes the position history, later positions
     * follow further behind.
     */
    public static byte[] squadIds;
    /**
     * One position per member in history: cursors[0] is where the leader writes next, the others
     * are where each follower reads next.
     */
    private int[] cursors;
    /**
     * Ring buffer of {x, y, sequenceIndex} rows, sized and filled by rebuildPaths.
     */
    private int[][] history;
    private boolean dirty = false;
    /**
     * True while a setMode transition is playing; update then skips all facing, movement and
     * interaction input.
     */
    public static boolean moving;
    /**
     * Which transition render plays: 0 enters heavy-tank mode, 1 leaves it; any other value makes
     * render draw nothing.
     */
    private static byte mode;
    /**
     * Step inside the current transition, reset to 0 by setMode and advanced to 1 by render.
     */
    private static byte phase;
    /**
     * Loaded in reset and reused by both transitions as the single sprite drawn above the leader.
     */
    public static AnimatedSprite banner;
    /**
     * Loaded on first entry into heavy-tank mode and cleared again by finishMove outside formation
     * mode.
     */
    public static AnimatedSprite heavyTankSprite;
    /**
     * Per-member copies of banner made by setMode(0); the mode-1 transition in render reuses them,
     * so they exist only after a mode-0 start.
     */
    public AnimatedSprite[] sprites;
    /**
     * Toggled by key in update; refresh then swaps the slot sprites in or restores them.
     */
    public static boolean formationMode = false;

    /**
     * Cached sprites per squad position, built by loadGradeSprites; setting it to null forces the
     * next load to read the resources again.
     */
    private static AnimatedSprite[] gradeSprites;
    /**
     * Board sprites that spawnSquad replaced, by squad position, for restoreSprites to put back.
     */
    private static AnimatedSprite[] savedSprites;
    /**
     * Assets.sprites index of each member's board slot, filled by spawnSquad and read by every
     * later slot update.
     */
    private static int[] slotIndices;

    /**
     * Rows of {type, count}; a count of 0 marks a slot that addEquipment may reuse.
     */
    public static short[][] equipCounts;
    /**
     * Rows of {type, count} for items, handled the same way as equipCounts by addItem and
     * consumeItem.
     */
    public static short[][] itemCounts;
    /**
     * 20 entries after reset, written by setSlotState; countActive counts those equal to 2.
     */
    public byte[] slotStates;
    /**
     * Last result of countActive.
     */
    public static byte activeCount;

    /**
     * Added to stat 9 of category 0 in the stat methods; setBonuses also shifts members' health by
     * its change.
     */
    public static short armorBonus;
    /**
     * Added to stat 2 of categories 1 to 3 in the stat methods.
     */
    public static short attackBonus;
    /**
     * Added to stat 4 of category 5 in the stat methods.
     */
    public static short recoveryBonus;

    /**
     * Current health per unit, kept between 0 and getMaxStat(unit, 0, 9) by heal.
     */
    public static short[] health;
    public static int tier;
    public static int timer;
    public static short rank;
    /**
     * Level per unit and category, indexed [unit][category] over 3 by 7 entries; 1 after initStats
     * or upgrade.
     */
    public static short[][] levels;
    /**
     * Experience per unit and category; adjustExperience caps it at getMaxStat(unit, category, 3)
     * and floors it at 0.
     */
    public static short[][] experience;
    /**
     * Warning state per unit and category: 0 normal, 1 low and not yet reported, 2 low and
     * reported, 3 empty after having been reported low.
     */
    public static byte[][] states;
    /**
     * Rebuilt on each collectStates call: 1 marks a newly low entry, 2 an empty one.
     */
    public static byte[][] pendingStates;
    /**
     * Once true for a unit, every stat lookup for it uses statTable row unit + 3 instead of row
     * unit.
     */
    public static boolean[] upgraded = new boolean[3];

    /**
     * Scratch value shared by addItem and addEquipment; it ends at length - 1 when the list has no
     * empty slot, which is what triggers growth.
     */
    private int ringIndex;
    /**
     * Scratch index used only while consumeItem shifts an emptied row.
     */
    private short nextIndex;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private Squad() {
        reset();
    }

    /**
     * Starting state: one unit (id 0), fresh item and equipment lists of 7 empty slots, a few
     * starting entries, and 20 cleared slot states. Because addEquipment and addItem reuse
     * slots and grow the lists, these lists must be created before those calls.
     */
    public final void reset() {
        squadIds = new byte[]{0};
        // Loaded before the lists are built, so every later transition finds banner in place.
        banner = MenuLoader.load("/n/108");
        itemCounts = new short[7][2];
        equipCounts = new short[7][2];
        // Each of these types is new, so the three calls fill rows 0, 1 and 2 in call order and
        // the item call fills row 0 of itemCounts.
        addEquipment(0, 30);
        addEquipment(6, 40);
        addEquipment(9, 4);
        addItem(0, 6);
        slotStates = new byte[20];
        // Clears the scene's timer and scroll flags so a reset squad starts with them off.
        GameScene.timerActive = false;
        GameScene.timerRunning = false;
        GameScene.scrolling = false;
    }

    /**
     * Not called again by later calls, so reset runs once here and otherwise only when called
     * directly.
     */
    public static Squad getInstance() {
        if (instance == null) {
            instance = new Squad();
        }
        return instance;
    }

    /**
     * A negative amount lowers credits; nothing stops them going below zero or overflowing int.
     */
    public static void addCredits(int amount) {
        credits += amount;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to it change the squad; an
     * empty array throws at ids[0].
     */
    public final void setSquad(byte[] ids) {
        selectedIndex = ids[0];
        squadIds = ids;
        // Moves every follower onto the new leader and resets the trail, since old cursors would
        // not match the new length.
        rebuildPaths();
    }

    /**
     * Does nothing if a unit whose scriptId equals the argument is already in the squad, so
     * repeated calls never add duplicates. The new id goes at the end, making it the last
     * follower.
     */
    public final void addUnit(int unit) {
        // Compares scriptId, not the id stored in squadIds, so the check depends on each unit's
        // scriptId.
        for (int j = 0; j < squadIds.length; j++) {
            if (units[squadIds[j]].scriptId == unit) {
                return;
            }
        }
        // In heavy-tank or formation mode the board slots hold swapped sprites; they are put
        // back for the old squad and swapped again for the grown one.
        boolean swapped = heavyTank || formationMode;
        if (swapped) {
            restoreSprites();
        }
        // Arrays cannot grow in place, so the members are copied into a new array one longer.
        byte[] grown = new byte[squadIds.length + 1];
        for (int j = 0; j < squadIds.length; j++) {
            grown[j] = squadIds[j];
        }
        squadIds = null;
        squadIds = grown;
        // squadIds already points to the grown array, so this writes the last slot of the new
        // array: the unit whose sprite key is the argument (key -2 is unit 0).
        grown[squadIds.length - 1] = (byte) (-unit - 2);
        // The new length needs a new history size and cursor layout; without this the follower
        // loop in update would run over the old cursors.
        rebuildPaths();
        if (swapped) {
            // The cached grade sprites have the old length; spawnSquad indexes them by the new
            // length, so the cache is cleared to make it reload.
            gradeSprites = null;
            spawnSquad();
        }
    }

    /**
     * Expects exactly one member with that scriptId: with none, the copy runs past the end of kept
     * and throws. It does not call rebuildPaths or change selectedIndex, so the caller must
     * rebuild the trail before the next update, whose follower loop runs over cursors.length.
     */
    public static void removeUnit(int unit) {
        byte[] kept = new byte[squadIds.length - 1];
        int j = 0;
        for (byte i = 0; i < squadIds.length; i++) {
            if (units[squadIds[i]].scriptId != unit) {
                kept[j] = squadIds[i];
                j++;
            }
        }
        squadIds = null;
        squadIds = kept;
    }

    /**
     * Handles one frame: open overlays take the keys first in a fixed order (help, mission menu,
     * unit panel), then squad input runs; the trail step and the overlap scan below the chain run
     * every frame, even while an overlay is open.
     */
    public final void update() {
        if (GameScene.showHelp) {
            // While help shows, only this key is acted on; it just closes the help.
            if (GameCanvas.consumeKey(320)) {
                GameScene.showHelp = false;
            }
        } else if (GameScene.showMissionMenu) {
            // This key leaves the mission menu, resets the mission screen and hides the unit
            // panel.
            if (GameCanvas.consumeKey(288)) {
                GameScene.showUnitPanel = false;
                GameScreen.getInstance().missionState = 0;
                GameScreen.getInstance().setSlideMode(1);
                GameScene.getInstance().menuPhase = 1;
            }
        } else if (GameScene.showUnitPanel) {
            // Either of two keys closes the unit panel.
            if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
                GameScene.showUnitPanel = false;
            }
        } else if (GameCanvas.consumeKey(128)) {
            // With no overlay open, this key hands control to scene state 2 and skips the rest of
            // the input for this frame.
            GameScene.getInstance().setState(2);
        } else {
            // The toggle and the mission-menu key are else-if, so only one of them is taken in a
            // frame.
            if (GameCanvas.consumeKey(4096)) {
                // Formation mode cannot be toggled in heavy-tank mode, because the slot sprites
                // then belong to the heavy tank.
                if (!heavyTank) {
                    formationMode = !formationMode;
                    refresh();
                }
            } else if (GameCanvas.consumeKey(32)) {
                GameScene.showMissionMenu = true;
                GameScreen.getInstance().choice = 0;
                GameScreen.getInstance().setActionStep(0);
                GameScreen.getInstance().setActivePanel(3, 0);
                GameScreen.getInstance().missionPanels[1].setHidden(false);
                GameScreen.getInstance().setPanelPosition(120, 104);
            }
            // A separate if, so in the same frame as a toggle or a mission-menu open this key can
            // still start the SMS sequence; when it does, movement input is skipped.
            if (GameCanvas.consumeKey(256)) {
                SmsGame.getInstance();
                SmsGame.initSequence();
                SmsGame.getInstance().start(SmsGame.menuSequence, 0);
                SmsGame.getInstance().setState(10);
                GameScene.getInstance().setState(7);
            } else {
                // During a transition the squad ignores movement, interaction and mode keys until
                // render clears moving.
                if (!moving) {
                    for (int i = 0; i < squadIds.length; i++) {
                        // In heavy-tank mode each slot sprite's sequence 4, 5, 6 or 7 becomes 0,
                        // 1, 2 or 3 (6 becomes 2); any other sequence is left alone.
                        if (heavyTank) {
                            units[squadIds[i]].faceForward(4);
                            switch (Assets.getInstance().sprites[slotIndices[i]].sequenceIndex) {
                                case 4:
                                    Assets.getInstance().sprites[slotIndices[i]].setSequenceIndex(0);
                                    break;
                                case 5:
                                    Assets.getInstance().sprites[slotIndices[i]].setSequenceIndex(1);
                                    break;
                                case 6:
                                    Assets.getInstance().sprites[slotIndices[i]].setSequenceIndex(2);
                                    break;
                                case 7:
                                    Assets.getInstance().sprites[slotIndices[i]].setSequenceIndex(3);
                                    break;
                            }
                        } else if (formationMode) {
                            units[squadIds[i]].faceForward(4);
                            // gradeSprites can be null after restoreSprites or upgrade cleared it,
                            // so the remap is skipped until it is loaded again.
                            if (gradeSprites != null) {
                                switch (gradeSprites[i].sequenceIndex) {
                                    case 4:
                                        gradeSprites[i].setSequenceIndex(0);
                                        break;
                                    case 5:
                                        gradeSprites[i].setSequenceIndex(1);
                                        break;
                                    case 6:
                                        gradeSprites[i].setSequenceIndex(2);
                                        break;
                                    case 7:
                                        gradeSprites[i].setSequenceIndex(3);
                                        break;
                                }
                            }
                        } else {
                            units[squadIds[i]].faceForward(4);
                            // Idle members in plain mode get a frame delay of 3, while the trail
                            // step below sets 2 and 1 when the leader moves.
                            units[squadIds[i]].frameDelay = 3;
                        }
                    }
                    // Directions are checked in the fixed order 8, 4, 2, 1, so only the first held
                    // key moves the leader; each maps to direction 0 to 3 in selectPose(5, d).
                    if (GameCanvas.isKeyDown(8)) {
                        units[selectedIndex].selectPose(5, 0);
                        units[selectedIndex].resolveMovement();
                    } else if (GameCanvas.isKeyDown(4)) {
                        units[selectedIndex].selectPose(5, 1);
                        units[selectedIndex].resolveMovement();
                    } else if (GameCanvas.isKeyDown(2)) {
                        units[selectedIndex].selectPose(5, 2);
                        units[selectedIndex].resolveMovement();
                    } else if (GameCanvas.isKeyDown(1)) {
                        units[selectedIndex].selectPose(5, 3);
                        units[selectedIndex].resolveMovement();
                    } else if (GameCanvas.consumeKey(16)) {
                        if (units[selectedIndex].partner != null && !units[selectedIndex].partner.hidden) {
                            // A flipped partner starts its trigger script; a stopped one hands out
                            // its reward once per scriptId.
                            if (units[selectedIndex].partner.flipped) {
                                ScriptRunner.getInstance().gotoTrigger(units[selectedIndex].partner.scriptId);
                            } else if (units[selectedIndex].partner.stopped) {
                                // The partner's scriptId indexes both Assets.shown and
                                // Assets.dialogData.
                                byte id = units[selectedIndex].partner.scriptId;
                                if (!Assets.shown[id]) {
                                    ((Walker) units[selectedIndex].partner).setSequence(2);
                                    // The first column of dialogData picks the reward kind: 0 adds
                                    // equipment, 1 adds an item, 2 adds credits. Columns 1
                                    // and 2 hold the type and the amount.
                                    switch (Assets.dialogData[id][0]) {
                                        case 0:
                                            MessageDialog.getInstance().setChoice(2, 55, 2, Assets.dialogData[id][1], Assets.dialogData[id][2]);
                                            addEquipment(Assets.dialogData[id][1], Assets.dialogData[id][2]);
                                            break;
                                        case 1:
                                            MessageDialog.getInstance().setChoice(2, 54, 1, Assets.dialogData[id][1], Assets.dialogData[id][2]);
                                            addItem(Assets.dialogData[id][1], Assets.dialogData[id][2]);
                                            break;
                                        case 2: {
                                            MessageDialog.getInstance().setChoice(1, 53, 0, 0, Assets.dialogData[id][2]);
                                            Squad.getInstance();
                                            addCredits(Assets.dialogData[id][2]);
                                            break;
                                        }
                                    }
                                    // Set after any reward kind, even one outside 0 to 2, so the
                                    // same id never rewards twice.
                                    Assets.shown[id] = true;
                                }
                            }
                        }
                    } else if (GameCanvas.consumeKey(64)) {
                        if (heavyTank) {
                            setMode(1);
                        } else if (SmsGame.sendCounts[6] < 0) {
                            setMode(0);
                        } else {
                            GameScene.showHelp = true;
                            GameScene.getInstance().typedChars = GameScene.helpText.toCharArray();
                        }
                    }
                }
            }
        }
        // The trail advances only on frames where the leader did not hit a wall and its row is 5;
        // otherwise followers stay where they are.
        if (!units[selectedIndex].hitWall && units[selectedIndex].row == 5) {
            // Runs over all three units, not just squad members, and uses the unit index: unit 0
            // gets 2 and the others 1.
            for (int i = 0; i < units.length; i++) {
                if (i == 0) {
                    units[i].frameDelay = 2;
                } else {
                    units[i].frameDelay = 1;
                }
            }
            // The leader's positions go into a ring buffer; followers replay them with a delay.
            history[cursors[0]][0] = units[squadIds[0]].x;
            history[cursors[0]][1] = units[squadIds[0]].y;
            history[cursors[0]][2] = units[squadIds[0]].sequenceIndex;
            // Wraps at the history length; with 3 members history has 17 rows, so the write cursor
            // goes 0, 1, …, 16, 0.
            cursors[0] = ++cursors[0] >= history.length ? 0 : cursors[0];
            // Iterates over cursors rather than squadIds, so it depends on rebuildPaths having run
            // after the last change to squadIds.
            for (int i = 1; i < cursors.length; i++) {
                units[squadIds[i]].x = history[cursors[i]][0];
                units[squadIds[i]].y = history[cursors[i]][1];
                units[squadIds[i]].setSequenceIndex(history[cursors[i]][2]);
                cursors[i] = ++cursors[i] >= history.length ? 0 : cursors[i];
            }
            // Swapped slot sprites do not follow the units on their own, so their position and
            // sequence are copied from each unit; this needs slotIndices from spawnSquad.
            if (formationMode || heavyTank) {
                for (int i = 0; i < squadIds.length; i++) {
                    Assets.getInstance().sprites[slotIndices[i]].x = units[squadIds[i]].x;
                    Assets.getInstance().sprites[slotIndices[i]].y = units[squadIds[i]].y;
                    Assets.getInstance().sprites[slotIndices[i]].sequenceIndex = units[squadIds[i]].sequenceIndex;
                }
            }
        }
        // The leader's frame is advanced before its box is tested, so the scan uses this frame's
        // position.
        MovingActor hitter = units[selectedIndex];
        hitter.nextFrame();
        int selX = hitter.x;
        int selY = hitter.y;
        GameScene scene = GameScene.getInstance();
        Assets assets = Assets.getInstance();
        // Cleared first so that a sprite the leader has left stops counting; only this frame's
        // overlaps set them again.
        hitter.partner = null;
        hitter.secondary = null;
        boolean hitFound = false;
        // When several sprites overlap, the last one in visibleIndices order wins, since each
        // match overwrites the field.
        for (int i = 0; i < scene.visibleCount; i++) {
            boolean matched;
            switch (assets.sprites[scene.visibleIndices[i]].kind) {
                case 8:
                case 32:
                    if (!assets.sprites[scene.visibleIndices[i]].hidden) {
                        AnimatedSprite target = assets.sprites[scene.visibleIndices[i]];
                        // Boxes are offsets added to each sprite's position, and the comparisons
                        // are strict, so boxes that only touch edges do not match; for example a
                        // top offset of -10 at y 100 puts the leader's top edge at 90.
                        matched = hitter.boundTop + selY < target.boundBottom + target.y && hitter.boundBottom + selY > target.boundTop + target.y && hitter.boundLeft + selX < target.boundRight + target.x && hitter.boundRight + selX > target.boundLeft + target.x;
                        if (matched) {
                            hitter.partner = assets.sprites[scene.visibleIndices[i]];
                            hitFound = true;
                        }
                    }
                    break;
                // Kind-64 sprites are tested whether hidden or not, unlike kinds 8 and 32.
                case 64: {
                    AnimatedSprite target = assets.sprites[scene.visibleIndices[i]];
                    // Kind-64 sprites use their area box (areaTop, areaLeft, areaRight and
                    // areaBottom) in place of the bound fields.
                    matched = hitter.boundTop + selY < target.areaBottom + target.y && hitter.boundBottom + selY > target.areaTop + target.y && hitter.boundLeft + selX < target.areaRight + target.x && hitter.boundRight + selX > target.areaLeft + target.x;
                    if (matched) {
                        hitter.secondary = assets.sprites[scene.visibleIndices[i]];
                        hitFound = true;
                    }
                    break;
                }
            }
        }
        if (hitFound) {
            if (units[selectedIndex].secondary != null) {
                // Called on every frame the overlap lasts, not only on the first.
                ScriptRunner.getInstance().gotoLabel(units[selectedIndex].secondary.scriptId);
            }
            if (units[selectedIndex].partner != null) {
                if (units[selectedIndex].partner.stopped) {
                    // The stopped-partner title shows only while no overlay is open; the early
                    // return is the end of update either way.
                    if (!GameScene.getInstance().showOverlay) {
                        MessageDialog.getInstance().setTitle("\u5b9d\u7bb1".toCharArray(), 10);
                        return;
                    }
                } else if (units[selectedIndex].partner.flipped && !GameScene.getInstance().showOverlay && units[selectedIndex].partner.scriptId > 0) {
                    // scriptId is 1-based here; 0 is excluded, so the label index never goes
                    // negative.
                    MessageDialog.getInstance().setTitle(ScriptRunner.stringTable[units[selectedIndex].partner.scriptId - 1].toCharArray(), 10);
                }
            }
        }
    }

    /**
     * Resets the trail: followers move onto the leader and the whole history is filled with the
     * leader's current state, so they stand still until the leader moves away.
     */
    public final void rebuildPaths() {
        cursors = new int[squadIds.length];
        cursors[0] = 0;
        for (int i = 1; i < squadIds.length; i++) {
            units[squadIds[i]].setHidden(true);
            // Follower i starts 8 × (n - i - 1) + 1 ahead of the write cursor in a ring of 8 × (n
            // - 1) + 1 rows, which makes it replay the leader's state 8 × i steps late. For n = 3:
            // 17 rows, cursors {0, 9, 1}, so member 1 lags 8 steps and member 2 lags 16.
            cursors[i] = 8 * (squadIds.length - i - 1) + 1;
            units[squadIds[i]].x = units[squadIds[0]].x;
            units[squadIds[i]].y = units[squadIds[0]].y;
            units[squadIds[i]].sequenceIndex = units[squadIds[0]].sequenceIndex;
        }
        // Subtraction binds tighter than shift, so this is (n - 1) × 8 + 1 rows; a one-member
        // squad gets a single row and no followers.
        history = new int[(squadIds.length - 1 << 3) + 1][3];
        for (int i = 0; i < history.length; i++) {
            history[i][0] = units[squadIds[0]].x;
            history[i][1] = units[squadIds[0]].y;
            history[i][2] = units[squadIds[0]].sequenceIndex;
        }
    }

    /**
     * The mode is stored before the switch, so any value is kept, but only 0 and 1 start a
     * transition.
     */
    public final void setMode(int newMode) {
        switch (mode = (byte) newMode) {
            case 0:
                // In formation mode the swapped slot sprites are shown; otherwise the units
                // themselves.
                if (formationMode) {
                    for (int j = 0; j < squadIds.length; j++) {
                        Assets.getInstance().sprites[slotIndices[j]].setHidden(false);
                    }
                } else {
                    for (int j = 0; j < squadIds.length; j++) {
                        units[squadIds[j]].setHidden(false);
                    }
                }
                // A fresh copy of banner per member so each can animate on its own above that
                // member.
                sprites = new AnimatedSprite[squadIds.length];
                for (int j = 0; j < sprites.length; j++) {
                    sprites[j] = AnimatedSprite.createSprite(banner);
                }
                for (int j = 0; j < squadIds.length; j++) {
                    sprites[j].setSequence(0);
                    sprites[j].frameDelay = 2;
                    // Placed 130 pixels above each member; a member at y 200 gets its sprite at y
                    // 70.
                    sprites[j].setPosition(units[squadIds[j]].x, units[squadIds[j]].y - 130);
                    sprites[j].setHidden(true);
                }
                phase = 0;
                moving = true;
                return;
            case 1:
                for (int j = 0; j < squadIds.length; j++) {
                    Assets.getInstance().sprites[slotIndices[j]].setHidden(false);
                }
                // Leaving uses the shared banner alone above the leader; the per-member sprites
                // from the last entry are reused in render's second phase.
                banner.setSequence(0);
                banner.frameDelay = 2;
                banner.setPosition(units[selectedIndex].x, units[selectedIndex].y - 130);
                moving = true;
                phase = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the transition chosen by setMode while drawing it, so a transition only progresses
     * on frames where this is called.
     */
    public final void render(Graphics graphics) {
        transition: switch (mode) {
            case 0:
                switch (phase) {
                    case 0:
                        for (int i = 0; i < sprites.length; i++) {
                            sprites[i].paint(graphics);
                            sprites[i].nextFrame();
                        }
                        // The phase change is timed by the first member's sprite; the others are
                        // assumed to be on the same frame.
                        if (sprites[0].isLastFrame()) {
                            phase = 1;
                            // Sequence 1 of banner plays in phase 1, started above the leader.
                            banner.setSequence(1);
                            banner.frameDelay = 2;
                            banner.setPosition(units[selectedIndex].x, units[selectedIndex].y - 130);
                            banner.setHidden(true);
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i].setHidden(false);
                            }
                            break transition;
                        }
                        break;
                    case 1:
                        banner.paint(graphics);
                        banner.nextFrame();
                        if (banner.isLastFrame()) {
                            // When this phase ends, heavyTank is set and moving is cleared. In
                            // formation mode the slot sprites are rebuilt from heavyTankSprite;
                            // otherwise spawnSquad does it.
                            banner.setHidden(false);
                            // Heavy-tank mode takes effect only when the banner's last frame is
                            // reached, not when setMode was called.
                            heavyTank = true;
                            if (heavyTankSprite == null) {
                                heavyTankSprite = MenuLoader.load("/n/109");
                            }
                            moving = false;
                            if (formationMode) {
                                for (int i = 0; i < squadIds.length; i++) {
                                    Assets.getInstance().sprites[slotIndices[i]] = AnimatedSprite.createSprite(heavyTankSprite);
                                    Assets.getInstance().sprites[slotIndices[i]].sequenceIndex = units[squadIds[i]].sequenceIndex;
                                    Assets.getInstance().sprites[slotIndices[i]].x = units[squadIds[i]].x;
                                    Assets.getInstance().sprites[slotIndices[i]].y = units[squadIds[i]].y;
                                    if (i > 0) {
                                        Assets.getInstance().sprites[slotIndices[i]].setHidden(false);
                                    }
                                }
                                units[selectedIndex].updateSpeed();
                                // In formation mode the slots were already swapped by spawnSquad,
                                // so calling it again here would save the swapped sprites as the
                                // originals; the labeled break skips it.
                                break transition;
                            }
                            // With heavyTank now true, spawnSquad fills every slot with a
                            // heavy-tank copy.
                            spawnSquad();
                        }
                        break;
                }
                return;
            case 1:
                switch (phase) {
                    case 0:
                        // Called on every frame of this phase, so followers are held on the leader
                        // while the banner plays.
                        rebuildPaths();
                        banner.paint(graphics);
                        banner.nextFrame();
                        if (banner.isLastFrame()) {
                            banner.setHidden(false);
                            // After the banner, each member's sprite switches to sequence 1 above
                            // that member for the second phase.
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i].setSequence(1);
                                sprites[i].frameDelay = 2;
                                sprites[i].setPosition(units[squadIds[i]].x, units[squadIds[i]].y - 130);
                                sprites[i].setHidden(true);
                                phase = 1;
                            }
                            return;
                        }
                        break;
                    case 1:
                        for (int i = 0; i < sprites.length; i++) {
                            sprites[i].paint(graphics);
                            sprites[i].nextFrame();
                        }
                        if (sprites[0].isLastFrame()) {
                            for (int i = 0; i < sprites.length; i++) {
                                sprites[i].setHidden(false);
                            }
                            // Clears moving and heavyTank and puts back the board sprites.
                            finishMove();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Leaves heavy-tank mode. In formation mode the slot sprites go back to fresh copies of the
     * grade sprites; otherwise the saved board sprites are restored and heavyTankSprite is
     * released.
     */
    public final void finishMove() {
        // slotIndices exists only after a spawnSquad call, so the hide loop is skipped before the
        // first swap.
        if (slotIndices != null) {
            for (int i = 0; i < squadIds.length; i++) {
                Assets.getInstance().sprites[slotIndices[i]].setHidden(true);
            }
        }
        moving = false;
        heavyTank = false;
        if (formationMode) {
            for (int i = 0; i < squadIds.length; i++) {
                // Copies are used, not the cached grade sprites, so the cache is left as it was.
                Assets.getInstance().sprites[slotIndices[i]] = AnimatedSprite.createSprite(gradeSprites[i]);
                Assets.getInstance().sprites[slotIndices[i]].sequenceIndex = units[squadIds[i]].sequenceIndex;
                Assets.getInstance().sprites[slotIndices[i]].x = units[squadIds[i]].x;
                Assets.getInstance().sprites[slotIndices[i]].y = units[squadIds[i]].y;
            }
            units[selectedIndex].updateSpeed();
            return;
        }
        restoreSprites();
        for (int i = 0; i < squadIds.length; i++) {
            units[squadIds[i]].faceForward(4);
            units[squadIds[i]].setHidden(true);
        }
        // Released so the next entry into heavy-tank mode loads it again.
        heavyTankSprite = null;
    }

    /**
     * Loads one sprite per squad position unless a cache exists; its length is the squad length at
     * load time, so callers clear it when the squad or an upgrade changes.
     */
    private static void loadGradeSprites() {
        if (gradeSprites != null) {
            return;
        }
        gradeSprites = new AnimatedSprite[squadIds.length];
        for (int i = 0; i < squadIds.length; i++) {
            if (upgraded[squadIds[i]]) {
                gradeSprites[i] = MenuLoader.load("/u/tankGrade" + squadIds[i]);
            } else {
                // Upgraded units read "/u/tankGrade" plus the id, others "/n/" plus 94 plus the
                // id; unit 1 not upgraded reads "/n/95".
                gradeSprites[i] = MenuLoader.load("/n/" + (94 + squadIds[i]));
            }
        }
    }

    /**
     * Switches the unit to row unit + 3 and restarts it there: health takes that row's base value
     * with no level growth or bonus, every level goes to 1 and experience to the base of stat 3.
     */
    public static void upgrade(int unit) {
        upgraded[unit] = true;
        health[unit] = Assets.statTable[unit + 3][0][9];
        for (int j = 0; j < levels[unit].length; j++) {
            levels[unit][j] = 1;
            experience[unit][j] = Assets.statTable[unit + 3][j][3];
        }
        // Cleared so the upgraded art loads on the next spawnSquad or loadSingle.
        gradeSprites = null;
    }

    /**
     * Swaps the slots in when formation mode is on and puts the saved sprites back when it is off,
     * so it relies on a prior spawnSquad when turning off.
     */
    public final void refresh() {
        if (formationMode) {
            spawnSquad();
            return;
        }
        restoreSprites();
    }

    /**
     * Reloads every grade sprite, then copies the one at position unit into that unit's slot.
     */
    public final void loadSingle(int unit) {
        gradeSprites = null;
        loadGradeSprites();
        // ScriptRunner slots for units are keyed by -unit - 2; for example unit 0 uses key -2 and
        // unit 2 uses -4.
        int slot = ScriptRunner.getInstance().findSpriteIndex(-unit - 2);
        // A copy, so later changes to this slot sprite leave the cached one untouched.
        Assets.getInstance().sprites[slot] = AnimatedSprite.createSprite(gradeSprites[unit]);
        Assets.getInstance().sprites[slot].setHidden(true);
    }

    /**
     * Swaps each member's board slot sprite for a grade or heavy-tank sprite and remembers the
     * originals in savedSprites for restoreSprites. It must not be called twice without a restore
     * in between, or the second call saves the swapped sprites over the originals.
     */
    public final void spawnSquad() {
        int slot;
        loadGradeSprites();
        savedSprites = new AnimatedSprite[squadIds.length];
        slotIndices = new int[squadIds.length];
        for (int i = 0; i < squadIds.length; i++) {
            // The slot key is built from the member id the same way as in loadSingle, for example
            // id 1 looks up key -3.
            slot = ScriptRunner.getInstance().findSpriteIndex(-squadIds[i] - 2);
            slotIndices[i] = slot;
            savedSprites[i] = Assets.getInstance().sprites[slot];
            if (heavyTank) {
                // Heavy-tank slots each get their own copy of heavyTankSprite.
                Assets.getInstance().sprites[slot] = AnimatedSprite.createSprite(heavyTankSprite);
                Assets.getInstance().sprites[slot].setHidden(true);
                if (i > 0) {
                    Assets.getInstance().sprites[slot].setHidden(false);
                }
            } else {
                // Grade slots take the cached sprite itself, not a copy, so the slot and
                // gradeSprites share one object.
                Assets.getInstance().sprites[slot] = gradeSprites[i];
                Assets.getInstance().sprites[slot].setHidden(true);
            }
            Assets.getInstance().sprites[slot].sequenceIndex = units[squadIds[i]].sequenceIndex;
            Assets.getInstance().sprites[slot].x = units[squadIds[i]].x;
            Assets.getInstance().sprites[slot].y = units[squadIds[i]].y;
        }
        // Called after the swap so the speed reflects the new slot sprites.
        units[selectedIndex].updateSpeed();
    }

    /**
     * Needs savedSprites and slotIndices from the last spawnSquad with the same squad length.
     */
    public static void restoreSprites() {
        for (int i = 0; i < squadIds.length; i++) {
            Assets.getInstance().sprites[slotIndices[i]] = savedSprites[i];
            units[squadIds[i]].setHidden(true);
        }
        // The grade cache is dropped only for a two-member squad; other lengths keep it for the
        // next spawnSquad.
        switch (squadIds.length) {
            case 2:
                gradeSprites = null;
                break;
        }
        units[selectedIndex].updateSpeed();
    }

    /**
     * Adds a signed amount and clamps to [0, max]. With max 120: 100 + 30 gives 120, and 100 - 150
     * gives 0. health is a short, so the sum is narrowed before the clamp and a very large amount
     * wraps.
     */
    public static void heal(int unit, int amount) {
        health[unit] += amount;
        if (health[unit] >= getMaxStat(unit, 0, 9)) {
            health[unit] = getMaxStat(unit, 0, 9);
        } else if (health[unit] <= 0) {
            health[unit] = 0;
        }
    }

    /**
     * Returns base + growth + bonus. Growth is (level - 1) times column 10 for stats 2, 4, 6, 7
     * and 9, times column 11 for stat 3, plus level - 1 for stat 5, and none for other stats. With
     * base 50, column 10 at 5, level 3 and armorBonus 4, category 0 stat 9 gives 50 + 10 + 4 = 64.
     */
    public static short getStat(int unit, int category, int stat) {
        short level = levels[unit][category];
        int row = upgraded[unit] ? unit + 3 : unit;
        short bonus = 0;
        // The bonus applies to stats 2, 4 and 9 in any listed category, so category 0 stat 2 also
        // gets armorBonus here; categories 4 and 6 get none.
        if (stat == 2 || stat == 4 || stat == 9) {
            switch (category) {
                case 0:
                    bonus = armorBonus;
                    break;
                case 1:
                case 2:
                case 3:
                    bonus = attackBonus;
                    break;
                case 5:
                    bonus = recoveryBonus;
                    break;
            }
        }
        int growth = 0;
        switch (stat) {
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
                growth = (level - 1) * Assets.statTable[row][category][10];
                break;
            case 3:
                growth = (level - 1) * Assets.statTable[row][category][11];
                break;
            case 5:
                growth = level - 1;
        }
        return (short)(Assets.statTable[row][category][stat] + growth + bonus);
    }

    /**
     * Runs once: a non-null health array means the tables are already built. Every stat method
     * reads levels, so this must run before them.
     */
    public static void initStats() {
        if (health != null) {
            return;
        }
        health = new short[3];
        levels = new short[3][7];
        experience = new short[3][7];
        states = new byte[3][7];
        for (int i = 0; i < health.length; i++) {
            // Health starts at the unit's base value of stat 9 in category 0, with no bonus added.
            health[i] = Assets.statTable[i][0][9];
        }
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < levels[i].length; j++) {
                levels[i][j] = 1;
                experience[i][j] = Assets.statTable[i][j][3];
            }
        }
    }

    /**
     * Returns the cap for one stat at the unit's stored level; any category and stat pair not
     * listed returns 0. Stat 12 grows by column 13, stat 3 by column 11, the rest by column 10,
     * and stat 5 by level - 1.
     */
    public static short getMaxStat(int unit, int category, int stat) {
        short level = levels[unit][category];
        int max = 0;
        int tierIdx;
        if (upgraded[unit]) {
            tierIdx = unit + 3;
        } else {
            tierIdx = unit;
        }
        switch (category) {
            case 0:
                switch (stat) {
                    case 9:
                        // With base 100, column 10 at 8, level 4 and armorBonus 5, this gives 100
                        // + 24 + 5 = 129.
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][10] + armorBonus;
                        break;
                    case 12:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][13];
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
                switch (stat) {
                    case 2:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][10] + attackBonus;
                        break;
                    case 3:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][11];
                        break;
                    case 12:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][13];
                        break;
                }
                break;
            case 4:
                switch (stat) {
                    case 3:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][11];
                        break;
                    case 6:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][10];
                        break;
                    case 12:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][13];
                        break;
                }
                break;
            case 5:
                switch (stat) {
                    case 3:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][11];
                        break;
                    case 4:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][10] + recoveryBonus;
                        break;
                    case 5:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1);
                        break;
                    case 12:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][13];
                        break;
                }
                break;
            case 6:
                switch (stat) {
                    case 3:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][11];
                        break;
                    case 7:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][10];
                        break;
                    case 12:
                        max = Assets.statTable[tierIdx][category][stat] + (level - 1) * Assets.statTable[tierIdx][category][13];
                        break;
                }
                break;
        }
        // The int result is narrowed to short, so a sum above 32767 wraps.
        return (short) max;
    }

    /**
     * Like getMaxStat but for a given level. Here category 5 has no stat-5 case, so for that stat
     * the two methods can return different values.
     */
    public static short getStatAt(int unit, int category, int stat, int level) {
        // Values for pairs not listed stay 0; bonuses are added as in getMaxStat even though the
        // level is given.
        int value = 0;
        int row = upgraded[unit] ? unit + 3 : unit;
        switch (category) {
            case 0:
                switch (stat) {
                    case 9:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][10] + armorBonus;
                        break;
                    case 12:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][13];
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
                switch (stat) {
                    case 2:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][10] + attackBonus;
                        break;
                    case 3:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][11];
                        break;
                    case 12:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][13];
                        break;
                }
                break;
            case 4:
                switch (stat) {
                    case 3:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][11];
                        break;
                    case 6:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][10];
                        break;
                    case 12:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][13];
                        break;
                }
                break;
            case 5:
                switch (stat) {
                    case 3:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][11];
                        break;
                    case 4:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][10] + recoveryBonus;
                        break;
                    case 12:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][13];
                        break;
                }
                break;
            case 6:
                switch (stat) {
                    case 3:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][11];
                        break;
                    case 7:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][10];
                        break;
                    case 12:
                        value = Assets.statTable[row][category][stat] + (level - 1) * Assets.statTable[row][category][13];
                        break;
                }
                break;
        }
        return (short) value;
    }

    /**
     * Three steps: add to a live row of the same type, else fill the first row with count 0, else
     * append one row. A new type added with amount 0 gets a row that later looks empty.
     */
    public final void addItem(int type, int amount) {
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i][1] != 0 && itemCounts[i][0] == type) {
                itemCounts[i][1] += amount;
                return;
            }
        }
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i][1] == 0) {
                itemCounts[i] = new short[]{(short) type, (short) amount};
                ringIndex = 0;
                return;
            }
            // Left at length - 1 when the loop finds no empty row, which lets the growth step
            // below run.
            ringIndex = i;
        }
        // For an empty list the loop does not run, so growth depends on the value ringIndex kept
        // from an earlier call.
        if (ringIndex == itemCounts.length - 1) {
            short[][] grown = new short[itemCounts.length + 1][2];
            for (int i = 0; i < itemCounts.length; i++) {
                for (byte k = 0; k < 2; k++) {
                    grown[i][k] = itemCounts[i][k];
                }
            }
            grown[itemCounts.length] = new short[]{(short) type, (short) amount};
            itemCounts = grown;
            ringIndex = 0;
        }
    }

    /**
     * Narrows each type to a byte, in list order.
     */
    public static byte[] extractIds(short[][] list) {
        byte[] ids = new byte[list.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (byte) list[i][0];
        }
        return ids;
    }

    /**
     * Counts in list order, including rows emptied to 0.
     */
    public static short[] extractCounts(short[][] list) {
        short[] counts = new short[list.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = list[i][1];
        }
        return counts;
    }

    /**
     * Returns the count of the first row whose type matches, or 0 when none does.
     */
    public static short getItemCount(int id) {
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i][0] == id) {
                return itemCounts[i][1];
            }
        }
        return 0;
    }

    /**
     * Takes amount from the row of the given type in counts, which is itemCounts or equipCounts;
     * which picks the screen list to rebuild (0 items, 1 equipment) and flag 0 asks for the list
     * to be rebuilt with its paging and selection kept.
     */
    public final void consumeItem(short[][] counts, int type, int amount, int which, int flag) {
        int removed = 0;
        int removedIndex = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][0] == type) {
                counts[i][1] -= amount;
                // A row that reaches zero or below is zeroed and marked removed, and the loop
                // stops.
                if (counts[i][1] <= 0) {
                    counts[i] = new short[]{0, 0};
                    removed = 1;
                    removedIndex = i;
                    break;
                }
                if (flag == 0) {
                    // The list rebuild resets paging, so page start, offset and selection are
                    // saved first and written back after.
                    byte savedPageStart = GameScreen.pageStart;
                    byte savedPageOffset = GameScreen.pageOffset;
                    byte savedListIndex = GameScreen.listIndex;
                    switch (which) {
                        case 0:
                            GameScreen.getInstance();
                            GameScreen.initItemList();
                            break;
                        case 1:
                            GameScreen.getInstance();
                            GameScreen.initEquipmentList();
                            break;
                    }
                    GameScreen.pageStart = savedPageStart;
                    GameScreen.pageOffset = savedPageOffset;
                    GameScreen.listIndex = savedListIndex;
                    GameScreen.currentId = GameScreen.listIds[GameScreen.listIndex];
                    break;
                }
            }
        }
        if (removed != 0) {
            // Shift the emptied entry towards the end of the list.
            for (int j = 0; j < counts.length; j++) {
                nextIndex = (short)(j + 1);
                if (counts[j][1] == 0 && nextIndex < counts.length) {
                    counts[j] = counts[nextIndex];
                    counts[nextIndex] = new short[]{0, 0};
                }
            }
            // Only lists longer than one page and calls with flag 0 are shrunk; shorter lists keep
            // their zero rows for addItem or addEquipment to reuse.
            if (counts.length > GameScreen.pageSize) {
                if (flag == 0) {
                    byte zeroCount = 0;
                    for (int j = 0; j < counts.length; j++) {
                        if (counts[j][1] == 0) {
                            zeroCount++;
                        }
                    }
                    // The zero rows are now at the end, so copying the first length - zeroCount
                    // rows keeps every live row in order.
                    short[][] compacted = new short[counts.length - zeroCount][2];
                    for (int j = 0; j < compacted.length; j++) {
                        compacted[j][0] = counts[j][0];
                        compacted[j][1] = counts[j][1];
                    }
                    byte savedPageStart = GameScreen.pageStart;
                    byte savedPageOffset = GameScreen.pageOffset;
                    switch (which) {
                        case 0:
                            itemCounts = compacted;
                            GameScreen.getInstance();
                            GameScreen.initItemList();
                            break;
                        case 1:
                            equipCounts = compacted;
                            GameScreen.getInstance();
                            GameScreen.initEquipmentList();
                            break;
                    }
                    GameScreen.pageStart = savedPageStart;
                    GameScreen.pageOffset = savedPageOffset;
                    // If the view was on the last page, it moves back one row and selects the row
                    // before the removed one: with 10 rows and a page of 6, page start 4 becomes
                    // 3.
                    if (savedPageStart == counts.length - GameScreen.pageSize && removedIndex != counts.length - 1) {
                        GameScreen.pageStart--;
                        GameScreen.pageOffset--;
                        GameScreen.listIndex = (byte)(removedIndex - 1);
                    } else if (savedPageStart == counts.length - GameScreen.pageSize && removedIndex == counts.length - 1) {
                        GameScreen.pageStart--;
                        GameScreen.pageOffset--;
                        GameScreen.listIndex = (byte)(removedIndex - 1);
                    }
                    GameScreen.currentId = GameScreen.listIds[GameScreen.listIndex];
                }
            } else {
                // For a list that fits one page only the item case puts paging and selection back;
                // the equipment case keeps whatever the rebuild set.
                byte savedPageStart = GameScreen.pageStart;
                byte savedPageOffset = GameScreen.pageOffset;
                switch (which) {
                    case 0:
                        GameScreen.getInstance();
                        GameScreen.initItemList();
                        GameScreen.pageStart = savedPageStart;
                        GameScreen.pageOffset = savedPageOffset;
                        GameScreen.currentId = GameScreen.listIds[GameScreen.listIndex];
                        break;
                    case 1:
                        GameScreen.getInstance();
                        GameScreen.initEquipmentList();
                        break;
                }
            }
        }
    }

    /**
     * Same three steps as addItem, applied to equipCounts.
     */
    public final void addEquipment(int type, int amount) {
        for (int i = 0; i < equipCounts.length; i++) {
            if (equipCounts[i][1] != 0 && equipCounts[i][0] == type) {
                equipCounts[i][1] += amount;
                return;
            }
        }
        for (int i = 0; i < equipCounts.length; i++) {
            if (equipCounts[i][1] == 0) {
                equipCounts[i] = new short[]{(short) type, (short) amount};
                ringIndex = 0;
                return;
            }
            ringIndex = i;
        }
        if (ringIndex == equipCounts.length - 1) {
            short[][] grown = new short[equipCounts.length + 1][2];
            for (int i = 0; i < equipCounts.length; i++) {
                for (byte k = 0; k < 2; k++) {
                    grown[i][k] = equipCounts[i][k];
                }
            }
            grown[equipCounts.length] = new short[]{(short) type, (short) amount};
            equipCounts = grown;
            ringIndex = 0;
        }
    }

    /**
     * Returns null, not an empty array, when no equipment of that type has a count above 0.
     */
    public static short[][] filterEquipment(int type) {
        int count = 0;
        short[][] result = null;
        for (int i = 0; i < equipCounts.length; i++) {
            // Emptied {0, 0} rows still look up equipData[0] but fail the count test, so they are
            // never returned.
            if (Assets.equipData[equipCounts[i][0]][1] == type && equipCounts[i][1] != 0) {
                count++;
            }
        }
        if (count != 0) {
            result = new short[count][2];
            int idx = 0;
            for (int i = 0; i < equipCounts.length; i++) {
                if (Assets.equipData[equipCounts[i][0]][1] == type && equipCounts[i][1] != 0) {
                    result[idx][0] = equipCounts[i][0];
                    result[idx][1] = equipCounts[i][1];
                    idx++;
                }
            }
        }
        return result;
    }

    /**
     * Total count for one equipment type; 0 when filterEquipment finds nothing. The total is a
     * short, so a sum above 32767 wraps.
     */
    public static short sumCounts(int type) {
        short[][] counts = filterEquipment(type);
        short total = 0;
        if (counts != null) {
            for (int j = 0; j < counts.length; j++) {
                total += counts[j][1];
            }
        }
        return total;
    }

    /**
     * Adds a signed delta, then caps at getMaxStat(unit, grade, 3), which also resets the state to
     * 0. With a cap of 200 the low line is 40: a result of 39 moves state 0 to 1. At or below 0 it
     * clamps to 0 and moves state 2 to 3; a drop straight from state 0 to zero leaves 0, since 3
     * is only entered from 2.
     */
    public static void adjustExperience(int unit, int grade, int delta) {
        experience[unit][grade] += delta;
        if (experience[unit][grade] >= getMaxStat(unit, grade, 3)) {
            experience[unit][grade] = getMaxStat(unit, grade, 3);
            states[unit][grade] = 0;
            return;
        }
        // Integer division truncates the 20% line; a cap of 7 gives 140 / 100 = 1.
        if (experience[unit][grade] < getMaxStat(unit, grade, 3) * 20 / 100 && experience[unit][grade] > 0) {
            if (states[unit][grade] == 0) {
                states[unit][grade] = 1;
            }
        } else if (experience[unit][grade] <= 0) {
            experience[unit][grade] = 0;
            if (states[unit][grade] == 2) {
                states[unit][grade] = 3;
            }
        }
    }

    /**
     * Reports states 1 (low) and 3 (empty) to the Hud. State 1 is moved to 2, so it is reported
     * once; state 3 is reported on every call. Every unit and category fits.
     */
    public static byte[][] collectStates() {
        pendingStates = new byte[3][7];
        Hud.getInstance().entries = new byte[3 * 7][3];
        Hud.getInstance().entryCount = 0;
        Hud.getInstance().hudFlag = 0;
        for (int i = 0; i < states.length; i++) {
            for (int j = 0; j < states[i].length; j++) {
                switch (states[i][j]) {
                    case 1:
                        states[i][j] = 2;
                        pendingStates[i][j] = 1;
                        Hud.getInstance().entries[Hud.getInstance().entryCount][0] = (byte) i;
                        Hud.getInstance().entries[Hud.getInstance().entryCount][1] = (byte) j;
                        Hud.getInstance().entries[Hud.getInstance().entryCount][2] = 1;
                        Hud.getInstance().entryCount++;
                        break;
                    case 3:
                        pendingStates[i][j] = 2;
                        Hud.getInstance().entries[Hud.getInstance().entryCount][0] = (byte) i;
                        Hud.getInstance().entries[Hud.getInstance().entryCount][1] = (byte) j;
                        Hud.getInstance().entries[Hud.getInstance().entryCount][2] = 2;
                        Hud.getInstance().entryCount++;
                        break;
                }
            }
        }
        return pendingStates;
    }

    /**
     * Computes the warning level fresh from experience with the same 20% line as adjustExperience:
     * 0 at or above it, 1 below it and positive, 2 at or below zero. With a cap of 200, experience
     * 40 gives 0 and 10 gives 1.
     */
    public static byte getStateCode(int unit, int grade) {
        int code = 0;
        short exp;
        if ((exp = experience[unit][grade]) >= getMaxStat(unit, grade, 3) * 20 / 100) {
            code = 0;
        } else if (exp < getMaxStat(unit, grade, 3) * 20 / 100 && exp > 0) {
            code = 1;
        } else if (exp <= 0) {
            code = 2;
        }
        return (byte) code;
    }

    /**
     * The slot must be within slotStates, which holds 20 entries after reset.
     */
    public final void setSlotState(int slot, int state) {
        slotStates[slot] = (byte) state;
    }

    /**
     * Stores the count in the static activeCount as well as returning it.
     */
    public final byte countActive() {
        activeCount = 0;
        for (int i = 0; i < slotStates.length; i++) {
            if (slotStates[i] == 2) {
                activeCount++;
            }
        }
        return activeCount;
    }

    /**
     * Levels 0–2 give 1, 3–9 give 2, 10–19 give 3, and everything else, negatives included, gives
     * 4; for example 10 gives 3 and -1 gives 4.
     */
    public static byte tierOf(byte level) {
        int result;
        if (level >= 0 && level < 3) {
            result = 1;
        } else if (level >= 3 && level < 10) {
            result = 2;
        } else if (level >= 10 && level < 20) {
            result = 3;
        } else {
            result = 4;
        }
        return (byte) result;
    }

    /**
     * Only armor changes health, and only for current members; units outside the squad keep
     * theirs. No clamp is applied here, so a drop in armor can take health to zero or below until
     * heal runs.
     */
    public static void setBonuses(int armor, int attack, int recovery) {
        short oldArmor = armorBonus;
        armorBonus = (short) armor;
        for (int i = 0; i < squadIds.length; i++) {
            // Shifts current health by the change in armor so it follows the new maximum.
            health[squadIds[i]] += armorBonus - oldArmor;
        }
        attackBonus = (short) attack;
        recoveryBonus = (short) recovery;
        System.out.println("insigArmor" + armorBonus);
        System.out.println("insigAttack" + attackBonus);
        System.out.println("insigRec" + recoveryBonus);
    }
}
