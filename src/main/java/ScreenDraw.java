/*
 * Static drawing helpers for a 240 by 320 screen: corner labels, numbers cut from digit strip
 * images, wrapped text in the game font, image regions with orientation codes, and bitmap glyphs
 * drawn pixel by pixel with a color per row. Anchor values are the MIDP Graphics constants; for
 * example 20 is TOP|LEFT and 24 is TOP|RIGHT. Several helpers leave the color, the font or a fixed
 * clip set on the Graphics afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenDraw {


    /**
     * For each style: cell width in the digit strip, cell height, and horizontal advance per
     * digit.
     */
    private static byte[][]  digitMetrics  = {{11, 14, 10}, {7, 8, 7}, {6, 7, 5}, {12, 16, 12}};
    static {
        short[] steps = {
            0, 22, 44, 66,
            88, 108, 128, 147,
            165, 181, 196, 210,
            222, 232, 241, 247,
            252, 255, 256
        };
    }
    /**
     * Six palettes of twelve RGB colors. drawGlyph colors each of a glyph's twelve rows with the
     * matching entry of the palette picked by the style index.
     */
    private static int[][] glyphPalettes = {
        {16765701, 16760837, 16754181, 16746757, 16746757, 16414734, 15952674, 15424827, 14766167, 14042228, 13449358, 12988068},
        {393165, 393172, 393182, 392680, 1306093, 2874352, 4834803, 6991094, 9147128, 11238138, 13002492, 13002492},
        {16181768, 15264534, 14085161, 12512320, 10808665, 9105269, 7270801, 5436076, 3797958, 2290908, 1045744, 1045744},
        {16577283, 16576007, 16574222, 16637719, 16635423, 16632872, 16695602, 16693307, 16690756, 16688716, 16752466, 16752466},
        {14223625, 13502734, 12651029, 11537181, 10292262, 9047345, 7736635, 6360645, 5181263, 4067415, 3149918, 3149918},
        {14283264, 14411271, 14540815, 14799898, 15058726, 15251506, 15510079, 15833931, 16027223, 16220769, 16414826, 16414826}
    };

    /**
     * The yes label is left-aligned at x 2 and the no label right-aligned at x 238. Each offset
     * raises its label that many pixels, plus the font height, above the 320-pixel bottom edge.
     */
    public static void drawChoiceButtons(Graphics graphics, int yesOffset, int noOffset) {
        String yes = "\u662f";
        drawString(graphics, yes, 2, 320 - yesOffset - GameFont.fontHeight, 20, 65280);
        String no = "\u5426";
        drawString(graphics, no, 238, 320 - noOffset - GameFont.fontHeight, 24, 65280);
    }

    /**
     * Same corner layout as drawChoiceButtons, at a fixed height 2 pixels above the bottom edge
     * less the font height.
     */
    public static void drawSoftKeys(Graphics graphics, int left, int right,
                                    int bottom) {
        String playLabel = "\u70b9\u64ad";
        drawString(graphics, playLabel, 2, 318 - GameFont.fontHeight, 20, 65280);
        String backLabel = "\u8fd4\u56de";
        drawString(graphics, backLabel, 238, 318 - GameFont.fontHeight, 24, 65280);
    }

    /**
     * Orientation 0 draws the image as it is; other codes draw the whole image through drawRegion
     * with the matching Sprite transform.
     */
    public static void drawTransformed(Graphics graphics, Image image, int orientation, int x, int y, int anchor) {
        if (orientation == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), spriteTransform(orientation), x, y, anchor);
        }
    }

    /**
     * x first moves to the number's right edge, then the digits are drawn right to left. Left
     * anchors (0, 20, 6, 36) add one full advance per digit, center anchors (3, 17, 33) add half,
     * and right anchors add nothing. Vertical-center and bottom anchors raise y by half or all of
     * the cell height.
     */
    public static void drawNumber(Graphics graphics, int value, int x, int y, int style, int anchor) {
        int num = value;
        switch (anchor) {
        case 0:
        case 20: {
            do {
                x += digitMetrics[style][2];
            } while ((num /= 10) != 0);
        }
        break;
        case 3: {
            do {
                x += digitMetrics[style][2] >> 1;
            } while ((num /= 10) != 0);
            y -= digitMetrics[style][1] >> 1;
        }
        break;
        case 6: {
            do {
                x += digitMetrics[style][2];
            } while ((num /= 10) != 0);
            y -= digitMetrics[style][1] >> 1;
        }
        break;
        case 10: {
            y -= digitMetrics[style][1] >> 1;
        }
        break;
        case 17: {
            do {
                x += digitMetrics[style][2] >> 1;
            } while ((num /= 10) != 0);
        }
        break;
        case 33: {
            do {
                x += digitMetrics[style][2] >> 1;
            } while ((num /= 10) != 0);
            y -= digitMetrics[style][1];
        }
        break;
        case 36: {
            do {
                x += digitMetrics[style][2];
            } while ((num /= 10) != 0);
            y -= digitMetrics[style][1];
        }
        break;
        case 40: {
            y -= digitMetrics[style][1];
        }
        }
        // Each digit is clipped to one cell, and the strip image is shifted so that digit's cell
        // lands there. For style 0, value 305, anchor 20, x 50: x becomes 80, then 5 is drawn at
        // 70, 0 at 60 and 3 at 50, with the strip for 5 placed at 70 - 55 = 15.
        do {
            x -= digitMetrics[style][2];
            graphics.setClip(x, y, digitMetrics[style][0], digitMetrics[style][1]);
            graphics.drawImage(Assets.digitImages[style],
                               x - value % 10 * digitMetrics[style][0], y, 20);
        } while ((value /= 10) != 0);
        // The clip is reset to the full 240 by 320 screen, not to whatever clip the caller had.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void fillRect(Graphics graphics, int color, int left, int top,
                                int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(left, top, width, height);
    }

    public static void drawString(Graphics graphics, String s, int x, int y, int anchor,
                                  int color) {
        graphics.setFont(GameFont.font);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    public static void drawBorder(Graphics graphics, int size, int x, int y, int w, int h) {

        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);

    }

    /**
     * Greedy wrap: on each line the run grows one character at a time until its width reaches
     * maxWidth. Returns the index of the first character not drawn, or chars.length once
     * everything fits, so a caller can continue from there.
     */
    public static int wrapText(Graphics graphics, int x, int y, char[] chars,
                               int start, int maxLines, int maxWidth, int color,
                               int anchor) {
        graphics.setColor(color);
        graphics.setFont(GameFont.font);
        int count = chars.length;
        for (int line = 0; line < maxLines; line++) {
            int length = 1;
            do {
                if (start >= count) {
                    return start;
                }
                int width = GameFont.font.charsWidth(chars, start, length);
                // The run that just reached the limit is drawn one character shorter, and the
                // dropped character starts the next line.
                if (width >= maxWidth) {
                    graphics.drawChars(chars, start, length - 1, x,
                                       y + line * GameFont.fontHeight, anchor);
                    start += length - 1;
                    break;
                }
                // At the end of the array the remaining run is drawn whole.
                if (start + length >= count) {
                    graphics.drawChars(chars, start, length, x, y + line * GameFont.fontHeight, anchor);
                    start += length;
                    break;
                }
                length++;
            } while (true);
        }

        return start;
    }

    /**
     * Maps the game's orientation codes 1-7 to the Sprite transform constants given to
     * Graphics.drawRegion; any other code gives TRANS_NONE.
     */
    private static final int spriteTransform(int orientation) {
        switch (orientation) {
        case 1:
            return Sprite.TRANS_MIRROR;

        case 2:
            return Sprite.TRANS_MIRROR_ROT180;

        case 3:
            return Sprite.TRANS_ROT180;

        case 4:
            return Sprite.TRANS_ROT90;

        case 5:
            return Sprite.TRANS_MIRROR_ROT90;

        case 6:
            return Sprite.TRANS_MIRROR_ROT270;

        case 7:
            return Sprite.TRANS_ROT270;
        }
        return Sprite.TRANS_NONE;
    }

    /**
     * Empty regions draw nothing. Orientation 0 clips to the destination rectangle and offsets the
     * whole image so the source region lands at x, y, then widens the clip to 1000 by 1000.
     */
    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY,
                                  int srcW, int srcH, int orientation, int x, int y) {
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        if (orientation == 0) {
            graphics.setClip(x, y, srcW, srcH);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            graphics.setClip(0, 0, 1000, 1000);
        } else {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, spriteTransform(orientation), x, y, 0);
        }
    }

    /**
     * Glyphs are 12 pixels square and advance 12 pixels. The anchor switch shifts the start by the
     * glyph count; for example, 5 glyphs with anchor 3 move x left by 30. With anchor 33,
     * heightClass 1 shifts by an 8-pixel width and height instead.
     */
    public static void drawGlyphs(Graphics graphics, short[] glyphs, int style, int x, int y,
                                  int anchor, int clipRight, int lineOffset, int padding,
                                  int heightClass, boolean wrapLines) {
        int count = glyphs.length;

        switch (anchor) {
        case 3: {
            y -= 6;
            x -= (count * 12) >> 1;
        }
        break;

        case 6: {
            y -= 6;
        }
        break;

        case 10: {
            y -= 6;
            x -= count * 12;
        }
        break;

        case 17: {
            x -= (count * 12) >> 1;
        }
        break;

        case 24: {
            x -= count * 12;
        }
        break;

        case 33: {
            switch (heightClass) {
            case 0: {
                y -= 12;
                x -= (count * 12) >> 1;
            }
            break;

            case 1: {
                y -= 8;
                x -= (count * 8) >> 1;
            }
            break;
            }
        }
        break;

        case 36: {
            y -= 12;
        }
        break;

        case 40: {
            y -= 12;
            x -= count * 12;
        }
        break;
        }

        // Each glyph's 24 bytes are copied from Assets.glyphData at index times 24 into one reused
        // buffer.
        byte[] scratch = new byte[24];
        int lineY = 0;
        int lineX = 0;
        for (int i = 0; i < count; i++) {
            if (wrapLines) {
                System.arraycopy(Assets.glyphData, glyphs[i] * 24,
                                 scratch, 0, 24);
                drawGlyph(graphics, scratch, style, x + lineX * 12, y + lineY);
                lineX++;
                // When wrapLines is set and the next glyph would start past clipRight, the column
                // returns to x and y moves down by lineOffset.
                if (x + lineX * 12 > clipRight) {
                    lineX = 0;
                    lineY += lineOffset;
                }
            } else {
                System.arraycopy(Assets.glyphData, glyphs[i] * 24,
                                 scratch, 0, 24);
                drawGlyph(graphics, scratch, style, x + i * 12, y);
            }
        }
    }

    /**
     * Each of the 12 rows is two bytes, 16 bits read most significant first as pixels from left to
     * right. Each set bit is drawn as a one-pixel line in that row's palette color.
     */
    private static void drawGlyph(Graphics graphics, byte[] pixels, int style, int x, int y) {
        for (int row = 0; row < 12; row++) {
            graphics.setColor(glyphPalettes[style][row]);
            for (int bit = 0; bit < 2; bit++) {
                for (int b = 0; b < 8; b++) {
                    if ((pixels[(row << 1) + bit] & 0x80 >> b) != 0) {
                        graphics.drawLine(x + (bit << 3) + b, y + row,
                                          x + (bit << 3) + b, y + row);
                    }
                }
            }
        }
    }

    /**
     * Each decimal digit d is drawn as label 42 + d, 8 pixels apart and centered on x: score 123
     * at x 100 starts at 92, so the digits sit at 92, 100 and 108. color is passed to drawGlyphs
     * as its palette style and style as its anchor. The prefix variant also draws label 52 ten
     * pixels left of the first digit.
     */
    public static void drawScore(Graphics graphics, int score, int color, int x, int y,
                                 int style, boolean prefix) {
        String digits = String.valueOf(score);
        for (int i = 0; i < digits.length(); i++) {
            int glyph = 0;
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            switch (digit) {
            case 0: {
                glyph = 42;
            }
            break;

            case 1: {
                glyph = 43;
            }
            break;

            case 2: {
                glyph = 44;
            }
            break;

            case 3: {
                glyph = 45;
            }
            break;

            case 4: {
                glyph = 46;
            }
            break;

            case 5: {
                glyph = 47;
            }
            break;

            case 6: {
                glyph = 48;
            }
            break;

            case 7: {
                glyph = 49;
            }
            break;

            case 8: {
                glyph = 50;
            }
            break;

            case 9: {
                glyph = 51;
            }
            break;
            }
            if (prefix) {
                int left = x - (digits.length() - 1) * 4;
                drawGlyphs(graphics, Assets.labels[52], color, left - 10, y, style, 0, 0, 0, 0, false);
                drawGlyphs(graphics, Assets.labels[glyph], color, left + (i << 3), y, style, 0, 0, 0, 0, false);
            } else {
                int left = x - (digits.length() - 1) * 4;
                drawGlyphs(graphics, Assets.labels[glyph], color, left + (i << 3), y, style, 0, 0, 0, 1, false);
            }
        }
    }
}
