package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A simple area where a fixed color is painted at the background.
 */
public class ColorPanel extends Canvas2dLayer {

    /**
     * Obtains the tile count of the layer.
     * @return <i>Not Applicable</i>.
    **/
    public int getTileCount() {
		return 0;
	}

    /**
     * Obtains the row count of the layer.
     * @return <i>Not Applicable</i>.
    **/
    public int getRowCount() {
        return 0;
    }

    /**
     * Renders the instance to the clip area of a two dimensional surface.
     * @param screen The two dimensional surface where the layer will be drawn.
    **/
    public void render(Object screen) {
        Graphics g = (Graphics)screen;
        int x = g.getClipX();
        int y = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
		// Only the current clip rectangle is painted.
		paintArea(g, x, y, width, height);
    }

    /**
     * Renders a rectangular area of the layer to the specified screen
     * surface using the screen location and size parameters.
     * @param screen The two dimensional surface where the page will be drawn.
     * @param x The x coordinate of the screen location to draw the area.
     * @param y The y coordinate of the screen location to draw the area.
     * @param width The width of the area to draw on the screen.
     * @param height The height of the area to draw on the screen.
    **/
    public void paintArea(Object screen, int x, int y, int width, int height) {
        Graphics g = (Graphics)screen;
        // The caller's color is saved and restored on every path, so painting leaves the Graphics
        // color unchanged.
        int oldColor = g.getColor();
        // The value in count is used as the RGB fill color.
        g.setColor(this.fillColor);
        g.fillRect(x, y, width, height);
        // Mode 0 only fills; every other value also draws the bound layer on top of the fill.
        switch (this.mode) {
            case 0 : {
                paintNone(g, x, y, width, height);
                break;
            }
            default : {
				paintLayers(g, x, y, width, height);
            }
        }
        g.setColor(oldColor);
    }

    /**
     * Draws nothing over the background color.
     * @param t The two dimensional surface where the page will be drawn.
     * @param pixelX The x coordinate of the area to draw on the two dimensional context object.
     * @param pixelY The y coordinate of the area to draw on the two dimensional context object.
     * @param pixelWidth The width of the area to draw on the two dimensional context object.
     * @param pixelHeight The height of the area to draw on the two dimensional context object.
    **/
    private void paintNone(Graphics g, int pixelX, int pixelY, int pixelWidth, int pixelHeight) {
        // Do nothing.
    }

    /**
     * Renders the tile layer to the specified screen area and then the bound layers.
     * @param t The two dimensional surface where the page will be drawn.
     * @param pixelX The x coordinate of the area to draw on the two dimensional context object.
     * @param pixelY The y coordinate of the area to draw on the two dimensional context object.
     * @param pixelWidth The width of the area to draw on the two dimensional context object.
     * @param pixelHeight The height of the area to draw on the two dimensional context object.
    **/
    private void paintLayers(Graphics g, int pixelX, int pixelY, int pixelWidth, int pixelHeight) {
		// First display the layer.
		this.layer.setGraphics(g);
		// The layer draws through the Graphics given by setGraphics just before, so that call must
		// come first. When either viewStartCell coordinate is -1, the cell area is drawn from offset
		// before the mapped render.
		if (this.layer.viewStartCell[0] == -1 || this.layer.viewStartCell[1] == -1) {
			this.layer.centerViewOn(offset[0], offset[1], pixelX, pixelY, pixelWidth, pixelHeight);
		}
		this.layer.renderWithMap(pixelX, pixelY, pixelWidth, pixelHeight, this.layer.viewStartCell[0], this.layer.viewStartCell[1], this.layer.originOffset, null, true, true, this.layers);
		// Then display the bound layers.
		if (this.layers != null) {
			int count = this.layers.length;
		    for (int i=0; i<count; i++) {
		    	// Bound layers are drawn after the main layer, so they appear on top of it.
		    	this.layers[i].drawSelectedCells(g, true);
		    }
		}
    }
}
