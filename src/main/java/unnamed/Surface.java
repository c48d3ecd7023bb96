package unnamed;

public abstract class Surface
{

    public abstract void drawBlended( Object source, int p, int x, int y, int w, int h, int index, int buffer, byte mems );

    public abstract Object snapshot();

    public abstract void allocate( int w, int collisionResult );

    public abstract void release();

    public abstract void setGraphics( Object g );

    public abstract void drawImageRegion( Object img, int srcX, int srcY, int regW, int regH, int transform, int dstX, int dstY );
}
