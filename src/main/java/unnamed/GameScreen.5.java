package unnamed;
import java.util.Vector;

public class GameScreen extends BaseCanvas implements Runnable, Callback {
	private SaveData textLoader = null;
	private TextRendererBase font = null;
	private TextRendererBase font2 = null;
	private TextRendererBase titleFont = null;

	private TileMap chaseManager = null;
	private TileMap effectLayer = null;

	private Sprite selectedUnit = null;

	private short[] cursor = new short[3];
	private int barY = 0;
	private int animFrame = 0;
	private int cellSize = 0;
	private int frameCounter = 0;

	private Display2 camera = null;
	private int deadCount = 0;
	private Vector messages = null;
	private Vector effects = null;

	private ShortKeyTable hud = null;
	private int phase = 0;
	private int animFrame2 = 0;

	private ShortKeyTable gameLayer = null;

	private short lastCol = -1;

	private ShortKeyTable boardLayer = null;

	private ShortKeyTable effectModes = null;

	private ShortKeyTable bannerLayer = null;

	private ShortKeyTable cardLayer = null;

	private ShortKeyTable coverLayer = null;

	private ShortKeyTable blackCounts = null;

	private ShortKeyTable bgLayer = null;
	private ShortKeyTable fxLayer = null;
	private ShortKeyTable lowerList = null;
	private Attributes renderer = null;

	/**
	 * Only listType 2 and 1 pick tables. Every key in the source table gets the given value and a
	 * quarter of the unit width, replacing what it held.
	 */
	private void propagateMoves(short listType, short value) {
		ShortKeyTable quarterTable = null;
		ShortKeyTable valueTable = null;
		ShortKeyTable sourceTable = null;
		switch (listType) {
		case 2: {
            quarterTable = cardLayer;
            valueTable = blackCounts;
            sourceTable = coverLayer;
			break;
		}
		case 1: {
            quarterTable = bgLayer;
            valueTable = lowerList;
            sourceTable = fxLayer;
			break;
		}

		}
		if (sourceTable.size > 0) {
			// Arithmetic shift: a width of 40 gives 10.
			short quarterWidth = (short) (getUnitType(1).getWidth() >> 2);
			short[] keys = sourceTable.keys;
			int index = sourceTable.size;
			while (--index >= 0) {
				valueTable.removeKey(keys[index]);
				valueTable.addShort(keys[index], value);
				quarterTable.removeKey(keys[index]);
				quarterTable.addShort(keys[index], quarterWidth);
			}
		}
	}

	private void applyMoveDelta(short key, short listType) {
		ShortKeyTable quarterTable = null;
		ShortKeyTable deltaTable = null;
		ShortKeyTable flagTable = null;
		int delta = getUnitType(1).getWidth();
		// Taken before the switch, so the quarter is always width/4 whatever the direction.
		short quarterWidth = (short) (delta >> 2);
		switch (listType) {
		case 2: {
            quarterTable = cardLayer;
            deltaTable = coverLayer;
            flagTable = blackCounts;
            // Width 40 with camera X 16 stores 56. Type 1 stores -40 instead.
            delta += camera.getX();
			break;
		}
		case 1: {
            quarterTable = bgLayer;
            deltaTable = fxLayer;
            flagTable = lowerList;
            delta *= -1;
			break;
		}

		}
		// The sum is cast to short, so large camera offsets wrap.
		deltaTable.addShort(key, (short) delta);
		quarterTable.addShort(key, quarterWidth);
		flagTable.addShort(key, (short) 1);
	}
	
