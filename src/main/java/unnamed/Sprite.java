package unnamed;

public class Sprite
    extends GameObject {

  public Attributes owner2 = null;
  public short ownerType = 0;
  public int row = 0, column = 0, layer = 0;
  public long stamp = 0;
  public short[] pixelBuffer = new short[2];
  public int[] sizes = new int[2];
  public boolean visible = true;
  public byte state = 0;
  public short sourceId = -1;
  public Callback2 listener = null;
  public byte slot = -1;
  public short[] sourceData = null;
  public short flags = 0;
  public short count = 0;
  public int[] offsets = new int[2];
  public int[] lengths = new int[2];
  public byte mode = 0;
  public short[] xs = new short[2];
  public short[] ys = new short[2];
  public byte kind = 0;
  public long timestamp = 0L;


  public Sprite() {
    super.type = 2;
  } 


  public Sprite(Attributes owner2) {
    attach(owner2);
  }


  public Sprite(Attributes owner2, Callback2 listener, short sourceId) {
    this.listener = listener;
    this.sourceId = sourceId;
    attach(owner2);
  }


  /**
   * owner2 must be non-null. The position is copied once here and does not follow later moves of
   * the owner.
   */
  private void attach(Attributes owner2) {
    super.type = 2;
    this.owner2 = owner2;
    this.ownerType = owner2.getId();
    super.position[0] = ((GameObject) owner2).position[0];
    super.position[1] = ((GameObject) owner2).position[1];
  }


  public Node createBehavior() {
    super.behavior = new LayerReader((byte) 2, super.createBehavior(), this);
    return super.behavior;
  }


  /**
   * Returns the shared pixelBuffer, which every call overwrites, so copy it to keep the values.
   */
  public short[] getPixels() {
    int template = owner2.offsetTable[row][column];
    splitInt(template, pixelBuffer, 0);
    return pixelBuffer;
  }


  public void draw(Object g, int x, int y) {
    if (visible) {
      owner2.drawFrame(g, row, column, layer, x, y);
    }
  }


  public void dispose() {
    owner2 = null;
    row = 0;
    column = 0;
    layer = 0;
    super.position[0] = 0;
    super.position[1] = 0;
    // The listener is told after the fields are reset, so it sees an already detached sprite.
    if (listener != null) {
      listener.onDispose(this);
    }
  }
}
