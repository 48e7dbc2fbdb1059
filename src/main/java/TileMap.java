/*
 * Draws a two-layer map of 16-pixel tiles through an off-screen buffer slightly larger than the
 * 240 by 320 view, used as a ring: tile (c, r) always sits at buffer position (16c mod
 * bufferWidth, 16r mod bufferHeight). The caller sets mapId and the two image names, calls
 * loadMap, then calls jumpTo or scrollTo as the camera moves, and paint copies the buffer to the
 * screen. scrollTo redraws only the rows and columns that enter the buffer, and falls back to a
 * full jumpTo on a large move.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public  byte            mapId;
    private byte[]          tileData;
    /**
     * One flag byte per cell in row-major order, read by getTileAt.
     */
    byte[]                  tileFlags;
    public  int             mapWidth;
    public  int             mapHeight;
    private int             tileWidth;
    private int             tileHeight;
    private int             tilesetColumns;
    private int             overlayColumns;
    public  int             pixelWidth;
    public  int             pixelHeight;
    public  String          tilesetName;
    public  String          overlayName;
    Image                   tileset;
    private Image           overlay;
    private static TileMap     instance;
    /**
     * Tile-aligned pixel position of the buffer's first column and row. lastX and lastY hold the
     * exact requested position, which can run ahead by up to the margin.
     */
    private int             cameraX;
    private int             cameraY;
    private int             viewWidth;
    private int             viewHeight;
    int                     bufferWidth;
    int                     bufferHeight;
    private int             bufferCols;
    private int             bufferRows;
    private int             lastX;
    private int             lastY;
    /**
     * Slack in pixels (two tiles) that the view can move past cameraX or cameraY before a new
     * column or row is drawn.
     */
    private int             marginX;
    private int             marginY;
    Graphics                bufferGraphics;
    Image                   bufferImage;
    /**
     * Starts true, so the first scrollTo fills the whole buffer through jumpTo.
     */
    private boolean         needsRedraw     = true;

    public final void scrollTo(int x, int y) {
        int dx = Math.abs(x - lastX);
        int dy = Math.abs(y - lastY);
        // Treats the move as too large when dx / bufferWidth + dy / bufferHeight exceeds 1,
        // cross-multiplied to stay in integers. With a 272 by 352 buffer, a 300-pixel horizontal
        // move forces a full redraw.
        if (dx * bufferHeight + dy * bufferWidth > bufferHeight * bufferWidth)
            needsRedraw = true;
        if (needsRedraw) {
            jumpTo(x, y);
            needsRedraw = false;
        } else {
            lastX = x;
            lastY = y;
            // Moving right, the column just past the buffer's right edge is drawn into the
            // leftmost column's slot, which wraps to the same buffer x. Moving left, the camera
            // steps back first and then the new leftmost column is drawn. Rows work the same way
            // below.
            if (x > cameraX + marginX) {
                while (lastX > cameraX + marginX) {
                    drawColumn((cameraX + bufferWidth) / tileWidth, tileRow(), tilesLeftY(), offsetX(), offsetY());
                    cameraX += tileWidth;
                }
            } else if (x < cameraX) {
                do {
                    cameraX -= tileWidth;
                    drawColumn(tileColumn(), tileRow(), tilesLeftY(), offsetX(), offsetY());
                } while (lastX < cameraX);
            }
            if (y > cameraY + marginY) {
                while (lastY > cameraY + marginY) {
                    int row = (cameraY + bufferHeight) / tileHeight;
                    drawRow(tileColumn(), row, tilesLeftX(), offsetX(), offsetY());
                    cameraY += tileHeight;
                }
            } else if (y < cameraY) {
                do {
                    cameraY -= tileHeight;
                    drawRow(tileColumn(), tileRow(), tilesLeftX(), offsetX(), offsetY());
                } while (cameraY > lastY);
            }
        }
    }

    /**
     * Draws bufferRows cells of one column from map row row: the first count cells go from pixelY
     * down to the buffer bottom, and the rest wrap to the top. With cameraY 48 and a 352-pixel
     * buffer, 19 cells land at 48 to 336 and 3 at 0, 16 and 32.
     */
    private void drawColumn(int column, int row, int count, int pixelX, int pixelY) {
        for (int i = 0; i < count; i++) {
            int py = pixelY + i * tileHeight;
            drawCell(bufferGraphics, 0, row + i, column, pixelX, py);
            drawCell(bufferGraphics, 1, row + i, column, pixelX, py);
        }
        for (int i = count; i < bufferRows; i++) {
            int py = (i - count) * tileHeight;
            drawCell(bufferGraphics, 0, row + i, column, pixelX, py);
            drawCell(bufferGraphics, 1, row + i, column, pixelX, py);
        }
    }

    /**
     * Row counterpart of drawColumn, wrapping past the buffer's right edge back to x 0.
     */
    private void drawRow(int column, int row, int count, int pixelX, int pixelY) {
        for (int i = 0; i < count; i++) {
            int px = pixelX + i * tileWidth;
            drawCell(bufferGraphics, 0, row, column + i, px, pixelY);
            drawCell(bufferGraphics, 1, row, column + i, px, pixelY);
        }
        for (int i = count; i < bufferCols; i++) {
            int px = (i - count) * tileWidth;
            drawCell(bufferGraphics, 0, row, column + i, px, pixelY);
            drawCell(bufferGraphics, 1, row, column + i, px, pixelY);
        }
    }

    private int tileColumn() {
        return cameraX / tileWidth;
    }

    private int tileRow() {
        return cameraY / tileHeight;
    }

    private int offsetX() {
        return cameraX % bufferWidth;
    }

    private int offsetY() {
        return cameraY % bufferHeight;
    }

    /**
     * Whole tiles between the camera's buffer x and the buffer's right edge.
     */
    private int tilesLeftX() {
        int remainder = cameraX % bufferWidth;
        return (bufferWidth - remainder) / tileWidth;
    }

    private int tilesLeftY() {
        int remainder = cameraY % bufferHeight;
        return (bufferHeight - remainder) / tileHeight;
    }

    /**
     * lastX and lastY give the view origin inside the ring buffer, so the view is assembled from
     * up to four pieces: origin to corner, then the parts that wrap around to the right, below,
     * and both. With lastX 300, ox is 28 and rw is 244; drawClipped trims that piece to 240 and
     * skips the right-hand piece of width -4.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        int ox = lastX % bufferWidth;
        int oy = lastY % bufferHeight;
        int rw = bufferWidth - ox;
        int rh = bufferHeight - oy;
        drawClipped(g, bufferImage, ox, oy, rw, rh, 0, offsetX, offsetY);
        drawClipped(g, bufferImage, 0, oy, viewWidth - rw, rh, 0, rw + offsetX, offsetY);
        drawClipped(g, bufferImage, ox, 0, rw, viewHeight - rh, 0, offsetX, rh + offsetY);
        drawClipped(g, bufferImage, 0, 0, viewWidth - rw, viewHeight - rh, 0, rw + offsetX, rh + offsetY);
    }

    /**
     * Redraws every buffer cell from the tile containing x, y, then snaps the camera down to tile
     * edges; x 37 gives column 2 and cameraX 32.
     */
    public final void jumpTo(int x, int y) {
        int row = y / tileHeight;
        int col = x / tileWidth;
        int rowEnd = row + bufferRows;
        int colEnd = col + bufferCols;
        for (int r = row; r < rowEnd; r++) {
            int py = tileHeight * r % bufferHeight;
            for (int c = col; c < colEnd; c++) {
                int px = tileWidth * c % bufferWidth;
                drawCell(bufferGraphics, 0, r, c, px, py);
                drawCell(bufferGraphics, 1, r, c, px, py);
            }
        }
        cameraX = x / tileWidth * tileWidth;
        cameraY = y / tileHeight * tileHeight;
        lastX = x;
        lastY = y;
    }

    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int orientation,
                             int destX, int destY) {
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        // Pieces wider or taller than the view are cut to the view size.
        if (srcW > viewWidth) {
            srcW = viewWidth;
        }
        if (srcH > viewHeight) {
            srcH = viewHeight;
        }
        ScreenDraw.drawRegion(graphics, image, srcX, srcY, srcW, srcH, 0, destX, destY);
    }

    /**
     * Singleton with 16-pixel square tiles.
     */
    private TileMap() {
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null)
            instance = new TileMap();
        return instance;
    }

    // Tile data holds both layers interleaved, two bytes per cell.
    private byte getTile(int layer, int row, int column) {
        if (column < 0 || row < 0 || column >= mapWidth || row >= mapHeight) {
            return 0;
        }
        switch (layer) {
        case 0:
            // The whole cell index is shifted, since + binds tighter than <<. Width 20, row 2,
            // column 3 is cell 43, which holds bytes 86 and 87.
            return tileData[row * mapWidth + column << 1];
        case 1:
            return tileData[(row * mapWidth + column << 1) + 1];
        default:
            return 0;
        }
    }

    private void drawCell(Graphics graphics, int layer, int row, int column, int destX, int destY) {
        if (row < 0 || row >= mapHeight || column < 0 || column >= mapWidth) {
            return;
        }
        byte value = getTile(layer, row, column);
        // The low six bits pick the tile. 63 means empty: it is filled with color 0 on the base
        // layer and skipped on the overlay. The whole byte goes to ImageLoader.transformOf for the
        // orientation. With 8 tileset columns, index 19 is read from source (48, 32).
        byte tileIndex = (byte)(value & 63);
        switch (layer) {
        case 0: {
        	if ( tileIndex==63)
            	ScreenDraw.fillRect(graphics, 0, destX, destY, tileWidth, tileHeight);
            else
                ScreenDraw.drawRegion(graphics, tileset, 
                			              tileIndex % tilesetColumns * tileWidth, 
                			              tileIndex / tilesetColumns * tileHeight, 
                			              tileWidth, tileHeight, 
                			              ImageLoader.transformOf(value), 
                			              destX, destY);
        }
        break;
        
        case 1: {
           if ( tileIndex != 63)
                ScreenDraw.drawRegion(graphics, overlay, 
            			              tileIndex % overlayColumns * tileWidth,
            			              tileIndex / overlayColumns * tileHeight,
            			              tileWidth, tileHeight,
            			              ImageLoader.transformOf(value),
            			              destX, destY);
        }
        break;
        }
    }

    /**
     * Map file /m/<mapId>.hy: unsigned width and height bytes, then two layer bytes per cell, then
     * one flag byte per cell.
     */
    public final void loadMap() {
        loadImages();
        String path = "/m/" + mapId + ".hy";
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            mapWidth = in.readByte() & 0xFF;
            mapHeight = in.readByte() & 0xFF;
            tileWidth = 16;
            tileHeight = 16;
            pixelWidth = tileWidth * mapWidth;
            pixelHeight = tileHeight * mapHeight;
            tileData = new byte[(mapWidth * mapHeight) * 2];
            tileFlags = new byte[mapWidth * mapHeight];
            in.readFully(tileData);
            in.readFully(tileFlags);
            in.close();
        } catch (Exception ignored) {
        }
        // Tiles per row in each image, at 16 pixels per tile.
        tilesetColumns = tileset.getWidth() / 16;
        overlayColumns = overlay.getWidth() / 16;
        
        // The buffer is built on the first load and reused for later maps.
        if (bufferImage == null) {
            createBuffer();
        }
    }

    public final void createBuffer() {
            int extraCols = 2;
            int extraRows = 2;
               viewWidth = 240;
               viewHeight = 320;
            // Enough tiles to cover the view, rounded to the nearest tile, plus two spare; for 240
            // by 320 that is 17 by 22 tiles, a buffer of 272 by 352 pixels.
            bufferCols = (viewWidth + (tileWidth >> 1)) / tileWidth + extraCols;
            bufferRows = (viewHeight + (tileHeight >> 1)) / tileHeight + extraRows;
            bufferWidth = bufferCols * tileWidth;
            bufferHeight = bufferRows * tileHeight;
            marginX = extraCols * tileWidth;
            marginY = extraRows * tileHeight;
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * The flag byte of a cell; cells outside the map block.
     */
    public final byte getTileAt(int column, int row) {
        if (column < 0 || row < 0 || column >= mapWidth || row >= mapHeight) {
            return 0;
        }
        return tileFlags[row * mapWidth + column];
    }

    public final void loadImages() {
        tileset = ImageLoader.load("/m/" + tilesetName);
        overlay = ImageLoader.load("/m/" + overlayName);
    }
}
