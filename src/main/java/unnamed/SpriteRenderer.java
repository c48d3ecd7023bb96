package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map renderer that draws its tiles from regions of a single image.
 */
public class SpriteRenderer extends TileMap {
    /** The graphics context to draw on */
    private Graphics graphics = null;
    /**
     * The image holding the tiles.
     */
    public Image image = null;
    /** Scratch values of renderOverlay: the cell's pixel position, the sprite's hot spot and its draw position. */
    private short[] tileCoords = new short[2];
    private short[] hotSpot = new short[2];
    private int[] spriteOffset = new int[2];

    /**
     * Creates the behavior of the renderer.
     * @return The new behavior.
     */
    public Node createBehavior() {
        // The behaviors nest outward: LayerReader, then ObjectLoader, then TileMapLoader as the
        // outermost.
        LayerReader container = new LayerReader((byte) 9, null, this);
        ObjectLoader loader = new ObjectLoader(container, this);
        this.behavior = new TileMapLoader(loader, this);
        return this.behavior;
    }

    /**
     * Not applicable.
     * @return <code>null</code>.
     */
    public byte[] getFrameData(int source_x, int source_y, int width, int height) {
        return null;
    }

    /**
     * Not applicable.
     * @param screen Not applicable
     */
    public void paint(Object screen) {
    }

    /**
     * Not applicable.
     * @param screen Not applicable
     * @param x Not applicable
     * @param y Not applicable
     * @param width Not applicable
     * @param height Not applicable
     */
    public void paintRegion(Object screen, int x, int y, int width, int height) {
    }

    /**
     * Paints the map to the clip area of the screen.
     * @param screen The graphics where the page will be drawn.
     * @param x The x coordinate of the area to draw on the graphics object.
     * @param y The y coordinate of the area to draw on the graphics object.
     */
    public void paint(Object screen, int x, int y) {
        Graphics g2d = (Graphics) screen;
        int clipX = g2d.getClipX();
        int clipY = g2d.getClipY();
        int width = g2d.getClipWidth();
        int height = g2d.getClipHeight();
        // x and y are map coordinates passed through; only the clip rectangle of the screen is
        // filled.
        centerViewOn(x, y, clipX, clipY, width, height);
    }

    /**
     * Draws a cell of the tile map in the image at the desired position.
     * @param column The column coordinate to obtain the cell to draw.
     * @param row The row coordinate to obtain the cell to draw.
     * @param x The x coordinate of the screen location to draw the cell.
     * @param y The y coordinate of the screen location to draw the cell.
     **/
    public final void renderTile(byte column, byte row, int x, int y) {
        // Grid values are one-based with 0 meaning empty. There is no check here, so a 0 gives
        // index -1.
        int currentCell = grid[row][column] - 1;
        // tileSources[cell][0] selects the tileOrigins entry holding the source x and y;
        // tileSources[cell][1] is the drawRegion transform.
        graphics.drawRegion(image, tileOrigins[tileSources[currentCell][0]][0], tileOrigins[tileSources[currentCell][0]][1], this.tileWidth, this.tileHeight, tileSources[currentCell][1], x, y, 0);
    }

    /**
     * Renders the tile with the specified linear index at the specified location.
     * @param currentSprite The index of the tile to render.
     * @param x The x coordinate to display the tile in the screen.
     * @param y The y coordinate to display the tile in the screen.
     **/
    public final void renderIndexedTile(int tileIndex, int x, int y) {
        // This takes a zero-based index directly, with no one-based adjustment.
        graphics.drawRegion(image, tileOrigins[tileSources[tileIndex][0]][0], tileOrigins[tileSources[tileIndex][0]][1], this.tileWidth, this.tileHeight, tileSources[tileIndex][1], x, y, 0);
    }

