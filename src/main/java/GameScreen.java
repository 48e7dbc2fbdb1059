/*
 * Runs the in-game menu screens, the shop and the tank conversion screen from one shared
 * singleton. handleInput and handleSubInput read keys once per frame and drive a small state
 * machine: state, phase and actionStep for the menu, subMode and category for the shop. paint and
 * drawSubMode draw the current state, and in some states they also advance it when an animation
 * reaches its end. Most cursors and the list paging window are static fields (listIds, listIndex,
 * pageStart, scrollPos and others) shared by the item, equipment, shop and mission lists, so each
 * screen rebuilds them when it opens. Results of item use and trades are decided first, shown as a
 * MessageDialog message and applied after a 25-frame pause. loadImages must run before any drawing
 * or animation, because every image and panel stays null until then.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in this single instance or in static fields. The static cursors such as listIds,
 * listIndex and scrollPos are read and written by the menu lists, the shop and the mission list
 * alike, so any screen that reuses them must rebuild them when it opens.
 */
public final class GameScreen {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static GameScreen instance;

    /**
     * Top-level state read by handleInput and paint: 0 main menu, 1 browsing the entry in phase, 2
     * and 3 deeper selection levels, 4 timed result pause, 10 main panel animation, 11 sub screen
     * open or close animation, 12 and 13 item panel animations, 30 yes/no button slide. Change it
     * through setState so that leaving the main menu clears the cursors.
     */
    public byte state;
    /**
     * menuIndex is the main menu cursor over the nine entries of iconIndexTable row 0 and is not
     * touched by clearFields. subIndex selects a squad tank, a system menu entry or the shop's buy
     * or sell tab. listIndex is the absolute row of the list cursor, kept in step with pageOffset.
     */
    public static byte menuIndex,
                       subIndex,
                       listIndex;
    /**
     * Index into Squad.squadIds of the tank chosen as an item target. On the delete path it holds
     * the number of items to delete instead, from 1 up to the row's count.
     */
    private static byte unitIndex;
    /**
     * Position in statIndices of the part chosen for a single-tank part item. It is kept between 1
     * and statIndices.length - 1, so position 0 is never offered.
     */
    public static byte partIndex;
    /**
     * In the item menu, 0 means use and 1 means delete. In handleSaveSlot it records which dialog
     * is open: 0 for a plain save result, 1 for the overwrite question.
     */
    private static short optionIndex;
    /**
     * Meaning depends on the screen. In the item, equipment and shop lists it is the highlighted
     * row within the visible page (0 to pageSize - 1). In the save menu it is slot 0 to 2. In the
     * mission list it is the absolute entry index from 32 up. On the conversion screen it is the
     * vertical pixel offset, zero or negative, of the scrolling stat table.
     */
    public static short scrollPos;
    /**
     * Frames since the current slide started. Every slide computes its offset as 3 * frameCounter
     * * frameCounter and resets this counter to 0 when the offset reaches its limit.
     */
    private static short frameCounter;

    /* UI images */
    private Image  tankPicture;
    /**
     * Holds the two buttons side by side, each 44 by 31 pixels: the left one at x 0 and the right
     * one at x 44, as drawYesNo cuts them.
     */
    public Image   yesNoImage;
    /**
     * Each image and panel stays null until loadImages fills it, so drawing or animating before
     * that call fails.
     */
    private Image  mainGoods,
                   mainZhua,
                   kuImage,
                   honorImage,
                   proImage;
    public Image   gunImage,
                   goodsImage;
    private Image  uiBack;
    public Image   buffImage,
                   gaiImage;
    private Image  mainSetImage,
                   shopImage,
                   shuImage,
                   misImage;

    /* honor sheets: medals and stars */
    private Image[] honorImages;

    /* UI panels */
    public AnimatedSprite ybPanel,
                          menuPanel;
    /**
     * Main menu frame. Sequence 0 plays on reset, sequence 1 when an entry is chosen and sequence
     * 2 once the menu has settled; paint moves on to the next screen at the last frame.
     */
    private AnimatedSprite mainPanel;
    /**
     * backPanel frames the tank screens, the system menu and the conversion screen. propPanel
     * frames the item and equipment lists and their pop-up menus; its sequence is chosen by
     * setActivePanel with panel id 2.
     */
    public AnimatedSprite backPanel,
                          propPanel;

    /* mission panels: background + tab overlay */
    public AnimatedSprite[] missionPanels;

    /**
     * Ids of the rows of whichever list is open: inventory items, equipment or shop goods. Rebuilt
     * by initItemList, initEquipmentList and loadList.
     */
    public static byte[] listIds;
    /**
     * Count per row, parallel to listIds. A zero count is drawn as label 59 and blocks use,
     * selling and the description text.
     */
    public static short[] listCounts;
    /**
     * Set to listIds[listIndex] wherever the list cursor moves. It indexes the Assets item or
     * equipment tables, not the list itself.
     */
    public static short currentId;

    /**
     * Set when the quit question is confirmed in handleExit, and cleared by reset.
     */
    public boolean exitRequested;

    /**
     * Outcome code from computeReward or from a refusal. Codes below 15 are effects that state 4
     * applies, paid for with one item. Codes 20 to 41 mean the item would do nothing; they are
     * mostly the effect code plus 20, as 0 and 20 or 9 and 29, while 12 pairs with 41. Code 45 is
     * a deletion, and 46 and 47 refuse story items. rewardAmount comes from column 6 of the item's
     * Assets.itemData row.
     */
    public byte     rewardType;
    public short    rewardAmount;
    /**
     * mode picks whether subMode 14 opens (0) or closes (1) the amount dialog. phase is the chosen
     * main menu entry. It equals menuIndex, because iconIndexTable row 0 holds 0 to 8, and it is
     * -1 when the menu is left.
     */
    public byte     mode,
                    phase;
    /**
     * Set only when the formation entry is chosen. paint flips Squad.formationMode once the main
     * panel has finished closing and then clears this flag, so the flip happens once per choice.
     */
    private boolean flipPending;
    /**
     * actionStep is the step within a panel animation. In handleAction, 0 opens and 1 closes;
     * states 12 and 13 run steps 0 to 3, two to open and two to close. activePanel selects the
     * panel that setPanelPosition moves: 0 main, 1 back, 2 prop, 3 mission.
     */
    private byte    actionStep,
                    activePanel;

    /**
     * x and y for each slide-in image. It has three rows for the item and equipment screens
     * (mainGoods and the two mainZhua halves) and one row for the honor screen and the shop.
     */
    public int     positions[][];
    /**
     * Stage of the three-stage slide of the item and equipment screens, 0 to 2. updateSlide also
     * sets it to 1 to mark a finished slide, and back to 0 after acting on it.
     */
    private int    animPhase;

    /**
     * Label indices into Assets.labels, one row per screen. Row 0 holds the main menu entries,
     * also used as phase numbers. Row 1 holds tank names, indexed by unit id, or id + 3 once the
     * tank is converted. Row 2 is the tank header; rows 3 and 4 are part names without and with
     * the power part. Row 5 holds stat captions, row 6 the system menu and row 7 the use and
     * delete options.
     */
    private short iconIndexTable[][] = {
              {0, 1, 2, 3, 4, 5, 6, 7, 8},
              {9, 10, 11, 12, 13, 14},
              {15, 16, 17},
              {18, 19, 20, 22, 23},
              {18, 19, 20, 21, 22, 23},
              {24, 25, 26, 27, 28, 29, 30},
              {31, 32, 33},
              {34, 35},
              {36, 37, 38, 39}};

    /**
     * Paging window of the item, equipment and shop lists. pageStart is the first visible row,
     * pageOffset the cursor row and pageSize the number of rows shown (7 for lists, 4 for
     * missions). advancePage and retreatPage keep pageStart <= pageOffset < pageStart + pageSize.
     */
    public static byte pageStart   = 0,
                       pageOffset  = 0,
                       pageSize;

    /**
     * Number of rows in the current list, used for wrapping and for the progress bar; stored as a
     * byte.
     */
    private static byte listLength;

    /**
     * 0 slides the yes/no buttons onto the screen and 1 slides them off. updateSlide sets it back
     * to 0 once a slide-off has started the closing animation.
     */
    private byte slideMode;
    /**
     * Current positions of the left and right yes/no buttons, moved by updateSlide and reset by
     * setSlideMode(0).
     */
    private int leftX,
                leftY,
                rightX,
                rightY;

    /**
     * Outcome of the last confirmation. 1: buy, upgrade or conversion accepted. 2: short of money,
     * which starts the SmsGame screen after the pause. 3: sell. 4: nothing to do. 5: conversion
     * short of money, turned into 2 after the pause.
     */
    private byte resultCode;

    /**
     * General frame counter. It times the 25-frame pause of state 4 and subMode 3, the scrolling
     * hint on the honor screen and the pause of the conversion stat table. setSubMode and
     * clearFields reset it.
     */
    public static short animTimer;

    /**
     * Shop and conversion state: 0 choose a tab or tank, 1 list cursor and amount, 2 confirm
     * question, 3 apply after a pause, 4 amount dialog, 10 open or close animation, 14 amount
     * dialog animation, 30 yes/no slide.
     */
    private byte subMode;
    /**
     * 1 is the item shop, 2 the equipment shop and 3 the tank conversion; set by enterMode.
     */
    public byte category;

    /**
     * Direction of the conversion stat table: false moves it up, true moves it back down.
     */
    private boolean scrollDown;

    /**
     * Price of a conversion. enterMode(3) sets it to 10000, and it is taken from Squad.credits
     * when the conversion is applied.
     */
    private short upgradeCost;

    /**
     * Unit price and chosen amount per row, parallel to listIds. Amounts start at 1 and go back to
     * 1 whenever the cursor leaves a row or a trade completes.
     */
    public static short listPrices[],
                        listAmounts[];

    /**
     * Unit id of the tank shown on the detail and part upgrade screens. It is a value from
     * Squad.squadIds, not an index into it.
     */
    private byte selectedUnit;

    /**
     * Value of Squad.getStat(unit, 4, 6). A negative value selects the five-slot layout without
     * the power part (upgradeTreeA and shortPartIndices); otherwise the six-slot layout is used.
     */
    private short tankClass;

    /**
     * Screen positions of the part slots, indexed by cursorSlot. The first three form the left
     * column and the rest the right column; tanks without the power part use only the first five.
     */
    private short slotPositions[][] = {
              {75, 112}, {75, 132}, {75, 152},
              {144, 112}, {144, 132}, {144, 152}
    };

    /**
     * Index into slotPositions and into the rows of upgradeTree; moved by the key entries of
     * upgradeTree.
     */
    private byte cursorSlot;
    /**
     * Part whose details drawUpgrade shows: the first value of the upgradeTree entry that moved
     * the cursor.
     */
    private byte partType;

    /* slot navigation without the power part: {part}, then {part, slot} reached by each of four keys */
    private static byte upgradeTreeA[][][] = {
              {{1}, {6, 4}, {2, 1}, {5, 3}, {5, 3}},
              { {2}, {1, 0}, {3, 2}, {6, 4}, {6, 4}},
              { {3}, {2, 1}, {5, 3}, {0}, {5, 3}},
              { {5}, {3, 2}, {6, 4}, {1, 0}, {1, 0}},
              { {6}, {5, 3}, {1, 0}, {2, 1}, {2, 1}}
    };

    /* slot navigation with the power part */
    private static byte upgradeTreeB[][][] = {
              {{1}, {6, 5}, {2, 1}, {4, 3}, {4, 3}},
              { {2}, {1, 0}, {3, 2}, {5, 4}, {5, 4}},
              { {3}, {2, 1}, {4, 3}, {6, 5}, {6, 5}},
              { {4}, {3, 2}, {5, 4}, {1, 0}, {1, 0}},
              { {5}, {4, 3}, {6, 5}, {2, 1}, {2, 1}},
              { {6}, {5, 4}, {1, 0}, {3, 2}, {3, 2}}
    };

    /* active slot navigation (set by setPartTable type 1) */
    private byte upgradeTree[][][];

    /* part indices of a tank without the power part */
    private static byte shortPartIndices[] = {0, 1, 2, 3, 5, 6};

    /* part indices of a tank with all parts */
    private static byte fullPartIndices[] = {0, 1, 2, 3, 4, 5, 6};

    /**
     * partSlot is the selected row of the part upgrade screen, an index into statIndices and
     * targetLevels. currentPart is statIndices[partSlot], the part index used into the level
     * arrays.
     */
    private byte partSlot,
                 currentPart;

    /**
     * Editable copy of Squad.levels built by setPartTable type 3. adjustLevel changes only this
     * copy, and the copy replaces Squad.levels when the player confirms and can pay.
     */
    private short[][] unitLevels;
    /**
     * Price of all levels planned in unitLevels and not yet paid. It is reset when the upgrade
     * screen is entered and after a paid upgrade.
     */
    private int upgradeTotal;

    /**
     * Part indices of the current tank, either shortPartIndices or fullPartIndices. The arrays
     * themselves are only swapped, never modified, here.
     */
    public byte statIndices[];

    /**
     * Highest level for each statIndices entry, read from column 8 of the tank's stats.
     * adjustLevel never plans a level above it, and state 4 phase 3 checks every part against it.
     */
    private byte[] targetLevels;

    /* honor grid: self, then the cell reached by each of four keys */
    private byte neighborTable[][] = {
              {0, 15, 5, 19, 1},
              { 1, 16, 6, 0, 2},
              { 2, 17, 7, 1, 3},
              { 3, 18, 8, 2, 4},
              { 4, 19, 9, 3, 5},
              { 5, 0, 10, 4, 6},
              { 6, 1, 11, 5, 7},
              { 7, 2, 12, 6, 8},
              { 8, 3, 13, 7, 9},
              { 9, 4, 14, 8, 10},
              { 10, 5, 15, 9, 11},
              { 11, 6, 16, 10, 12},
              { 12, 7, 17, 11, 13},
              { 13, 8, 18, 12, 14},
              { 14, 9, 19, 13, 15},
              { 15, 10, 0, 14, 16},
              { 16, 11, 1, 15, 17},
              { 17, 12, 2, 16, 18},
              { 18, 13, 3, 17, 19},
              { 19, 14, 4, 18, 0}
    };

    /* cell positions in the honor grid */
    private short cellPositions[][] = {
              {61, 45}, {86, 45}, {111, 45}, {136, 45}, {161, 45},
              {61, 72}, {86, 72}, {111, 72}, {136, 72}, {161, 72},
              {61, 99}, {86, 99}, {111, 99}, {136, 99}, {161, 99},
              {61, 126}, {86, 126}, {111, 126}, {136, 126}, {161, 126}
    };

    /**
     * Cursor in the 5 by 4 honor grid, 0 to 19 in reading order. neighborTable wraps around the
     * edges: key 8 from cell 0 lands on cell 15 in the bottom row, and key 2 from cell 0 lands on
     * cell 19.
     */
    private byte cellIndex;
    /**
     * Mission tab: 0 is the current mission and 1 the mission list. It also sets the tab overlay
     * sequence each frame, and it is reset to 0 whenever a menu entry is chosen.
     */
    public byte choice;
    /**
     * 0 while browsing the mission list, 1 once a mission text is open; from then on key input
     * goes to MessageDialog.
     */
    public byte missionState;
    /**
     * Column 4 of the used item's Assets.itemData row, which picks the kind of effect; 20 marks a
     * story item. Several draw paths also test it, so it is reset to 0 after a part item's panel
     * closes.
     */
    public static byte itemType;
    /**
     * Column 2 of the same row. A value of 0 makes most kinds ask for a target tank; other values
     * skip the target selection.
     */
    public static byte itemSub;

    /**
     * Private, so getInstance is the only way to obtain the screen.
     */
    private GameScreen() {
    }

    /**
     * Creates the single instance lazily; nothing in it is loaded until loadImages runs.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /** Loads all images and panels that are still missing. */
    public final void loadImages() {
        // MessageDialog loads its own images first. Each field below is loaded only while it is
        // null, so calling this again reloads nothing that is already present.
        MessageDialog.getInstance().loadImages();

        if (shuImage == null)
            shuImage = ImageLoader.load("/u/shu");

        if (kuImage == null)
            kuImage = ImageLoader.load("/u/kuImage");

        if (proImage == null)
            proImage = ImageLoader.load("/u/proImage");

        if (goodsImage == null)
            goodsImage = ImageLoader.load("/u/goodsImage");

        if (buffImage == null)
            buffImage = ImageLoader.load("/u/buff");

        if (tankPicture == null)
            tankPicture = ImageLoader.load("/u/tankPicture");

        if (mainGoods == null)
            mainGoods = ImageLoader.load("/u/mainGoods");

        if (mainZhua == null)
            mainZhua = ImageLoader.load("/u/mainZhua");

        if (propPanel == null)
            propPanel = MenuLoader.load("/u/propLogic");

        if (shopImage == null)
            shopImage = ImageLoader.load("/u/shop");

        if (gunImage == null)
            gunImage = ImageLoader.load("/u/gunImage");

        if (gaiImage == null)
            gaiImage = ImageLoader.load("/u/gaiImage");

        if (yesNoImage == null)
            yesNoImage = ImageLoader.load("/u/yesNo");

        if (backPanel == null)
            backPanel = MenuLoader.load("/u/mainBack");

        if (mainPanel == null)
            mainPanel = MenuLoader.load("/u/mainUI");

        if (uiBack == null)
            uiBack = ImageLoader.load("/u/uiBack");

        if (honorImage == null)
            honorImage = ImageLoader.load("/u/honor");

        // Two honor sheets: sheet 0 holds the medal cells as 19 by 24 regions, sheet 1 the stars
        // as 11 by 12 regions.
        if (honorImages == null) {
            honorImages = new Image[2];
            for (int i = 0; i < honorImages.length; i++) {
                honorImages[i] = ImageLoader.load("/u/honorImage" + i);
            }
        }

        if (mainSetImage == null)
            mainSetImage = ImageLoader.load("/u/mainSet");

        // Panel 0 is the mission background and panel 1 the tab overlay, whose sequence follows
        // choice.
        if (missionPanels == null) {
            missionPanels = new AnimatedSprite[2];
            for (int i = 0; i < missionPanels.length; i++)
                missionPanels[i] = MenuLoader.load("/u/mission" + i);
        }

        if (misImage == null)
            misImage = ImageLoader.load("/u/mis");

        if (ybPanel == null)
            ybPanel = MenuLoader.load("/u/yb");

        if (menuPanel == null)
            menuPanel = MenuLoader.load("/u/caidan");
    }

