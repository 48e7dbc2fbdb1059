/*
 * Caches one small plain system font with its height, half its height and a CJK glyph width,
 * narrowed to bytes for layout.
 */
import javax.microedition.lcdui.Font;

public final class GameFont
{
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static final byte fontHeight = (byte)font.getHeight(); 
	
	public static final byte cjkCharWidth = (byte)font.charWidth('我');
	
	public static final byte halfFontHeight = (byte)(fontHeight >> 1);
}