    /**
     * Draws a cell of the tile map together with the objects placed on it.
     * @param column The column coordinate to obtain the cell to draw.
     * @param row The row coordinate to obtain the cell to draw.
     * @param x The x coordinate of the screen location to draw the cell.
     * @param y The y coordinate of the screen location to draw the cell.
     */
    public final void renderOverlay(byte column, byte row, int x, int y) {
        int currentCell = grid[row][column] - 1;
        // In rotations 2 and 3 the tile is drawn before the objects on it.
        if ((rotation == 2) || (rotation == 3)) {
            // A value of 0 in the grid leaves the cell without a tile.
            if (currentCell >= 0) {
                graphics.drawRegion(image, tileOrigins[tileSources[currentCell][0]][0], tileOrigins[tileSources[currentCell][0]][1], this.tileWidth, this.tileHeight, tileSources[currentCell][1], x, y, 0);
            }
        }

        // Paint the objects placed on the cell.
        Object[] target = getCellOccupants(column, row);
        // The cell position is packed as x in the high 16 bits and y in the low 16. Example:
        // 0x00200010 gives x 32 and y 16.
        tileCoords[0] = (short) (packedOffsets[row][column] >>> 16);
        tileCoords[1] = (short) (packedOffsets[row][column]);
        GameObject current = null;
        for (int i = 0; i < target.length; i++) {
            current = (GameObject) target[i];
            if (current != null) {
                // Each type value must match the class it is cast to, or a ClassCastException is
                // thrown. Other types draw nothing.
                switch (current.type) {
                    case 1: {
                        SpriteRenderer2 sprite = (SpriteRenderer2) current;
                        hotSpot[0] = (short) (sprite.offsetTable[sprite.layerIndex][sprite.cellIndex] >>> 16);
                        hotSpot[1] = (short) (sprite.offsetTable[sprite.layerIndex][sprite.cellIndex]);
                        // Flags 0 place the sprite relative to the cell centre; otherwise its own
                        // anchor is used.
                        if (sprite.flags == 0) {
                            // Example: tile x 32, half width 16, sprite offset 8 and origin offset
                            // 10 give 32 + 16 - 8 - 10 = 30.
                            spriteOffset[0] = tileCoords[0] + this.halfTileWidth - hotSpot[0] - this.originOffset[0];
                            spriteOffset[1] = tileCoords[1] + this.halfTileHeight - hotSpot[1] - this.originOffset[1];
                        } else {
                            spriteOffset[0] = sprite.anchor[0] - hotSpot[0] - this.originOffset[0];
                            spriteOffset[1] = sprite.anchor[1] - hotSpot[1] - this.originOffset[1];
                        }
                        sprite.drawAt(graphics, spriteOffset[0], spriteOffset[1]);
                        break;
                    }
                    case 2: {
                        Sprite sprite = (Sprite) current;
                        hotSpot[0] = (short) (sprite.attributes.offsetTable[sprite.animation][sprite.facing] >>> 16);
                        hotSpot[1] = (short) (sprite.attributes.offsetTable[sprite.animation][sprite.facing]);
                        if (sprite.direction == 0) {
                            spriteOffset[0] = tileCoords[0] + this.halfTileWidth - hotSpot[0] - this.originOffset[0];
                            spriteOffset[1] = tileCoords[1] + this.halfTileHeight - hotSpot[1] - this.originOffset[1];
                        } else {
                            spriteOffset[0] = sprite.pixelPos[0] - hotSpot[0] - this.originOffset[0];
                            spriteOffset[1] = sprite.pixelPos[1] - hotSpot[1] - this.originOffset[1];
                        }
                        sprite.draw(graphics, spriteOffset[0], spriteOffset[1]);
                        break;
                    }
                    case 3: {
                        Bounds sprite = (Bounds) current;
                        spriteOffset[0] = tileCoords[0] + this.halfTileWidth - sprite.size[0] - this.originOffset[0];
                        spriteOffset[1] = tileCoords[1] + this.halfTileHeight - sprite.size[1] - this.originOffset[1];
                        sprite.draw(graphics, spriteOffset[0], spriteOffset[1], (byte) 0);
                        break;
                    }
                    case 4: {
                        ViewItem sprite = (ViewItem) current;
                        // A hidden view item keeps its place on the cell but draws nothing.
                        if (sprite.visible) {
                            spriteOffset[0] = tileCoords[0] + this.halfTileWidth - sprite.parent.size[0] - this.originOffset[0];
                            spriteOffset[1] = tileCoords[1] + this.halfTileHeight - sprite.parent.size[1] - this.originOffset[1];
                            sprite.parent.draw(graphics, spriteOffset[0], spriteOffset[1], sprite.transform);
                        }
                        break;
                    }
                }
            }
        }

        // In the other rotations the tile is drawn over the objects.
        if (rotation != 2) {
            if (rotation != 3) {
                if (currentCell >= 0) {
                    graphics.drawRegion(image, tileOrigins[tileSources[currentCell][0]][0], tileOrigins[tileSources[currentCell][0]][1], this.tileWidth, this.tileHeight, tileSources[currentCell][1], x, y, 0);
                }
            }
        }
    }

    /**
     * Stores the graphics context used by the drawing methods.
     * @param screen The graphics context to draw on.
     */
    public void setGraphics(Object screen) {
        // This must be called before any drawing method, because graphics is null until then.
        this.graphics = (Graphics) screen;
    }

    /**
     * Obtains the width of the tile image.
     * @return The width of the image in pixels.
     **/
    public int getImageWidth() {
        return image.getWidth();
    }

    /**
     * Obtains the height of the tile image.
     * @return The height of the image in pixels.
     **/
    public int getImageHeight() {
        return image.getHeight();
    }

    /**
     * Stores the image holding the tiles.
     * @param screen The image to store.
     */
    public void setTileImage(Object screen) {
        this.image = (Image) screen;
    }

    /**
     * Obtains the image holding the tiles.
     * @return The image holding the tiles.
     */
    public Object getTileImage() {
        return image;
    }

    /**
     * Obtains the width in pixels of the entire rendered tile map.
     * @return The total pixel width, or 0 if the map is not in mode 4.
     **/
    public int getPixelWidth() {
        int pixelWidth = 0;
        switch (this.state) {
            case 4:
                // This falls through to default, so only state 4 gives a non-zero width. grid
                // needs at least one row. Example: 12 columns, 10 rows and half width 16 give (12
                // + 10) * 16 = 352.
                pixelWidth = (grid[0].length * halfTileWidth) + (grid.length * halfTileWidth);
            default:
                break;
        }
        return pixelWidth;
    }

    /**
     * Obtains the height in pixels of the entire rendered tile map.
     * @return The total pixel height, or 0 if the map is not in mode 4.
     **/
    public int getPixelHeight() {
        int pixelHeight = 0;
        switch (this.state) {
            case 4:
                // Example: 12 columns, 10 rows and half height 8 give (12 + 10) * 8 = 176.
                pixelHeight = (grid[0].length * halfTileHeight) + (grid.length * halfTileHeight);
            default:
                break;
        }
        return pixelHeight;
    }

    /**
     * Disposes the renderer, by releasing all the resources held by it.
     **/
    public void dispose() {
        super.dispose();
        graphics = null;
        image = null;
    }
}