    /** Key handling of the in-game menu, dispatched by state and phase. */
    public final void handleInput() {
        // Dispatches on state, then on phase. Each branch reads keys through GameCanvas.consumeKey
        // in else-if chains, so a branch reacts to at most one key per frame.
        switch (state) {
        case 0:
            /* main menu */
            if (GameCanvas.consumeKey(8)) {
                // The decrement happens before the test, so from 0 the cursor becomes -1 and is
                // replaced by the last index, 8.
                menuIndex = --menuIndex < 0 ? (byte) (iconIndexTable[0].length - 1) : menuIndex;
            } else if (GameCanvas.consumeKey(4)) {
                menuIndex = ++menuIndex > iconIndexTable[0].length - 1 ? (byte) 0 : menuIndex;
            } else if (GameCanvas.consumeKey(144)) {
                // Row 0 holds 0 to 8, so the phase entered equals menuIndex.
                setPhase((byte) iconIndexTable[0][menuIndex]);
            } else if (GameCanvas.consumeKey(768)) {
                // Phase -1 closes the menu; paint hands control back to GameScene when the main
                // panel finishes.
                setPhase((byte) -1);
            }
            break;

        // Browsing level of the chosen entry.
        case 1:
            switch (phase) {
            case 0:
                // Reached after the formation entry was refused. The refusal message stays up for
                // 25 frames, then the main menu is shown again.
                if (++animTimer > 25) {
                    animTimer = 0;
                    GameScene.showUnitPanel = false;
                    setState(0);
                }
                break;

            // Tank detail screen. Keys 8 and 4 cycle through the squad and rebuild the slot
            // navigation, because the new tank's layout may differ.
            case 1:
                if (GameCanvas.consumeKey(8)) {
                    subIndex = --subIndex < 0 ? (byte) (Squad.squadIds.length - 1) : subIndex;
                    selectedUnit = Squad.squadIds[subIndex];
                    setPartTable(selectedUnit, 1);
                } else if (GameCanvas.consumeKey(4)) {
                    subIndex = ++subIndex > Squad.squadIds.length - 1 ? (byte) 0 : subIndex;
                    selectedUnit = Squad.squadIds[subIndex];
                    setPartTable(selectedUnit, 1);
                } else if (GameCanvas.consumeKey(144)) {
                    // Enters slot navigation in state 2.
                    setState(2);
                } else if (GameCanvas.consumeKey(768)) {
                    // Slides the yes/no buttons off; updateSlide then starts the closing
                    // animation.
                    setState(30);
                    setSlideMode(1);
                }
                break;

            // Item list. Key 144 opens the use/delete menu only on a row with a nonzero count.
            case 2:
                if (GameCanvas.consumeKey(768)) {
                    setState(30);
                    setSlideMode(1);
                } else if (GameCanvas.consumeKey(144) && listCounts[listIndex] != 0) {
                    setState(12);
                    // propPanel sequence 7 with actionStep 0 is the first of the two opening steps
                    // run by state 12.
                    setActivePanel(2, 7);
                    actionStep = 0;
                }
                // Runs every frame after the keys above, so keys 8 and 4 move the list cursor
                // here.
                handleCursor();
                break;

            // Part upgrade screen. setPartTable type 3 also rebuilds targetLevels and the editable
            // copy of the levels for the new tank.
            case 3:
                if (GameCanvas.consumeKey(8)) {
                    subIndex = --subIndex < 0 ? (byte) (Squad.squadIds.length - 1) : subIndex;
                    selectedUnit = Squad.squadIds[subIndex];
                    setPartTable(selectedUnit, 3);
                } else if (GameCanvas.consumeKey(4)) {
                    subIndex = ++subIndex > Squad.squadIds.length - 1 ? (byte) 0 : subIndex;
                    selectedUnit = Squad.squadIds[subIndex];
                    setPartTable(selectedUnit, 3);
                } else if (GameCanvas.consumeKey(144)) {
                    setState(2);
                    // Starts a new edit with nothing to pay.
                    upgradeTotal = 0;
                } else if (GameCanvas.consumeKey(768)) {
                    // Leaving resets subIndex, so the screen reopens on the first squad position.
                    subIndex = 0;
                    selectedUnit = 0;
                    setState(30);
                    setSlideMode(1);
                }
                break;

            // Equipment list: the same cursor movement as handleCursor, with no action on key 144.
            case 4:
                if (GameCanvas.consumeKey(768)) {
                    setState(30);
                    setSlideMode(1);
                } else if (GameCanvas.consumeKey(8)) {
                    listIndex = --listIndex < 0 ? (byte) (listIds.length - 1) : listIndex;
                    currentId = listIds[listIndex];
                    // scrollPos is lowered before retreatPage runs, because retreatPage overwrites
                    // it when the cursor wraps to the bottom.
                    scrollPos = --scrollPos < 0 ? (short) 0 : scrollPos;
                    retreatPage();
                } else if (GameCanvas.consumeKey(4)) {
                    listIndex = ++listIndex > (byte) (listIds.length - 1) ? (byte) 0 : listIndex;
                    currentId = listIds[listIndex];
                    // The page window only steps down while pageSize is positive.
                    if (pageSize > 0) {
                        scrollPos = ++scrollPos > (short) (pageSize - 1) ? (short) (pageSize - 1) : scrollPos;
                        advancePage();
                    }
                }
                break;

            // Honor grid: each key replaces cellIndex with the matching column of its
            // neighborTable row.
            case 5:
                if (GameCanvas.consumeKey(8)) {
                    cellIndex = neighborTable[cellIndex][1];
                } else if (GameCanvas.consumeKey(4)) {
                    cellIndex = neighborTable[cellIndex][2];
                } else if (GameCanvas.consumeKey(2)) {
                    cellIndex = neighborTable[cellIndex][3];
                } else if (GameCanvas.consumeKey(1)) {
                    cellIndex = neighborTable[cellIndex][4];
                } else if (GameCanvas.consumeKey(768)) {
                    setState(30);
                    setSlideMode(1);
                }
                break;

            case 6:
                handleMission();
                break;

            // System menu. subIndex picks save (0), music (1) or help (2); reaching help puts
            // MainMenuScreen into state 3 before its text is drawn.
            case 7:
                if (GameCanvas.consumeKey(8)) {
                    subIndex = --subIndex < 0 ? (byte) 2 : subIndex;
                    if (subIndex == 2) {
                        MainMenuScreen.getInstance().setState(3);
                    }
                } else if (GameCanvas.consumeKey(4)) {
                    subIndex = ++subIndex > 2 ? (byte) 0 : subIndex;
                    if (subIndex == 2) {
                        MainMenuScreen.getInstance().setState(3);
                    }
                } else if (GameCanvas.consumeKey(768)) {
                    setState(30);
                    setSlideMode(1);
                } else if (GameCanvas.consumeKey(145)) {
                    setState(2);
                }
                break;

            case 8:
                handleExit();
                break;
            }
            break;

        // Second level: slot cursor, use/delete menu, level editing, system entries and leaving
        // the game.
        case 2:
            switch (phase) {
            // Each key entry of upgradeTree row cursorSlot is {part, slot}: the part to show and
            // the slot to move to. For example, with upgradeTreeB, key 8 from slot 0 reads {6, 5},
            // so partType becomes 6 and cursorSlot becomes 5.
            case 1:
                if (GameCanvas.consumeKey(8)) {
                    partType = upgradeTree[cursorSlot][1][0];
                    cursorSlot = upgradeTree[cursorSlot][1][1];
                } else if (GameCanvas.consumeKey(4)) {
                    partType = upgradeTree[cursorSlot][2][0];
                    cursorSlot = upgradeTree[cursorSlot][2][1];
                } else if (GameCanvas.consumeKey(2)) {
                    // Some key-2 entries, such as row 2 of upgradeTreeA, are just {0} with no slot
                    // value, so the move is skipped rather than reading a second element that does
                    // not exist.
                    if (upgradeTree[cursorSlot][3][0] != 0) {
                        partType = upgradeTree[cursorSlot][3][0];
                        cursorSlot = upgradeTree[cursorSlot][3][1];
                    }
                } else if (GameCanvas.consumeKey(1)) {
                    partType = upgradeTree[cursorSlot][4][0];
                    cursorSlot = upgradeTree[cursorSlot][4][1];
                } else if (GameCanvas.consumeKey(768)) {
                    setState(1);
                }
                break;

            // Use/delete menu on an item. Keys 8 and 4 toggle optionIndex between 0 and 1.
            case 2:
                if (GameCanvas.consumeKey(8)) {
                    optionIndex = --optionIndex < 0 ? (short) 1 : optionIndex;
                } else if (GameCanvas.consumeKey(4)) {
                    optionIndex = ++optionIndex > 1 ? (short) 0 : optionIndex;
                } else if (GameCanvas.consumeKey(144)) {
                    switch (optionIndex) {
                    case 0:
                        // Nothing happens on an empty row.
                        if (listCounts[listIndex] != 0) {
                            itemType = (byte) Assets.itemData[currentId][4];
                            itemSub = (byte) Assets.itemData[currentId][2];
                            // story items cannot be used
                            if (itemType == 20) {
                                rewardType = 47;
                                setState(4);
                                break;
                            }
                            // Kinds 0, 1 and 5 to 10 open the target selection when itemSub is 0
                            // and otherwise compute the result at once. Kinds 2 to 4 never need a
                            // target. Any other kind passes through with no change.
                            switch (itemType) {
                            case 0:
                            case 1:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                // This break only leaves the inner switch, so the part-item setup
                                // below still runs.
                                if (itemSub == 0) {
                                    setState(13);
                                    setActivePanel(2, 13);
                                    actionStep = 0;
                                    break;
                                }
                                computeReward(itemSub, unitIndex, partIndex);
                                setState(4);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                computeReward(itemSub, unitIndex, partIndex);
                                setState(4);
                                break;
                            default:
                                break;
                            }
                            // A single-tank part item needs statIndices for the tank at unitIndex.
                            // It starts on part position 1, because position 0 is not offered.
                            if (itemType == 1 && itemSub == 0) {
                                setPartTable(Squad.squadIds[unitIndex], 2);
                                partIndex = 1;
                            }
                        }
                        break;
                    // Delete: any non-story item opens the amount selector, which starts at 1.
                    case 1:
                        itemType = (byte) Assets.itemData[currentId][4];
                        if (itemType != 20) {
                            setState(13);
                            setActivePanel(2, 13);
                            actionStep = 0;
                            break;
                        }
                        // story items cannot be deleted
                        rewardType = 46;
                        setState(4);
                        break;
                    }
                } else if (GameCanvas.consumeKey(768)) {
                    setState(12);
                    setActivePanel(2, 13);
                    actionStep = 2;
                }
                break;

            // Part upgrade editing. Keys 8 and 4 move between parts, key 1 plans one more level
            // and key 2 removes one planned level.
            case 3:
                if (GameCanvas.consumeKey(8)) {
                    partSlot = --partSlot < 0 ? (byte) (statIndices.length - 1) : partSlot;
                    currentPart = statIndices[partSlot];
                } else if (GameCanvas.consumeKey(4)) {
                    partSlot = ++partSlot > statIndices.length - 1 ? (byte) 0 : partSlot;
                    currentPart = statIndices[partSlot];
                } else if (GameCanvas.consumeKey(1)) {
                    adjustLevel(1);
                } else if (GameCanvas.consumeKey(2)) {
                    adjustLevel(2);
                } else if (GameCanvas.consumeKey(144)) {
                    // There is nothing to confirm while no level has been added.
                    if (upgradeTotal > 0) {
                        MessageDialog.getInstance().show(-7, "\u662f\u5426\u786e\u5b9a\u5347\u7ea7\uff1f".toCharArray());
                        // State 3 waits for key 144 to pay or key 768 to keep editing.
                        setState(3);
                    }
                } else if (GameCanvas.consumeKey(768)) {
                    setState(1);
                }
                break;

            // Entries chosen through listIndex: 0 save, 1 music, 2 help, 3 quit.
            case 6:
                switch (listIndex) {
                case 0:
                    handleSaveSlot();
                    break;
                case 1:
                    handleSettings();
                    break;
                case 2:
                    handleHelp();
                    break;
                case 3:
                    handleExit();
                    break;
                }
                break;

            // System entries chosen through subIndex. The entry handler reads keys first, so key
            // 768 only reaches the check below if the handler did not take it.
            case 7:
                switch (subIndex) {
                case 0:
                    handleSaveSlot();
                    break;
                case 1:
                    handleSettings();
                    break;
                case 2:
                    handleHelp();
                    break;
                }
                if (GameCanvas.consumeKey(768)) {
                    setState(1);
                }
                break;

            // Quit was confirmed, since handleExit set state 2. Music stops, the title screen's
            // images load, the canvas switches to MainMenuScreen, and this screen resets to phase
            // 0, state 0 for its next use.
            case 8:
                /* back to the title screen */
                MusicPlayer.requestStop();
                MainMenuScreen.getInstance();
                MainMenuScreen.loadImages();
                GameScene.getInstance().setEffect((byte) 3);
                MusicPlayer.playTrack(0);
                GameCanvas.getInstance().setScreen(MainMenuScreen.getInstance());
                phase = 0;
                setState(0);
                break;
            }
            break;

        // Third level: choosing a target or amount, and confirming an upgrade.
        case 3:
            switch (phase) {
            // Target selection for a used item; which keys move what depends on the item kind.
            case 2:
                switch (optionIndex) {
                case 0:
                    switch (itemType) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (GameCanvas.consumeKey(8)) {
                            unitIndex = --unitIndex < 0 ? (byte) (Squad.squadIds.length - 1) : unitIndex;
                        } else if (GameCanvas.consumeKey(4)) {
                            unitIndex = ++unitIndex > Squad.squadIds.length - 1 ? (byte) 0 : unitIndex;
                        }
                        break;
                    case 1:
                        if (GameCanvas.consumeKey(2)) {
                            unitIndex = --unitIndex < 0 ? (byte) (Squad.squadIds.length - 1) : unitIndex;
                            // Changing the tank rebuilds statIndices, because tanks with and
                            // without the power part have different part counts.
                            setPartTable(Squad.squadIds[unitIndex], 2);
                        } else if (GameCanvas.consumeKey(1)) {
                            unitIndex = ++unitIndex > Squad.squadIds.length - 1 ? (byte) 0 : unitIndex;
                            setPartTable(Squad.squadIds[unitIndex], 2);
                        } else if (GameCanvas.consumeKey(8)) {
                            // The part position wraps within 1 to statIndices.length - 1, skipping
                            // position 0.
                            partIndex = --partIndex < 1 ? (byte) (statIndices.length - 1) : partIndex;
                        } else if (GameCanvas.consumeKey(4)) {
                            partIndex = ++partIndex > statIndices.length - 1 ? (byte) 1 : partIndex;
                        }
                        break;
                    // Kind 9 picks the tank with keys 2 and 1, matching the row of tank pictures
                    // that drawProp shows for it.
                    case 9:
                        if (GameCanvas.consumeKey(2)) {
                            unitIndex = --unitIndex < 0 ? (byte) (Squad.squadIds.length - 1) : unitIndex;
                        } else if (GameCanvas.consumeKey(1)) {
                            unitIndex = ++unitIndex > Squad.squadIds.length - 1 ? (byte) 0 : unitIndex;
                        }
                        break;
                    default:
                        break;
                    }
                    // Key 144 decides the outcome and shows it in state 4. Key 768 cancels and
                    // plays the closing sequence of the target panel.
                    if (GameCanvas.consumeKey(144)) {
                        computeReward(itemSub, unitIndex, partIndex);
                        setState(4);
                    } else if (GameCanvas.consumeKey(768)) {
                        unitIndex = 0;
                        setState(13);
                        switch (itemType) {
                        case 0:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            setActivePanel(2, 10);
                            break;
                        case 1:
                            setActivePanel(2, 1);
                            break;
                        case 9:
                            setActivePanel(2, 7);
                            break;
                        default:
                            break;
                        }
                        // Steps 2 and 3 of state 13 close the panel and return to the use/delete
                        // menu.
                        actionStep = 2;
                    }
                    break;
                // Delete amount: unitIndex is the count, from 1 up to the row's count.
                case 1:
                    if (GameCanvas.consumeKey(2)) {
                        unitIndex = --unitIndex < 1 ? (byte) 1 : unitIndex;
                    } else if (GameCanvas.consumeKey(1)) {
                        // Example: with 4 items on the row, key 1 from 4 gives 5, which is clamped
                        // back to 4.
                        unitIndex = ++unitIndex > listCounts[listIndex] ? (byte) listCounts[listIndex] : unitIndex;
                    } else if (GameCanvas.consumeKey(768)) {
                        setState(13);
                        setActivePanel(2, 4);
                        actionStep = 2;
                    } else if (GameCanvas.consumeKey(144)) {
                        rewardType = 45;
                        setState(4);
                    }
                    break;
                }
                break;

            // Upgrade confirmation. The edited copy becomes the live levels only when the credits
            // cover upgradeTotal.
            case 3:
                if (GameCanvas.consumeKey(144)) {
                    if (Squad.credits >= upgradeTotal) {
                        // Assigns the array itself. setPartTable below then builds a fresh copy,
                        // so later edits do not write into Squad.levels.
                        Squad.levels = unitLevels;
                        Squad.credits -= upgradeTotal;
                        upgradeTotal = 0;
                        // setPartTable type 3 resets partSlot and currentPart to the first part,
                        // so both are saved and restored to keep the cursor on the row just
                        // upgraded.
                        byte slot = partSlot;
                        byte part = currentPart;
                        setPartTable(selectedUnit, 3);
                        partSlot = slot;
                        currentPart = part;
                        MessageDialog.getInstance().show(-7, "\u5347\u7ea7\u6210\u529f\uff01".toCharArray());
                        resultCode = 1;
                    } else {
                        MessageDialog.getInstance().show(-7, "\u91d1\u94b1\u4e0d\u591f\uff0c\u5347\u7ea7\u5931\u8d25\uff01".toCharArray());
                        // resultCode 2 makes state 4 open the SmsGame screen after the pause.
                        resultCode = 2;
                    }
                    setState(4);
                } else if (GameCanvas.consumeKey(768)) {
                    GameScene.showUnitPanel = false;
                    setState(2);
                }
                break;
            }
            break;

        // Result pause: waits 25 frames while the message set up in paint is shown, then acts.
        case 4:
            switch (phase) {
            case 2:
                // After the pause, rewardType picks the follow-up; codes below 15 are real
                // effects.
                if (++animTimer > 25) {
                    animTimer = 0;
                    if (rewardType < 15) {
                        applyReward(itemSub, unitIndex, partIndex);
                        // One item of currentId is taken from the inventory, and only when the
                        // effect was applied.
                        Squad.getInstance().consumeItem(Squad.itemCounts, currentId, 1, 0, 0);
                        setState(1);
                        setActivePanel(2, 8);
                        // Moves the prop panel 2 pixels down, undoing the 2-pixel lift of its
                        // opening sequence.
                        setPanelPosition(propPanel.x, propPanel.y + 2);
                    } else {
                        // No effect or a refusal: the item is kept and the screen returns to where
                        // the player came from.
                        switch (optionIndex) {
                        case 0:
                            if (rewardType == 47) {
                                setState(1);
                                setActivePanel(2, 8);
                                setPanelPosition(120, 225);
                                break;
                            }
                            // Kinds 2 to 4 came from the use/delete menu. A kind that needs a
                            // target returns to its target selection; the others return to the
                            // menu.
                            switch (itemType) {
                            case 2:
                            case 3:
                            case 4:
                                setState(2);
                                break;
                            default:
                                if (itemSub == 0) {
                                    setState(3);
                                } else {
                                    setState(2);
                                }
                                break;
                            }
                            break;
                        case 1:
                            // Deletes unitIndex items, the count chosen in state 3.
                            Squad.getInstance().consumeItem(Squad.itemCounts, currentId, unitIndex, 0, 0);
                            setState(1);
                            setActivePanel(2, 8);
                            setPanelPosition(120, 225);
                            break;
                        }
                    }
                    // Clearing messageShown lets paint show the next result message once.
                    Hud.getInstance().messageShown = 0;
                    GameScene.showUnitPanel = false;
                }
                break;

            case 3:
                /* upgrade finished: convert the tank once every part reached its target level */
                if (++animTimer > 25) {
                    animTimer = 0;
                    GameScene.showUnitPanel = false;
                    // Checks the committed levels in Squad.levels, not the edited copy.
                    byte unitId = selectedUnit;
                    boolean allReached = true;
                    for (int i = 0; i < statIndices.length; i++) {
                        // A single part below its target level stops the loop, so conversion waits
                        // until every part has reached its cap.
                        if (Squad.levels[unitId][statIndices[i]] < targetLevels[i]) {
                            allReached = false;
                            break;
                        }
                    }
                    // Each tank converts only once. In formation mode the squad sprites are
                    // restored and respawned and the tank is reloaded, then its tables are rebuilt
                    // for the converted tank.
                    if (allReached && !Squad.upgraded[selectedUnit]) {
                        Squad.getInstance();
                        Squad.upgrade(selectedUnit);
                        if (Squad.formationMode) {
                            Squad.getInstance();
                            Squad.restoreSprites();
                            Squad.getInstance().spawnSquad();
                            Squad.getInstance().loadSingle(selectedUnit);
                        }
                        setPartTable(selectedUnit, 3);
                    } else if (resultCode == 2) {
                        SmsGame.getInstance().setMenuChoice(3);
                        SmsGame.getInstance().start(SmsGame.getInstance().stateOne, 2);
                        GameScene.getInstance().setState(7);
                    }
                    // Returns to level editing in every case.
                    setState(2);
                }
                break;
            }
            break;

        // Only advances the frame; paint acts on the last frame.
        case 10:
            mainPanel.nextFrame();
            break;

        case 11:
            handleAction(phase, 0);
            break;

        // Prop panel animation of the use/delete menu. Steps 0 and 1 open it with sequences 12
        // then 14, ending in state 2. Steps 2 and 3 close it with sequences 6 then 8, ending in
        // state 1. The panel moves 2 pixels up on opening and 2 down on closing, so it ends where
        // it started.
        case 12:
            propPanel.nextFrame();
            if (propPanel.isLastFrame()) {
                switch (actionStep) {
                case 0:
                    setActivePanel(2, 12);
                    actionStep = 1;
                    setPanelPosition(propPanel.x, propPanel.y - 2);
                    break;
                case 1:
                    setActivePanel(2, 14);
                    setState(2);
                    break;
                case 2:
                    setActivePanel(2, 6);
                    actionStep = 3;
                    setPanelPosition(propPanel.x, propPanel.y + 2);
                    break;
                case 3:
                    setActivePanel(2, 8);
                    setState(1);
                    actionStep = 0;
                    break;
                }
            }
            break;

        // Target or amount panel animation, chosen by optionIndex and itemType. Each path opens in
        // steps 0 and 1, ending in state 3, and closes in steps 2 and 3, ending in state 2.
        // Offsets of 10 or 15 pixels are applied on opening and removed on closing.
        case 13:
            propPanel.nextFrame();
            if (propPanel.isLastFrame()) {
                switch (optionIndex) {
                case 0:
                    switch (itemType) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        switch (actionStep) {
                        case 0:
                            setActivePanel(2, 9);
                            actionStep = 1;
                            break;
                        case 1:
                            setActivePanel(2, 11);
                            setState(3);
                            break;
                        case 2:
                            setActivePanel(2, 12);
                            actionStep = 3;
                            break;
                        case 3:
                            setActivePanel(2, 14);
                            setState(2);
                            actionStep = 0;
                            break;
                        }
                        break;
                    case 1:
                        switch (actionStep) {
                        case 0:
                            setActivePanel(2, 0);
                            setPanelPosition(propPanel.x, propPanel.y - 10);
                            actionStep = 1;
                            break;
                        case 1:
                            setActivePanel(2, 2);
                            setState(3);
                            break;
                        case 2:
                            setActivePanel(2, 12);
                            setPanelPosition(propPanel.x, propPanel.y + 10);
                            actionStep = 3;
                            break;
                        case 3:
                            setActivePanel(2, 14);
                            setState(2);
                            actionStep = 0;
                            // Resetting itemType lets drawPanel paint propPanel again; for kind 1
                            // it skips the panel, because drawItemList draws the part target
                            // panel.
                            itemType = 0;
                            break;
                        }
                        break;
                    case 9:
                        switch (actionStep) {
                        case 0:
                            setActivePanel(2, 6);
                            actionStep = 1;
                            break;
                        case 1:
                            setActivePanel(2, 8);
                            setState(3);
                            break;
                        case 2:
                            setActivePanel(2, 12);
                            actionStep = 3;
                            break;
                        case 3:
                            setActivePanel(2, 14);
                            setState(2);
                            actionStep = 0;
                            break;
                        }
                        break;
                    }
                    break;
                case 1:
                    switch (actionStep) {
                    case 0:
                        setActivePanel(2, 3);
                        setPanelPosition(propPanel.x, propPanel.y - 15);
                        actionStep = 1;
                        // The delete amount starts at 1.
                        unitIndex = 1;
                        break;
                    case 1:
                        setActivePanel(2, 5);
                        setState(3);
                        break;
                    case 2:
                        setActivePanel(2, 12);
                        setPanelPosition(propPanel.x, propPanel.y + 15);
                        actionStep = 3;
                        unitIndex = 0;
                        break;
                    case 3:
                        setActivePanel(2, 14);
                        setState(2);
                        actionStep = 0;
                        break;
                    }
                    break;
                }
            }
            break;

