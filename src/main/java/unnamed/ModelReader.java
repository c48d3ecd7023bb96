/*
 * Reads a Canvas2dLayer's saved state from a DataInputStream, then builds and reorganizes it in
 * two later passes. read fills the canvas with its mode, fill color, pending child ids, attachment
 * objects, tile store packets and row data; apply turns the pending ids into loaded Attributes and
 * Bounds children and applies the behavior of every loaded piece; applyAll runs reorganize.
 * reorganize either releases the attachments or merges their tile indices into the primary layer,
 * then releases bounds and prepares models, reporting progress to a callback. The canvas field is
 * the state all three stages share, and reorganize works on the children that apply added.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ModelReader extends Node {
  /**
   * The shared target of every stage: read fills it, apply adds its children and reorganize
   * rebuilds its layers.
   */
  public Canvas2dLayer canvas;

  public ModelReader(Node node, Canvas2dLayer canvas) {
    super(node);
    this.canvas = canvas;
  }

  @Override
  public void read(DataInputStream input) throws IOException {
    // Fields are read in one fixed sequence, so any change here shifts every later read in this
    // method.
    this.canvas.mode = input.readByte();
    this.canvas.fillColor = input.readInt();
    // Slot 0 holds Bounds ids and slot 1 Attributes ids, as apply resolves them; they are kept
    // only until apply has loaded them.
    this.canvas.childIds = new short[2][];
    this.canvas.childIds[0] = this.readShortArray(input);
    this.canvas.childIds[1] = this.readShortArray(input);
    int length;
    // A zero count leaves attachments null rather than an empty array; apply and reorganize both
    // treat null as no attachments.
    if ((length = input.readInt()) == 0) {
      this.canvas.attachments = null;
    } else {
      this.canvas.attachments = new ContainerObject[length];
      for (int i = 0; i < length; ++i) {
        Byte type = GameObject.readTypeId(input);
        this.canvas.attachments[i] = ((ContainerObject) GameObject.createObjectOfType(type));
        // When the type id maps to no object, the slot stays null and no state is read for it;
        // later loops skip null slots.
        if (this.canvas.attachments[i] != null) {
          this.canvas.attachments[i].background = this.canvas;
          this.canvas.attachments[i].readState(input);
        }
      }
    }

    ContainerObject origin;
    // A zero flag byte means there is no primary attachment, and no type id is read for it.
    if (input.readByte() != 0 && (origin = (ContainerObject) GameObject.createObjectOfType(GameObject.readTypeId(input))) != null) {
      origin.background = this.canvas;
      origin.readState(input);
      this.canvas.setAttachment(origin);
    }

    this.canvas.tileStore.load(input);
    short count;
    // Counts are signed shorts, so a zero or negative count at any level reads nothing more for
    // that level and leaves the matching array entry null.
    if ((count = input.readShort()) > 0) {
      for (int zone = 0; zone < count; ++zone) {
        short zoneId = input.readShort();
        short groupCount;
        if ((groupCount = input.readShort()) > 0) {
          short[][][] packet = new short[groupCount][][];
          // The packet is registered before its groups are read and is filled afterwards through
          // the local reference.
          this.canvas.tileStore.addObject(zoneId, packet);

          for (int grp = 0; grp < groupCount; ++grp) {
            short rowCount;
            if ((rowCount = input.readShort()) > 0) {
              packet[grp] = new short[rowCount][];

              for (int row = 0; row < rowCount; ++row) {
                short colCount;
                if ((colCount = input.readShort()) > 0) {
                  packet[grp][row] = new short[colCount];

                  for (int col = 0; col < colCount; ++col) {
                    short value = input.readShort();
                    packet[grp][row][col] = value;
                  }
                }
              }
            }
          }
        }
      }
    }

    byte size;
    // A zero size leaves rowData null; otherwise that many shorts follow.
    if ((size = input.readByte()) == 0) {
      this.canvas.rowData = null;
    } else {
      this.canvas.rowData = new short[size];
      for (int i = 0; i < size; ++i) {
        this.canvas.rowData[i] = input.readShort();
      }
    }
  }

  /**
   * Reads an int length and then that many shorts; a zero length yields null, so callers check for
   * null rather than for an empty array.
   */
  private final short[] readShortArray(DataInputStream input) throws IOException {
    int length;
    short[]result;
    if ((length = input.readInt()) == 0) {
      result = null;
    } else {
      result = new short[length];
      for (int i = 0; i < length; ++i) {
        result[i] = input.readShort();
      }
    }
    return result;
  }

  @Override
  public boolean apply(Callback callback) {
    boolean success;
    // Children load only when the base node applied successfully, and the returned flag is the
    // base result alone.
    if ((success = super.apply(callback))) {
      int attributesLength = this.canvas.childIds != null && this.canvas.childIds[1] != null ? this.canvas.childIds[1].length : 0;
      Attributes attributes = null;

      for (int i = 0; i < attributesLength; ++i) {
        // Ids that load as null are skipped; each loaded object has its behavior applied before it
        // is added as a child.
        if ((attributes = (Attributes) SaveData.getInstance().loadObject(this.canvas.childIds[1][i], false)) != null) {
          attributes.behavior.apply(callback);
          this.canvas.addChild(attributes);
        }
      }

      int boundsLength = this.canvas.childIds != null && this.canvas.childIds[0] != null ? this.canvas.childIds[0].length : 0;
      Bounds bounds = null;

      for (int i = 0; i < boundsLength; ++i) {
        if ((bounds = (Bounds) SaveData.getInstance().loadObject(this.canvas.childIds[0][i], false)) != null) {
          bounds.behavior.apply(callback);
          this.canvas.addChild(bounds);
        }
      }

      // The id lists are dropped once resolved, so a second apply finds no ids and adds no
      // children again.
      this.canvas.childIds = null;

      int cellsLength = this.canvas.attachments == null ? 0 : this.canvas.attachments.length;
      for (int i = 0; i < cellsLength; ++i) {
        if (this.canvas.attachments[i] != null) {
          this.canvas.attachments[i].behavior.apply(callback);
        }
      }

      if (this.canvas.attachment != null) {
        this.canvas.attachment.behavior.apply(callback);
      }
    }

    return success;
  }

  @Override
  public boolean applyAll(Callback callback) {
    boolean success;
    if ((success = super.applyAll(callback))) {
      // All three groups are reorganized with layout mode 2 and zero pairs; reorganize always
      // returns true, so this is false only when the base applyAll fails.
      success = this.reorganize(callback, true, true, true, (byte) 2, (byte) 0);
    }

    return success;
  }

  /**
   * Releases the attachments (mode 0) or merges their tile indices into one index space (other
   * modes), then releases bounds and prepares models, one progress step per unit. Each include
   * flag selects one group; layoutMode and maxPairs go to applyShift.
   */
  public boolean reorganize(Callback callback, boolean includeAttributes, boolean includeBounds, boolean includeLayers, byte layoutMode, byte maxPairs) {
    int totalSteps = 0;
    Attributes[] models = null;
    Bounds[] areas = null;
    ContainerObject[] attachments = null;

    // Collect the components that need remapping
    if (includeAttributes) {
      // Type code 1 selects Attributes children and 3 selects Bounds; the array casts need
      // getChildrenOfType to return arrays of those exact types.
      models = (Attributes[]) this.canvas.getChildrenOfType((short) 1);
    }

    if (includeBounds) {
      areas = (Bounds[]) this.canvas.getChildrenOfType((short) 3);
    }

    if (includeLayers) {
      attachments = this.canvas.attachments;
    }

    // Report total work units to callback
    if (callback != null) {
      if (includeAttributes) {
        totalSteps += models == null ? 0 : models.length;
      }

      if (includeBounds) {
        totalSteps += areas == null ? 0 : areas.length;
      }

      if (includeLayers) {
        // The extra step is the primary attachment. When mode is nonzero the attachments and the
        // primary count twice, merged and then placed, while models and areas count once. With 3
        // models, 2 areas and 4 attachments that is 3 + 2 + 5 = 10, giving 15.
        totalSteps += (attachments == null ? 0 : attachments.length) + 1;
        if (this.canvas.mode != 0) {
          totalSteps += (attachments == null ? 0 : attachments.length) + 1;
        }
      }

      callback.setTotal(totalSteps);
    }

    System.gc();
    int processed = 0;
    int index = 0;

    // Process the attachment layers and remap their tile indices
    if (includeLayers) {
      if (this.canvas.mode == 0) {
        // Release the primary attachment and every attachment
        if (this.canvas.attachment != null) {
          this.canvas.attachment.behavior.applyAll(null);
          this.canvas.attachment.releaseBehavior();
        }
        // The primary counts as one step even when absent, matching the extra step in the total.
        processed += 1;
        if (callback != null) {
          callback.setProgress(1);
        }

        int attachmentCount = attachments == null ? 0 : attachments.length;
        for (int i = 0; i < attachmentCount; ++i) {
          GameObject attachment;

          // An unknown type id left a null slot; it has nothing to release.
          if ((attachment = attachments[i]) != null) {
            attachment.behavior.applyAll(null);
            attachment.releaseBehavior();
          }
          System.gc();
          if (callback != null) {
            callback.setProgress(++processed);
          }
        }
      } else {
        // Merge active attachment layers into the primary layer's index table
        this.canvas.layer = (TileMap) this.canvas.attachment;
        // Counts, for each final tile index, how many cells across the primary and the merged
        // attachments use it.
        ShortKeyTable tileIndexMap = new ShortKeyTable(true, false);
        // The primary layer starts at 0, and its result becomes the start for the first active
        // attachment.
        short baseIndex = remapIndices(this.canvas.layer, tileIndexMap, (short) 0, this.canvas.layer);

        if (callback != null) {
          callback.setProgress(++processed);
        }

        int activeCount = 0;
        int attachmentCount = attachments == null ? 0 : attachments.length;

        // Process active attachments and release unused ones
        for (int i = 0; i < attachmentCount; ++i) {
          // An attachment with state 0 is released instead of merged, so it gets no slot in layers.
          // A null slot, left by an unknown type id, is neither merged nor released.
          if (attachments[i] != null && attachments[i].state != 0) {
            // Each merged attachment's indices start after those already claimed: if the primary
            // returned 6 and this layer's maximum rose 3 times, the next layer starts at 9.
            baseIndex = remapIndices((TileMap) attachments[i], tileIndexMap, baseIndex, this.canvas.layer);
            if (callback != null) {
              callback.setProgress(++processed);
            }

            activeCount += 1;
          } else if (attachments[i] != null) {
            GameObject attachment;

            (attachment = attachments[i]).behavior.applyAll(null);
            attachment.releaseBehavior();
            System.gc();
            if (callback != null) {
              callback.setProgress(++processed);
            }
          }
        }

        // Apply the new index mapping to the primary layer
        this.canvas.layer.applyShift(tileIndexMap, layoutMode, maxPairs);
        tileIndexMap.clear();
        this.canvas.layer.releaseBehavior();
        System.gc();
        Object[] values = this.canvas.layer.children.objects;
        // refreshAll runs only when the primary has children and its first child slot is filled.
        if (this.canvas.layer.children.size > 0 && values[0] != null) {
          this.canvas.layer.refreshAll();
          System.gc();
        }

        if (callback != null) {
          callback.setProgress(++processed);
        }

        // Update active attachment layers
        if (activeCount > 0) {
          // activeCount used the same non-null, non-zero state test as this loop, so the array
          // fills exactly, and layers[k] is the k-th active attachment in attachment order.
          this.canvas.layers = new TileMap[activeCount];
          index = 0;
          int attachmentsLength = attachments.length;

          for (int i = 0; i < attachmentsLength; ++i) {
            if (attachments[i] != null && attachments[i].state != 0) {
              TileMap extraLayer;
              (extraLayer = (TileMap) attachments[i]).setTileImage(this.canvas.layer.getTileImage());
              // Each extra layer takes the primary's tile origins, offsets, step table and
              // sources; changedCells is remapped into it before tileSources is assigned.
              extraLayer.tileOrigins = this.canvas.layer.tileOrigins;
              extraLayer.packedOffsets = this.canvas.layer.packedOffsets;
              extraLayer.stepTable = this.canvas.layer.stepTable;
              extraLayer.remapValues(this.canvas.layer.changedCells);
              extraLayer.tileSources = this.canvas.layer.tileSources;
              System.gc();
              if (extraLayer.children.size > 0) {
                extraLayer.refreshAll();
                System.gc();
              }

              this.canvas.layers[index] = extraLayer;
              if (callback != null) {
                callback.setProgress(++processed);
              }

              ++index;
            }
          }
        }
      }
    }

    System.gc();
    // Release boundary entities, then check their cached streams
    if (includeBounds && areas != null) {
      int roomCount;
      // Image ids are collected first, so each cached stream is uncached only after every bounds
      // object has been released.
      short[] roomIds = new short[roomCount = areas.length];
      SaveData saveData = SaveData.getInstance();

      for (int i = 0; i < roomCount; ++i) {
        Bounds currentRoom = areas[i];
        saveData.openStream(currentRoom.imageId, true);
        roomIds[i] = currentRoom.imageId;
        currentRoom.behavior.applyAll(null);
        currentRoom.releaseBehavior();
        System.gc();
        if (callback != null) {
          callback.setProgress(++processed);
        }
      }

      for (int i = 0; i < roomCount; ++i) {
        saveData.uncache(roomIds[i]);
      }
    }

    System.gc();
    // Prepare every layer of each model, then release it
    if (includeAttributes && models != null) {
      int modelCount = models.length;

      for (int i = 0; i < modelCount; ++i) {
        Attributes model;
        // The number of layers to prepare comes from the length of frameCounts.
        int layerCount = (model = models[i]).frameCounts.length;

        // Every layer is prepared against the full model array before that model is released.
        for (short layer = 0; layer < layerCount; ++layer) {
          model.prepareLayer(models, modelCount, layer, true, true, false, null);
        }

        model.releaseBehavior();
        System.gc();
        if (callback != null) {
          callback.setProgress(++processed);
        }
      }
    }

    System.gc();
    return true;
  }

  /**
   * Shifts cell indices above backupGrid[0][0] by startIndex, appends backup rows to a different
   * targetLayer, counts each final index in indexTable, and returns startIndex plus how often the
   * running maximum rose. Example: base 2, start 10, cells 3, 5, 4, 1: 3 becomes 13 (count 1), 5
   * becomes 15 (count 2), 4 becomes 14, 1 stays; 12 is returned.
   */
  private short remapIndices(TileMap layer, ShortKeyTable indexTable, short startIndex, TileMap targetLayer) {
    int processedCount;
    short newIndex;
    short maxIndex = (short) (newIndex = 0);
    byte baseValue = layer.backupGrid[0][0];
    processedCount = 0;

    for (int row = 0; row < layer.grid.length; ++row) {
      for (int col = 0; col < layer.grid[row].length; ++col) {
        // Zero cells are empty and are neither shifted nor counted.
        if (layer.grid[row][col] != 0) {
          // Get and adjust the current index value
          short origIndex = (short) GameObject.unsignedByte(layer.grid[row][col]);

          if (origIndex > baseValue) {
            short sourceIndex = origIndex;
            origIndex = (short) (origIndex + startIndex);
            if (origIndex > maxIndex) {
              maxIndex = origIndex;
              processedCount += 1;

              // Copy backup data from source layer if needed
              if (targetLayer.getId() != layer.getId()) {
                int originalSize = targetLayer.backupGrid.length;
                byte[][] temp = new byte[originalSize + 1][2];
                System.arraycopy(targetLayer.backupGrid, 0, temp, 0, originalSize);
                temp[originalSize][0] = layer.backupGrid[sourceIndex - baseValue][0];
                temp[originalSize][1] = layer.backupGrid[sourceIndex - baseValue][1];
                targetLayer.backupGrid = temp;
              }
            }

            // Stored back as a byte, so only the low eight bits of the shifted index remain.
            layer.grid[row][col] = (byte) origIndex;
          }

          // Update the index table with new values
          short[] currentValues;
          // Cells at or below the base are counted under their unshifted index; an existing count
          // is raised by removing the key and re-adding it with the incremented value.
          if ((currentValues = indexTable.getValues(origIndex)) == null || currentValues.length <= 0) {
            indexTable.addShort(origIndex, (short) 1);
          } else {
            newIndex = (short) (currentValues[0] + 1);
            indexTable.removeKey(origIndex);
            indexTable.addShort(origIndex, newIndex);
          }
        }
      }
    }

    return (short) (processedCount + startIndex);
  }
}
