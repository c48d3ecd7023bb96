/*
 * Animated object of type 2 tied to an Attributes owner. The owner's offset table and drawFrame
 * supply the draw offset and the image for each animation and facing. attach records the owner's
 * id and position. getDrawOffset passes a table entry to splitInt, which fills a reused buffer.
 * dispose clears the owner link, resets the animation state and the position, and then hands the
 * sprite to the optional listener.
 */
package unnamed;

public class Sprite
    extends GameObject {

  public Attributes attributes = null;
  public short attributesId = 0;
  public int animation = 0, facing = 0, tick = 0;
  public long stamp = 0;
  public short[] drawOffsetBuffer = new short[2];
  public int[] pixelPos = new int[2];
  public boolean visible = true;
  public byte direction = 0;
  public short sourceId = -1;
  public DisposeListener listener = null;
  public byte slot = -1;
  public short[] sourceData = null;
  public short stepSize = 0;
  public short count = 0;
  public int[] endPixelPos = new int[2];
  public int[] stepProgress = new int[2];
  public byte tileCode = 0;
  public short[] startCell = new short[2];
  public short[] nextCell = new short[2];
  public byte pathIndex = 0;
  public long timestamp = 0L;
  public short frameIndex = 0;


  public Sprite() {
    super.type = 2;
  } 


  public Sprite(Attributes attributes) {
    attach(attributes);
  }


  public Sprite(Attributes attributes, DisposeListener listener, short sourceId) {
    this.listener = listener;
    this.sourceId = sourceId;
    attach(attributes);
  }


  /**
   * The attributes must be non-null. The position is copied once here and does not follow later moves of
   * the owner.
   */
  private void attach(Attributes attributes) {
    super.type = 2;
    this.attributes = attributes;
    this.attributesId = attributes.getId();
    super.position[0] = attributes.position[0];
    super.position[1] = attributes.position[1];
  }


  public Node createBehavior() {
    super.behavior = new LayerReader((byte) 2, super.createBehavior(), this);
    return super.behavior;
  }


  /**
   * Returns the shared drawOffsetBuffer, which every call overwrites, so copy it to keep the values.
   */
  public short[] getDrawOffset() {
    // offsetTable is indexed by animation, then by facing, and both must be in range for the
    // owner's table.
    int template = attributes.offsetTable[animation][facing];
    splitInt(template, drawOffsetBuffer, 0);
    return drawOffsetBuffer;
  }


  public void draw(Object g, int x, int y) {
    if (visible) {
      attributes.drawFrame(g, animation, facing, tick, x, y);
    }
  }


  public void dispose() {
    attributes = null;
    animation = 0;
    facing = 0;
    tick = 0;
    super.position[0] = 0;
    super.position[1] = 0;
    // The listener runs after the fields are reset, so it receives a sprite that is already
    // cleared.
    if (listener != null) {
      listener.onDispose(this);
    }
  }
}
