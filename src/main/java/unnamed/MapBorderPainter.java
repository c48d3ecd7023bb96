package unnamed;

public class MapBorderPainter {

    public MapBorderPainter(LevelBuilder provider, Walker isoTiler, TileMap tileLayer) {
        renderer = isoTiler;
        map = tileLayer;
    }

    /**
     * Only state 4 sets the spare polygon's corners; other states leave it untouched. The products
     * are cast to short, so they must stay within 32767.
     */
    public void paintBorders() {

        switch (map.state) {
            case 4:
                int halfScreenW = map.halfTileWidth * map.grid.length;
                int halfScreenH = map.halfTileHeight * map.grid[0].length;
                int halfScreenY = map.halfTileHeight * map.grid.length;

                renderer.spare.setVertex(0, (short) 0, (short) halfScreenW);
                renderer.spare.setVertex(1, (short) halfScreenH, (short) map.pixelHeight);
                renderer.spare.setVertex(2, (short) map.pixelWidth, (short) (map.pixelHeight - halfScreenW));
                renderer.spare.setVertex(3, (short) halfScreenY, (short) 0);
                break;
        }
    }

    public void repaint() {
        paintBorders();
    }

    public Walker renderer;
    private TileMap map = null;
}