        // Yes/no button slide for the menu screens (caller 0).
        case 30:
            updateSlide(phase, 0);
            break;
        }
    }

    /** Music volume (0-6): key 1 raises, key 2 lowers and stops the player at zero. */
    public final void adjustVolume() {
        // Example: at volume 3, key 1 gives 4 and the track restarts. At volume 1, key 2 gives 0
        // and the player is stopped instead.
        if (GameCanvas.consumeKey(1)) {
            if (MusicPlayer.volume >= 6) return;
            MusicPlayer.volume++;
        } else {
            if (!GameCanvas.consumeKey(2)) return;
            // Key 2 at volume 0 leaves the music entry instead.
            if (MusicPlayer.volume <= 0) setState(1);
            if (MusicPlayer.volume <= 0) return;
            if (--MusicPlayer.volume <= 0) {
                MusicPlayer.stopPlayer();
                return;
            }
        }
        // Replays MusicPlayer.trackId after every change that leaves the volume above zero.
        MusicPlayer.playTrack(MusicPlayer.trackId);
    }

    /** Opens the main menu panel. */
    public final void reset() {
        // Opens the main menu: state 10 with actionStep 0 plays mainPanel sequence 0, and paint
        // moves to state 0 when it ends.
        setState(10);
        actionStep = 0;
        setActivePanel(0, 0);
        setPanelPosition(40, 110);
        exitRequested = false;
        menuIndex = 0;
        clearFields();
    }

    /** Sets the state; leaving the main menu clears the cursor fields. */
    public final void setState(int newState) {
        // Clears before switching, so any move out of state 0, including into the menu's own
        // closing animation, starts the next screen with zeroed cursors.
        if (state == 0) {
            clearFields();
        }
        state = (byte) newState;
    }

    /**
     * Resets the list and target cursors. menuIndex, cellIndex, choice and the page window are
     * left as they are.
     */
    public final void clearFields() {
        subIndex = 0;
        scrollPos = 0;
        listIndex = 0;
        optionIndex = 0;
        unitIndex = 0;
        partIndex = 0;
        scrollDown = false;
        animTimer = 0;
    }

    /** Opening and closing animations of the sub screens. */
    public final void handleAction(int phase, int caller) {
        // phase is the menu phase whose panel is animating, and caller is who opened it: 0 is this
        // menu, 1 is the shop, and 2 is the SmsGame screen or the Hud. actionStep 0 opens the panel
        // and 1 closes it.
        switch (phase) {
            // Screens framed by backPanel: tank detail, part upgrade, system menu and the
            // conversion screen.
            case 1:
            case 3:
            case 7: {
                backPanel.nextFrame();
                if (backPanel.isLastFrame()) {
                    // Nothing happens until backPanel reaches its last frame.
                    switch (actionStep) {
                        case 0: {
                            // Opened: the menu slides the buttons in, the shop moves to subMode
                            // 30, and the SmsGame caller moves SmsGame to state 11.
                            switch (caller) {
                                case 0:
                                    setState(30);
                                    setSlideMode(0);
                                    return;
                                case 1:
                                    setSlideMode(0);
                                    setSubMode(30);
                                    return;
                                case 2:
                                    setSlideMode(0);
                                    SmsGame.getInstance().setState(11);
                                    break;
                            }
                            return;
                        }
                        // Closed: the menu reopens the main panel with sequence 0, while the shop
                        // and SmsGame callers return to GameScene state 1.
                        case 1: {
                            switch (caller) {
                                case 0:
                                    backPanel.setHidden(false);
                                    setState(10);
                                    actionStep = 0;
                                    setActivePanel(0, 0);
                                    return;
                                case 1:
                                case 2:
                                    actionStep = 0;
                                    setSlideMode(0);
                                    GameScene.getInstance().setState(1);
                                    return;
                            }
                            return;
                        }
                    }
                }
                return;
            }
            // The item and equipment screens open in three stages: mainGoods drops in, the two
            // mainZhua halves slide in from the sides, then propPanel plays. Closing runs the
            // stages in reverse order.
            case 2:
            case 4: {
                switch (animPhase) {
                    case 0: {
                        // Closing starts here by playing propPanel's closing sequence.
                        if (actionStep == 0) {
                            frameCounter++;
                            // Example: with a mainGoods height of 50, the offsets run 3, 12, 27,
                            // 48, then 75, which is clamped to 50 and ends the stage on the fifth
                            // frame.
                            int offset = 3 * frameCounter * frameCounter;
                            if (offset >= mainGoods.getHeight()) {
                                offset = mainGoods.getHeight();
                                frameCounter = 0;
                                animPhase = 1;
                            }
                            // Centred on x 120. y = offset - height moves the image from fully
                            // above the screen down to y 0.
                            positions[0][0] = 120 - mainGoods.getWidth() / 2;
                            positions[0][1] = offset - mainGoods.getHeight();
                            // The two mainZhua halves start just off the left and right edges.
                            positions[1][0] = -mainZhua.getWidth();
                            positions[1][1] = 75;
                            positions[2][0] = 240 + mainZhua.getWidth();
                            positions[2][1] = 75;
                            return;
                        }
                        propPanel.nextFrame();
                        if (propPanel.isLastFrame()) {
                            animPhase = 1;
                            propPanel.setHidden(false);
                        }
                        return;
                    }
                    case 1: {
                        frameCounter++;
                        int offset = 3 * frameCounter * frameCounter;
                        // Opening moves the left half from -width to 0 and the right half from 240
                        // to 240 - width. Closing moves them back out by the same growing offset.
                        if (actionStep == 0) {
                            if (offset >= mainZhua.getWidth()) {
                                offset = mainZhua.getWidth();
                                animPhase = 2;
                                propPanel.setHidden(true);
                                frameCounter = 0;
                            }
                            positions[1][0] = offset - mainZhua.getWidth();
                            positions[2][0] = 240 - offset;
                            return;
                        }
                        if (offset >= mainZhua.getWidth()) {
                            offset = mainZhua.getWidth();
                            animPhase = 2;
                            frameCounter = 0;
                        }
                        positions[1][0] = -offset;
                        positions[2][0] = 240 - mainZhua.getWidth() + offset;
                        return;
                    }
                    case 2: {
                        // Opening ends when propPanel finishes: the menu then slides the buttons
                        // in, and the Hud caller moves Hud to state 20.
                        if (actionStep == 0) {
                            propPanel.nextFrame();
                            if (propPanel.isLastFrame()) {
                                animPhase = 0;
                                setActivePanel(2, 8);
                                setSlideMode(0);
                                switch (caller) {
                                    case 0:
                                        setState(30);
                                        break;
                                    case 2:
                                        Hud.getInstance().setState(20);
                                        itemType = 0;
                                        break;
                                }
                            }
                            return;
                        }
                        frameCounter++;
                        // Closing lifts the top image back out and then continues with the state
                        // chosen by caller.
                        int offset = 3 * frameCounter * frameCounter;
                        if (offset >= mainGoods.getHeight()) {
                            offset = mainGoods.getHeight();
                            frameCounter = 0;
                            animPhase = 0;
                            actionStep = 0;
                            // Closed: the menu reopens the main panel. The Hud caller returns to
                            // Hud phase 2 when battleState is 0, and to Hud state 5 otherwise.
                            switch (caller) {
                                case 0:
                                    setState(10);
                                    setActivePanel(0, 0);
                                    break;
                                case 2:
                                    if (Hud.getInstance().battleState == 0) {
                                        Hud.getInstance().setPhase((byte) 2);
                                        break;
                                    }
                                    Hud.getInstance().setState(5);
                                    break;
                            }
                        }
                        positions[0][1] = -offset;
                        return;
                    }
                }
                return;
            }
            // Honor screen: honorImage drops in the same way and is lifted out again when closing.
            case 5: {
                frameCounter++;
                int offset = 3 * frameCounter * frameCounter;
                if (actionStep == 0) {
                    if (offset >= honorImage.getHeight()) {
                        offset = honorImage.getHeight();
                        frameCounter = 0;
                        setState(30);
                        setSlideMode(0);
                    }
                    positions[0][0] = 120 - honorImage.getWidth() / 2;
                    positions[0][1] = offset - honorImage.getHeight();
                    return;
                }
                if (offset >= honorImage.getHeight()) {
                    offset = honorImage.getHeight();
                    frameCounter = 0;
                    setState(10);
                    actionStep = 0;
                    setActivePanel(0, 0);
                }
                positions[0][1] = -offset;
                return;
            }
            // Mission panels: the background sequence drives the tab overlay. setHidden(true) is
            // called once the background passes frame 1 while opening, and setHidden(false) once
            // it passes frame 2 while closing.
            case 6: {
                missionPanels[0].nextFrame();
                if (actionStep == 0) {
                    if (missionPanels[0].frameIndex > 1) {
                        missionPanels[1].setHidden(true);
                    }
                } else if (missionPanels[0].frameIndex > 2) {
                    missionPanels[1].setHidden(false);
                }
                // At the last frame, caller 1 works through GameScene.menuPhase and
                // GameScene.showMissionMenu instead of this screen's state.
                if (missionPanels[0].isLastFrame()) {
                    switch (actionStep) {
                        case 0: {
                            switch (caller) {
                                case 0:
                                    setState(30);
                                    break;
                                case 1:
                                    GameScene.getInstance().menuPhase = 1;
                                    break;
                            }
                            setSlideMode(0);
                            break;
                        }
                        case 1: {
                            missionPanels[0].setHidden(false);
                            switch (caller) {
                                case 0:
                                    setState(10);
                                    break;
                                case 1:
                                    GameScene.showMissionMenu = false;
                                    break;
                            }
                            actionStep = 0;
                            setActivePanel(0, 0);
                            break;
                        }
                    }
                }
                return;
            }
            // Shop image: it drops in, then hands over to the shop's subMode 30 (caller 1) or to
            // Hud state 20 (caller 2). Lifting it out returns to GameScene state 1 or to Hud phase
            // 2.
            case 15: {
                frameCounter++;
                int offset = 3 * frameCounter * frameCounter;
                if (actionStep == 0) {
                    if (offset >= shopImage.getHeight()) {
                        offset = shopImage.getHeight();
                        frameCounter = 0;
                        setSlideMode(0);
                        switch (caller) {
                            case 1:
                                setSubMode(30);
                                break;
                            case 2:
                                Hud.getInstance().setState(20);
                                break;
                        }
                    }
                    positions[0][0] = 120 - shopImage.getWidth() / 2;
                    positions[0][1] = offset - shopImage.getHeight();
                    return;
                }
                if (offset >= shopImage.getHeight()) {
                    shopImage.getHeight();
                    frameCounter = 0;
                    actionStep = 0;
                    setSlideMode(0);
                    switch (caller) {
                        case 1:
                            GameScene.getInstance().setState(1);
                            break;
                        case 2:
                            Hud.getInstance().setPhase((byte) 2);
                            break;
                    }
                }
                positions[0][1] = -offset;
                break;
            }
        }
    }

    /** Moves the page window one row down, wrapping to the top. */
    private static void advancePage() {
        // Example: with pageSize 7 and the cursor on row 6 of a page starting at 0, pageOffset
        // becomes 7. Since 7 - 0 > 6, pageStart becomes 1 and rows 1 to 7 are shown.
        if (pageOffset < listLength - 1) {
            if (++pageOffset - pageStart > pageSize - 1) {
                ++pageStart;
            }
        } else {
            pageStart = 0;
            pageOffset = 0;
            scrollPos = 0;
        }
    }

    /** Moves the page window one row up, wrapping to the bottom. */
    private static void retreatPage() {
        // The window follows the cursor upward when the cursor moves above pageStart.
        if (pageOffset > 0) {
            if (--pageOffset < pageStart) {
                pageStart = pageOffset;
            }
        } else {
            // From the first row the cursor wraps to the bottom, with the last pageSize rows
            // visible. Example: listLength 10 and pageSize 7 give pageStart 3, pageOffset 9 and
            // scrollPos 6; a list shorter than a page starts at row 0.
            pageStart = (byte) Math.max(0, listLength - pageSize);
            pageOffset = (byte) (listLength - 1);
            scrollPos = (short) (pageOffset - pageStart);
        }
    }

    /** Save slot selection; an occupied slot asks before it is overwritten. */
    private void handleSaveSlot() {
        // With no dialog open, keys 8 and 4 pick slot 0 to 2, key 2 returns and key 144 saves.
        if (!GameScene.showUnitPanel) {
            if (GameCanvas.consumeKey(8)) {
                scrollPos = --scrollPos < 0 ? (short) 2 : scrollPos;
            } else if (GameCanvas.consumeKey(4)) {
                scrollPos = ++scrollPos > 2 ? (short) 0 : scrollPos;
            } else if (GameCanvas.consumeKey(2)) {
                setState(1);
            } else if (GameCanvas.consumeKey(144)) {
                // Column 2 of saveInfo is 0 for an empty slot, which drawSaveSlots also treats as
                // empty; an empty slot is written at once.
                if (Assets.saveInfo[scrollPos][2] == 0) {
                    String slotName = "";
                    // Each slot saves under its own record name.
                    switch (scrollPos) {
                    case 0:
                        slotName = "zhuangjia_l1";
                        break;
                    case 1:
                        slotName = "zhuangjia_l2";
                        break;
                    case 2:
                        slotName = "zhuangjia_l3";
                        break;
                    }
                    if (Assets.getInstance().save(slotName)) {
                        MessageDialog.getInstance().show(-7, "\u5b58\u6863\u6210\u529f!".toCharArray());
                    } else {
                        MessageDialog.getInstance().show(-7, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                    }
                    optionIndex = 0;
                } else {
                    // An occupied slot asks first; optionIndex 1 marks that the overwrite question
                    // is open.
                    MessageDialog.getInstance().show(-7, "\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f".toCharArray());
                    optionIndex = 1;
                }
            }
            // This check sits outside the else-if chain, so key 768 is tested even in a frame
            // where another key acted.
            if (GameCanvas.consumeKey(768)) {
                GameScene.showUnitPanel = false;
                setState(1);
            }
        } else {
            // With a dialog open, optionIndex says which one. For 0, a save result, key 144 or 768
            // dismisses it. For 1, the overwrite question, key 144 saves and key 768 declines.
            switch (optionIndex) {
            case 0:
                if (GameCanvas.consumeKey(144)) {
                    GameScene.showUnitPanel = false;
                    return;
                }
                if (GameCanvas.consumeKey(768)) {
                    GameScene.showUnitPanel = false;
                    return;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(144)) {
                    String slotName = "";
                    switch (scrollPos) {
                    case 0:
                        slotName = "zhuangjia_l1";
                        break;
                    case 1:
                        slotName = "zhuangjia_l2";
                        break;
                    case 2:
                        slotName = "zhuangjia_l3";
                        break;
                    }
                    if (Assets.getInstance().save(slotName)) {
                        MessageDialog.getInstance().show(-7, "\u5b58\u6863\u6210\u529f!".toCharArray());
                    } else {
                        MessageDialog.getInstance().show(-7, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                    }
                    optionIndex = 0;
                    return;
                }
                if (GameCanvas.consumeKey(768)) {
                    GameScene.showUnitPanel = false;
                }
                break;
            }
        }
    }

    /**
     * Key 768 leaves, and adjustVolume still runs afterwards in the same frame.
     */
    private void handleSettings() {
        if (GameCanvas.consumeKey(768)) {
            setState(1);
        }
        adjustVolume();
    }

    /**
     * Help text: MainMenuScreen scrolls its lines, and key 768 leaves.
     */
    private void handleHelp() {
        if (GameCanvas.consumeKey(768)) {
            setState(1);
        }
        MainMenuScreen.getInstance().moveScroll();
    }

    /** Asks whether to quit the game. */
    private void handleExit() {
        // The first call shows the quit question. Once GameScene.showUnitPanel is set, key 144 or
        // 768 answers it.
        if (!GameScene.showUnitPanel) {
            MessageDialog.getInstance().show(-7, "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f".toCharArray());
            return;
        }
        // Yes: state 2 in phase 8 switches to the title screen on the next frame.
        if (GameCanvas.consumeKey(144)) {
            exitRequested = true;
            setState(2);
            GameScene.showUnitPanel = false;
            GameScene.scrolling = false;
            return;
        }
        // No: back to the main menu.
        if (GameCanvas.consumeKey(768)) {
            GameScene.showUnitPanel = false;
            setState(0);
        }
    }

    /** Slides the yes/no buttons in or out, then continues with the target screen. */
    public final void updateSlide(int targetPhase, int option) {
        // startX is the left button's starting x: half the image width plus 10 pixels left of the
        // screen edge.
        int startX = 0 - yesNoImage.getWidth() / 2 - 10;
        frameCounter++;
        // Example for a width of 88: startX is -54. Sliding in, the offsets 3, 12, 27 and 48 move
        // the left button to -6 and the right one to 202, and 48 >= 44 ends the slide on the
        // fourth frame.
        int offset = 3 * frameCounter * frameCounter;
        switch (slideMode) {
            case 0: {
                leftX = startX + offset;
                rightX = 250 - offset;
                leftY = 285;
                rightY = 285;
                if (offset >= yesNoImage.getWidth() / 2) {
                    animPhase = 1;
                    yesNoImage.getWidth();
                }
                break;
            }
            // Sliding out starts 44 pixels right of startX and at 206, and moves both buttons back
            // toward the edges by the same offsets.
            case 1: {
                leftX = startX + 44 - offset;
                rightX = offset + 206;
                leftY = 285;
                rightY = 285;
                if (offset >= yesNoImage.getWidth() / 2) {
                    animPhase = 1;
                }
                break;
            }
        }
        // The slide is done. targetPhase and option (0 menu, 1 shop, 2 SmsGame or Hud) pick the
        // next step. After sliding in, the screen becomes interactive; after sliding out,
        // slideMode returns to 0 and the closing animation starts with actionStep 1.
        if (animPhase > 0) {
            frameCounter = 0;
            switch (targetPhase) {
                case 1:
                case 3:
                case 7: {
                    switch (option) {
                        case 0: {
                            if (slideMode == 0) {
                                setState(1);
                                setActivePanel(0, 2);
                                break;
                            }
                            slideMode = 0;
                            setState(11);
                            actionStep = 1;
                            setActivePanel(1, 1);
                            break;
                        }
                        case 2: {
                            if (slideMode == 0) {
                                SmsGame.getInstance().setState(0);
                                setActivePanel(0, 2);
                                break;
                            }
                            slideMode = 0;
                            SmsGame.getInstance().setState(10);
                            actionStep = 1;
                            setActivePanel(1, 1);
                            break;
                        }
                    }
                    break;
                }
                // The item and equipment screens close with propPanel sequence 7, which
                // handleAction plays in stage 0.
                case 2:
                case 4: {
                    if (slideMode == 0) {
                        switch (option) {
                            case 0:
                                setState(1);
                                break;
                            case 2:
                                Hud.getInstance().setState(5);
                                break;
                        }
                        break;
                    }
                    slideMode = 0;
                    actionStep = 1;
                    setActivePanel(2, 7);
                    switch (option) {
                        case 0:
                            setState(11);
                            break;
                        case 2:
                            Hud.getInstance().setState(15);
                            break;
                    }
                    break;
                }
                // Honor screen: closing needs no panel sequence, since handleAction lifts
                // honorImage.
                case 5: {
                    if (slideMode == 0) {
                        setState(1);
                        break;
                    }
                    slideMode = 0;
                    setState(11);
                    actionStep = 1;
                    break;
                }
                // Mission screen: the menu caller uses states 1 and 11, while caller 1 sets
                // GameScene.menuPhase to 2 or 0.
                case 6: {
                    if (slideMode == 0) {
                        switch (option) {
                            case 0:
                                missionPanels[1].setHidden(true);
                                setState(1);
                                break;
                            case 1:
                                GameScene.getInstance().menuPhase = 2;
                                break;
                        }
                        break;
                    }
                    slideMode = 0;
                    switch (option) {
                        case 0:
                            setState(11);
                            break;
                        case 1:
                            GameScene.getInstance().menuPhase = 0;
                            break;
                    }
                    actionStep = 1;
                    setActivePanel(3, 1);
                    break;
                }
                // Shop: caller 1 sets subMode 0 after sliding in. After sliding out it starts the
                // closing animation in subMode 10, and the conversion screen (category 3) also
                // starts backPanel's closing sequence.
                case 15: {
                    if (slideMode == 0) {
                        switch (option) {
                            case 1:
                                setSubMode(0);
                                break;
                            case 2:
                                Hud.getInstance().setState(7);
                                break;
                        }
                        break;
                    }
                    slideMode = 0;
                    actionStep = 1;
                    switch (option) {
                        case 1:
                            setSubMode(10);
                            if (category == 3) {
                                actionStep = 1;
                                setActivePanel(1, 1);
                            }
                            break;
                        case 2:
                            Hud.getInstance().setState(19);
                            break;
                    }
                    break;
                }
                // PuzzleScreen goes to state 0 after the buttons slide in, and to phase 1, state 3
                // after they slide out.
                case 16: {
                    if (slideMode == 0) {
                        PuzzleScreen.getInstance().setState(0);
                        break;
                    }
                    PuzzleScreen.getInstance().setPhase(1);
                    PuzzleScreen.getInstance().setState(3);
                    break;
                }
            }
            // Cleared so the next slide runs until its own offset limit.
            animPhase = 0;
        }
    }

    /** Enters a menu entry and prepares its data. */
    private void setPhase(byte newPhase) {
        // Entries 1 to 4 start their list windows at the top and prepare their data before the
        // menu closes.
        phase = newPhase;
        if (phase > 0 && phase < 5) {
            pageOffset = 0;
            pageStart = 0;
            switch (phase) {
                case 1:
                    setPartTable(Squad.squadIds[subIndex], 1);
                    break;
                case 2:
                    initItemList();
                    break;
                case 3:
                    setPartTable(Squad.squadIds[subIndex], 3);
                    break;
                case 4:
                    initEquipmentList();
                    break;
            }
        } else if (phase == 5) {
            Squad.activeCount = 0;
            Squad.getInstance().countActive();
        }
        // Each entry closes the main panel with sequence 1 and actionStep 1; paint opens the
        // chosen screen when the sequence ends.
        switch (phase) {
            case -1:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // choice is set to 0 so the mission screen opens on its first tab.
                choice = 0;
                setState(10);
                actionStep = 1;
                setActivePanel(0, 1);
                return;
            }
            case 0: {
                // The formation entry is refused while Squad.heavyTank is set; a message is shown
                // and the menu stays in place.
                if (Squad.heavyTank) {
                    setState(1);
                    MessageDialog.getInstance().show(-7, "\u91cd\u578b\u6218\u8f66\u4e0b\u4e0d\u80fd\u4e58\u964d".toCharArray());
                    return;
                }
                choice = 0;
                setState(10);
                actionStep = 1;
                setActivePanel(0, 1);
                flipPending = true;
                return;
            }
            // Quit needs no animation: the buttons are placed at the bottom corners, and state 1
            // runs handleExit.
            case 8: {
                leftX = 0;
                leftY = 320 - yesNoImage.getHeight();
                rightX = 240 - yesNoImage.getWidth() / 2;
                rightY = 320 - yesNoImage.getHeight();
                setState(1);
                break;
            }
        }
    }

    /**
     * Lets other screens set the step of a running animation.
     */
    public final void setActionStep(int step) {
        actionStep = (byte) step;
    }

    /** Selects the panel to animate and starts one of its sequences. */
    public final void setActivePanel(int panelId, int seq) {
        // activePanel is remembered so that setPanelPosition moves the same panel. The main, prop
        // and mission panels get a frame delay of 1; backPanel keeps its delay, which callers set
        // to 2.
        activePanel = (byte) panelId;
        switch (activePanel) {
            case 0:
                mainPanel.setHidden(true);
                mainPanel.frameDelay = 1;
                mainPanel.setSequence(seq);
                return;
            case 1:
                backPanel.setHidden(true);
                backPanel.setSequence(seq);
                return;
            case 2:
                propPanel.frameDelay = 1;
                propPanel.setSequence(seq);
                return;
            case 3:
                missionPanels[0].frameDelay = 1;
                missionPanels[0].setHidden(true);
                missionPanels[0].setSequence(seq);
                break;
        }
    }

    /**
     * Moves the panel last chosen by setActivePanel; the mission tab overlay is placed at 120, 65.
     */
    public final void setPanelPosition(int x, int y) {
        switch (activePanel) {
            case 0:
                mainPanel.setPosition(x, y);
                return;
            case 1:
                backPanel.setPosition(x, y);
                return;
            case 2:
                propPanel.setPosition(x, y);
                return;
            case 3:
                missionPanels[0].setPosition(x, y);
                missionPanels[1].setPosition(120, 65);
                break;
        }
    }

    /**
     * Besides drawing, paint shows the result message in state 4 and moves on when the main panel
     * finishes in state 10, so it must run every frame for the menu to progress.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                drawMainMenu(g);
                return;
            case 1:
                drawPhase(g);
                return;
            case 2:
                drawPhase(g);
                drawSecondaryPhase(g);
                return;
            case 3:
                drawPhase(g);
                drawProp(g);
                return;
            case 4: {
                drawPhase(g);
                switch (phase) {
                    case 2: {
                        switch (optionIndex) {
                            case 0:
                                if (rewardType == 47) {
                                    drawSecondaryPhase(g);
                                    break;
                                }
                                switch (itemType) {
                                    case 2:
                                    case 3:
                                    case 4:
                                        drawSecondaryPhase(g);
                                        break;
                                    default:
                                        if (itemSub != 0) {
                                            drawSecondaryPhase(g);
                                        } else {
                                            drawProp(g);
                                        }
                                        break;
                                }
                                break;
                            case 1:
                                if (rewardType == 46) {
                                    drawSecondaryPhase(g);
                                } else {
                                    drawProp(g);
                                }
                                break;
                        }
                        /* show the result message once */
                        if (Hud.getInstance().messageShown == 0) {
                            String unitName = null;
                            // The tank name is looked up only for item use, because on the delete
                            // path unitIndex is a count, not a squad index.
                            if (optionIndex == 0) {
                                // Upgraded tanks use the name 3 entries further on, matching the
                                // +3 offset in drawUnit and drawTankPicture.
                                if (Squad.upgraded[Squad.squadIds[unitIndex]]) {
                                    unitName = Hud.getInstance().unitNames[Squad.squadIds[unitIndex] + 3];
                                } else {
                                    unitName = Hud.getInstance().unitNames[Squad.squadIds[unitIndex]];
                                }
                            }
                            String str = null;
                            // Codes without a case, such as 5 or 25, show no message, but
                            // messageShown is still set.
                            switch (rewardType) {
                                case 0:
                                    str = unitName + "\u589e\u52a0\u88c5\u7532+" + rewardAmount;
                                    break;
                                case 1:
                                    str = unitName + Hud.getInstance().partNames[partIndex] + "\u589e\u52a0\u5f3a\u5ea6" + rewardAmount;
                                    break;
                                case 2:
                                    str = "\u6dfb\u52a0" + rewardAmount + "\u679a\u4e3b\u70ae\u5f39";
                                    break;
                                case 3:
                                    str = "\u6dfb\u52a0" + rewardAmount + "\u679a\u526f\u70ae";
                                    break;
                                case 4:
                                    str = "\u6dfb\u52a0" + rewardAmount + "\u679a\u5bfc\u5f39";
                                    break;
                                case 6:
                                    str = "\u89e3\u9664" + unitName + "\u51b0\u5c01";
                                    break;
                                case 7:
                                    str = "\u89e3\u9664" + unitName + "\u6240\u4e2d\u7684\u6bd2";
                                    break;
                                case 8:
                                    str = "\u89e3\u9664" + unitName + "\u6240\u4e2d\u7684\u70df\u96fe";
                                    break;
                                case 9:
                                    str = unitName + "3\u56de\u5408\u5185\u964d\u4f4e50%\u4f24\u5bb3";
                                    break;
                                case 10:
                                    str = "\u89e3\u9664\u6240\u6709\u6218\u8f66\u7684\u5f02\u5e38\u72b6\u6001";
                                    break;
                                case 11:
                                    str = "\u6240\u6709\u6218\u8f66\u589e\u52a0\u88c5\u7532+" + rewardAmount;
                                    break;
                                case 12:
                                    str = "\u6240\u6709\u6218\u8f66\u5c5e\u6027\u5f3a\u5ea6\u52a0\u6ee1";
                                    break;
                                case 20:
                                    str = unitName + "\u88c5\u7532\u5df2\u6ee1";
                                    break;
                                case 21:
                                    str = unitName + Hud.getInstance().partNames[partIndex] + "\u5f3a\u5ea6\u5df2\u6ee1";
                                    break;
                                case 26:
                                    str = "\u4ec0\u4e48\u90fd\u6ca1\u53d1\u751f";
                                    break;
                                case 27:
                                    str = "\u4ec0\u4e48\u90fd\u6ca1\u53d1\u751f";
                                    break;
                                case 28:
                                    str = "\u4ec0\u4e48\u90fd\u6ca1\u53d1\u751f";
                                    break;
                                case 29:
                                    str = unitName + "\u5df2\u63d0\u9ad8\u9632\u5fa1";
                                    break;
                                case 30:
                                    str = "\u4ec0\u4e48\u90fd\u6ca1\u53d1\u751f";
                                    break;
                                case 31:
                                    str = "\u6240\u6709\u6218\u8f66\u88c5\u7532\u5df2\u6ee1";
                                    break;
                                case 41:
                                    str = unitName + "\u7684\u6240\u6709\u5c5e\u6027\u5f3a\u5ea6\u5df2\u6ee1";
                                    break;
                                case 45:
                                    str = "\u6210\u529f\u5220\u9664";
                                    break;
                                case 46:
                                    str = "\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u5220\u9664";
                                    break;
                                case 47:
                                    str = "\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u4f7f\u7528";
                                    break;
                                default:
                                    break;
                            }
                            if (str != null) {
                                MessageDialog.getInstance().show(-7, str.toCharArray());
                            }
                            Hud.getInstance().messageShown = 1;
                        }
                        break;
                    }
                }
                return;
            }
            // Main panel animation. What follows the last frame depends on actionStep and on the
            // phase being entered.
            case 10: {
                byte lastPhase = phase;
                mainPanel.paint(g);
                if (mainPanel.isLastFrame()) {
                    switch (actionStep) {
                        // Opening finished: the menu becomes interactive with sequence 2.
                        case 0:
                            setState(0);
                            setActivePanel(0, 2);
                            break;
                        case 1:
                            mainPanel.setHidden(false);
                            switch (lastPhase) {
                                // Leaving the menu stops GameScene's scrolling and hands control
                                // back to GameScene.
                                case -1:
                                    if (GameScene.scrolling) {
                                        GameScene.scrolling = false;
                                    }
                                    GameScene.getInstance().setState(1);
                                    break;
                                // Formation entry: the mode flips once, and only if setPhase set
                                // flipPending.
                                case 0:
                                    GameScene.getInstance().setState(1);
                                    if (flipPending) {
                                        Squad.formationMode = !Squad.formationMode;
                                        Squad.getInstance().refresh();
                                    }
                                    flipPending = false;
                                    break;
                                // The tank and system screens open on the first squad tank, with
                                // backPanel sequence 0 at 100, 160.
                                case 1:
                                case 3:
                                case 7:
                                    setState(11);
                                    actionStep = 0;
                                    subIndex = 0;
                                    selectedUnit = Squad.squadIds[0];
                                    setActivePanel(1, 0);
                                    backPanel.frameDelay = 2;
                                    setPanelPosition(100, 160);
                                    break;
                                // The item and equipment screens need three slide positions and
                                // propPanel sequence 6 at 120, 225.
                                case 2:
                                case 4:
                                    setState(11);
                                    actionStep = 0;
                                    positions = new int[3][2];
                                    setActivePanel(2, 6);
                                    propPanel.setHidden(false);
                                    setPanelPosition(120, 225);
                                    break;
                                // The honor screen slides only honorImage, so one position row is
                                // enough.
                                case 5:
                                    setState(11);
                                    actionStep = 0;
                                    positions = new int[1][2];
                                    break;
                                // Mission screen: background sequence 0 at 120, 104, with the tab
                                // overlay shown.
                                case 6:
                                    setState(11);
                                    actionStep = 0;
                                    setActivePanel(3, 0);
                                    missionPanels[1].setHidden(false);
                                    setPanelPosition(120, 104);
                                    break;
                            }
                            break;
                    }
                }
                return;
            }
            case 11:
                drawPanel(g, phase);
                return;
            case 12:
                drawPhase(g);
                propPanel.paint(g);
                return;
            case 13:
                drawPhase(g);
                propPanel.paint(g);
                return;
            case 30:
                drawPage(g, phase);
                break;
        }
    }

    /** Draws the money icon and amount. */
    public final void drawCreditBox(Graphics g, int x, int y) {
        // The money icon is the 14 by 14 region at y 154 of goodsImage, drawn 45 pixels left of
        // the amount.
        ScreenDraw.drawRegion(g, goodsImage, 0, 154, 14, 14, 0, x - 45, y - 4);
        drawValue(g, 2, Squad.credits, 0, x, y, false);
    }

    /**
     * Mode 0 also moves both buttons back off-screen, so the next slide-in starts from the edges.
     * Mode 1 starts from wherever the buttons currently are.
     */
    public final void setSlideMode(int mode) {
        slideMode = (byte) mode;
        if (mode == 0) {
            leftX = -yesNoImage.getWidth() / 2 - 10;
            rightY = 285;
            leftY = 285;
            rightX = 250;
        }
    }

    /** Draws the yes/no buttons; the left one only when sel is set. */
    private void drawYesNo(Graphics g, boolean sel) {
        if (sel) {
            ScreenDraw.drawRegion(g, yesNoImage, 0, 0, 44, 31, 0, leftX, leftY);
        }
        ScreenDraw.drawRegion(g, yesNoImage, 44, 0, 44, 31, 0, rightX, rightY);
    }

    private void drawMainMenu(Graphics g) {
        mainPanel.paint(g);
        // The highlight bar moves 17 pixels per entry, matching the label spacing below.
        ScreenDraw.drawTransformed(g, uiBack, 0, 43, 42 + menuIndex * 17, 0);
        for (byte i = 0; i < iconIndexTable[0].length; ++i) {
            int style = i == menuIndex ? 4 : 3;
            ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[0][i]], style, 48, 44 + i * 17, 0, 0, 0, 0, 0, false);
        }
    }

    /** Draws the background panel of a menu entry. */
    public final void drawPanel(Graphics g, int panel) {
        // Draws the panel and slide images of the given phase at the positions filled in by
        // handleAction.
        switch (panel) {
            case 1:
            case 3:
            case 7:
                backPanel.paint(g);
                return;
            case 2:
            case 4:
                // For part items (kind 1), the panel is painted here only while deleting. During
                // use, drawItemList paints it, so it is not drawn twice.
                if (itemType == 1) {
                    switch (optionIndex) {
                        case 1:
                            propPanel.paint(g);
                            break;
                        default:
                            break;
                    }
                } else {
                    propPanel.paint(g);
                }
                ScreenDraw.drawTransformed(g, mainGoods, 0, positions[0][0], positions[0][1], 0);
                ScreenDraw.drawTransformed(g, mainZhua, 3, positions[1][0], positions[1][1], 0);
                ScreenDraw.drawTransformed(g, mainZhua, 0, positions[2][0], positions[2][1], 0);
                return;
            case 5:
                ScreenDraw.drawTransformed(g, honorImage, 0, positions[0][0], positions[0][1], 0);
                return;
            case 6:
                missionPanels[0].paint(g);
                // The overlay sequence follows choice every frame, so switching tabs needs no
                // extra call.
                missionPanels[1].setSequence(choice);
                missionPanels[1].paint(g);
                break;
        }
    }

    /**
     * Draws the screen of the current phase underneath any pop-up.
     */
    private void drawPhase(Graphics g) {
        switch (phase) {
            case 0:
                drawMainMenu(g);
                return;
            case 1:
                drawUpgrade(g);
                return;
            case 2:
                drawItemList(g, phase);
                return;
            case 3:
                drawStats(g);
                return;
            case 4: {
                drawPanel(g, phase);
                drawYesNo(g, false);
                // Highlights the cursor row, in three cells, at the page-relative row scrollPos.
                ScreenDraw.fillRect(g, 7942712, 52, 47 + scrollPos * 17, 15, 14);
                ScreenDraw.fillRect(g, 7942712, 69, 47 + scrollPos * 17, 78, 14);
                ScreenDraw.fillRect(g, 7942712, 149, 47 + scrollPos * 17, 23, 14);
                // Draws rows pageStart to pageStart + pageSize - 1, stopping at the end of the
                // list; each row sits 17 pixels below the previous one, relative to the window.
                for (int n = pageStart; n < pageStart + pageSize && n <= listLength - 1; ++n) {
                    int style = n == listIndex ? 1 : 0;
                    byte id = listIds[n];
                    // Empty rows show label 59 instead of an icon, name and count.
                    if (listCounts[n] != 0) {
                        ScreenDraw.drawRegion(g, goodsImage, 0, Assets.equipData[id][8] * 14, 14, 14, 0, 52, 46 + (n - pageStart) * 17);
                        ScreenDraw.drawGlyphs(g, Assets.equipNames[id], style, 108, 61 + (n - pageStart) * 17, 33, 0, 0, 0, 0, false);
                        ScreenDraw.drawScore(g, listCounts[n], style, 160, 57 + (n - pageStart) * 17, 33, false);
                    } else {
                        ScreenDraw.drawGlyphs(g, Assets.labels[59], style, 112, 61 + (n - pageStart) * 17, 33, 0, 0, 0, 0, false);
                    }
                }
                // Progress bar: listIndex out of listLength.
                MainMenuScreen.drawProgress(g, 182, 60, 85, listLength, listIndex, 0);
                if (listCounts[listIndex] != 0) {
                    ScreenDraw.drawGlyphs(g, Assets.equipDescs[currentId], 2, 50, 220, 0, 190, 15, 0, 0, true);
                }
                return;
            }
            case 5: {
                /* honor screen: medal grid, rank stars and medal details */
                drawPanel(g, phase);
                drawYesNo(g, false);
                // Cursor frame around the selected honor cell.
                ScreenDraw.drawTransformed(g, kuImage, 0, cellPositions[cellIndex][0] - 4, cellPositions[cellIndex][1] - 1, 0);
                // Medals in state 2 use the first 19-pixel region of sheet 0; all other states use
                // the second.
                for (int n = 0; n < Squad.getInstance().slotStates.length; ++n) {
                    if (Squad.getInstance().slotStates[n] == 2) {
                        ScreenDraw.drawRegion(g, honorImages[0], 0, 0, 19, 24, 0, cellPositions[n][0], cellPositions[n][1]);
                    } else {
                        ScreenDraw.drawRegion(g, honorImages[0], 19, 0, 19, 24, 0, cellPositions[n][0], cellPositions[n][1]);
                    }
                }
                ScreenDraw.drawGlyphs(g, Assets.labels[87], 0, 45, 158, 0, 0, 0, 0, 0, false);
                // Four empty stars are drawn first, then rank filled stars over them.
                for (int n = 0; n < 4; ++n) {
                    ScreenDraw.drawRegion(g, honorImages[1], 11, 0, 11, 12, 0, 144 + n * 15, 158);
                }
                byte rank = Squad.tierOf(Squad.activeCount);
                ScreenDraw.drawGlyphs(g, Assets.labels[rank + 87], 1, 100, 158, 0, 0, 0, 0, 0, false);
                for (int n = 0; n < rank; ++n) {
                    ScreenDraw.drawRegion(g, honorImages[1], 0, 0, 11, 12, 0, 144 + n * 15, 158);
                }
                ScreenDraw.drawGlyphs(g, Assets.labels[92], 0, 50, 175, 0, 0, 0, 0, 0, false);
                // Medals still needed for the next rank, with thresholds 3, 9 and 19 for ranks 1
                // to 3. Example: 5 medals at rank 2 leave 9 - 5 = 4. Rank 4 shows 0.
                int remaining = 0;
                int hintLabel = 0;
                switch (rank) {
                    case 1:
                        remaining = 3 - Squad.activeCount;
                        hintLabel = 100;
                        break;
                    case 2:
                        remaining = 9 - Squad.activeCount;
                        hintLabel = 101;
                        break;
                    case 3:
                        remaining = 19 - Squad.activeCount;
                        hintLabel = 102;
                        break;
                    case 4:
                        remaining = 0;
                        hintLabel = 85;
                        break;
                }
                ScreenDraw.drawScore(g, remaining, 1, 182, 175, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[6], 0, 45, 190, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.honorTexts[cellIndex][1], 1, 110, 190, 0, 0, 0, 0, 0, false);
                int iconIndex = 0;
                short[] arrs = null;
                // The icon row and the text come from the cell's slot state: state 0 uses icon row
                // 1, state 1 row 2 and state 2 row 0, and state 2 shows label 85 as its text.
                switch (Squad.getInstance().slotStates[cellIndex]) {
                    case 0:
                        iconIndex = 1;
                        arrs = Assets.honorTexts[cellIndex][2];
                        break;
                    case 1:
                        iconIndex = 2;
                        arrs = Assets.honorTexts[cellIndex][2];
                        break;
                    case 2:
                        iconIndex = 0;
                        arrs = Assets.labels[85];
                        break;
                }
                ScreenDraw.drawRegion(g, misImage, 0, iconIndex * 15, 15, 15, 0, 160, 188);
                ScreenDraw.drawGlyphs(g, Assets.labels[93], 0, 45, 207, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, arrs, 1, 110, 219, 33, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[94], 0, 148, 207, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawScore(g, 1, 1, 190, 207, 0, true);
                // scrolling hint line
                g.setClip(40, 222, 162, 13);
                // Moves the hint one pixel left per frame and restarts it after 290 pixels.
                animTimer++;
                ScreenDraw.drawGlyphs(g, Assets.labels[hintLabel], 1, 50 - animTimer, 222, 0, 0, 0, 0, 0, false);
                if (animTimer > 290) {
                    animTimer = 0;
                }
                g.setClip(0, 0, 240, 320);
                ScreenDraw.drawGlyphs(g, Assets.labels[95], 0, 45, 239, 0, 0, 0, 0, 0, false);
                // Title thresholds by medal count: 0, 1 to 9, 10 to 13, 14 to 18, and 19 or more.
                int titleLabel;
                if (Squad.activeCount == 0) {
                    titleLabel = 85;
                } else if (Squad.activeCount > 0 && Squad.activeCount < 10) {
                    titleLabel = 99;
                } else if (Squad.activeCount >= 10 && Squad.activeCount < 14) {
                    titleLabel = 98;
                } else if (Squad.activeCount >= 14 && Squad.activeCount < 19) {
                    titleLabel = 97;
                } else {
                    titleLabel = 96;
                }
                ScreenDraw.drawGlyphs(g, Assets.labels[titleLabel], 1, 120, 239, 0, 0, 0, 0, 0, false);
                return;
            }
            case 6:
                drawPanel(g, phase);
                drawMissionMenu(g);
                return;
            case 7: {
                /* system menu: save, music, help */
                backPanel.paint(g);
                drawYesNo(g, true);
                for (int n = 0; n < 3; ++n) {
                    ScreenDraw.drawTransformed(g, kuImage, 0, 28, 105 + n * 45, 0);
                    // The selected entry is highlighted only in state 1; in deeper states all
                    // entries are drawn plain.
                    int color = state == 1 ? (n == subIndex ? 15133952 : 925484) : 925484;
                    ScreenDraw.fillRect(g, color, 31, 108 + n * 45, 20, 20);
                    ScreenDraw.drawRegion(g, mainSetImage, 0, n * 10, 16, 10, 0, 33, 113 + n * 45);
                }
                for (int n = 0; n < 3; ++n) {
                    int style = n == subIndex ? 1 : 0;
                    ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[6][n]], style, 30, 134 + n * 45, 0, 0, 0, 0, 0, false);
                }
                // The right side shows the selected entry: save slots, volume bars, or the help
                // text with its scroll bar.
                switch (subIndex) {
                    case 0:
                        drawSaveSlots(g, scrollPos);
                        return;
                    case 1:
                        drawMusicMenu(g);
                        return;
                    case 2:
                        MainMenuScreen.getInstance().drawLines(g, 16181768, 132, 70 + GameFont.fontHeight, 33);
                        ScreenDraw.fillRect(g, 925484, 210, 74, 1, 170);
                        MainMenuScreen.drawProgress(g, 206, 74, 160, MainMenuScreen.getInstance().lineCount - MainMenuScreen.getInstance().visibleLines, MainMenuScreen.getInstance().scrollPos, 1);
                        break;
                }
                return;
            }
            case 8:
                // The buttons appear only once the quit dialog has reached animPhase 1.
                if (MessageDialog.getInstance().animPhase == 1) {
                    drawYesNo(g, true);
                }
                break;
        }
    }

    private void drawSecondaryPhase(Graphics g) {
        switch (phase) {
            case 1:
                drawUpgrade(g);
                return;
            case 2: {
                // Use/delete menu: the highlight moves 25 pixels per option.
                ScreenDraw.fillRect(g, 7942712, 99, 205 + optionIndex * 25, 42, 17);
                for (int n = 0; n < 2; ++n) {
                    int style = n == optionIndex ? 1 : 0;
                    ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[7][n]], style, 120, 220 + n * 25, 33, 0, 0, 0, 0, false);
                }
                return;
            }
            case 3:
                drawStats(g);
                break;
        }
    }

    /** Draws the three save slots with rank, stage and save time. */
    public final void drawSaveSlots(Graphics g, int selected) {
        int color;
        for (int n = 0; n < 3; ++n) {
            ScreenDraw.fillRect(g, 925484, 65, 57 + n * 70, 145, 65);
        }
        // The selected slot is highlighted only from state 2 on, once the slot cursor is active.
        if (state > 1) {
            ScreenDraw.fillRect(g, 7942712, 65, 57 + selected * 70, 145, 65);
        }
        for (byte b = 0; b < 3; ++b) {
            color = 16153864;
            if (state > 1) {
                color = selected == b ? 587499 : 16153864;
            }
            // Empty slots show a single placeholder line.
            if (Assets.saveInfo[b][2] == 0) {
                ScreenDraw.drawString(g, "\u672a\u5b58\u6863", 135, 110 + b * 65, 33, color);
                continue;
            }
            ScreenDraw.drawString(g, Squad.unitLabels[0], 98, 80 + b * 70, 33, color);
            String str = "\u58eb\u5175";
            // The rank name comes from Squad.tierOf of saveInfo column 1; tiers other than 2 to 4
            // keep the first name.
            switch (Squad.tierOf(Assets.saveInfo[b][1])) {
                case 2:
                    str = "\u4e2d\u5c09";
                    break;
                case 3:
                    str = "\u5c11\u6821";
                    break;
                case 4:
                    str = "\u4e0a\u5c06";
                    break;
            }
            ScreenDraw.drawString(g, "\u519b\u8854:" + str, 162, 80 + b * 70, 33, color);
            // Column 0 indexes ScriptRunner.names, and columns 2 to 5 are drawn as numbers joined
            // by fixed separators.
            ScreenDraw.drawString(g, ScriptRunner.names[Assets.saveInfo[b][0]], 135, 100 + b * 70, 33, color);
            ScreenDraw.drawString(g, Assets.saveInfo[b][2] + "\u6708" + Assets.saveInfo[b][3] + "\u65e5" + Assets.saveInfo[b][4] + "\u65f6" + Assets.saveInfo[b][5] + "\u5206", 135, 120 + b * 70, 33, color);
        }
    }

    /** Draws the music volume bars. */
    public final void drawMusicMenu(Graphics g) {
        ScreenDraw.drawString(g, "\u97f3\u4e50", 135, 80, 33, 16181768);
        for (int i = 0; i < 6; ++i) {
            // Each bar is 20 pixels right of the previous one, 12 pixels taller and starts 12
            // pixels higher, so all bottoms meet at y 190. Example: bar 5 spans y 110 to 190.
            ScreenDraw.fillRect(g, 16777215, 82 + i * 20, 170 - i * 12, 12, 20 + i * 12);
        }
        // The first MusicPlayer.volume bars are filled over the white ones.
        for (int i = 0; i < MusicPlayer.volume; ++i) {
            ScreenDraw.fillRect(g, 65280, 82 + i * 20, 170 - i * 12, 12, 20 + i * 12);
        }
        for (int i = 0; i < 6; ++i) {
            ScreenDraw.drawBorder(g, 0, 82 + i * 20, 170 - i * 12, 12, 20 + i * 12);
        }
        if (state == 2) {
            // (frameIndex >> 2) % 2 * 2 is either 0 or 2 and flips every 4 frames, so the arrows
            // move 2 pixels in and out.
            ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 200 - (GameCanvas.frameIndex >> 2) % 2 * 2, 179);
            ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 3, 68 + (GameCanvas.frameIndex >> 2) % 2 * 2, 178);
        }
        ScreenDraw.drawString(g, "\u5c0f", 88, 218, 33, 7075459);
        ScreenDraw.drawString(g, "\u5927", 188, 218, 33, 7075459);
    }

    /** Draws the target selection of an item use or the count of an item to delete. */
    private void drawProp(Graphics g) {
        switch (phase) {
            case 2: {
                switch (optionIndex) {
                    case 0: {
                        switch (itemType) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                            case 8: {
                                // Highlight row of the target tank, 19 pixels per squad row.
                                ScreenDraw.fillRect(g, 7942712, 45, 214 + unitIndex * 19, 100, 14);
                                drawUnitRows(g, unitIndex, 0, 1, 60, 216, 0, 19);
                                // Draws the icons from buffImage on each row, with marks where a
                                // tank's Hud.unitStatus column 5, 2 or 3 holds -1.
                                for (int n = 0; n < Squad.squadIds.length; n++) {
                                    int y = 214 + n * 19;
                                    for (int i = 0; i < Squad.squadIds.length; ++i) {
                                        ScreenDraw.drawRegion(g, buffImage, (i + 3) * 14, 0, 14, 14, 0, 148 + i * 17, y);
                                        byte id = Squad.squadIds[i];
                                        if (Hud.getInstance().unitStatus[id][5] == -1) {
                                            ScreenDraw.drawRegion(g, buffImage, 0, 0, 14, 14, 0, 148, y);
                                        }
                                        if (Hud.getInstance().unitStatus[id][2] == -1) {
                                            ScreenDraw.drawRegion(g, buffImage, 14, 0, 14, 14, 0, 165, y);
                                        }
                                        if (Hud.getInstance().unitStatus[id][3] == -1) {
                                            ScreenDraw.drawRegion(g, buffImage, 28, 0, 14, 14, 0, 182, y);
                                        }
                                    }
                                }
                                // Health over maximum for each tank.
                                for (int n = 0; n < Squad.squadIds.length; n++) {
                                    drawValue(g, 2, Squad.health[Squad.squadIds[n]], Squad.getStat(Squad.squadIds[n], 0, 9), 105, 219 + n * 19, true);
                                }
                                return;
                            }
                            case 1: {
                                ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 140 - (GameCanvas.frameIndex >> 2) % 2 * 2, 109);
                                ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 3, 90 + (GameCanvas.frameIndex >> 2) % 2 * 2, 108);
                                drawUnit(g, Squad.squadIds[unitIndex], 108, 106);
                                // (partIndex - 1 << 4) is (partIndex - 1) * 16, matching the
                                // 16-pixel rows of drawPartValues.
                                ScreenDraw.fillRect(g, 7942712, 72, 123 + (partIndex - 1 << 4), 95, 15);
                                drawPartValues(g, Squad.squadIds[unitIndex], partIndex, 0, 1, 80, 125, 58);
                                return;
                            }
                            // Kind 9 shows the squad as a row of pictures 38 pixels apart.
                            case 9: {
                                for (int n = 0; n < Squad.squadIds.length; n++) {
                                    ScreenDraw.drawTransformed(g, kuImage, 0, 70 + n * 38, 220, 0);
                                    int color = n == unitIndex ? 16181768 : 925484;
                                    ScreenDraw.fillRect(g, color, 73 + n * 38, 223, 20, 20);
                                    drawTankPicture(g, n, 72 + n * 38, 221);
                                }
                                drawUnitRows(g, unitIndex, 0, 1, 72, 250, 38, 0);
                                break;
                            }
                        }
                        return;
                    }
                    case 1: {
                        ScreenDraw.drawGlyphs(g, Assets.itemNames[listIds[listIndex]], 0, 122, 218, 33, 0, 0, 0, 0, false);
                        // unitIndex is the delete count here.
                        ScreenDraw.drawScore(g, unitIndex, 0, 120, 230, 33, false);
                        ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 140 - (GameCanvas.frameIndex >> 2) % 2 * 2, 223);
                        ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 3, 90 + (GameCanvas.frameIndex >> 2) % 2 * 2, 222);
                        return;
                    }
                }
                return;
            }
        }
    }

    /** Draws the panel behind the yes/no slide for the given screen. */
    public final void drawPage(Graphics g, int panel) {
        // Panels 1, 3, 7, 2 and 16 draw both buttons after the switch; panels 4, 5 and 6 draw only
        // the right one; panel 15 draws both buttons and no panel.
        switch (panel) {
            case 1:
            case 3:
            case 7:
                backPanel.paint(g);
                break;
            case 2:
                drawPanel(g, panel);
                break;
            case 4:
            case 5:
            case 6:
                drawPanel(g, panel);
                drawYesNo(g, false);
                return;
            case 15:
                drawYesNo(g, true);
                return;
            case 16:
                break;
            default:
                return;
        }
        drawYesNo(g, true);
    }

    /**
     * Also restarts animTimer, which times subMode 3 and the pause of the conversion table.
     */
    public final void setSubMode(int mode) {
        subMode = (byte) mode;
        animTimer = 0;
    }

    /** Opens the shop (1: items, 2: equipment) or the tank conversion screen (3). */
    public final void enterMode(int newCategory) {
        // Resets the shop cursors but builds no list; loadList does that.
        category = (byte) newCategory;
        subMode = 0;
        clearFields();
        if (category == 3) {
            actionStep = 0;
            setActivePanel(1, 0);
            backPanel.frameDelay = 2;
            setPanelPosition(100, 160);
            // Conversion opens backPanel sequence 0 with a fixed price.
            upgradeCost = 10000;
        }
    }

    /**
     * Places the shop image just above the screen, centred on x 120, ready to drop in.
     */
    public final void initPositions() {
        positions = new int[1][2];
        positions[0][0] = 120 - shopImage.getWidth() / 2;
        positions[0][1] = -shopImage.getHeight();
    }

    /** Builds the shop list: subIndex 0 buys, 1 sells from the inventory. */
    public final void loadList() {
        // Shop lists use the standard 7-row page, starting from the top.
        pageStart = 0;
        pageOffset = 0;
        pageSize = 7;
        switch (subIndex) {
            case 0: {
                switch (category) {
                    case 1: {
                        // Buying items offers ids 0 to 25, at the price in column 7 of their
                        // Assets.itemData row.
                        listIds = new byte[26];
                        for (byte b2 = 0; b2 < listIds.length; ++b2) {
                            listIds[b2] = b2;
                        }
                        listPrices = new short[listIds.length];
                        listAmounts = new short[listIds.length];
                        for (int i = 0; i < listIds.length; ++i) {
                            listPrices[i] = Assets.itemData[listIds[i]][7];
                            listAmounts[i] = 1;
                        }
                        break;
                    }
                    case 2: {
                        // Buying equipment offers ids 0 to 11, at the price in column 6 of
                        // Assets.equipData.
                        listIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
                        listPrices = new short[listIds.length];
                        listAmounts = new short[listIds.length];
                        for (int i = 0; i < listIds.length; ++i) {
                            listPrices[i] = Assets.equipData[listIds[i]][6];
                            listAmounts[i] = 1;
                        }
                        break;
                    }
                }
                break;
            }
            // Selling lists the inventory at the sell prices: column 8 of itemData and column 7 of
            // equipData.
            case 1: {
                switch (category) {
                    case 1: {
                        Squad.getInstance();
                        listIds = Squad.extractIds(Squad.itemCounts);
                        Squad.getInstance();
                        listCounts = Squad.extractCounts(Squad.itemCounts);
                        listPrices = new short[listIds.length];
                        listAmounts = new short[listIds.length];
                        for (int i = 0; i < listPrices.length; ++i) {
                            listPrices[i] = Assets.itemData[listIds[i]][8];
                            listAmounts[i] = 1;
                        }
                        break;
                    }
                    case 2: {
                        Squad.getInstance();
                        listIds = Squad.extractIds(Squad.equipCounts);
                        Squad.getInstance();
                        listCounts = Squad.extractCounts(Squad.equipCounts);
                        listPrices = new short[listIds.length];
                        listAmounts = new short[listIds.length];
                        for (int i = 0; i < listPrices.length; ++i) {
                            listPrices[i] = Assets.equipData[listIds[i]][7];
                            listAmounts[i] = 1;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Conversion has no list; for the shops, the cursor starts on the first row.
        if (category != 3) {
            currentId = listIds[0];
            listLength = (byte) listIds.length;
        }
    }

    /** Key handling of the shop and the tank conversion screen. */
    public final void handleSubInput() {
        // Shop and conversion keys; subMode picks the step.
        switch (subMode) {
            case 0: {
                switch (category) {
                    case 1:
                    case 2: {
                        // Keys 2 and 1 switch between the buy and sell tabs and rebuild the list
                        // from the top.
                        if (GameCanvas.consumeKey(2)) {
                            subIndex = --subIndex < 0 ? (byte) 1 : subIndex;
                            listIndex = 0;
                            scrollPos = 0;
                            loadList();
                        } else if (GameCanvas.consumeKey(1)) {
                            subIndex = ++subIndex > 1 ? (byte) 0 : subIndex;
                            listIndex = 0;
                            scrollPos = 0;
                            loadList();
                        }
                        break;
                    }
                    case 3: {
                        // Conversion: keys 8 and 4 choose one of three rows and restart the stat
                        // table scroll.
                        if (GameCanvas.consumeKey(8)) {
                            listIndex = --listIndex < 0 ? (byte) 2 : listIndex;
                            scrollPos = 0;
                            scrollDown = false;
                        } else if (GameCanvas.consumeKey(4)) {
                            listIndex = ++listIndex > 2 ? (byte) 0 : listIndex;
                            scrollPos = 0;
                            scrollDown = false;
                        }
                        break;
                    }
                }
                if (GameCanvas.consumeKey(144)) {
                    switch (category) {
                        case 1:
                        case 2: {
                            switch (subIndex) {
                                case 0:
                                    setSubMode(1);
                                    break;
                                case 1:
                                    // The sell list is entered only when its first row holds
                                    // items.
                                    if (listCounts[0] != 0) {
                                        setSubMode(1);
                                    }
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            // A tank not yet converted asks for confirmation. A converted one
                            // shows a notice and returns after the pause through resultCode 4.
                            if (!Squad.upgraded[Squad.squadIds[listIndex]]) {
                                MessageDialog.getInstance().show(-7, "\u786e\u5b9a\u6539\u9020\u4e48\uff1f".toCharArray());
                                setSubMode(1);
                                break;
                            }
                            MessageDialog.getInstance().show(-7, "\u5df2\u6539\u9020\u5b8c\u6210\uff01".toCharArray());
                            setSubMode(3);
                            resultCode = 4;
                            break;
                        }
                    }
                } else if (GameCanvas.consumeKey(768)) {
                    setSubMode(30);
                    setSlideMode(1);
                }
                return;
            }
            case 1: {
                if (category != 3) {
                    if (GameCanvas.consumeKey(2)) {
                        // The amount never drops below 1.
                        listAmounts[listIndex] = --listAmounts[listIndex] < 1 ? (short) 1 : listAmounts[listIndex];
                    } else if (GameCanvas.consumeKey(1)) {
                        // Buying has no upper limit, while selling is capped at the count owned.
                        // Example: owning 3, key 1 from 3 gives 4, which is clamped to 3.
                        switch (subIndex) {
                            case 0:
                                listAmounts[listIndex] = (short) (listAmounts[listIndex] + 1);
                                break;
                            case 1:
                                listAmounts[listIndex] = ++listAmounts[listIndex] > listCounts[listIndex] ? listCounts[listIndex] : listAmounts[listIndex];
                                break;
                        }
                    }
                    // Moving the cursor resets the amount of the row being left to 1.
                    if (GameCanvas.consumeKey(8)) {
                        listAmounts[listIndex] = 1;
                        listIndex = --listIndex < 0 ? (byte) (listIds.length - 1) : listIndex;
                        currentId = listIds[listIndex];
                        scrollPos = --scrollPos < 0 ? (short) 0 : scrollPos;
                        retreatPage();
                    } else if (GameCanvas.consumeKey(4)) {
                        listAmounts[listIndex] = 1;
                        listIndex = ++listIndex > (byte) (listIds.length - 1) ? (byte) 0 : listIndex;
                        currentId = listIds[listIndex];
                        if (pageSize > 0) {
                            scrollPos = ++scrollPos > (short) (pageSize - 1) ? (short) (pageSize - 1) : scrollPos;
                            advancePage();
                        }
                    }
                }
                if (GameCanvas.consumeKey(144)) {
                    switch (category) {
                        case 1:
                        case 2: {
                            switch (subIndex) {
                                case 0:
                                    confirmTrade();
                                    return;
                                case 1:
                                    if (listCounts[listIndex] != 0) {
                                        confirmTrade();
                                    }
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            // Conversion: enough credits give resultCode 1, otherwise 5; both are
                            // handled after the pause in subMode 3.
                            if (Squad.credits >= upgradeCost) {
                                MessageDialog.getInstance().show(-7, "\u6539\u9020\u6210\u529f\uff01".toCharArray());
                                resultCode = 1;
                                setSubMode(3);
                                break;
                            }
                            MessageDialog.getInstance().show(-7, "\u91d1\u94b1\u4e0d\u591f\uff0c\u6539\u9020\u5931\u8d25\uff01".toCharArray());
                            resultCode = 5;
                            setSubMode(3);
                            break;
                        }
                    }
                } else if (GameCanvas.consumeKey(768)) {
                    // Back to tab selection: the list cursor and window return to the top.
                    switch (category) {
                        case 1:
                        case 2: {
                            listAmounts[listIndex] = 1;
                            listIndex = 0;
                            scrollPos = 0;
                            pageOffset = 0;
                            pageStart = 0;
                            currentId = listIds[listIndex];
                            break;
                        }
                        case 3: {
                            GameScene.showUnitPanel = false;
                            break;
                        }
                    }
                    setSubMode(0);
                }
                return;
            }
            // Confirm question for a trade. Key 144 shows the result message, and the trade is
            // applied after the pause.
            case 2: {
                if (GameCanvas.consumeKey(144)) {
                    switch (resultCode) {
                        case 1:
                            MessageDialog.getInstance().show(-7, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                            break;
                        case 3:
                            MessageDialog.getInstance().show(-7, "\u5356\u51fa\u6210\u529f\uff01".toCharArray());
                            break;
                    }
                    setSubMode(3);
                    break;
                }
                if (GameCanvas.consumeKey(768)) {
                    setSubMode(1);
                    GameScene.showUnitPanel = false;
                }
                return;
            }
            case 3: {
                /* carry out the confirmed buy, sell or conversion */
                if (++animTimer > 25) {
                    // Applies the confirmed action once the 25-frame pause ends.
                    animTimer = 0;
                    switch (resultCode) {
                        case 1: {
                            switch (category) {
                                case 1: {
                                    Squad.getInstance().addItem(listIds[listIndex], listAmounts[listIndex]);
                                    int cost;
                                    // A negative SmsGame.sendCounts[3] gives a 30 % discount,
                                    // rounded down. Example: price 150 times 3 costs 450, or 450 *
                                    // 70 / 100 = 315 with the discount.
                                    if (SmsGame.sendCounts[3] < 0) {
                                        cost = listPrices[listIndex] * listAmounts[listIndex] * 70 / 100;
                                    } else {
                                        cost = listPrices[listIndex] * listAmounts[listIndex];
                                    }
                                    Squad.credits -= cost;
                                    setSubMode(1);
                                    listAmounts[listIndex] = 1;
                                    break;
                                }
                                case 2: {
                                    Squad.getInstance().addEquipment(listIds[listIndex], listAmounts[listIndex]);
                                    int cost;
                                    if (SmsGame.sendCounts[3] < 0) {
                                        cost = listPrices[listIndex] * listAmounts[listIndex] * 70 / 100;
                                    } else {
                                        cost = listPrices[listIndex] * listAmounts[listIndex];
                                    }
                                    Squad.credits -= cost;
                                    setSubMode(1);
                                    listAmounts[listIndex] = 1;
                                    break;
                                }
                                case 3: {
                                    Squad.getInstance();
                                    // Conversion: the tank is converted and reloaded in formation
                                    // mode, then upgradeCost is paid.
                                    Squad.upgrade(Squad.squadIds[listIndex]);
                                    if (Squad.formationMode) {
                                        Squad.getInstance();
                                        Squad.restoreSprites();
                                        Squad.getInstance().spawnSquad();
                                        Squad.getInstance().loadSingle(Squad.squadIds[listIndex]);
                                    }
                                    Squad.credits -= upgradeCost;
                                    setSubMode(0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Selling pays the full price times the amount, without any discount.
                            Squad.credits += listPrices[listIndex] * listAmounts[listIndex];
                            switch (category) {
                                case 1: {
                                    // story items are never removed by selling
                                    if (Assets.itemData[listIds[listIndex]][4] != 20) {
                                        Squad.getInstance().consumeItem(Squad.itemCounts, listIds[listIndex], listAmounts[listIndex], 0, 0);
                                        listAmounts[listIndex] = 1;
                                    }
                                    break;
                                }
                                case 2: {
                                    Squad.getInstance().consumeItem(Squad.equipCounts, listIds[listIndex], listAmounts[listIndex], 1, 0);
                                    listAmounts[listIndex] = 1;
                                    break;
                                }
                            }
                            setSubMode(1);
                            break;
                        }
                        case 4: {
                            switch (category) {
                                case 1:
                                case 2:
                                    setSubMode(1);
                                    break;
                                case 3:
                                    setSubMode(0);
                                    break;
                            }
                            break;
                        }
                        // A conversion short of money joins the failed-buy path below.
                        case 5: {
                            resultCode = 2;
                            break;
                        }
                    }
                    // resultCode 2, from a failed buy or conversion, switches GameScene to state 7
                    // and starts SmsGame with menu choice 1.
                    GameScene.showUnitPanel = false;
                    if (resultCode == 2) {
                        SmsGame.getInstance().setMenuChoice(1);
                        SmsGame.getInstance().start(SmsGame.getInstance().stateOne, 2);
                        GameScene.getInstance().setState(7);
                    }
                }
                return;
            }
            // Amount dialog: the same amount keys as in subMode 1. Key 768 closes the dialog
            // through subMode 14 with mode 1.
            case 4: {
                if (GameCanvas.consumeKey(2)) {
                    listAmounts[listIndex] = --listAmounts[listIndex] < 1 ? (short) 1 : listAmounts[listIndex];
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    switch (subIndex) {
                        case 0:
                            listAmounts[listIndex] = (short) (listAmounts[listIndex] + 1);
                            break;
                        case 1:
                            listAmounts[listIndex] = ++listAmounts[listIndex] > listCounts[listIndex] ? listCounts[listIndex] : listAmounts[listIndex];
                            break;
                        default:
                            return;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(144)) {
                    confirmTrade();
                    return;
                }
                if (GameCanvas.consumeKey(768)) {
                    mode = 1;
                    MessageDialog.getInstance().resetAnimation();
                    setSubMode(14);
                }
                break;
            }
            // Opening or closing animation: the shop image for categories 1 and 2, backPanel for
            // conversion.
            case 10: {
                switch (category) {
                    case 1:
                    case 2:
                        handleAction(15, 1);
                        return;
                    case 3:
                        handleAction(1, 1);
                        break;
                }
                return;
            }
            case 30: {
                updateSlide(15, 1);
                return;
            }
        }
    }

    /** Asks for confirmation of a buy or sell, checking money and story items. */
    private void confirmTrade() {
        // Buying checks the discounted total against the credits; selling never checks money.
        switch (subIndex) {
            case 0: {
                int total;
                if (SmsGame.sendCounts[3] < 0) {
                    total = listPrices[listIndex] * listAmounts[listIndex] * 70 / 100;
                } else {
                    total = listPrices[listIndex] * listAmounts[listIndex];
                }
                if (Squad.credits >= total) {
                    MessageDialog.getInstance().show(-7, "\u786e\u5b9a\u8d2d\u4e70\u4e48\uff1f".toCharArray());
                    resultCode = 1;
                    setSubMode(2);
                    return;
                }
                MessageDialog.getInstance().show(-7, "\u91d1\u94b1\u4e0d\u591f\uff0c\u8d2d\u4e70\u5931\u8d25\uff01".toCharArray());
                resultCode = 2;
                setSubMode(3);
                return;
            }
            case 1: {
                switch (category) {
                    case 1: {
                        // Story items (kind 20) cannot be sold; resultCode 4 returns to the list
                        // after the pause.
                        if (Assets.itemData[listIds[listIndex]][4] != 20) {
                            resultCode = 3;
                            MessageDialog.getInstance().show(-7, "\u786e\u5b9a\u5356\u51fa\u4e48\uff1f".toCharArray());
                            setSubMode(2);
                            return;
                        }
                        resultCode = 4;
                        MessageDialog.getInstance().show(-7, "\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u4e70\uff01".toCharArray());
                        setSubMode(3);
                        return;
                    }
                    case 2: {
                        MessageDialog.getInstance().show(-7, "\u786e\u5b9a\u5356\u51fa\u4e48\uff1f".toCharArray());
                        resultCode = 3;
                        setSubMode(2);
                        return;
                    }
                }
                return;
            }
        }
    }

    /** Draws the shop or tank conversion screen. */
    public final void drawSubMode(Graphics g) {
        switch (subMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                drawListScreen(g);
                return;
            case 4: {
                /* amount dialog */
                drawListScreen(g);
                MessageDialog.getInstance().animateOpen(g, 85, 140, 70, 40);
                ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 142 - (GameCanvas.frameIndex >> 2) % 2 * 2, 147);
                ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 3, 90 + (GameCanvas.frameIndex >> 2) % 2 * 2, 146);
                ScreenDraw.drawScore(g, listAmounts[listIndex], 1, 120, 155, 33, false);
                // Shows the total for the chosen amount: discounted when buying while
                // SmsGame.sendCounts[3] is negative, full price when selling.
                int total = 0;
                switch (subIndex) {
                    case 0:
                        if (SmsGame.sendCounts[3] < 0) {
                            total = listPrices[listIndex] * listAmounts[listIndex] * 70 / 100;
                            break;
                        }
                        total = listPrices[listIndex] * listAmounts[listIndex];
                        break;
                    case 1:
                        total = listPrices[listIndex] * listAmounts[listIndex];
                        break;
                }
                ScreenDraw.drawScore(g, total, 1, 120, 175, 33, false);
                return;
            }
            case 10:
                drawTopBar(g, category);
                return;
            // Amount dialog animation: when MessageDialog reaches animPhase 1, opening continues
            // in subMode 4 and closing continues in subMode 1.
            case 14: {
                drawListScreen(g);
                switch (mode) {
                    case 0:
                        MessageDialog.getInstance().animateOpen(g, 85, 140, 70, 40);
                        if (MessageDialog.getInstance().animPhase == 1) {
                            setSubMode(4);
                        }
                        return;
                    case 1:
                        MessageDialog.getInstance().animateClose(g, 85, 140, 70, 40);
                        if (MessageDialog.getInstance().animPhase == 1) {
                            setSubMode(1);
                        }
                        return;
                }
                return;
            }
            case 30:
                drawTopBar(g, category);
                drawPage(g, 15);
                return;
        }
    }

    /** Draws the background depending on category. */
    public final void drawTopBar(Graphics g, int category) {
        // The shop image uses positions[0], set by initPositions and handleAction.
        switch (category) {
            case 1:
            case 2:
                ScreenDraw.drawTransformed(g, shopImage, 0, positions[0][0], positions[0][1], 0);
                return;
            case 3:
                backPanel.paint(g);
                break;
        }
    }

    /** Draws a bar from the shu image: frame row 16 and a filled row of the given width. */
    public final void drawBar(Graphics g, int x, int y, int kind, int width) {
        // The frame row is 54 pixels wide, so a width of 27 fills half of it.
        ScreenDraw.drawRegion(g, shuImage, 0, 16, 54, 8, 0, x, y);
        // The bar row is chosen by kind in 8-pixel steps; width is the filled part, drawn over the
        // frame row at y 16.
        ScreenDraw.drawRegion(g, shuImage, 0, kind << 3, width, 8, 0, x, y);
    }

    /** Selects the part tables of a tank: 1 slot navigation, 2 part indices, 3 part indices and levels. */
    public final void setPartTable(int unit, int tableType) {
        // tankClass is kept for the draw methods, which choose the five- or six-slot layout from
        // its sign.
        tankClass = Squad.getStat(unit, 4, 6);
        switch (tableType) {
            case 1: {
                if (tankClass < 0) {
                    upgradeTree = upgradeTreeA;
                } else {
                    upgradeTree = upgradeTreeB;
                }
                // The cursor starts on slot 0, showing its part.
                partType = upgradeTree[0][0][0];
                cursorSlot = 0;
                return;
            }
            case 2: {
                if (tankClass < 0) {
                    statIndices = shortPartIndices;
                    return;
                }
                statIndices = fullPartIndices;
                return;
            }
            case 3: {
                if (tankClass < 0) {
                    statIndices = shortPartIndices;
                } else {
                    statIndices = fullPartIndices;
                }
                partSlot = 0;
                currentPart = statIndices[0];
                // Targets are the per-part maximum levels from column 8 of the tank's stats, in
                // statIndices order.
                targetLevels = new byte[statIndices.length];
                for (int i = 0; i < targetLevels.length; ++i) {
                    targetLevels[i] = (byte) Squad.getStat(unit, statIndices[i], 8);
                }
                // work on a copy so the upgrade can be cancelled
                unitLevels = new short[Squad.levels.length][];
                // Copies every unit's row, not only the selected tank's, so the whole table can
                // later replace Squad.levels.
                for (int i = 0; i < unitLevels.length; ++i) {
                    unitLevels[i] = new short[Squad.levels[i].length];
                    for (int j = 0; j < unitLevels[i].length; ++j) {
                        unitLevels[i][j] = Squad.levels[i][j];
                    }
                }
                break;
            }
        }
    }

    /** Builds the item list from Squad.itemCounts. */
    public static void initItemList() {
        pageStart = 0;
        pageOffset = 0;
        pageSize = 7;
        // Each Squad.itemCounts row is {id, count}.
        short count = (short) Squad.itemCounts.length;
        listIds = new byte[count];
        listCounts = new short[count];

        for (int i = 0; i < listIds.length; ++i) {
            listIds[i] = (byte) Squad.itemCounts[i][0];
            listCounts[i] = Squad.itemCounts[i][1];
        }

        // The cursor starts on the first item.
        currentId = listIds[0];
        listLength = (byte) listIds.length;
    }

    /** Builds the equipment list from Squad.equipCounts. */
    public static void initEquipmentList() {
        // setPhase resets the window position before this runs.
        pageSize = 7;
        Squad.getInstance();
        listIds = Squad.extractIds(Squad.equipCounts);
        Squad.getInstance();
        listCounts = Squad.extractCounts(Squad.equipCounts);
        currentId = listIds[0];
        listLength = (byte) listIds.length;
    }

    /** Moves the list cursor up or down. */
    public final void handleCursor() {
        if (GameCanvas.consumeKey(8)) {
            // Wraps the absolute index; retreatPage updates the page window separately.
            listIndex = --listIndex < 0 ? (byte) (listIds.length - 1) : listIndex;
            currentId = listIds[listIndex];
            scrollPos = --scrollPos < 0 ? (short) 0 : scrollPos;
            retreatPage();
            return;
        }
        if (GameCanvas.consumeKey(4)) {
            listIndex = ++listIndex > (byte) (listIds.length - 1) ? (byte) 0 : listIndex;
            currentId = listIds[listIndex];
            // Example with 10 rows and pageSize 7: from row 6, listIndex becomes 7, scrollPos
            // stays at 6 and advancePage moves pageStart to 1. From row 9, listIndex wraps to 0,
            // and advancePage resets the window and scrollPos to 0.
            if (pageSize > 0) {
                scrollPos = ++scrollPos > (short) (pageSize - 1) ? (short) (pageSize - 1) : scrollPos;
                advancePage();
            }
        }
    }

    /** Raises (1) or lowers (2) the planned level of the current part and its cost. */
    private void adjustLevel(int direction) {
        switch (direction) {
            case 1: {
                // Raises only up to the part's target level; the price added is the one for the
                // level just reached.
                if (unitLevels[selectedUnit][currentPart] < targetLevels[partSlot]) {
                    ++unitLevels[selectedUnit][currentPart];
                    short cost = Squad.getStatAt(selectedUnit, currentPart, 12, unitLevels[selectedUnit][currentPart]);
                    upgradeTotal += cost;
                    return;
                }
                break;
            }
            case 2: {
                if (unitLevels[selectedUnit][currentPart] > Squad.levels[selectedUnit][currentPart]) {
                    // Never lowers below the level already paid for. The price of the level being
                    // removed is read before lowering, so adding and then removing a level leaves
                    // upgradeTotal unchanged.
                    short cost = Squad.getStatAt(selectedUnit, currentPart, 12, unitLevels[selectedUnit][currentPart]);
                    --unitLevels[selectedUnit][currentPart];
                    upgradeTotal -= cost;
                }
                break;
            }
        }
    }

    /** Mission screen: tab 0 shows the current mission, tab 1 the mission list. */
    public final void handleMission() {
        // The tab keys and leaving work only while no mission text is open.
        if (missionState != 1) {
            if (GameCanvas.consumeKey(2)) {
                choice = --choice < 0 ? (byte) 1 : choice;
                // Switching to the list tab starts it at entry 32.
                if (choice == 1) {
                    resetScrollWindow();
                }
            } else if (GameCanvas.consumeKey(1)) {
                choice = ++choice > 1 ? (byte) 0 : choice;
                if (choice == 1) {
                    resetScrollWindow();
                }
            }
            // Key 768 is ignored while GameScene.showMissionMenu is set.
            if (!GameScene.showMissionMenu && GameCanvas.consumeKey(768)) {
                setState(30);
                setSlideMode(1);
            }
        }
        // List tab: keys 8 and 4 scroll unless GameScene.showUnitPanel is set.
        if (choice == 1) {
            if (GameCanvas.consumeKey(8)) {
                if (!GameScene.showUnitPanel) {
                    scrollPage(1);
                }
            } else if (GameCanvas.consumeKey(4) && !GameScene.showUnitPanel) {
                scrollPage(0);
            }
            switch (missionState) {
                case 0: {
                    if (GameCanvas.consumeKey(144)) {
                        MessageDialog.showKind = -1;
                        // The text depends on the entry's Assets.variables value: a positive value
                        // uses string 2 of its group, 0 uses string 1 and -1 a fixed message.
                        // Other values show nothing but still open the text state.
                        if (Assets.variables[scrollPos] > 0) {
                            MessageDialog.getInstance().show(-9, ScriptRunner.stringGroups[scrollPos][2].toCharArray());
                        } else if (Assets.variables[scrollPos] == 0) {
                            MessageDialog.getInstance().show(-9, ScriptRunner.stringGroups[scrollPos][1].toCharArray());
                        } else if (Assets.variables[scrollPos] == -1) {
                            MessageDialog.getInstance().show(-9, "\u8be5\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210\uff01".toCharArray());
                        }
                        missionState = 1;
                        return;
                    }
                    break;
                }
                // While the text is open, MessageDialog handles the keys; this method never sets
                // missionState back to 0.
                case 1: {
                    MessageDialog.getInstance().handleInput();
                    break;
                }
            }
        }
    }

    /** Draws the tank names of the squad, the selected one with the given style. */
    private void drawUnitRows(Graphics g, int selected, int mode, int highlight, int x0, int y0, int dx, int dy) {
        for (int i = 0; i < Squad.squadIds.length; ++i) {
            // Converted tanks use the name 3 entries further on.
            int nameIndex = Squad.upgraded[Squad.squadIds[i]] ? Squad.squadIds[i] + 3 : Squad.squadIds[i];
            int style = i == selected ? highlight : 0;
            // Each name is drawn at x0 + i * dx, y0 + i * dy, so the same routine draws a column
            // (dx 0) or a row (dy 0).
            ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[1][nameIndex]], style, x0 + i * dx, y0 + i * dy, 0, 0, 0, 0, 0, false);
        }
    }

    public final void drawUnit(Graphics g, int unitId, int x, int y) {
        int nameIndex = Squad.upgraded[unitId] ? unitId + 3 : unitId;
        ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[1][nameIndex]], 5, x, y, 0, 0, 0, 0, 0, false);
    }

    /** Draws the squad column with the selected tank highlighted. */
    private void drawSquadColumn(Graphics g, int selected) {
        // Three fixed boxes, one per squad position, with the selected one in a different colour.
        for (int i = 0; i < 3; ++i) {
            ScreenDraw.drawTransformed(g, kuImage, 0, 28, 105 + i * 45, 0);
            int color = i == selected ? 15133952 : 925484;
            ScreenDraw.fillRect(g, color, 31, 108 + i * 45, 20, 20);
        }
        for (int i = 0; i < Squad.squadIds.length; ++i) {
            drawTankPicture(g, i, 29, 107 + i * 45);
        }
        drawUnitRows(g, selected, 0, 5, 30, 134, 0, 45);
    }

    /** Draws the tank detail screen with its part slots. */
    private void drawUpgrade(Graphics g) {
        // Tank detail: squad column, credits, health, and the part slots with their status icons.
        backPanel.paint(g);
        drawYesNo(g, true);
        drawSquadColumn(g, subIndex);
        drawCreditBox(g, 150, 255);
        ScreenDraw.fillRect(g, 925484, 90, 65, 100, 38);
        for (int i = 0; i < 2; ++i) {
            ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[2][i]], 1, 98, 70 + i * 18, 0, 0, 0, 0, 0, false);
        }
        drawUnit(g, selectedUnit, 132, 70);
        ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[2][2]], 0, 160, 70, 0, 0, 0, 0, 0, false);
        drawValue(g, 2, Squad.health[selectedUnit], Squad.getStat(selectedUnit, 0, 9), 152, 88, true);
        // The health bar scales health to 54 pixels. Example: 30 of 60 gives 27. A result at or
        // below 0 is drawn as 2 pixels.
        int healthWidth = Squad.health[selectedUnit] * 54 / Squad.getStat(selectedUnit, 0, 9);
        if (healthWidth <= 0) {
            healthWidth = 2;
        }
        drawBar(g, 128, 95, 1, healthWidth);
        for (int i = 0; i < 3; ++i) {
            ScreenDraw.fillRect(g, 925484, 72, 110 + i * 20, 50, 15);
        }
        // The right column has two boxes without the power part and three with it.
        if (tankClass < 0) {
            for (int i = 0; i < 2; ++i) {
                ScreenDraw.fillRect(g, 925484, 140, 110 + i * 20, 65, 15);
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                ScreenDraw.fillRect(g, 925484, 140, 110 + i * 20, 65, 15);
            }
        }
        // The slot highlight appears only once the slot cursor is active in state 2; right-column
        // slots get a wider highlight.
        if (state > 1) {
            if (cursorSlot < 3) {
                ScreenDraw.fillRect(g, 7942712, slotPositions[cursorSlot][0] - 3, slotPositions[cursorSlot][1] - 2, 50, 15);
            } else {
                ScreenDraw.fillRect(g, 7942712, slotPositions[cursorSlot][0] - 4, slotPositions[cursorSlot][1] - 2, 65, 15);
            }
        }
        // Five slots use the part labels of row 3 and six slots those of row 4. Each status icon
        // is an 18 by 11 region of proImage chosen by the part's state code, 10 pixels per code.
        if (tankClass < 0) {
            for (int i = 0; i < slotPositions.length - 1; ++i) {
                int style = 0;
                if (state > 1) {
                    style = i == cursorSlot ? 1 : 0;
                }
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[3][i]], style, slotPositions[i][0], slotPositions[i][1], 0, 0, 0, 0, 0, false);
                if (i < 3) {
                    ScreenDraw.drawRegion(g, proImage, 0, Squad.getStateCode(selectedUnit, upgradeTree[i][0][0]) * 10, 18, 11, 0, slotPositions[i][0] + 34, slotPositions[i][1]);
                } else {
                    ScreenDraw.drawRegion(g, proImage, 0, Squad.getStateCode(selectedUnit, upgradeTree[i][0][0]) * 10, 18, 11, 0, slotPositions[i][0] + 48, slotPositions[i][1]);
                }
            }
        } else {
            for (int i = 0; i < slotPositions.length; ++i) {
                int style = 0;
                if (state > 1) {
                    style = i == cursorSlot ? 1 : 0;
                }
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[4][i]], style, slotPositions[i][0], slotPositions[i][1], 0, 0, 0, 0, 0, false);
                if (i < 3) {
                    ScreenDraw.drawRegion(g, proImage, 0, Squad.getStateCode(selectedUnit, upgradeTree[i][0][0]) * 10, 18, 11, 0, slotPositions[i][0] + 34, slotPositions[i][1]);
                } else {
                    ScreenDraw.drawRegion(g, proImage, 0, Squad.getStateCode(selectedUnit, upgradeTree[i][0][0]) * 10, 18, 11, 0, slotPositions[i][0] + 48, slotPositions[i][1]);
                }
            }
        }
        ScreenDraw.fillRect(g, 925484, 66, 180, 142, 65);
        // Detail box for the shown part. Parts 1 to 3 share one layout, while parts 4, 5 and 6
        // read stat columns 6, 4 and 7 for their first value.
        switch (partType) {
            case 1:
            case 2:
            case 3: {
                for (int i = 0; i < 3; ++i) {
                    ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][i]], 1, 72, 185 + i * 20, 0, 0, 0, 0, 0, false);
                }
                drawValue(g, 2, Squad.getMaxStat(selectedUnit, partType, 2), 0, 132, 188, false);
                drawValue(g, 2, Squad.experience[selectedUnit][partType], Squad.getStat(selectedUnit, partType, 3), 180, 210, true);
                int experienceWidth = Squad.experience[selectedUnit][partType] * 54 / Squad.getStat(selectedUnit, partType, 3);
                if (experienceWidth <= 0) {
                    experienceWidth = 2;
                }
                drawBar(g, 105, 210, 0, experienceWidth);
                drawValue(g, 2, Squad.sumCounts(partType), 0, 132, 228, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[0][1]], 1, 152, 225, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[Squad.getStateCode(selectedUnit, partType) + 66], 0, 180, 225, 0, 0, 0, 0, 0, false);
                return;
            }
            case 4: {
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][3]], 1, 72, 185, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.getMaxStat(selectedUnit, partType, 6), 0, 132, 188, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][1]], 1, 72, 205, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.experience[selectedUnit][partType], Squad.getStat(selectedUnit, partType, 3), 180, 210, true);
                int experienceWidth = Squad.experience[selectedUnit][partType] * 54 / Squad.getStat(selectedUnit, partType, 3);
                if (experienceWidth <= 0) {
                    experienceWidth = 2;
                }
                drawBar(g, 105, 210, 0, experienceWidth);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[0][1]], 1, 72, 225, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[Squad.getStateCode(selectedUnit, partType) + 66], 0, 100, 225, 0, 0, 0, 0, 0, false);
                return;
            }
            case 5: {
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][4]], 1, 72, 185, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.getMaxStat(selectedUnit, partType, 4), 0, 130, 188, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][1]], 1, 72, 205, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.experience[selectedUnit][partType], Squad.getStat(selectedUnit, partType, 3), 180, 210, true);
                int experienceWidth = Squad.experience[selectedUnit][partType] * 54 / Squad.getStat(selectedUnit, partType, 3);
                if (experienceWidth <= 0) {
                    experienceWidth = 2;
                }
                drawBar(g, 105, 210, 0, experienceWidth);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][5]], 1, 72, 225, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.getStat(selectedUnit, partType, 5), 0, 130, 228, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[0][1]], 1, 152, 225, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[Squad.getStateCode(selectedUnit, partType) + 66], 0, 180, 225, 0, 0, 0, 0, 0, false);
                return;
            }
            case 6: {
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][6]], 1, 72, 185, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.getMaxStat(selectedUnit, partType, 7), 0, 132, 188, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][1]], 1, 72, 205, 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.experience[selectedUnit][partType], Squad.getStat(selectedUnit, partType, 3), 180, 210, true);
                int experienceWidth = Squad.experience[selectedUnit][partType] * 54 / Squad.getStat(selectedUnit, partType, 3);
                if (experienceWidth <= 0) {
                    experienceWidth = 2;
                }
                drawBar(g, 105, 210, 0, experienceWidth);
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[0][1]], 1, 72, 225, 0, 0, 0, 0, 0, false);
                ScreenDraw.drawGlyphs(g, Assets.labels[Squad.getStateCode(selectedUnit, partType) + 66], 0, 100, 225, 0, 0, 0, 0, 0, false);
                break;
            }
        }
    }

    /** Draws the item list. */
    public final void drawItemList(Graphics g, int panelPhase) {
        int style;
        drawPanel(g, panelPhase);
        drawYesNo(g, true);
        ScreenDraw.fillRect(g, 7942712, 52, 47 + scrollPos * 17, 15, 14);
        ScreenDraw.fillRect(g, 7942712, 69, 47 + scrollPos * 17, 78, 14);
        ScreenDraw.fillRect(g, 7942712, 149, 47 + scrollPos * 17, 23, 14);
        // Same paging as the equipment list, with item icons taken from column 1 of
        // Assets.itemData.
        for (int i = pageStart; i < pageStart + pageSize && i <= listLength - 1; ++i) {
            style = i == listIndex ? 1 : 0;
            byte b = listIds[i];
            if (listCounts[i] != 0) {
                ScreenDraw.drawRegion(g, goodsImage, 0, Assets.itemData[b][1] * 14, 14, 14, 0, 52, 46 + (i - pageStart) * 17);
                ScreenDraw.drawGlyphs(g, Assets.itemNames[b], style, 108, 61 + (i - pageStart) * 17, 33, 0, 0, 0, 0, false);
                ScreenDraw.drawScore(g, listCounts[i], style, 160, 57 + (i - pageStart) * 17, 33, false);
                continue;
            }
            ScreenDraw.drawGlyphs(g, Assets.labels[59], style, 112, 61 + (i - pageStart) * 17, 33, 0, 0, 0, 0, false);
        }
        MainMenuScreen.drawProgress(g, 182, 60, 85, listLength, listIndex, 0);
        // The description appears only while browsing (state 1) a row that has items.
        if (state == 1 && listCounts[listIndex] != 0) {
            ScreenDraw.drawGlyphs(g, Assets.itemDescs[currentId], 2, 50, 225, 0, 190, 15, 0, 0, true);
        }
        // During use, part items draw their target panel here, on top of the list.
        if (itemType == 1 && phase == 2 && optionIndex != 1) {
            propPanel.paint(g);
        }
    }

    /** Draws the part upgrade screen. */
    private void drawStats(Graphics g) {
        // Part upgrade screen. The values shown are previews for the planned levels in unitLevels,
        // not the paid ones.
        backPanel.paint(g);
        drawYesNo(g, true);
        drawSquadColumn(g, subIndex);
        if (state > 1) {
            ScreenDraw.drawRegion(g, gaiImage, 18, 0, 9, 8, 0, 62, 67 + partSlot * 20);
            // Arrows around the selected row blink as in drawMusicMenu.
            ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 206 - (GameCanvas.frameIndex >> 2) % 2 * 2, 68 + partSlot * 20);
            ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 3, 129 + (GameCanvas.frameIndex >> 2) % 2 * 2, 67 + partSlot * 20);
        }
        // Without the power part, the last two rows sit at y 148 and 168 (12 pixels up); with it
        // they sit at y 168 and 188 (8 pixels down).
        int iconRow;
        int rowShift;
        if (tankClass < 0) {
            iconRow = 3;
            rowShift = 12;
        } else {
            rowShift = -8;
            iconRow = 4;
        }
        int style = 0;
        if (state > 1) {
            style = partSlot == 0 ? 1 : 0;
        }
        ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[2][1]], style, 75, 65, 0, 0, 0, 0, 0, false);
        drawValue(g, 2, Squad.getStatAt(selectedUnit, 0, 9, unitLevels[selectedUnit][statIndices[0]]), 0, 125, 68, false);
        // Part labels start at statIndices position 1; the first row has its own label above.
        for (int i = 0; i < statIndices.length - 1; ++i) {
            int rowStyle = i == partSlot - 1 ? 1 : 0;
            ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[iconRow][i]], rowStyle, 73, 85 + i * 20, 0, 0, 0, 0, 0, false);
        }
        drawValue(g, 2, Squad.getStatAt(selectedUnit, 1, 2, unitLevels[selectedUnit][statIndices[1]]), 0, 125, 88, false);
        drawValue(g, 2, Squad.getStatAt(selectedUnit, 2, 2, unitLevels[selectedUnit][statIndices[2]]), 0, 125, 108, false);
        drawValue(g, 2, Squad.getStatAt(selectedUnit, 3, 2, unitLevels[selectedUnit][statIndices[3]]), 0, 125, 128, false);
        // armourIndex is the statIndices position of part 5 (armour): 4 without the power part and
        // 5 with it.
        int armourIndex = 4;
        if (tankClass >= 0) {
            drawValue(g, 2, Squad.getStatAt(selectedUnit, 4, 6, unitLevels[selectedUnit][statIndices[4]]), 0, 125, 148, false);
            armourIndex = 5;
        }
        drawValue(g, 2, Squad.getStatAt(selectedUnit, 5, 4, unitLevels[selectedUnit][statIndices[armourIndex]]), 0, 125, 160 - rowShift, false);
        drawValue(g, 2, Squad.getStatAt(selectedUnit, 6, 7, unitLevels[selectedUnit][statIndices[armourIndex + 1]]), 0, 125, 180 - rowShift, false);
        // Empty pips up to each target level, then filled pips up to the planned level, 8 pixels
        // apart.
        for (int i = 0; i < targetLevels.length; ++i) {
            for (int j = 0; j < targetLevels[i]; ++j) {
                ScreenDraw.drawRegion(g, gaiImage, 9, 0, 9, 8, 0, 140 + (j << 3), 68 + i * 20);
            }
        }
        for (int i = 0; i < statIndices.length; ++i) {
            for (int j = 0; j < unitLevels[selectedUnit][statIndices[i]]; ++j) {
                ScreenDraw.drawRegion(g, gaiImage, 0, 0, 9, 8, 0, 140 + (j << 3), 68 + i * 20);
            }
        }
        ScreenDraw.fillRect(g, 925484, 70, 210, 70, 35);
        ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[5][1]], 1, 78, 220, 0, 0, 0, 0, 0, false);
        // Part 0 has no value here and shows 0.
        short levelValue;
        switch (currentPart) {
            case 0:
                levelValue = 0;
                break;
            default:
                levelValue = Squad.getStatAt(selectedUnit, currentPart, 3, unitLevels[selectedUnit][currentPart]);
                break;
        }
        drawValue(g, 2, levelValue, 0, 125, 224, false);
        for (int i = 0; i < 2; ++i) {
            ScreenDraw.drawGlyphs(g, Assets.labels[i + 40], 1, 150, 210 + i * 25, 0, 0, 0, 0, 0, false);
        }
        // Total price of the planned levels, shown next to the credits.
        drawValue(g, 2, upgradeTotal, 0, 180, 224, false);
        drawCreditBox(g, 180, 250);
    }

    /** Draws the mission screen with its two tabs. */
    public final void drawMissionMenu(Graphics g) {
        // The left button appears only on the list tab.
        switch (choice) {
            case 0:
                drawYesNo(g, false);
                break;
            case 1:
                drawYesNo(g, true);
                break;
        }
        for (int i = 0; i < 2; ++i) {
            int style = i == choice ? 1 : 0;
            ScreenDraw.drawGlyphs(g, Assets.labels[i + 69], style, 82 + i * 80, 62, 33, 0, 0, 0, 0, false);
        }
        switch (choice) {
            case 0: {
                /* current mission text, wrapped at 125 pixels */
                String text = ScriptRunner.stringGroups[ScriptRunner.lastActor][0];
                g.setColor(587499);
                char[] chars = text.toCharArray();
                // Wraps once the drawn width passes 125 pixels. Example: a character width of 12
                // gives 11 characters per line, since 11 * 12 = 132 > 125.
                byte charWidth = GameFont.cjkCharWidth;
                int column = 0;
                int lineY = 0;
                for (int i = 0; i < chars.length; i++) {
                    g.drawChar(chars[i], 54 + column * charWidth, lineY + 70, 0);
                    column++;
                    if (column * charWidth > 125) {
                        column = 0;
                        lineY += GameFont.fontHeight;
                    }
                }
                return;
            }
            case 1: {
                // pageStart is an absolute entry index from 32 up, and the row whose index equals
                // scrollPos is highlighted.
                for (int i = pageStart; i < pageStart + pageSize; ++i) {
                    int color = i == scrollPos ? 587499 : 16153864;
                    ScreenDraw.drawString(g, ScriptRunner.stringGroups[i][0], 85, 95 + (i - pageStart) * 30, 33, color);
                    // Each Assets.variables value, 0, positive or -1, gets its own word and icon
                    // row.
                    if (Assets.variables[i] == 0) {
                        ScreenDraw.drawString(g, "\u672a\u63a5", 140, 95 + (i - pageStart) * 30, 33, color);
                        ScreenDraw.drawRegion(g, misImage, 0, 15, 15, 15, 0, 160, 79 + (i - pageStart) * 30);
                    } else if (Assets.variables[i] > 0) {
                        ScreenDraw.drawString(g, "\u5df2\u63a5", 140, 95 + (i - pageStart) * 30, 33, color);
                        ScreenDraw.drawRegion(g, misImage, 0, 30, 15, 15, 0, 160, 79 + (i - pageStart) * 30);
                    } else if (Assets.variables[i] == -1) {
                        ScreenDraw.drawString(g, "\u5b8c\u6210", 140, 95 + (i - pageStart) * 30, 33, color);
                        ScreenDraw.drawRegion(g, misImage, 0, 0, 15, 15, 0, 160, 79 + (i - pageStart) * 30);
                    }
                }
                ScreenDraw.fillRect(g, 925484, 184, 80, 1, 105);
                // scrollPos - 32 turns the absolute entry into a position within the list.
                MainMenuScreen.drawProgress(g, 180, 80, 105, listLength, scrollPos - 32, 0);
                break;
            }
        }
    }

    /** The mission list starts at entry 32 and shows four rows. */
    private static void resetScrollWindow() {
        // Entries below 32 are not listed; listLength counts the rest.
        pageStart = 32;
        scrollPos = 32;
        pageSize = 4;
        pageOffset = 0;
        listLength = (byte) (ScriptRunner.stringGroups.length - 32);
    }

    /** Scrolls the mission list down (0) or up (1), wrapping around. */
    private static void scrollPage(int dir) {
        // pageOffset counts from 0 within the list, while pageStart and scrollPos are absolute
        // indices, 32 higher.
        switch (dir) {
            case 0: {
                if (pageOffset < listLength - 1) {
                    pageOffset++;
                    scrollPos++;
                    // Example: 40 string groups give listLength 8. At pageStart 32 and pageOffset
                    // 3, stepping down gives 4 - 0 > 3, so pageStart becomes 33.
                    if (pageOffset - (pageStart - 32) > pageSize - 1) {
                        pageStart++;
                        return;
                    }
                    break;
                }
                // Past the last entry, the list returns to its top.
                pageStart = 32;
                pageOffset = 0;
                scrollPos = 32;
                return;
            }
            case 1: {
                if (pageOffset > 0) {
                    pageOffset--;
                    scrollPos--;
                    if (pageOffset < pageStart - 32) {
                        pageStart = (byte) (pageOffset + 32);
                        return;
                    }
                    break;
                }
                // Above the first entry, the list jumps to the last and shows the last pageSize
                // entries. With 40 groups that gives pageStart 36, pageOffset 7 and scrollPos 39.
                pageStart = (byte) (ScriptRunner.stringGroups.length - pageSize);
                pageOffset = (byte) (listLength - 1);
                scrollPos = (short) (ScriptRunner.stringGroups.length - 1);
                break;
            }
        }
    }

    /** Draws the part names and strength values of a tank. */
    public final void drawPartValues(Graphics g, int unitId, int part, int w, int fontId, int x, int row, int spare) {
        // Rows start at statIndices position 1, 16 pixels apart, each showing experience over its
        // maximum.
        if (tankClass < 0) {
            for (int i = 1; i < statIndices.length; ++i) {
                int style = i == part ? 1 : 0;
                ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[3][i - 1]], style, x, row + (i - 1 << 4), 0, 0, 0, 0, 0, false);
                drawValue(g, 2, Squad.experience[unitId][statIndices[i]], Squad.getStat(unitId, statIndices[i], 3), x + spare, row + 4 + (i - 1 << 4), true);
            }
            return;
        }
        for (int i = 1; i < statIndices.length; ++i) {
            int style = i == part ? 1 : 0;
            ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[4][i - 1]], style, x, row + (i - 1 << 4), 0, 0, 0, 0, 0, false);
            drawValue(g, 2, Squad.experience[unitId][statIndices[i]], Squad.getStat(unitId, statIndices[i], 3), x + spare, row + 4 + (i - 1 << 4), true);
        }
    }

    /** Decides which result an item use will have (stored in rewardType and rewardAmount). */
    public final void computeReward(int subType, int selType, int selIndex) {
        // Only decides the outcome; applyReward performs it after the result pause.
        switch (itemType) {
            case 0: {
                switch (subType) {
                    case 0: {
                        // Single heal: effect 0 while health is below the maximum, otherwise 20.
                        if (Squad.health[Squad.squadIds[selType]] < Squad.getMaxStat(Squad.squadIds[selType], 0, 9)) {
                            rewardType = 0;
                            rewardAmount = Assets.itemData[currentId][6];
                            return;
                        }
                        rewardType = 20;
                        return;
                    }
                    case 1: {
                        rewardType = 31;
                        // Squad heal: 11 when at least one tank is below its maximum, 31 when all
                        // are full.
                        for (int i = 0; i < Squad.squadIds.length; ++i) {
                            if (Squad.health[Squad.squadIds[i]] < Squad.getMaxStat(Squad.squadIds[i], 0, 9)) {
                                rewardType = 11;
                                rewardAmount = Assets.itemData[currentId][6];
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (subType) {
                    case 0: {
                        // selIndex is passed partIndex, so both statIndices lookups read the same
                        // part.
                        if (Squad.experience[Squad.squadIds[selType]][statIndices[selIndex]] < Squad.getMaxStat(Squad.squadIds[selType], statIndices[partIndex], 3)) {
                            rewardType = 1;
                            rewardAmount = Assets.itemData[currentId][6];
                            return;
                        }
                        rewardType = 21;
                        return;
                    }
                    case 1: {
                        rewardType = 41;
                        for (int i = 0; i < Squad.squadIds.length; ++i) {
                            // statIndices is rebuilt for each tank to match its part count, and is
                            // left set for the last squad tank afterwards.
                            setPartTable(Squad.squadIds[i], 2);
                            for (int j = 0; j < statIndices.length; ++j) {
                                if (Squad.experience[Squad.squadIds[i]][statIndices[j]] < Squad.getMaxStat(Squad.squadIds[i], statIndices[j], 3)) {
                                    rewardType = 12;
                                }
                            }
                        }
                        break;
                    }
                }
                return;
            }
            // Kinds 2 to 4 always take effect, with the item's amount.
            case 2:
                rewardType = 2;
                rewardAmount = Assets.itemData[currentId][6];
                return;
            case 3:
                rewardType = 3;
                rewardAmount = Assets.itemData[currentId][6];
                return;
            case 4:
                rewardType = 4;
                rewardAmount = Assets.itemData[currentId][6];
                return;
            // Kinds 5 to 8 work only when the target's status column (1, 2, 3 or 5) is -1;
            // otherwise they give the no-effect codes 25 to 28.
            case 5:
                if (Hud.getInstance().unitStatus[Squad.squadIds[selType]][1] == -1) {
                    rewardType = 5;
                    return;
                }
                rewardType = 25;
                return;
            case 6:
                if (Hud.getInstance().unitStatus[Squad.squadIds[selType]][2] == -1) {
                    rewardType = 6;
                    return;
                }
                rewardType = 26;
                return;
            case 7:
                if (Hud.getInstance().unitStatus[Squad.squadIds[selType]][3] == -1) {
                    rewardType = 7;
                    return;
                }
                rewardType = 27;
                return;
            case 8:
                if (Hud.getInstance().unitStatus[Squad.squadIds[selType]][5] == -1) {
                    rewardType = 8;
                    return;
                }
                rewardType = 28;
                return;
            // Kind 9 needs status column 4 to be 0.
            case 9:
                if (Hud.getInstance().unitStatus[Squad.squadIds[selType]][4] == 0) {
                    rewardType = 9;
                    return;
                }
                rewardType = 29;
                return;
            case 10:
                rewardType = 30;
                // Kind 10 works when any status column from 1 to unitStatus.length - 2, other than
                // 4, is -1.
                for (int i = 1; i < Hud.getInstance().unitStatus.length - 1; ++i) {
                    if (i != 4 && Hud.getInstance().unitStatus[Squad.squadIds[selType]][i] == -1) {
                        rewardType = 10;
                    }
                }
                break;
        }
    }

    /** Applies the effect of the used item. */
    public final void applyReward(int subType, int selType, int selIndex) {
        // Performs the effect decided by computeReward, using the same target arguments.
        switch (itemType) {
            case 0: {
                // In Hud special mode, healing raises Squad.tier, capped at Squad.timer, instead
                // of healing tanks.
                if (Hud.getInstance().specialMode) {
                    if ((Squad.tier += rewardAmount) > Squad.timer) {
                        Squad.tier = Squad.timer;
                    }
                } else {
                    switch (subType) {
                        case 0:
                            Squad.getInstance();
                            Squad.heal(Squad.squadIds[selType], rewardAmount);
                            break;
                        // The squad heal skips tanks whose status column 0 is -1.
                        case 1:
                            for (int n2 = 0; n2 < Squad.squadIds.length; ++n2) {
                                if (Hud.getInstance().unitStatus[Squad.squadIds[n2]][0] != -1) {
                                    Squad.getInstance();
                                    Squad.heal(Squad.squadIds[n2], rewardAmount);
                                }
                            }
                            break;
                    }
                }
                Hud.getInstance().updateStatus();
                return;
            }
            case 1: {
                switch (subType) {
                    case 0:
                        Squad.getInstance();
                        Squad.adjustExperience(Squad.squadIds[selType], statIndices[selIndex], rewardAmount);
                        return;
                    case 1:
                        // A full part restore adds 10000 experience to every part of each tank
                        // whose status column 0 is not -1.
                        for (int n2 = 0; n2 < Squad.squadIds.length; ++n2) {
                            if (Hud.getInstance().unitStatus[Squad.squadIds[n2]][0] != -1) {
                                setPartTable(Squad.squadIds[n2], 2);
                                for (int i = 0; i < statIndices.length; ++i) {
                                    Squad.getInstance();
                                    Squad.adjustExperience(Squad.squadIds[n2], statIndices[i], 10000);
                                }
                            }
                        }
                        break;
                }
                return;
            }
            // Kinds 2, 3 and 4 add rewardAmount of equipment ids 0, 6 and 9.
            case 2:
                Squad.getInstance().addEquipment(0, rewardAmount);
                return;
            case 3:
                Squad.getInstance().addEquipment(6, rewardAmount);
                return;
            case 4:
                Squad.getInstance().addEquipment(9, rewardAmount);
                return;
            case 5:
                Hud.getInstance().unitStatus[Squad.squadIds[selType]][1] = 0;
                return;
            case 6:
                // In special mode, status row 3 is cleared instead of the chosen tank's row.
                if (Hud.getInstance().specialMode) {
                    Hud.getInstance().unitStatus[3][2] = 0;
                    return;
                }
                Hud.getInstance().unitStatus[Squad.squadIds[selType]][2] = 0;
                return;
            case 7:
                if (Hud.getInstance().specialMode) {
                    Hud.getInstance().unitStatus[3][3] = 0;
                    return;
                }
                Hud.getInstance().unitStatus[Squad.squadIds[selType]][3] = 0;
                return;
            case 8:
                if (Hud.getInstance().specialMode) {
                    Hud.getInstance().unitStatus[3][5] = 0;
                    return;
                }
                Hud.getInstance().unitStatus[Squad.squadIds[selType]][5] = 0;
                return;
            // Kind 9 sets column 4 to -1, the opposite of the 0 that computeReward required.
            case 9:
                if (Hud.getInstance().specialMode) {
                    Hud.getInstance().unitStatus[3][4] = -1;
                    return;
                }
                Hud.getInstance().unitStatus[Squad.squadIds[selType]][4] = -1;
                return;
            // Kind 10 clears every status column it checked.
            case 10:
                if (Hud.getInstance().specialMode) {
                    for (int i = 1; i < Hud.getInstance().unitStatus.length - 1; ++i) {
                        if (i != 4) {
                            Hud.getInstance().unitStatus[3][i] = 0;
                        }
                    }
                    return;
                }
                for (int i = 1; i < Hud.getInstance().unitStatus.length - 1; ++i) {
                    if (i != 4) {
                        Hud.getInstance().unitStatus[Squad.squadIds[selType]][i] = 0;
                    }
                }
                break;
        }
    }

    /** Draws the shop list or the tank conversion overview. */
    private void drawListScreen(Graphics g) {
        int n;
        // Draws the background and yes/no buttons first, then the list or the conversion overview.
        drawTopBar(g, category);
        drawPage(g, 15);
        switch (category) {
            case 1:
            case 2: {
                drawCreditBox(g, 130, 235);
                // Buy and sell tabs, with the selected one highlighted.
                for (int i = 0; i < 2; ++i) {
                    ScreenDraw.fillRect(g, 925484, 75 + i * 55, 40, 30, 15);
                    if (i == subIndex) {
                        ScreenDraw.fillRect(g, 7942712, 75 + subIndex * 55, 40, 30, 15);
                        n = 1;
                    } else {
                        n = 0;
                    }
                    ScreenDraw.drawGlyphs(g, Assets.labels[i + 36], n, 80 + i * 55, 42, 0, 0, 0, 0, 0, false);
                }
                // The row highlight and amount arrows appear only after entering the list (subMode
                // above 0), and the arrows also need a nonzero price.
                if (subMode > 0) {
                    ScreenDraw.fillRect(g, 7942712, 29, 57 + scrollPos * 17, 15, 14);
                    ScreenDraw.fillRect(g, 7942712, 46, 57 + scrollPos * 17, 81, 14);
                    ScreenDraw.fillRect(g, 7942712, 129, 57 + scrollPos * 17, 31, 14);
                    ScreenDraw.fillRect(g, 7942712, 162, 57 + scrollPos * 17, 40, 14);
                    if (listPrices[listIndex] != 0) {
                        ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 152 - (GameCanvas.frameIndex >> 2) % 2 * 2, 61 + scrollPos * 17);
                        ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 3, 128 + (GameCanvas.frameIndex >> 2) % 2 * 2, 60 + scrollPos * 17);
                    }
                }
                for (int i = pageStart; i < pageStart + pageSize && i <= listLength - 1; ++i) {
                    // Rows are highlighted only while the list cursor is active.
                    n = subMode > 0 ? (listIndex == i ? 1 : 0) : 0;
                    byte b = listIds[i];
                    short[] arrs = null;
                    short icon = 0;
                    switch (subIndex) {
                        case 0: {
                            // Buy rows with price 0 show label 59.
                            if (listPrices[i] != 0) {
                                switch (category) {
                                    case 1:
                                        arrs = Assets.itemNames[b];
                                        icon = Assets.itemData[b][1];
                                        break;
                                    case 2:
                                        arrs = Assets.equipNames[b];
                                        icon = Assets.equipData[b][8];
                                        break;
                                }
                                ScreenDraw.drawRegion(g, goodsImage, 0, icon * 14, 14, 14, 0, 29, 56 + (i - pageStart) * 17);
                                ScreenDraw.drawGlyphs(g, arrs, n, 86, 71 + (i - pageStart) * 17, 33, 0, 0, 0, 0, false);
                                ScreenDraw.drawScore(g, listAmounts[i], n, 144, 68 + (i - pageStart) * 17, 33, false);
                                // The total shown uses the same discount rule as the purchase.
                                int total;
                                if (SmsGame.sendCounts[3] < 0) {
                                    total = listPrices[i] * listAmounts[i] * 70 / 100;
                                } else {
                                    total = listPrices[i] * listAmounts[i];
                                }
                                ScreenDraw.drawScore(g, total, n, 181, 68 + (i - pageStart) * 17, 33, false);
                                break;
                            }
                            ScreenDraw.drawGlyphs(g, Assets.labels[59], n, 90, 71 + (i - pageStart) * 17, 33, 0, 0, 0, 0, false);
                            break;
                        }
                        case 1: {
                            if (listCounts[i] != 0) {
                                switch (category) {
                                    case 1:
                                        arrs = Assets.itemNames[b];
                                        icon = Assets.itemData[b][1];
                                        break;
                                    case 2:
                                        arrs = Assets.equipNames[b];
                                        icon = Assets.equipData[b][8];
                                        break;
                                }
                                ScreenDraw.drawRegion(g, goodsImage, 0, icon * 14, 14, 14, 0, 29, 56 + (i - pageStart) * 17);
                                ScreenDraw.drawGlyphs(g, arrs, n, 80, 71 + (i - pageStart) * 17, 33, 0, 0, 0, 0, false);
                                ScreenDraw.drawScore(g, listCounts[i], n, 116, 68 + (i - pageStart) * 17, 33, false);
                                ScreenDraw.drawScore(g, listAmounts[i], n, 144, 68 + (i - pageStart) * 17, 33, false);
                                ScreenDraw.drawScore(g, listPrices[i] * listAmounts[i], n, 181, 68 + (i - pageStart) * 17, 33, false);
                                break;
                            }
                            // An empty sell row gets price 0 here, which also hides its amount
                            // arrows from the next frame on.
                            listPrices[i] = 0;
                            ScreenDraw.drawGlyphs(g, Assets.labels[59], n, 90, 71 + (i - pageStart) * 17, 33, 0, 0, 0, 0, false);
                            break;
                        }
                    }
                }
                MainMenuScreen.drawProgress(g, 205, 66, 102, listLength, listIndex, 0);
                switch (subIndex) {
                    case 0: {
                        switch (category) {
                            case 1:
                                ScreenDraw.drawGlyphs(g, Assets.itemDescs[currentId], 2, 35, 190, 0, 200, 15, 0, 0, true);
                                return;
                            case 2:
                                ScreenDraw.drawGlyphs(g, Assets.equipDescs[currentId], 2, 35, 190, 0, 200, 15, 0, 0, true);
                                return;
                        }
                        return;
                    }
                    case 1: {
                        switch (category) {
                            case 1:
                                if (listCounts[listIndex] != 0) {
                                    ScreenDraw.drawGlyphs(g, Assets.itemDescs[currentId], 2, 35, 190, 0, 200, 15, 0, 0, true);
                                }
                                return;
                            case 2:
                                if (listCounts[listIndex] != 0) {
                                    ScreenDraw.drawGlyphs(g, Assets.equipDescs[currentId], 2, 35, 190, 0, 200, 15, 0, 0, true);
                                }
                                return;
                        }
                        return;
                    }
                }
                return;
            }
            // Conversion overview: the price box, then each tank with its converted form and
            // price, unless it is already converted.
            case 3: {
                ScreenDraw.fillRect(g, 925484, 70, 65, 55, 15);
                drawCreditBox(g, 120, 70);
                ScreenDraw.drawGlyphs(g, Assets.labels[3], 1, 130, 67, 0, 0, 0, 0, 0, false);
                for (int i = 0; i < Squad.squadIds.length; ++i) {
                    n = i == listIndex ? 15133952 : 925484;
                    ScreenDraw.fillRect(g, n, 87, 92 + i * 42, 22, 22);
                    if (!Squad.upgraded[Squad.squadIds[i]]) {
                        ScreenDraw.fillRect(g, n, 162, 92 + i * 42, 22, 22);
                        ScreenDraw.drawTransformed(g, kuImage, 0, 160, 90 + i * 42, 0);
                        // The converted picture is row i + 3 of tankPicture.
                        ScreenDraw.drawRegion(g, tankPicture, 0, (i + 3) * 22, 22, 22, 0, 162, 92 + i * 42);
                        int style;
                        int color;
                        if (i == listIndex) {
                            style = 5;
                            color = 7942712;
                        } else {
                            style = 0;
                            color = 925484;
                        }
                        ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[1][i + 3]], style, 162, 118 + i * 42, 0, 0, 0, 0, 0, false);
                        ScreenDraw.fillRect(g, color, 115, 107 + i * 42, 42, 12);
                        drawValue(g, 2, upgradeCost, 0, 149, 110 + i * 42, false);
                    } else {
                        ScreenDraw.drawGlyphs(g, Assets.labels[86], 1, 120, 97 + i * 42, 0, 0, 0, 0, 0, false);
                    }
                    ScreenDraw.drawTransformed(g, kuImage, 0, 85, 90 + i * 42, 0);
                    drawTankPicture(g, i, 87, 92 + i * 42);
                }
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < Squad.squadIds.length; ++j) {
                        if (!Squad.upgraded[Squad.squadIds[j]]) {
                            ScreenDraw.drawRegion(g, gaiImage, 27, 0, 9, 8, 0, 116 + i * 10, 97 + j * 42);
                        }
                    }
                }
                drawUnitRows(g, listIndex, 0, 5, 87, 118, 0, 42);
                // Cursor marker beside the selected tank, 42 pixels per row.
                ScreenDraw.drawRegion(g, gaiImage, 18, 0, 9, 8, 0, 72, 99 + listIndex * 42);
                ScreenDraw.fillRect(g, 925484, 65, 220, 145, 40);
                // The stat table below scrolls inside this 145 by 40 box.
                g.setClip(65, 220, 145, 40);
                /* the stat table scrolls up and down after a short pause */
                if (subMode != 3) {
                    // Waits 15 frames, then moves one pixel every third frame, counted in
                    // TitleScreen's animTick, which this screen also resets.
                    if (animTimer < 15) {
                        animTimer++;
                    } else {
                        TitleScreen.getInstance().animTick++;
                        if (TitleScreen.getInstance().animTick > 2) {
                            if (!scrollDown) {
                                scrollPos--;
                                // Upward scrolling stops once scrollPos passes -80 (240 +
                                // scrollPos < 160). The table then waits and scrolls back down
                                // until scrollPos is above 0.
                                if (240 + scrollPos < 160) {
                                    scrollDown = true;
                                    animTimer = 0;
                                }
                            } else if (++scrollPos > 0) {
                                scrollDown = false;
                                animTimer = 0;
                            }
                            TitleScreen.getInstance().animTick = 0;
                        }
                    }
                }
                // The left column shows the current stats.
                byte unitId = Squad.squadIds[listIndex];
                boolean converted = Squad.upgraded[unitId];
                // A converted tank shows only its current stats. Otherwise a second column shows
                // the stats after conversion, taken from statTable at index unitId + 3.
                int columns = converted ? 1 : 2;
                for (int i = 0; i < columns; ++i) {
                    ScreenDraw.drawGlyphs(g, Assets.labels[16], 1, 66 + i * 70, 225 + scrollPos, 0, 0, 0, 0, 0, false);
                    for (int j = 0; j < 6; ++j) {
                        ScreenDraw.drawGlyphs(g, Assets.labels[iconIndexTable[4][j]], 1, 66 + i * 70, 240 + j * 15 + scrollPos, 0, 0, 0, 0, 0, false);
                    }
                }
                ScreenDraw.drawScore(g, Squad.getStat(unitId, 0, 9), 1, 100, 225 + scrollPos, 0, false);
                if (!converted) {
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][0][9], 1, 170, 225 + scrollPos, 0, false);
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][1][2], 1, 170, 240 + scrollPos, 0, false);
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][2][2], 1, 170, 255 + scrollPos, 0, false);
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][3][2], 1, 170, 270 + scrollPos, 0, false);
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][4][6], 1, 180, 285 + scrollPos, 0, false);
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][5][4], 1, 170, 300 + scrollPos, 0, false);
                    ScreenDraw.drawScore(g, Assets.statTable[unitId + 3][6][7], 1, 180, 315 + scrollPos, 0, false);
                }
                ScreenDraw.drawScore(g, Squad.getStat(unitId, 1, 2), 1, 100, 240 + scrollPos, 0, false);
                ScreenDraw.drawScore(g, Squad.getStat(unitId, 2, 2), 1, 100, 255 + scrollPos, 0, false);
                ScreenDraw.drawScore(g, Squad.getStat(unitId, 3, 2), 1, 100, 270 + scrollPos, 0, false);
                short powerStat = Squad.getStat(unitId, 4, 6);
                // A power stat of -1 shows label 85 instead of a number.
                if (powerStat == -1) {
                    ScreenDraw.drawGlyphs(g, Assets.labels[85], 1, 110, 285 + scrollPos, 0, 0, 0, 0, 0, false);
                } else {
                    ScreenDraw.drawScore(g, Squad.getStat(unitId, 4, 6), 1, 110, 285 + scrollPos, 0, false);
                }
                ScreenDraw.drawScore(g, Squad.getStat(unitId, 5, 4), 1, 100, 300 + scrollPos, 0, false);
                ScreenDraw.drawScore(g, Squad.getStat(unitId, 6, 7), 1, 110, 315 + scrollPos, 0, false);
                // Restores the clip to the full 240 by 320 screen.
                g.setClip(0, 0, 240, 320);
                break;
            }
        }
    }

    /** Draws a number, optionally followed by a separator and a maximum. */
    public static void drawValue(Graphics g, int style, int value, int max, int x, int y, boolean flag) {
        // With flag set, the maximum is drawn right of a separator at x + 5 and value before it,
        // forming "value/max".
        if (flag) {
            ScreenDraw.drawRegion(g, Assets.digitImages[2], 60, 0, 5, 7, 0, x, y);
            ScreenDraw.drawNumber(g, max, x + 5, y, 2, 20);
        }
        // The value is always drawn at x; without flag nothing else is drawn.
        ScreenDraw.drawNumber(g, value, x, y, 2, 24);
    }

    /** Draws the picture of a squad tank. */
    public final void drawTankPicture(Graphics g, int index, int x, int y) {
        // The picture row is the unit id, plus 3 once converted, and 6 in Hud special mode; each
        // picture is 22 pixels tall.
        int picture = Squad.squadIds[index];
        if (Squad.upgraded[picture]) {
            picture += 3;
        }
        if (Hud.getInstance().specialMode) {
            picture = 6;
        }
        ScreenDraw.drawRegion(g, tankPicture, 0, picture * 22, 22, 22, 0, x, y);
    }
}