	private final void collectMoves(short[] cell, int slot, int filter) {
		// Negative slots are skipped, and item 0 is skipped below.
		if (selectedUnit.sourceData[slot] >= 0) {
			short itemId = selectedUnit.sourceData[slot];
            StringBuffer label = new StringBuffer();
			if (itemId > 0) {
				int previousCount = effects.size();
				textLoader.readString(GameTables.entityTable[itemId][1], false, label);
				switch (filter) {
				// Kind 1 is always offered. Kind 3 is offered only when the unit stands on this
				// cell, and kind 5 only when it does not.
				case 1: {
					if ((((GameObject) selectedUnit).position[0] == cell[0] && ((GameObject) selectedUnit).position[1] == cell[1])
							&& GameTables.entityTable[itemId][0] == 3) {
						messages.addElement(label);
						effects.addElement(new Integer(itemId));
					}
					if (GameTables.entityTable[itemId][0] == 1) {
						messages.addElement(label);
						effects.addElement(new Integer(itemId));
					}
					
					if ((((GameObject) selectedUnit).position[0] == cell[0] && ((GameObject) selectedUnit).position[1] == cell[1])
							|| GameTables.entityTable[itemId][0] != 5) {
						break;
					}
					messages.addElement(label);
					effects.addElement(new Integer(itemId));
					break;
				}
				// Filters 2 and 4 both accept only kind 2.
				case 2: {
					if (GameTables.entityTable[itemId][0] == 2) {
						messages.addElement(label);
						effects.addElement(new Integer(itemId));
					}
					break;
				}
				case 4: {
					if (GameTables.entityTable[itemId][0] == 2) {
						messages.addElement(label);
						effects.addElement(new Integer(itemId));
					}
					break;
				}
				case 8: {
					ViewItem occupant = (ViewItem) chaseManager.getCellOccupants((byte) cell[0],
							(byte) cell[1])[0];
					switch ((short) occupant.type) {
					case (short) 193: {
						if (selectedUnit.sourceData[11] == 7) {
							// The item id is replaced here, so the HUD stats below describe this
							// item, not the slot's.
							itemId = selectedUnit.sourceData[31];
							if (itemId > 0) {
                                StringBuffer extraLabel = new StringBuffer();
								effects.addElement(new Integer(itemId));
								textLoader.readString(
										GameTables.entityTable[itemId][1], false, extraLabel);
								messages.addElement(extraLabel);
								buildMessageList();
								setMode(20, 1, true);
							}
						}
						break;
					}
					}break;
				}
				}
				// a new entry was added: record its stats for the HUD
				if (previousCount < effects.size()) {
					short[] stats = new short[3];
					short unitType = gameLayer.getValues(selectedUnit.getId())[0];
					short[] matches = bannerLayer.keysWithValue(unitType);
					if (matches != null) {
						// Walking down, lower indices overwrite, so the first matching key wins.
						// With no match stats[0] stays 0.
						int index = matches.length;
						while (--index >= 0) {
							short key = matches[index];
							if (boardLayer.getValues(key)[0] == itemId && effectModes.getValues(key)[0] > 0) {
								stats[0] = effectModes.getValues(key)[0];
							}
						}
					}
					// The cost when affordable, else the shortfall: 5 on hand against a cost of 8
					// gives -3.
					stats[1] = (short) (selectedUnit.sourceData[0] - GameTables.entityTable[itemId][4]);
					if (stats[1] >= 0) {
						stats[1] = GameTables.entityTable[itemId][4];
					}
					stats[2] = (short) (selectedUnit.sourceData[21] - GameTables.entityTable[itemId][5]);
					if (stats[2] >= 0) {
						stats[2] = GameTables.entityTable[itemId][5];
					}
					hud.addShorts(itemId, stats);
				}
			}
		}
	}

	private final void setSide(short col) {
		// lastCol starts at -1, so the first non-negative column always triggers the callback.
		if (lastCol != col) {
			onUnitSelected(selectedUnit);
		}
		lastCol = col;
	}
	
	private final void selectSquare(short[] cell) {
		try {
			effectLayer.setCellData(renderer.getId());
			cursor[0] = cell[0];
			cursor[1] = cell[1];
			((GameObject) renderer).position[0] = cell[0];
			((GameObject) renderer).position[1] = cell[1];
			effectLayer.addChild(renderer, true);
		} catch (Exception e) {
			// Failures are only printed. The cursor may keep the previous cell and is still used
			// below.
			e.printStackTrace();
		}
		short unitType = getCellUnitType((byte) cursor[0], (byte) cursor[1]);
		// An empty cell or one holding the selected unit's own type propagates; a rival type
		// refreshes instead.
		if (unitType >= 0) {
			if (unitType == gameLayer.getValues(selectedUnit.getId())[0]) {
				propagateMoves((short) 2, (short) 2);
			} else {
				refreshCellsFor((short) 2);
			}
		} else {
			propagateMoves((short) 2, (short) 2);
		}
	}
	
	private final void setSearchMode(int mode) {
		switch (mode) {
		case 1: {
			renderer.size = 1;
			break;
		}
		case 2: {
			renderer.size = 0;
			break;
		}
		case 3: {
			renderer.size = 2;
			break;
		}
		}
		// Always restarts the timer, even for an unknown mode that leaves size unchanged.
		renderer.elapsed = 0;
		((Attributes) renderer).startTime = System.currentTimeMillis();
	}

}
