/*
 * Abstract base for an image-backed object of type 3, holding four parallel bound arrays (left,
 * right, top, bottom), four matching edge arrays and a width/height pair. Subclasses supply the
 * data, the drawing and the size. The two-argument constructor chains to the no-argument one, so
 * the type is set before the image id is stored and the bound arrays are sized.
 */
package unnamed;

public abstract class Bounds
    extends GameObject {

  public byte type2 = 0;
  public short imageId = -1, leftBounds[] = null, rightBounds[] = null;
  public short topBounds[] = null, bottomBounds[] = null, leftEdges[] = null;
  public short rightEdges[] = null, topEdges[] = null, bottomEdges[] = null;
  public int[] dimensions = new int[2]; // [0] = Width, [1] = Height
  public byte blobIndex = -1;
  public short[] indices = null;


  public Bounds() {
    super.type = 3;
  }


  public Bounds(short imageId, int size) {
    this();
    this.imageId = imageId;
    allocateBounds(size);
  }


  public Node createBehavior() {
    super.behavior = new LayerReader((byte) 3, super.createBehavior(), this);
    return super.behavior;
  }


  /**
   * All four bound arrays get the same length, so one index reaches the matching entry in each.
   * Earlier contents are dropped.
   */
  public void allocateBounds(int size) {
    leftBounds = new short[size];
    rightBounds = new short[size];
    topBounds = new short[size];
    bottomBounds = new short[size];
  }


  public void allocateEdges(int edgesLength) {
    rightEdges = new short[edgesLength];
    topEdges = new short[edgesLength];
    bottomEdges = new short[edgesLength];
    leftEdges = new short[edgesLength];
  }


  public void setWidth(int width) {
    dimensions[0] = width;
  }


  public void setHeight(int height) {
    dimensions[1] = height;
  }


  public int[] getDimensions() {
    return dimensions;
  }


  public abstract Object getData();


  public abstract void draw(Object g, int x, int y, byte transform);


  public abstract short getWidth();


  public abstract short getHeight();


  /**
   * Returns the inherited size array itself, so a caller's writes show up in this object.
   */
  public short[] getDrawOffset() {
    return super.size;
  }


  public void dispose() {
    leftBounds = null;
    rightBounds = null;
    topBounds = null;
    bottomBounds = null;
    rightEdges= null;
    topEdges= null;
    position = null;
    size = null;
  }
}
