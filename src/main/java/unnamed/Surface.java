/*
 * Abstract drawing target: subclasses draw image regions with a flip mode, blend regions at an
 * opacity, and turn their contents into an image through snapshot.
 */
package unnamed;

public abstract class Surface
{

    public abstract void drawBlended( Object source, int srcX, int srcY, int width, int height, int dstX, int dstY, int flipMode, byte opacity );

    public abstract Object snapshot();

    public abstract void allocate( int width, int height );

    public abstract void release();

    public abstract void setGraphics( Object g );

    public abstract void drawImageRegion( Object img, int srcX, int srcY, int width, int height, int dstX, int dstY, int flipMode );
}
