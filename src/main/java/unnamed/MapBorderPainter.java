/*
 * Sets the four vertices of the renderer's outline polygon from the map's grid size, half-tile
 * sizes and map extent, but only while the map is in state 4; repaint does nothing more than that.
 */
package unnamed;

public class MapBorderPainter {

    public MapBorderPainter(LevelBuilder provider, Walker isoTiler, TileMap tileLayer) {
        renderer = isoTiler;
        map = tileLayer;
    }

    public void updateOutline() {

        switch (map.state) {
            case 4:
                // With 10 rows, 8 columns and half tiles (32,16), topCornerX is 320, rightCornerY
                // is 128 and leftCornerY is 160.
                int topCornerX = map.halfTileWidth * map.grid.length;
                int rightCornerY = map.halfTileHeight * map.grid[0].length;
                int leftCornerY = map.halfTileHeight * map.grid.length;

                renderer.outline.setVertex(0, (short) 0, (short) topCornerX);
                renderer.outline.setVertex(1, (short) rightCornerY, (short) map.mapWidth);
                renderer.outline.setVertex(2, (short) map.mapHeight, (short) (map.mapWidth - topCornerX));
                renderer.outline.setVertex(3, (short) leftCornerY, (short) 0);
                break;
        }
    }

    public void repaint() {
        updateOutline();
    }

    public Walker renderer;
    private TileMap map = null;
}
