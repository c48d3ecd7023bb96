/*
 * Keeps a software ARGB pixel buffer and draws image regions into it, either by reading a tile's
 * pixels and writing them with a computed alpha, or by handing the region to a Graphics. allocate
 * must run before drawBlended or snapshot, and setGraphics must run before drawImageRegion.
 * release drops the buffer, and snapshot turns the buffer into an image that keeps per-pixel
 * alpha.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntBufferSurface extends Surface
{

    /**
     * Row-major ARGB buffer with width * height entries, so pixel (x, y) sits at index y * width +
     * x.
     */
    private int[] pixels = null;
    private int width;
    private int height;
    private Graphics graphics = null;

    // Copies the transformed image region into the pixel buffer; opacity is a percentage, 100 keeps the stronger alpha.
    public void drawBlended( Object source, int srcX, int srcY, int w, int h, int dstX, int dstY, int flipMode, byte opacity )
    {
        // Flip modes 1 to 3 pass through as transform values 1 to 3, and any other value means no
        // transform.
        int transform = 0;
        switch ( flipMode )
        {
            case 1:
                transform = 1;
                break;
            case 2:
                transform = 2;
                break;
            case 3:
                transform = 3;
                break;
            default:
                transform = 0;
        }
        Image tile = Image.createImage( ( Image )source, srcX, srcY, w, h, transform );
        int[] rgb = new int[ w * h ];
        tile.getRGB( rgb, 0, w, 0, 0, w, h );

        // A region that starts at or past the right or bottom edge is skipped entirely; a negative
        // start is clipped below.
        if ( dstX < this.width && dstY < this.height )
        {
            int rowOffset = 0;
            int copyW = w;
            int copyH = h;

            // Clipping the top drops whole source rows: with w = 10 and dstY = -3, three rows are
            // dropped and rowOffset becomes 30.
            if ( dstY < 0 )
            {
                copyH += dstY;
                rowOffset += ( -dstY * w );
                dstY = 0;
            }

            // Clipping the left skips source columns in every row; if dstX is below -w, copyW
            // turns negative and no pixel is written.
            if ( dstX < 0 )
            {
                copyW += dstX;
                rowOffset += -dstX;
                dstX = 0;
            }

            if ( opacity > 0 )
            {
                // Opacity above 100 is capped, then scaled to 0..255: opacity 50 gives 50 * 255 /
                // 100 = 127.
                int level = ( opacity <= 100 ? opacity : 100 ) * 255 / 100;
                int dstIndex = dstY * this.width + dstX;

                copyW = ( copyW > this.width - dstX ? this.width - dstX : copyW );
                copyH = ( copyH > this.height - dstY ? this.height - dstY : copyH );

                for ( int i = 0; i < copyH; i++ )
                {
                    for ( int j = 0; j < copyW; j++ )
                    {
                        int red = ( rgb[ rowOffset + j ] & 16711680 ) >>> 16;
                        int green = ( rgb[ rowOffset + j ] & 65280 ) >>> 8;
                        int blue = rgb[ rowOffset + j ] & 255;
                        int alpha = ( rgb[ rowOffset + j ] & 0xFF000000 ) >>> 24;
                        // Fully transparent source pixels leave the destination untouched.
                        if ( alpha != 0 )
                        {
                            int currentAlpha = ( this.pixels[ dstIndex + j ] & 0xFF000000 ) >>> 24;
                            int result = 0;
                            // At full level the result alpha is the larger of the source and
                            // destination alphas; otherwise the level replaces it, while the
                            // colour always comes from the source.
                            if ( level == 255 )
                            {
                                result = alpha > currentAlpha ? alpha : currentAlpha;
                            }
                            else
                            {
                                result = level;
                            }
                            this.pixels[ dstIndex + j ] = ( result << 24 ) | ( red << 16 ) | ( green << 8 ) | blue;
                        }
                    }
                    dstIndex += this.width;
                    rowOffset += w;
                }
            }
        }
    }

    public Object snapshot()
    {
        // The final true makes the image honour each pixel's alpha byte.
        return Image.createRGBImage( this.pixels, this.width, this.height, true );
    }

    public void allocate( int width, int height )
    {
        this.pixels = new int[ width * height ];
        this.width = width;
        this.height = height;

    }

    public void release()
    {
        this.pixels = null;

    }

    public void drawImageRegion( Object img, int srcX, int srcY, int w, int h, int x, int y, int flipMode )
    {
        // Here flip modes 1 and 3 give transforms 3 and 1, the reverse of drawBlended, while mode
        // 2 stays 2.
        int transform = 0;
        switch ( flipMode )
        {
            case 1:
                transform = 3;
                break;
            case 2:
                transform = 2;
                break;
            case 3:
                transform = 1;
                break;
            default:
                transform = 0;
        }

        Image tile = ( Image )img;
        // Anchor 0 puts the region's top-left corner at (x, y).
        this.graphics.drawRegion( tile, srcX, srcY, w, h, transform, x, y, 0 );
    }

    public void setGraphics( Object g )
    {
        this.graphics = ( Graphics )g;
    }

}
