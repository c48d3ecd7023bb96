/*
 * Abstract layer that keeps a keyed store of nested tile arrays per attributes id, a keyed set of
 * child objects, and one primary attachment plus an array of further attachments. Tile data is
 * built through allocateTiles, allocateRows, allocateTile and setTile in that order, then read
 * back with getFrameFootprint. Children are added by id, gathered or removed by type, and cleared
 * from every attachment before their key is dropped. In non-zero mode, shift moves the layer
 * offset together with its TileMap attachment; dispose tears down the store, the attachments and
 * the children.
 */
package unnamed;

public abstract class Canvas2dLayer
    extends GameObject {

  public byte mode = 1;
  public int fillColor;
  public ContainerObject attachment;
  public ContainerObject[] attachments;
  public TileMap layer;
  public TileMap[] layers;
  public int[] offset = new int[2];
  public ShortKeyTable tileStore = new ShortKeyTable();
  public short[] rowData;
  public ShortKeyTable children = new ShortKeyTable(false, true);
  public short[][] childIds;


  public Node createBehavior() {
    super.behavior = new ModelReader(super.createBehavior(), this);
    return super.behavior;
  }


  public abstract void render(Object g);


  public abstract int getTileCount();


  public abstract int getRowCount();


  /**
   * Looks up the row-by-tile grid stored under the attributes id and returns entry [x][y]; for
   * example, x=2 and y=0 gives storage[2][0].
   */
  public short[] getFrameFootprint(Attributes attributes, int x, int y) {
    short[] tile = null;
    short[][][] storage = (short[][][]) tileStore.getObject(attributes.getId());
    // Returns null when nothing is stored for these attributes. storage[x] must already be allocated.
    if (storage != null) {
      tile = storage[x][y];
    }
    return tile;
  }


  public short[] getFootprint(Bounds bounds) {
    return tileStore.getValues(bounds.getId());
  }


  /**
   * First of four build steps; it stores numRows empty rows under the reader's id. Later steps are
   * skipped silently when no grid exists, but they throw NullPointerException when the row or tile
   * they index was never allocated.
   */
  public void allocateTiles(Attributes reader, int numRows) {
    short[][][] rows = new short[numRows][][];
    tileStore.addObject(reader.getId(), rows);
  }


  public void allocateRows(Attributes reader, int row, int numTiles) {
    short[][][] rows = (short[][][]) tileStore.getObject(reader.getId());
    if (rows != null) {
      rows[row] = new short[numTiles][];
    }
  }


  public void allocateTile(Attributes reader, int row, int tile, int size) {
    short[][][] rows = (short[][][]) tileStore.getObject(reader.getId());
    if (rows != null) {
      rows[row][tile] = new short[size];
    }
  }


  public void setTile(Attributes reader, int row, int tile, short[] values) {
    short[][][] rows = (short[][][]) tileStore.getObject(reader.getId());
    if (rows != null) {
      // values.length must not exceed the size given to allocateTile, or arraycopy throws
      // IndexOutOfBoundsException.
      System.arraycopy(values, 0, rows[row][tile], 0, values.length);
    }
  }


  public void setAttachment(ContainerObject object) {
    this.attachment = object;
    if (this.attachment != null) {
      // The attachment takes this layer's mode as its state and points back to the layer as its
      // background.
      this.attachment.state = mode;
      this.attachment.background = this;
    }
  }

  /**
   * Adds a child, keyed by its id.
   * @param child
   */
  public void addChild(GameObject child) {
    children.addObject(child.getId(), child);
  }


  /**
   * Retrieves all children of (type).
   * Only attribute and bounds children are collected.
   * @param type
   * @return the matching children, or null if none
   */
  public GameObject[] getChildrenOfType(short type) {
    // The first pass counts matches so the result can be sized exactly; for children of types 3,
    // 1, 3 and a requested type of 3, numOfType is 2.
    int len = children.size;
    int numOfType = 0;
    GameObject child;

    for (int i = 0; i < len; i++) {
      child = (GameObject) children.objects[i];
      if (child.type == type) {
        numOfType++;
      }
    }

    GameObject[] properChildren = null;

    if (numOfType > 0) {

      // Only types 3 and 1 get an array. Any other type sets len to 0, so the copy loop is skipped
      // and null is returned. Because the arrays are typed, a type-3 child that is not a Bounds
      // would raise ArrayStoreException.
      switch (type) {
        case 3:
          properChildren = new Bounds[numOfType];
          break;
        case 1:
          properChildren = new Attributes[numOfType];
          break;
        default:
          len = 0;
          break;
      }
    }

    int indice = 0;

    for (int i = 0; i < len; i++) {
      if (indice < numOfType) {
        child = (GameObject) children.objects[i];
        if (child.type == type) {
          properChildren[indice++] = child;
        }
      }
    }

    return properChildren;
  }


  /**
   * Removes all children of (type).
   * @param type
   * @return the number of children removed
   */
  public int removeChildrenOfType(short type) {
    int numberRemoved = 0;
    short[] keys = children.keys;
    GameObject child;

    for (int i = 0; i < children.size; i++) {
      child = (GameObject) children.getObject(keys[i]);
      if (child.type == type) {
        children.removeKey(keys[i]);
        // Stepping back makes the loop read the same slot again after a removal, and the loop
        // condition rereads children.size on each pass.
        i--;
        numberRemoved++;
      }
    }

    return numberRemoved;
  }


  public GameObject getChild(short id) {
    return (GameObject) children.getObject(id);
  }


  /**
   * Removes the child from every attachment and from the children.
   * @param child
   */
  public void removeChild(GameObject child) {
    if (attachment != null) {
      attachment.removeReferencing(child);
    }
    // attachments must be non-null here, unlike attachment, which is checked.
    int len = attachments.length;
    for (int i = 0; i < len; i++) {
      if (attachments[i] != null) {
        attachments[i].removeReferencing(child);
      }
    }
    if (child.type == 1) {
      ((Attributes) child).clearChildren();
    }
    children.removeKey(child.getId());
  }


  public void shift(int dx, int dy, byte unusedLayer, int viewX, int viewY, int viewWidth, int viewHeight) {
    if (this.mode != 0) {
      // A non-null attachment must be a TileMap. Its origin offset moves by the same delta before
      // its view start is recomputed.
      TileMap back = (TileMap) attachment;
      offset[0] += dx;
      offset[1] += dy;
      if (back != null) {
        back.originOffset[0] += dx;
        back.originOffset[1] += dy;
        back.updateViewStart(unusedLayer, viewX, viewY, viewWidth, viewHeight);
      }
    }
  }


  public boolean reorganize(Callback callback, boolean includeAttributes, boolean includeBounds, boolean includeLayers, byte layoutMode, byte maxPairs) {
    boolean reorganized = false;
    // Relies on behavior holding the ModelReader that createBehavior installs.
    ModelReader reader = (ModelReader) this.behavior;

    reorganized = reader.reorganize(callback, includeAttributes, includeBounds, includeLayers, layoutMode, maxPairs);

    return reorganized;
  }


  public void dispose() {
    tileStore.clear();

    // attachment, attachments and each of its entries are dereferenced without a check, so all
    // must be non-null.
    attachment.dispose();
    for (int i = 0, l = attachments.length; i < l; i++) {
      attachments[i].dispose();
    }

    for (int i = 0, l = children.size; i < l;
         i++) {
      GameObject obj = (GameObject) children.objects[i];
      obj.dispose();

    }
    attachments = null;
  }
}
