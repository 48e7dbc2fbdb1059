/*
 * Shows game messages through one shared instance. Text is revealed one character per paint call
 * and split into pages of two lines. It is drawn as a bottom panel, a speech bubble pointing at a
 * sprite, a growing box, a two-line box, a reward box, a title banner or a prompt with options.
 * Callers load content with show, setTextPair, setChoice, setTitle or showOptions, then call
 * paint, paintOptions or drawTitle to draw and handleInput to advance. Text may hold '#'+digit
 * color codes and '$' markers; extraChars and pageOffset shift each page start past the markup
 * already passed. loadImages must run before any drawing, because drawFrame reads borderImages
 * without a null check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageDialog {

    /**
     * Set by show and showOptions (0 to 4). It picks the label tab drawn above the bottom panel,
     * and 0 allows the speech-bubble layout.
     */
    private int dialogType;
    /**
     * Six edge and corner tiles, read by drawFrame and by the bubble drawing in paint; stays null
     * until loadImages runs.
     */
    private Image[] borderImages;
    private char[] text;
    /**
     * 0 while characters are still being revealed; 1 once the current page is full or the text is
     * done and the game waits for the confirm key.
     */
    private int state = 0;
    private int pageIndex;
    /**
     * End of the revealed text in the text array (exclusive). The draw loops render from the page
     * start up to this index.
     */
    private int charPos;
    /**
     * Always twice charsPerLine, so a page is two lines. It is used both as a reveal-step budget
     * and to find where each page starts.
     */
    private int charsPerPage;
    /**
     * Static and recomputed by setText and setTextPair from the layout width divided by
     * GameFont.cjkCharWidth.
     */
    private static int charsPerLine;
    /**
     * Cycles while state is 1, and the next-page triangle is drawn only on its upper values so the
     * triangle blinks.
     */
    private int blinkCounter = 0;
    /**
     * showKind and showMode gate the Assets.activeTemplate animation beside the speaker name in
     * the bubble; it runs only when showKind is not -1 and showMode is 1.
     */
    public static byte showKind;
    public static byte showMode;
    /**
     * Negative values choose a special box in paint; other values index a speaker name, as
     * described where speakerName is chosen.
     */
    private byte messageKind = 0;
    /**
     * Drawn by paint beside dialog text; nextPage and the end-of-message branch of handleInput set
     * it back to null.
     */
    public static Image portrait;
    /**
     * Set to 1 when a '$' is the last character of the text. The next confirm then moves on
     * through nextPage instead of the normal page logic.
     */
    private byte pageEndFlag;
    private byte panelHeight;
    private Image cornerImages[];
    private byte lineHeight;
    private String speakerName = "";
    public int textColor;
    /**
     * Counts markup characters ('#', its digit, '$') passed on the current page. They use text
     * positions but no screen slot, so the next page start must move past them.
     */
    private int extraChars = 0;
    /**
     * Running total of extraChars from earlier pages. It is added to charsPerPage * pageIndex to
     * find where the visible page starts in text.
     */
    private int pageOffset = 0;
    private int defaultColor = 0;
    /**
     * -1 means no color chosen yet; the draw code then falls back to its default color. lastColor
     * carries a '#' color over to the next page.
     */
    private int currentColor = -1;
    private int lastColor = -1;
    /**
     * Set when a '#' code is skipped during reveal, so the next step can check whether extraChars
     * should be cleared at a page boundary.
     */
    private byte escapeFlag;
    /**
     * Reveal steps taken on the current page. Reaching charsPerPage ends the page and switches
     * state to 1.
     */
    private short charTimer;
    private char[] subText;
    /**
     * Layout for kind -6. charsPerRow is the number of characters that fit in 240 pixels, and
     * rowCount is the number of rows when the text is longer than one row.
     */
    private byte charsPerRow;
    private boolean multiLine;
    private byte rowCount;
    /**
     * Filled by setChoice and read by drawChoice. choiceType picks the layout, the index fields
     * pick glyph arrays in Assets, and choiceText is passed to ScreenDraw.drawScore as the number
     * to draw.
     */
    private int choiceType;
    private int choiceIndex;
    private int choiceText;
    private int choiceSubType;
    private int choiceSubIndex;
    private char title[];
    private int titleColor;
    /**
     * Speech-bubble geometry shared by setText, computeBoxPosition and paint. lineCount is capped
     * at 2 and boxWidth includes a 5-pixel margin.
     */
    private static int boxWidth;
    private static byte lineCount;
    private static MessageDialog instance;
    /**
     * True while an option prompt from showOptions is waiting for a choice; cleared when the
     * select key is handled in paintOptions.
     */
    public static boolean active = false;
    private String options[];
    /**
     * Index into options starting at 1, because options[0] holds the prompt text. It keeps its
     * value between showOptions calls.
     */
    public byte selectedOption = 1;
    public static byte menuId;
    /**
     * 0 while animateOpen grows the box, 1 once it has reached full size; paint draws the box text
     * only in phase 1.
     */
    public short animPhase;
    /**
     * Index into Assets sprites of the character the speech bubble points at; read by
     * updateTarget.
     */
    public static int targetIndex;
    /**
     * Target sprite position in screen pixels (sprite position minus camera). computeBoxPosition
     * lowers targetScreenY by 62 when the bubble sits above it, so the tail drawing in paint can
     * use it directly.
     */
    private static int targetScreenX;
    private static int targetScreenY;
    private int baselineY;
    private static int boxX;
    private static int boxY;
    /**
     * 0 puts the bubble above the target with the tail on its bottom edge; 1 puts it below the
     * target with the tail on its top edge.
     */
    private static int anchorMode;
    /**
     * Set by updateTarget when the target sprite lies outside the screen margins; show then picks
     * the wider bottom-panel layout instead of a bubble.
     */
    public static boolean offscreen;

    private MessageDialog() {
    }

    /**
     * Creates the single instance on first use and returns the same object on every later call.
     */
    public static MessageDialog getInstance() {
        if (instance == null) {
            instance = new MessageDialog();
        }
        return instance;
    }

    /**
     * Loads the border tiles only when borderImages is still null, so repeated calls do nothing.
     * The two tail images are stored rotated by 180 degrees.
     */
    public final void loadImages() {
        if (borderImages == null) {
            borderImages = new Image[6];
            for (int j = 0; j < borderImages.length; j++) {
                borderImages[j] = ImageLoader.load("/u/da" + j);
            }
            cornerImages = new Image[2];
            for (int k = 0; k < cornerImages.length; k++) {
                Image tempImage = ImageLoader.load("/u/dar" + k);
                cornerImages[k] = ImageLoader.transformImage(tempImage, Sprite.TRANS_ROT180);
            }
        }
    }

    /**
     * Draws the current message each call and moves the reveal forward by one step, except for
     * choice boxes (kind -10), which have no text to reveal. The switch on messageKind picks the
     * layout; any kind not listed falls to the bottom-panel or speech-bubble code.
     */
    public final void paint(Graphics g) {
        // These layout values are reset on every call, because drawText and the bubble code read
        // them.
        baselineY = 45;
        panelHeight = 60;
        lineHeight = (byte) (GameFont.fontHeight + 2);
        if (messageKind != -10) {
            advanceText();
        }
        switch (messageKind) {
            case -6:
                // A single-row message uses a fixed 30-pixel box. Longer text gets 30 pixels per
                // row, centred on y = 160; for example, 3 rows give a box from y = 115, 90 pixels
                // tall.
                if (!multiLine) {
                    animateOpen(g, 0, 145, 240, 30);
                    if (animPhase == 1) {
                        g.setColor(textColor);
                        // The line is centered on x = 120, the middle of the 240-wide screen.
                        g.drawChars(text, 0, text.length, 120, 160 - GameFont.halfFontHeight + 1, Graphics.HCENTER | Graphics.TOP);
                        return;
                    }
                    break;
                }
                animateOpen(g, 0, 160 - 15 * rowCount, 240, 30 * rowCount);
                if (animPhase == 1) {
                    g.setColor(textColor);
                    // Characters are placed one by one. The row wraps once col passes charsPerRow
                    // - 2, so each row holds charsPerRow - 1 characters.
                    int col = 0;
                    int row = 0;
                    for (int index = 0; index < text.length; index++) {
                        g.drawChar(text[index], 5 + col * GameFont.cjkCharWidth, 160 - 11 * rowCount + row * GameFont.fontHeight, 0);
                        col++;
                        if (col > charsPerRow - 2) {
                            col = 0;
                            row++;
                        }
                    }

                    return;
                }
                break;
            case -7:
                animateOpen(g, 0, 144, 240, 32);
                if (animPhase == 1) {
                    g.setColor(textColor);
                    g.drawChars(text, 0, text.length, 120, 160 - GameFont.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                break;
            case -5:
                drawText(g, textColor);
                return;
            case -8:
                animateOpen(g, 0, 135, 240, 50);
                if (animPhase == 1) {
                    g.setColor(textColor);
                    g.drawChars(text, 0, text.length, 120, 148 - GameFont.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                    g.drawChars(subText, 0, subText.length, 120, 172 - GameFont.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                break;
            case -10:
                // Choice types 0 and 1 use a 30-pixel box at y 145, and any other type uses a
                // 40-pixel box at y 140. Only type 0 starts its glyphs at x 128; the others start
                // at 105.
                switch (choiceType) {
                    default:
                        animateOpen(g, 0, 140, 240, 40);
                        break;

                    case 0:
                    case 1:
                        animateOpen(g, 0, 145, 240, 30);
                        break;
                }
                if (animPhase == 1) {
                    switch (choiceType) {
                        case 0:
                            drawChoice(g, 0, 128, 165, 33);
                            return;

                        default:
                            drawChoice(g, 0, 105, 165, 33);
                            return;
                    }
                }
                break;
            default:
                // Non-speaker dialogs, and speakers whose target is off screen, use the bottom
                // panel. Only dialogType 0 with an on-screen target reaches the speech-bubble code
                // below.
                if (dialogType != 0) {
                    drawText(g, 0xe7eae6);
                    return;
                }
                if (offscreen) {
                    if (portrait != null) {
                        ScreenDraw.drawTransformed(g, portrait, 0, 240, 320 - panelHeight, 40);
                    }
                    drawText(g, 0xe7eae6);
                    return;
                }
                if (portrait != null) {
                    ScreenDraw.drawTransformed(g, portrait, 0, 240, 320, 40);
                }
                // Bubble background: its height is lineCount rows of font height plus 10 pixels,
                // starting at boxX - 2.
                GameScene.drawFade(g, 0xa0906, 100, boxX - 2, boxY, boxWidth + 2, lineCount * GameFont.fontHeight + 10);
                if (borderImages != null) {
                    // Side edges are tiled down the bubble. One more tile is then placed against
                    // the bottom so a height that is not a multiple of the tile height is still
                    // covered.
                    for (int tile = 0; tile < (lineCount * GameFont.fontHeight + 8) / borderImages[1].getHeight(); tile++) {
                        ScreenDraw.drawTransformed(g, borderImages[1], 0, boxX - 4, boxY + tile * borderImages[1].getHeight(), 0);
                        ScreenDraw.drawTransformed(g, borderImages[1], 3, boxX + boxWidth, boxY + tile * borderImages[1].getHeight(), 0);
                    }

                    ScreenDraw.drawTransformed(g, borderImages[1], 0, boxX - 4, boxY + 8 + (lineCount * GameFont.fontHeight) - borderImages[1].getHeight(), 0);
                    ScreenDraw.drawTransformed(g, borderImages[1], 3, boxX + boxWidth, boxY + 8 + (lineCount * GameFont.fontHeight) - borderImages[1].getHeight(), 0);
                    switch (anchorMode) {
                        // Bubble above the target: a plain top edge, and a bottom edge split at
                        // targetScreenX. Tiles run from the left corner to the tail and from the
                        // tail to the right corner, and the tail images hang below.
                        case 0:
                            for (int tile = 0; tile < (boxWidth + 8) / borderImages[0].getWidth(); tile++) {
                                ScreenDraw.drawTransformed(g, borderImages[0], 0, boxX - 4 + tile * borderImages[0].getWidth(), boxY, 0);
                            }

                            ScreenDraw.drawTransformed(g, borderImages[0], 0, boxX + boxWidth + 2, boxY, 24);
                            ScreenDraw.drawTransformed(g, borderImages[2], 0, boxX - 4, boxY + 8 + lineCount * GameFont.fontHeight, 0);
                            ScreenDraw.drawTransformed(g, borderImages[2], 1, boxX + boxWidth + 2, boxY + 8 + lineCount * GameFont.fontHeight, 24);
                            // The number of bottom tiles left of the tail is the gap from the box
                            // left to the target, less one corner width, in whole tiles. The
                            // remainder is covered by the tile ending at targetScreenX - 6.
                            for (int tile = 0; tile < (targetScreenX - boxX - borderImages[2].getWidth()) / borderImages[3].getWidth(); tile++) {
                                ScreenDraw.drawTransformed(g, borderImages[3], 0, (boxX - 4) + borderImages[2].getWidth() + tile * borderImages[3].getWidth(), boxY + 8 + lineCount * GameFont.fontHeight, 0);
                            }

                            ScreenDraw.drawTransformed(g, borderImages[3], 0, targetScreenX - 6, boxY + 8 + lineCount * GameFont.fontHeight, 24);
                            for (int tile = 0; tile < (boxX + boxWidth + 2 - targetScreenX - borderImages[2].getWidth()) / borderImages[3].getWidth(); tile++) {
                                ScreenDraw.drawTransformed(g, borderImages[3], 0, targetScreenX + tile * borderImages[3].getWidth(), boxY + 8 + lineCount * GameFont.fontHeight, 0);
                            }

                            ScreenDraw.drawTransformed(g, borderImages[3], 0, (boxX + boxWidth + 2) - borderImages[2].getWidth(), boxY + 8 + lineCount * GameFont.fontHeight, 24);
                            // Since computeBoxPosition lowered targetScreenY by 62, targetScreenY
                            // + 8 equals the bubble bottom, boxY + 8 + lineCount * fontHeight. The
                            // tail therefore starts exactly on the bottom edge.
                            ScreenDraw.drawTransformed(g, cornerImages[0], 0, targetScreenX - 5, targetScreenY + 8, 0);
                            ScreenDraw.drawTransformed(g, borderImages[4], 0, targetScreenX - 6, targetScreenY + 8, 0);
                            break;

                        // Bubble below the target: the top edge is split at targetScreenX and the
                        // bottom edge is plain. The tail images sit at targetScreenY, just above
                        // boxY = targetScreenY + 4.
                        case 1:
                            for (int tile = 0; tile < (targetScreenX - boxX) / borderImages[0].getWidth(); tile++) {
                                ScreenDraw.drawTransformed(g, borderImages[0], 0, boxX - 4 + tile * borderImages[0].getWidth(), boxY, 0);
                            }

                            ScreenDraw.drawTransformed(g, borderImages[0], 0, targetScreenX - 6, boxY, 24);
                            for (int tile = 0; tile < (boxX + boxWidth - targetScreenX + 4) / borderImages[0].getWidth(); tile++) {
                                ScreenDraw.drawTransformed(g, borderImages[0], 0, targetScreenX + tile * borderImages[0].getWidth(), boxY, 0);
                            }

                            ScreenDraw.drawTransformed(g, borderImages[0], 0, boxX + boxWidth + 2, boxY, 24);
                            ScreenDraw.drawTransformed(g, borderImages[2], 0, (boxX - 4), (boxY + 8) + lineCount * GameFont.fontHeight, 0);
                            ScreenDraw.drawTransformed(g, borderImages[2], 1, (boxX + boxWidth) + 2, boxY + 8 + lineCount * GameFont.fontHeight, 24);
                            for (int tile = 0; tile < (boxWidth - 2 * borderImages[2].getWidth() + 6) / borderImages[3].getWidth(); tile++) {
                                ScreenDraw.drawTransformed(g, borderImages[3], 0, (boxX - 4) + borderImages[2].getWidth() + tile * borderImages[3].getWidth(), boxY + 8 + lineCount * GameFont.fontHeight, 0);
                            }

                            ScreenDraw.drawTransformed(g, borderImages[3], 0, boxX + boxWidth + 2 - borderImages[2].getWidth(), boxY + 8 + lineCount * GameFont.fontHeight, 24);
                            ScreenDraw.drawTransformed(g, cornerImages[1], 0, targetScreenX - 4, targetScreenY, 0);
                            ScreenDraw.drawTransformed(g, borderImages[5], 0, targetScreenX - 6, targetScreenY - 2, 0);
                            break;
                    }
                }
                // Clips glyphs to the bubble interior; the clip is set back to the full 240x320
                // screen after the speaker label is drawn.
                g.setClip(boxX - 2, boxY, boxWidth + 2, lineCount * GameFont.fontHeight + 9);
                if (currentColor < 0) {
                    defaultColor = 0xe7eae6;
                    currentColor = 0xe7eae6;
                }
                g.setColor(currentColor);
                // The page starts at two lines per earlier page plus the markup skipped on those
                // pages. For example, with charsPerPage 30, pageIndex 1 and pageOffset 3, drawing
                // starts at text[33].
                int start = charsPerPage * pageIndex + pageOffset;
                // cell counts screen slots, not text positions, so skipped markup leaves no gaps.
                // In "ab#2cd", 'a' and 'b' take slots 0 and 1. The '#' step moves pos to 'c',
                // which takes slot 2 in the new color, and 'd' takes slot 3.
                for (int cell = start - 1, pos = start; pos < charPos; pos++) {
                    // '#' plus a digit selects a highlight color, '$' restores the default color
                    if (text[pos] == '#') {
                        switch (Integer.parseInt(String.valueOf(text[pos + 1]))) {
                            case 6:
                                defaultColor = 0xff00ff;
                                break;

                            case 5:
                                defaultColor = 0xffff00;
                                break;

                            case 4:
                                defaultColor = 255;
                                break;

                            case 1:
                                defaultColor = 0xffffff;
                                break;

                            case 2:
                                defaultColor = 0xff0000;
                                break;

                            case 3:
                                defaultColor = 65280;
                                break;

                            case 7:
                                defaultColor = 65535;
                                break;
                        }
                        // Keeping the chosen color in lastColor lets handleInput restore it as
                        // currentColor when the highlighted text runs onto the next page.
                        lastColor = defaultColor;
                        g.setColor(lastColor);
                        pos += 2;
                    } else if (text[pos] == '$') {
                        // '$' ends a highlight. The marker itself is skipped, unless it is the
                        // final character, in which case the reveal is forced into the waiting
                        // state with pageEndFlag set.
                        g.setColor(0xe7eae6);
                        if (pos != text.length - 1) {
                            pos++;
                        } else {
                            charPos = text.length - 1;
                            state = 1;
                            pageEndFlag = 1;
                        }
                        lastColor = -1;
                    }
                    cell++;
                    if (text[pos] != '$') {
                        // Slot n is drawn at column n % charsPerLine and row n / charsPerLine,
                        // with rows lineHeight (font height + 2) apart below boxY + 4.
                        g.drawChar(text[pos], boxX + ((cell - start) % charsPerLine) * GameFont.cjkCharWidth, boxY + 4 + ((cell - start) / charsPerLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The speaker label appears only on the first page of a message.
                if (pageIndex == 0) {
                    if (messageKind < 0) {
                        // Negative kinds map to Squad.unitLabels by -(kind + 2), so -2 is index 0
                        // and -3 is index 1. Positive kinds map to
                        // ScriptRunner.stringTable[kind - 1].
                        speakerName = Squad.unitLabels[-(messageKind + 2)];
                    } else {
                        speakerName = ScriptRunner.stringTable[messageKind - 1];
                    }
                    // The template is placed just after the label and its separator. For a
                    // 3-character name with cjkCharWidth 12, x is boxX + 8 + 48, and y is boxY +
                    // 12.
                    if (showKind != -1 && showMode == 1) {
                        Assets.activeTemplate.setPosition(boxX + 8 + (speakerName.length() + 1) * GameFont.cjkCharWidth, boxY + 12);
                        Assets.activeTemplate.nextFrame();
                        Assets.activeTemplate.paint(g);
                    }
                    ScreenDraw.drawString(g, speakerName + "\uFF1A", boxX, boxY + 4, 0, 0xffff00);
                }
                g.setClip(0, 0, 240, 320);
                break;
        }
    }

    /**
     * Bottom-panel renderer used by paint for most dialog types. It draws the 60-pixel panel, a
     * label tab chosen by dialogType, then the revealed part of the current page. color is the
     * fallback text color, used until a '#' code or a carried-over color replaces it.
     */
    private void drawText(Graphics g, int color) {
        drawBackground(g, panelHeight);
        // The panel frame sits at y = 320 - panelHeight, so with panelHeight 60 it spans y 260 to
        // 318.
        drawFrame(g, 0, 320 - panelHeight, 240, panelHeight - 2);
        switch (dialogType) {
            default:
                break;

            // Types 2 and 3 draw a tab holding a fixed label. Its width is the label length times
            // cjkCharWidth plus 15, and it sits directly above the panel.
            case 2:
                speakerName = "\u4EFB\u52A1\u63D0\u793A";
                GameScene.drawFade(g, 0xa0906, 210, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 4);
                drawFrame(g, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 2);
                ScreenDraw.drawString(g, speakerName, 5, 320 - panelHeight - 4, 36, textColor);
                break;

            case 3:
                speakerName = "\u8D4F\u91D1\u63D0\u793A";
                GameScene.drawFade(g, 0xa0906, 210, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 4);
                drawFrame(g, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 2);
                ScreenDraw.drawString(g, speakerName, 5, 320 - panelHeight - 4, 36, textColor);
                break;

            // Type 1 draws no tab and takes its text color from textColor.
            case 1:
                currentColor = textColor;
                break;

            case 0:
                if (messageKind < 0) {
                    speakerName = Squad.unitLabels[-(messageKind + 2)];
                } else {
                    speakerName = ScriptRunner.stringTable[messageKind - 1];
                }
                GameScene.drawFade(g, 0xa0906, 210, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 4);
                drawFrame(g, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 2);
                ScreenDraw.drawString(g, speakerName, 5, 320 - panelHeight - 4, 36, 0xffff00);
                break;
        }
        // The fallback applies only when no color is set, so a color carried over from the
        // previous page wins.
        if (currentColor < 0) {
            defaultColor = color;
            currentColor = color;
        }
        g.setColor(currentColor);
        // Same page-start and markup handling as the bubble loop in paint; only the glyph
        // positions differ.
        int start = charsPerPage * pageIndex + pageOffset;
        for (int cell = start - 1, pos = start; pos < charPos; pos++) {
            if (text[pos] == '#') {
                switch (Integer.parseInt(String.valueOf(text[pos + 1]))) {
                    default:
                        break;

                    case 6:
                        defaultColor = 0xff00ff;
                        break;

                    case 5:
                        defaultColor = 0xffff00;
                        break;

                    case 4:
                        defaultColor = 255;
                        break;

                    case 3:
                        defaultColor = 65280;
                        break;

                    case 1:
                        defaultColor = 0xffffff;
                        break;

                    case 2:
                        defaultColor = 0xff0000;
                        break;

                    case 7:
                        defaultColor = 65535;
                        break;
                }
                lastColor = defaultColor;
                g.setColor(lastColor);
                pos += 2;
            } else if (text[pos] == '$') {
                g.setColor(color);
                if (pos != text.length - 1) {
                    pos++;
                } else {
                    charPos = text.length - 1;
                    state = 1;
                    pageEndFlag = 1;
                }
                lastColor = -1;
            }
            cell++;
            if (text[pos] != '$') {
                // Glyphs start at x 15. Rows start at 320 - baselineY - halfFontHeight; for
                // example, with fontHeight 16 and halfFontHeight 8, rows sit at y 267 and 285.
                g.drawChar(text[pos], 15 + ((cell - start) % charsPerLine) * GameFont.cjkCharWidth, (320 - baselineY) - GameFont.halfFontHeight + ((cell - start) / charsPerLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The triangle shows only while waiting and on the upper half of the blink cycle, so it
        // flashes at the bottom centre of the panel.
        if (state == 1 && blinkCounter > 5) {
            g.setColor(0xffffff);
            g.fillTriangle(120, 315, 115, 312, 125, 312);
        }
    }

    /**
     * Advances the reveal by one step. It is called from paint and paintOptions, and handleInput
     * repeats the same step in a loop to reveal a whole page at once.
     */
    private void advanceText() {
        switch (state) {
            case 1:
                // Counts 1 to 10, then wraps to 0, giving an 11-call cycle; values 6 to 10 show
                // the triangle.
                blinkCounter = ++blinkCounter <= 10 ? blinkCounter : 0;
                break;

            case 0:
                charTimer++;
                // Markup is skipped here so that a single step always ends on a character that
                // gets drawn. '#' skips itself and its digit (extraChars += 2), and '$' skips
                // itself (extraChars += 1).
                if (charPos < text.length) {
                    if (text[charPos] == '#') {
                        extraChars += 2;
                        escapeFlag = 1;
                        charPos += 2;
                    } else if (text[charPos] == '$') {
                        extraChars++;
                        charPos++;
                    }
                    // From the second page on, extraChars is cleared when a page begins right on a
                    // markup character. A '$' that is the very last character moves straight to
                    // the next page, and a '$' just before the end finishes the text.
                    if (pageIndex > 0) {
                        if (charPos == charsPerPage * pageIndex && text[charPos] == '#') {
                            extraChars = 0;
                        }
                        if (charPos == (charsPerPage + 2) * pageIndex && charPos != text.length && text[charPos] == '$') {
                            extraChars = 0;
                        }
                        if (charPos == (charsPerPage + 2) * pageIndex && charPos == text.length - 1 && text[charPos] == '$') {
                            nextPage();
                        }
                        if (charPos == text.length - 2 && text[charPos + 1] == '$') {
                            charPos = text.length;
                            state = 1;
                            charTimer = 0;
                        }
                    }
                }
                // The normal one-character advance, made after any markup skip above.
                charPos++;
                switch (escapeFlag) {
                    case 1:
                        if (pageIndex > 0) {
                            if (charsPerPage + extraChars + pageOffset == charPos) {
                                extraChars = 0;
                            }
                            escapeFlag = 0;
                        }
                        break;
                }
                // The page ends after charsPerPage steps or at the end of the text. charPos is
                // clamped because a markup skip can step past text.length.
                if (charTimer != charsPerPage && charPos < text.length) {
                    break;
                }
                if (charPos >= text.length) {
                    charPos = text.length;
                }
                state = 1;
                charTimer = 0;
                break;
        }
    }

    /**
     * Acts only when key code 144 is consumed. Box kinds clear the GameScene display flags once
     * fully open. Text messages either reveal the rest of the page or, when already waiting, move
     * to the next page or end the message.
     */
    public final void handleInput() {
        if (GameCanvas.consumeKey(144)) {
            switch (messageKind) {
                case -10:
                case -8:
                case -7:
                case -6:
                    if (animPhase == 1) {
                        GameScene.showUnitPanel = false;
                        GameScene.showBattle = false;
                        currentColor = -1;
                        lastColor = -1;
                    }
                    break;
                default:
                switch (state) {
                    // The loop repeats the step from advanceText until a page's worth of steps is
                    // taken or the text ends. The 1000 cap bounds it; if the cap is reached,
                    // nothing else changes this call.
                    case 0:
                        // reveal the rest of the current page at once
                        int i = 0;
                        for (; i < 1000; i++) {
                            charTimer++;
                            if (charPos < text.length) {
                                if (text[charPos] == '#') {
                                    extraChars += 2;
                                    escapeFlag = 1;
                                    charPos += 2;
                                } else if (text[charPos] == '$') {
                                    extraChars++;
                                    charPos++;
                                }
                                if (pageIndex > 0) {
                                    if (charPos == charsPerPage * pageIndex && text[charPos] == '#') {
                                        extraChars = 0;
                                    }
                                    if (charPos == (charsPerPage + 2) * pageIndex && charPos != text.length && text[charPos] == '$') {
                                        extraChars = 0;
                                    }
                                    if (charPos == (charsPerPage + 2) * pageIndex && charPos == text.length - 1 && text[charPos] == '$') {
                                        nextPage();
                                    }
                                    if (charPos == text.length - 2 && text[charPos + 1] == '$') {
                                        charPos = text.length;
                                        state = 1;
                                        charTimer = 0;
                                    }
                                }
                            }
                            charPos++;
                            switch (escapeFlag) {
                                case 1:
                                    if (pageIndex > 0) {
                                        if (charsPerPage + extraChars + pageOffset == charPos) {
                                            extraChars = 0;
                                        }
                                        escapeFlag = 0;
                                    }
                                    break;
                            }
                            if (charTimer == charsPerPage || charPos >= text.length) {
                                break;
                            }
                        }
                        if (i >= 1000) {
                            return;
                        }

                        if (charPos >= text.length) {
                            charPos = text.length;
                        }
                        state = 1;
                        charTimer = 0;
                        break;

                    case 1:
                        if (pageEndFlag == 0) {
                            // When the whole text has been shown, the display flags, portrait and
                            // colors are cleared, and GameScreen missionState is reset to 0.
                            if (charPos == text.length) {
                                GameScene.showUnitPanel = false;
                                GameScene.showBattle = false;
                                portrait = null;
                                currentColor = -1;
                                lastColor = -1;
                                state = 0;
                                GameScreen.getInstance().missionState = 0;
                            } else {
                                // When GameScene subState is 0, the bubble is placed again before
                                // the next page, because the target may have moved.
                                if (GameScene.getInstance().subState == 0) {
                                    computeBoxPosition();
                                }
                                pageIndex++;
                                state = 0;
                                pageEndFlag = 0;
                                // Moves the page start past this page's markup and carries a '#'
                                // color over to the new page; without a carried color, the draw
                                // code's default applies.
                                pageOffset += extraChars;
                                extraChars = 0;
                                if (lastColor > 0) {
                                    currentColor = lastColor;
                                } else {
                                    currentColor = -1;
                                }
                                state = 0;
                            }
                        } else {
                            nextPage();
                        }
                        break;
                }
                break;
            }
        }
    }

    /**
     * Starts the next page and also clears the scene flags, portrait and colors. It is used when a
     * trailing '$' ends a page.
     */
    private void nextPage() {
        GameScene.showUnitPanel = false;
        GameScene.showBattle = false;
        portrait = null;
        currentColor = -1;
        lastColor = -1;
        pageIndex++;
        state = 0;
        pageOffset += extraChars;
        extraChars = 0;
        pageEndFlag = 0;
    }

    /**
     * Loads a new message. kind picks the box style and text color, and for kind -6 the row
     * layout. The text is then set up with the wide layout when the target is off screen,
     * otherwise the bubble layout.
     */
    public final void show(int kind, char[] chars) {
        resetAnimation();
        messageKind = (byte) kind;
        switch (kind) {
            case -9:
                dialogType = 3;
                textColor = 0xff0000;
                break;

            case -8:
                dialogType = 3;
                textColor = 0xdbdbd3;
                break;

            case -7:
                textColor = 0xdbdbd3;
                dialogType = 1;
                break;

            case -5:
                textColor = 0xff0000;
                dialogType = 2;
                break;

            case -6:
                textColor = 0xdbdbd3;
                dialogType = 1;
                // For example, with cjkCharWidth 12 a row holds 20 characters. A 45-character text
                // gives 45 % 20 = 5, which is not 0, so rowCount = 45 / 20 + 1 = 3.
                charsPerRow = (byte) (240 / GameFont.cjkCharWidth);
                int length = chars.length;
                if (length > charsPerRow) {
                    multiLine = true;
                    rowCount = length % charsPerRow != 0 ? (byte) (length / charsPerRow + 1) : (byte) (length / charsPerRow);
                } else {
                    multiLine = false;
                }
                break;

            default:
                dialogType = 0;
                break;
        }
        // Layout 0 is the speech bubble (190 pixels of text); layout 1 is the bottom panel (210
        // pixels).
        int layout = 0;
        if (offscreen) {
            layout = 1;
        }
        setText(chars, layout);
        // Sets GameScene.showUnitPanel; the handleInput and nextPage paths set it false again.
        GameScene.showUnitPanel = true;
    }

    /**
     * Resets all reveal and paging state for a new text. Only layout 0 recomputes the static
     * bubble size, so layout 1 leaves the previous lineCount and boxWidth in place.
     */
    private void setText(char[] chars, int layout) {
        text = chars;
        pageIndex = 0;
        charPos = 0;
        state = 0;
        extraChars = 0;
        pageOffset = 0;
        blinkCounter = 0;
        currentColor = -1;
        charTimer = 0;
        switch (layout) {
            case 0:
                charsPerLine = 190 / GameFont.cjkCharWidth;
                break;

            case 1:
                charsPerLine = 210 / GameFont.cjkCharWidth;
                break;
        }
        // The shift doubles charsPerLine, giving a page of two lines.
        charsPerPage = charsPerLine << 1;
        // lineCount is the text length divided by charsPerLine, rounded up and capped at 2. For
        // example, with cjkCharWidth 12, charsPerLine is 15, and a 20-character text needs 2
        // lines.
        if (layout == 0) {
            if (text.length % charsPerLine != 0) {
                lineCount = (byte) (text.length / charsPerLine + 1);
            } else {
                lineCount = (byte) (text.length / charsPerLine);
            }
            if (lineCount > 2) {
                lineCount = 2;
            }
            // A text longer than one line gets the full line width (15 * 12 + 5 = 185 in the
            // example above); a shorter one gets its own width plus 5.
            if (text.length > charsPerLine) {
                boxWidth = charsPerLine * GameFont.cjkCharWidth + 5;
            } else {
                boxWidth = text.length * GameFont.cjkCharWidth + 5;
            }
        }
    }

    /**
     * Sets up the two-line kind -8 box that paint draws, with text on top and subText below. The
     * paging fields are reset, but the color and markup fields are not.
     */
    public final void setTextPair(char[] line1, char[] line2) {
        messageKind = -8;
        pageIndex = 0;
        charPos = 0;
        state = 0;
        blinkCounter = 0;
        text = line1;
        subText = line2;
        textColor = 0xffffff;
        charsPerLine = 210 / GameFont.cjkCharWidth;
        charsPerPage = charsPerLine << 1;
        GameScene.showUnitPanel = true;
    }

    /**
     * Switches paint to the choice box (kind -10). drawChoice reads these values when the box is
     * fully open.
     */
    public final void setChoice(int type, int index, int subType, int subIndex, int value) {
        messageKind = -10;
        choiceType = type;
        choiceIndex = index;
        choiceSubType = subType;
        choiceSubIndex = subIndex;
        choiceText = value;
        GameScene.showUnitPanel = true;
    }

    /**
     * Draws the choice box contents. The glyph rows use fixed y positions, and only startX is read
     * from the arguments.
     */
    private void drawChoice(Graphics g, int x, int startX, int y, int anchor) {
        switch (choiceType) {
            case 1:
                ScreenDraw.drawGlyphs(g, Assets.labels[choiceIndex], 0, startX, 165, 33, 0, 0, 0, 0, false);
                // The score follows the label; glyphs are taken as 12 pixels wide, so a label of
                // length 4 puts the score at startX + 36.
                ScreenDraw.drawScore(g, choiceText, 0, startX + (Assets.labels[choiceIndex].length - 1) * 12, 161, 33, false);
                break;

            case 0:
                ScreenDraw.drawGlyphs(g, Assets.labels[choiceIndex], 0, startX, 165, 33, 0, 0, 0, 0, false);
                break;

            case 2:
                // Type 2 puts a label line at y 157 and a second line at y 177. Sub-type 2 reads
                // equipNames, sub-type 1 reads itemNames, and the score is placed after that name.
                ScreenDraw.drawGlyphs(g, Assets.labels[choiceIndex], 0, startX + 15, 157, 33, 0, 0, 0, 0, false);
                short[] glyphs = null;
                int offset = 0;
                switch (choiceSubType) {
                    default:
                        break;
                    case 2:
                        offset = 20;
                        glyphs = Assets.equipNames[choiceSubIndex];
                        break;

                    case 1:
                        offset = 15;
                        glyphs = Assets.itemNames[choiceSubIndex];
                        break;
                }
                ScreenDraw.drawGlyphs(g, glyphs, 0, startX + 15, 177, 33, 0, 0, 0, 0, false);
                ScreenDraw.drawScore(g, choiceText, 0, startX + offset + glyphs.length * 12, 178, 33, true);
                break;
        }
    }

    /**
     * Shows a banner for a number of drawTitle calls, using GameScene frameCounter as the
     * countdown and showOverlay as the visible flag.
     */
    public final void setTitle(char[] chars, int frames) {
        titleColor = 0xffffff;
        title = chars;
        GameScene.getInstance().frameCounter = frames;
        GameScene.getInstance().showOverlay = true;
    }

    public final void drawTitle(Graphics g) {
        // The banner is centred on x 120 with 10 pixels of padding on each side. For example, 4
        // characters at width 12 give a 68-pixel box starting at x 86.
        ScreenDraw.fillRect(g, 0x0e1f2c, 120 - (title.length * GameFont.cjkCharWidth) / 2 - 10, 10, title.length * GameFont.cjkCharWidth + 20, 25);
        drawFrame(g, 120 - (title.length * GameFont.cjkCharWidth) / 2 - 10, 10, title.length * GameFont.cjkCharWidth + 20, 25);
        g.setColor(titleColor);
        g.drawChars(title, 0, title.length, 120, 32, Graphics.HCENTER | Graphics.BOTTOM);
        // Each call uses up one count. At 0 or below, the overlay is switched off and the counter
        // is held at 0.
        GameScene.getInstance().frameCounter--;
        if (GameScene.getInstance().frameCounter <= 0) {
            GameScene.getInstance().frameCounter = 0;
            GameScene.getInstance().showOverlay = false;
        }
    }

    /**
     * Starts an option prompt. options[0] becomes the revealed text and the later entries become
     * the choices, which paintOptions shows once the text is fully revealed. Mode 2 uses
     * dialogType 4; other modes use the speaker layout.
     */
    public final void showOptions(byte mode, byte kind, String optionTexts[]) {
        active = true;
        options = optionTexts;
        messageKind = kind;
        char[] chars;
        if (mode == 2) {
            dialogType = 4;
            chars = options[0].toCharArray();
            textColor = 0xff0000;
        } else {
            dialogType = 0;
            chars = options[0].toCharArray();
            textColor = 0xdbdbd3;
        }
        // Always uses layout 1, so the bubble size fields are left unchanged.
        setText(chars, 1);
    }

    /**
     * Runs input and drawing for the option menu each frame. Before the prompt is fully revealed,
     * the confirm key pages through it. Afterwards, navigation keys move the selection and the
     * select key reports it to ScriptRunner.
     */
    public final void paintOptions(Graphics g, int color) {
        // Navigation works only after the prompt is fully revealed. For example, with options of
        // length 3, moving down from 1 wraps to 2 and moving up from 2 wraps to 1, so index 0 is
        // never chosen.
        if (charPos == text.length) {
            if (GameCanvas.consumeKey(8)) {
                selectedOption = --selectedOption < 1 ? (byte) (options.length - 1) : selectedOption;
            } else if (GameCanvas.consumeKey(4)) {
                selectedOption = ++selectedOption > options.length - 1 ? 1 : selectedOption;
            } else if (GameCanvas.consumeKey(16)) {
                ScriptRunner.getInstance().onMenuJump(selectedOption);
                active = false;
            }
        } else if (GameCanvas.consumeKey(144)) {
            // Same paging as handleInput, except the message is not torn down at the end; reaching
            // the end only clears the colors.
            switch (state) {
                default:
                    break;

                case 1:
                    if (pageEndFlag == 0) {
                        if (charPos == text.length) {
                            currentColor = -1;
                            lastColor = -1;
                        } else {
                            pageIndex++;
                            state = 0;
                            pageOffset += extraChars;
                            extraChars = 0;
                            if (lastColor > 0) {
                                currentColor = lastColor;
                            } else {
                                currentColor = -1;
                            }
                        }
                    } else {
                        currentColor = -1;
                        pageIndex++;
                        state = 0;
                        pageEndFlag = 0;
                        pageOffset += extraChars;
                        extraChars = 0;
                    }
                    break;

                case 0:
                    int step = 0;
                    for (; step < 1000; step++) {
                        charTimer++;
                        // Unlike advanceText, markup is checked only up to the second-last
                        // position, and the loop is capped at 1000 steps.
                        if (charPos < text.length - 1) {
                            if (text[charPos] == '#') {
                                extraChars += 2;
                                escapeFlag = 1;
                                charPos += 2;
                            } else if (text[charPos] == '$') {
                                extraChars++;
                                charPos++;
                            }
                            if (pageIndex > 0) {
                                if (charPos == charsPerPage * pageIndex && text[charPos] == '#') {
                                    extraChars = 0;
                                }
                                if (charPos == (charsPerPage + 2) * pageIndex && charPos != text.length && text[charPos] == '$') {
                                    extraChars = 0;
                                }
                                if (charPos == (charsPerPage + 2) * pageIndex && charPos == text.length - 1 && text[charPos] == '$') {
                                    nextPage();
                                }
                                if (charPos == text.length - 2 && text[charPos + 1] == '$') {
                                    charPos = text.length;
                                    state = 1;
                                    charTimer = 0;
                                }
                            }
                        }
                        charPos++;
                        switch (escapeFlag) {
                            case 1:
                                if (pageIndex > 0) {
                                    if (charsPerPage + extraChars + pageOffset == charPos) {
                                        extraChars = 0;
                                    }
                                    escapeFlag = 0;
                                }
                                break;
                        }
                        if (charTimer == charsPerPage || charPos >= text.length) {
                            break;
                        }
                    }
                    if (step >= 1000) {
                        break;
                    }

                    if (charPos >= text.length) {
                        charPos = text.length;
                    }
                    state = 1;
                    charTimer = 0;
                    break;
            }
        }
        // Drawing follows the same steps as drawText, except that the text starts at x 5 and the
        // tab text is drawn with Graphics.drawString.
        baselineY = 45;
        panelHeight = 60;
        lineHeight = (byte) (GameFont.fontHeight + 2);
        advanceText();
        drawBackground(g, panelHeight);
        switch (dialogType) {
            case 4:
                speakerName = "\u63D0\u793A";
                break;

            case 0:
                if (messageKind < 0) {
                    speakerName = Squad.unitLabels[-(messageKind + 2)];
                } else {
                    speakerName = ScriptRunner.stringTable[messageKind - 1];
                }
                break;
        }
        // The tab text is drawn with the color from 0xff0000 only for dialogType 4 with a negative
        // kind; otherwise it uses 0xffffff.
        if (speakerName != null) {
            GameScene.drawFade(g, 0xa0906, 210, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 4);
            drawFrame(g, 0, 320 - panelHeight - GameFont.fontHeight - 6, speakerName.length() * GameFont.cjkCharWidth + 15, GameFont.fontHeight + 2);
            if (messageKind < 0) {
                if (dialogType == 4) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xffffff);
                }
                g.drawString(speakerName, 5, 320 - panelHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(0xffffff);
                g.drawString(speakerName, 5, 320 - panelHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        drawFrame(g, 0, 320 - panelHeight, 240, panelHeight - 2);
        if (currentColor < 0) {
            defaultColor = color;
            currentColor = color;
        }
        g.setColor(currentColor);
        // Same page-start and markup rules as the loops in paint and drawText.
        int start = charsPerPage * pageIndex + pageOffset;
        for (int cell = start - 1, pos = start; pos < charPos; pos++) {
            if (text[pos] == '#') {
                switch (Integer.parseInt(String.valueOf(text[pos + 1]))) {
                    default:
                        break;

                    case 6:
                        defaultColor = 0xff00ff;
                        break;

                    case 5:
                        defaultColor = 0xffff00;
                        break;

                    case 4:
                        defaultColor = 255;
                        break;

                    case 1:
                        defaultColor = 0xffffff;
                        break;

                    case 2:
                        defaultColor = 0xff0000;
                        break;

                    case 3:
                        defaultColor = 65280;
                        break;

                    case 7:
                        defaultColor = 65535;
                        break;
                }
                lastColor = defaultColor;
                g.setColor(lastColor);
                pos += 2;
            } else if (text[pos] == '$') {
                g.setColor(color);
                if (pos != text.length - 1) {
                    pos++;
                } else {
                    charPos = text.length - 1;
                    state = 1;
                    pageEndFlag = 1;
                }
                lastColor = -1;
            }
            cell++;
            if (text[pos] != '$') {
                g.drawChar(text[pos], 5 + ((cell - start) % charsPerLine) * GameFont.cjkCharWidth, (320 - baselineY) - GameFont.halfFontHeight + ((cell - start) / charsPerLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The page-wait triangle is hidden once the prompt is complete, because the option boxes
        // replace it.
        if (state == 1 && blinkCounter > 5 && charPos != text.length) {
            g.setColor(0xffffff);
            g.fillTriangle(120, 315, 115, 312, 125, 312);
        }
        if (charPos == text.length) {
            // Option rows are stacked lineHeight + 5 pixels apart. For example, with fontHeight 16
            // and lineHeight 18, rows start at y 118 and 141, and the selected row uses its own
            // label and fill colors.
            for (int option = 1; option < options.length; option++) {
                drawFrame(g, 48, 150 - 2 * GameFont.fontHeight + (option - 1) * (lineHeight + 5), 144, lineHeight);
                int labelColor;
                int fillColor;
                if (selectedOption == option) {
                    labelColor = 0x08f6eb;
                    fillColor = 0x793238;
                } else {
                    labelColor = 0xf67d08;
                    fillColor = 0x0e1f2c;
                }
                ScreenDraw.fillRect(g, fillColor, 50, 150 - 2 * GameFont.fontHeight + (option - 1) * (lineHeight + 5), 140, lineHeight);
                ScreenDraw.drawString(g, options[option], 120, 160 - GameFont.fontHeight - 8 + (option - 1) * (lineHeight + 5), 33, labelColor);
            }

        }
    }

    /**
     * Fills the panel area from y = 320 - height down to the screen bottom, leaving a 2-pixel
     * margin on each side.
     */
    private static void drawBackground(Graphics g, int height) {
        GameScene.drawFade(g, 0xa0906, 210, 2, 320 - height, 236, height - 2);
    }

    /**
     * Must run before a new open or close animation, because animateOpen and animateClose share
     * these counters.
     */
    public final void resetAnimation() {
        animPhase = 0;
        animWidth = 0;
        animHeight = 0;
        animStep = 0;
    }

    private short animWidth;
    private short animHeight;
    private short animStep;

    /**
     * In phase 0, draws a rectangle growing from the centre of the target area, with a half-size
     * of 8 * step squared. In phase 1, draws the full box and its frame.
     */
    public final void animateOpen(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x243746);
        animStep++;
        switch (animPhase) {
            case 0:
                // The rectangle uses the size from the previous call. For width 240 and height 30,
                // steps 1 to 4 set half-widths 8, 32, 72 and 128; 128 is clamped to 120 and the
                // phase becomes 1.
                g.fillRect(x + width / 2 - animWidth, y + height / 2 - animHeight, 2 * animWidth, 2 * animHeight);
                // The frame is skipped for the first tiny rectangles, up to a half-width of 5.
                if (animWidth > 5) {
                    drawFrame(g, x + width / 2 - animWidth, y + height / 2 - animHeight, 2 * animWidth, 2 * animHeight);
                }
                animWidth = (short) (8 * (animStep * animStep));
                animHeight = (short) (8 * (animStep * animStep));
                if (animWidth >= width / 2) {
                    animWidth = (short) (width / 2);
                    animPhase = 1;
                }
                // Height is clamped separately, so it stops growing early; for a 30-pixel height
                // it reaches 15 at step 2.
                if (animHeight >= height / 2) {
                    animHeight = (short) (height / 2);
                }
                break;

            case 1:
                g.fillRect(x, y, width, height);
                drawFrame(g, x, y, width, height);
                break;
        }
    }

    /**
     * Shrinks a filled rectangle within the fixed area x 85 to 155 and y 140 to 180, using 5 *
     * step squared as the inset. It reads animStep, animWidth and animHeight, which resetAnimation
     * clears.
     */
    public final void animateClose(Graphics g, int x, int y, int width, int height) {
        switch (animPhase) {
            case 0:
                g.setColor(0x243746);
                animStep++;
                g.fillRect(85 + animWidth, 140 + animHeight, 70 - 2 * animWidth, 40 - 2 * animHeight);
                // Step 1 gives an inset of 5 and step 2 gives 20, which clamps the height and
                // stops the frame. Step 3 gives 45, which is at least 35, so animWidth is set to
                // 70 and the phase ends.
                animWidth = (short) (5 * (animStep * animStep));
                animHeight = (short) (5 * (animStep * animStep));
                if (animHeight < 20) {
                    drawFrame(g, 85 + animWidth, 140 + animHeight, 70 - 2 * animWidth, 40 - 2 * animHeight);
                }
                if (animWidth >= 35) {
                    animWidth = 70;
                    animPhase = 1;
                }
                if (animHeight >= 20) {
                    animHeight = 20;
                }
                break;
        }
    }

    /**
     * Converts the target sprite's world position into screen pixels. If Assets has no sprites,
     * the previous position and offscreen flag are kept.
     */
    public static void updateTarget() {
        if (Assets.getInstance().sprites != null) {
            targetScreenX = Assets.getInstance().sprites[targetIndex].x - GameScene.cameraX;
            targetScreenY = Assets.getInstance().sprites[targetIndex].y - GameScene.cameraY;
            // The sprite counts as off screen when x is outside -10 to 240 or y is outside 0 to
            // 370.
            if (targetScreenX < -10 || targetScreenX > 240 || targetScreenY < 0 || targetScreenY > 370) {
                offscreen = true;
            } else {
                offscreen = false;
            }
        }
    }

    /**
     * Places the speech bubble centred horizontally on the target, kept 2 to 4 pixels inside the
     * 240-pixel screen. It goes 62 pixels above the target when the text fits there; otherwise it
     * goes below.
     */
    public static void computeBoxPosition() {
        updateTarget();
        int left = targetScreenX - (boxWidth / 2);
        int top = (targetScreenY - lineCount * GameFont.fontHeight) - 62;
        // For example, with boxWidth 185 and targetScreenX 200, left is 107. Since 107 + 185 + 4
        // is greater than 240, boxX becomes 240 - 185 - 2 = 53.
        if (left <= 0) {
            boxX = 4;
        } else if (left + boxWidth + 4 > 240) {
            boxX = 240 - boxWidth - 2;
        } else {
            boxX = left + 2;
        }
        // not enough room above the target: place the box below it
        if (top < 0) {
            boxY = targetScreenY + 4;
            anchorMode = 1;
        } else {
            boxY = top;
            // Lowering targetScreenY by 62 makes the tail in paint start at the bubble's bottom
            // edge. For example, with targetScreenY 100, fontHeight 16 and 2 lines, boxY is 6 and
            // the tail starts at 46.
            targetScreenY -= 62;
            anchorMode = 0;
        }
    }

    /**
     * Draws a tiled border around a rectangle using borderImages 0 to 3, which must already be
     * loaded. Each edge uses whole tiles and then one closing tile placed against the far end, so
     * any width or height is covered.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        for (int tile = 0; tile < width / borderImages[0].getWidth(); tile++) {
            ScreenDraw.drawTransformed(g, borderImages[0], 0, x + tile * borderImages[0].getWidth(), y - 2, 0);
        }

        // The last top tile is drawn with value 24, which equals Graphics.TOP | Graphics.RIGHT, at
        // x + width, so the edge ends at the rectangle's right side.
        ScreenDraw.drawTransformed(g, borderImages[0], 0, x + width, y - 2, 24);
        for (int tile = 0; tile < height / borderImages[1].getHeight(); tile++) {
            ScreenDraw.drawTransformed(g, borderImages[1], 0, x, y + tile * borderImages[1].getHeight(), 0);
            ScreenDraw.drawTransformed(g, borderImages[1], 3, (x + width) - 2, y + tile * borderImages[1].getHeight(), 0);
        }

        ScreenDraw.drawTransformed(g, borderImages[1], 0, x, (y + height) - borderImages[1].getHeight(), 0);
        ScreenDraw.drawTransformed(g, borderImages[1], 3, (x + width) - 2, (y + height) - borderImages[1].getHeight(), 0);
        // The bottom corners come from one image, drawn with transform 0 on the left and transform
        // 1 on the right. The bottom edge tiles fill only the span between the two corners.
        ScreenDraw.drawTransformed(g, borderImages[2], 0, x, y + height, 0);
        ScreenDraw.drawTransformed(g, borderImages[2], 1, x + width, y + height, 24);
        for (int tile = 0; tile < (width - 2 * borderImages[2].getWidth()) / borderImages[3].getWidth(); tile++) {
            ScreenDraw.drawTransformed(g, borderImages[3], 0, x + borderImages[2].getWidth() + tile * borderImages[3].getWidth(), y + height, 0);
        }

        ScreenDraw.drawTransformed(g, borderImages[3], 0, (x + width) - borderImages[2].getWidth(), y + height, 24);
    }

}
