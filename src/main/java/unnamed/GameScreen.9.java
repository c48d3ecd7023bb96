package unnamed;

import com.welnenia.conqueracts.CAMidlet;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas implements Runnable,
		Callback {

	private TextReader textLoader = null;
	private Graphics graphics = null;
	private TextRendererBase font = null;
	private TextRendererBase font2 = null;
	private TextRendererBase titleFont = null;
	private Canvas2dLayer background = null;

	private TileMap board2 = null;
	private TileMap chaseManager = null;
	private TileMap staticRenderer = null;

	private Sprite selectedUnit = null;				 // current selected unit

	private int lastTileIndex = 0;

	private short[] cursor = new short[3];

	public Bounds[] hudSprites = null;
	private short[][] board = null;

	private int bottomBound = 0;
	private int barY = 0;

	private int animFrame = 0;
	private int cellSize = 0;

	private int pageIndex = 0;

	private int[] cursorPos = new int[2];
	private Bounds cursorSprite = null;
	private Bounds activeBehavior = null;

	private int frameCounter = 0;
	private CAMidlet midlet = null;
	private Display2 camera = null;
	private int aiState = 0;
	private int aiPhase = 0;
	private int actionCount = 0;
	private int deadCount = 0;

	private int bonus = 0;
	private int combo = 0;
	private int bonusCount = 0;
	private int cursorY = 0;

	private long animStart = 0;
	private long lastTick = 0;

	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] lines = null;
	private Vector messages = null;
	private Vector effects = null;
	private int phase = 0;
	private int speed = 1;
	private int animFrame2 = 0;

	private ShortKeyTable friendlyUnits = null;
	private ShortKeyTable enemyUnits = null;
	private ShortKeyTable neutralUnits = null;
	private ShortKeyTable activeUnits2 = null;
	/**
	 * Unit id to slot in values[0]; the team tables and queues are keyed by slot.
	 */
	private ShortKeyTable gameLayer = null; 	
	private ShortKeyTable deadUnits = null;
	private ShortKeyTable occupancy = null;

	private ShortKeyTable moveCache = new ShortKeyTable();
	private ShortKeyTable attackCache = null;

	private Vector blockedTiles = null;
	private Vector enemyQueue = null;
	private Vector neutralQueue = null; 

	private Vector activeQueue = null;
	private short lastCol = -1;
	private short currentTile = -1;
	private Random random = new Random(System.currentTimeMillis());
	private ShortKeyTable boardLayer = null;
	private ShortKeyTable effectModes = null;
	private ShortKeyTable effectApplied = null;
	private ShortKeyTable bannerLayer = null;
	/**
	 * Effect id to target slot; bannerLayer holds the source slot, boardLayer the type,
	 * borderLayer stored values.
	 */
	private ShortKeyTable cellIndex = null;
	private ShortKeyTable borderLayer = null;
	public short alphaLevel = 0;
	private int animFrame3 = 0;
	private long damageUntil = 0;
	private short damageUnit = 0;
	private boolean actionPending = false;
	
	private final void animateMove(short[] from, short[] to) {

		int[] step = { from[0] - to[0] > 0 ? -1 : 1,
				from[1] - to[1] > 0 ? -1 : 1 };
		int[] pos = { from[0], from[1] };
		// Steps both axes at once until each reaches its target, so max is the larger distance:
		// (2,5) to (6,3) passes (3,4), (4,3), (5,3), (6,3).
		int max = Math.max(Math.abs(from[0] - to[0]), Math.abs(from[1] - to[1]));
		
		for (int i = 0; i < max; i++) {

			if (pos[0] != to[0]) pos[0] += step[0];
			if (pos[1] != to[1]) pos[1] += step[1];		

			board2.renderCellArea(pos[0],pos[1],0, 0, camera.getX(), camera.getY());

			camera.reset();
		}
	}

	private final void refreshView() {

		if (!actionPending) {
			// Skipped while an action is pending; a nonzero sourceData[0] computes a path to the
			// cursor first.
			if (selectedUnit.sourceData[0] == 0) {
				setMode(bonus, combo, false);
			} else {
				board = computePath(selectedUnit, cursor, 2);
				setMode(bonusCount, cursorY, false);
			}
		}
	}

	private final void killUnit(Sprite unit) {

		if (unit.sourceData[16] <= 0) {

			animStart = System.currentTimeMillis();

			// blink the unit before it is removed
			for (int i = 0; i < 6; i++) {

				while (animStart + 200 > System.currentTimeMillis()) {
				}

				if (unit.visible) {
					chaseManager.removeChild(unit);
				} else {
					try {
						chaseManager.addChild(unit, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				unit.visible = !unit.visible;
				camera.reset();

				animStart = System.currentTimeMillis();
			}
			
			// Slot and marker are read before removeUnit, which drops the unit's gameLayer entry
			// that both lookups need.
			short unitId = unit.getId();
			short slot = gameLayer.getValues(unit.getId())[0];
			ViewItem deadUnit = (MarkerItem)deadUnits.getObject(unitId);

			staticRenderer.removeChildById(deadUnit.getId());
			deadUnits.removeObject(unitId);
			occupancy.removeByObject(unit);

			removeUnit(unit);

			Bounds bounds = (Bounds) textLoader.loadObject((short) 193, false);
			bounds.setCallback((Callback) null);
			ViewItem unitView = new MarkerItem(bounds, 0, 0, true);

			unitView.position[0] = unit.position[0];
			unitView.position[1] = unit.position[1];

			try {
				chaseManager.addChild(unitView, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The marker's id maps back to the dead unit; markers also put in attackCache are
			// disposed by prepareTurn.
			moveCache.addObject(unitView.getId(), unit);
			
			if (listIndexOf(slot) != 1) {
				attackCache.addObject(unitView.getId(), unitView);
				triggerEvents(unit, 2);
			}

			triggerEvents(unit, 1);
		}
	}

	private final void removeUnit(Sprite unit) {

		int index = 0;
		Vector queue = null;
		ShortKeyTable typeList = null;

		// The cell flag must be 1, 2 or 4; it picks the turn queue and unit table the unit leaves.
		switch (getCellFlags((byte)unit.position[0], (byte)unit.position[1])) {
		case 1:
			queue = blockedTiles; 
			typeList = friendlyUnits;
			break;
		case 2:
			queue = enemyQueue;
			typeList = enemyUnits;
			break;
		case 4:
			queue = neutralQueue;
			typeList = neutralUnits;
			break;
		}

		// Removing a unit with sourceData[11] of 1 also removes, recursively, every active unit
		// whose sourceData[11] is 2.
		if (unit.sourceData[11] == 1) {

			Sprite other = null;

			for(short idx=0; idx < activeUnits2.size; idx++) {

				other = (Sprite)activeUnits2.objects[idx];

				if (other.sourceData[11] == 2) {
					removeUnit(other);
				}
			}
		}

		// Effects aimed at the unit's slot are reverted by removeEffect before removeEntry, since
		// removeEffect still reads their table entries.
		short[] keys = cellIndex.keysWithValue(gameLayer.getValues(unit.getId())[0]);

		if (keys != null) {

			for(int i=0;i<keys.length;i++) {
				removeEffect(keys[i]);
				removeEntry(keys[i]);
			}
		}

		keys = borderLayer.keysWithValue(gameLayer.getValues(unit.getId())[0]);

		if (keys != null) {

			for(int i=0;i<keys.length;i++) {
				removeEffect(keys[i]);
				removeEntry(keys[i]);
			}
		}

		chaseManager.removeChild(unit);
		typeList.removeKey(gameLayer.getValues(unit.getId())[0]);

		if (queue.contains(new Short(gameLayer.getValues(unit.getId())[0]))) {
			queue.removeElement(new Short(gameLayer.getValues(unit.getId())[0]));
		}

		// The gameLayer entry goes last because every step above looks up the slot through it.
		gameLayer.removeKey(unit.getId());
	}

	private final void drawSelection() {

		centerBox((int)activeBehavior.getWidth(), (int)activeBehavior.getHeight());

		activeBehavior.draw(
				graphics, 
				cursorPos[0],
				cursorPos[1], 
				(byte) 0);
	}

	private final void showMessage(short textId, int placement) {

		textBuffer = new StringBuffer(textId);

		bottomBound = camera.getX();
		// Bar height is font height plus 3; placement 1 puts it at the top with a 2 px line below,
		// others at the bottom with the line above.
		barY = font.mode + 3;

		graphics.setColor(0xFFCC66);

		if (placement == 1) {

			graphics.drawLine(0, barY, bottomBound, barY);
			graphics.drawLine(0, barY + 1, bottomBound, barY + 1);

			barY = 0;

		} else {

			barY = camera.getY() - barY;
			graphics.drawLine(0, barY - 1, bottomBound, barY - 1);
			graphics.drawLine(0, barY - 2, bottomBound, barY - 2);
		}

		graphics.setColor(0x333366);
		graphics.fillRect(0, barY, bottomBound, font.mode + 3);

		if (lastTick < System.currentTimeMillis()) {
			// Restarts a 1500 ms period whenever the last one has ended.
			lastTick = System.currentTimeMillis() + 1500;
		}

		// the text blinks: shown during the first half of each period
		if (lastTick - 750 > System.currentTimeMillis()) {

			textLoader.readString(textId, true, textBuffer);
			// Text width is char width times length.
			centerBox(font.alignment * textBuffer.length() , font.mode);
			font.paint(graphics, textBuffer, cursorPos[0], barY + 1, 
					font.alignment * textBuffer.length(), font.mode, 0, textBuffer.length(), false, 0);
		}
	}

	private final void drawSelectedInfo() {

		if (selectedUnit != null) {

			// The frame is reloaded and the old one disposed only when the selected unit changes.
			if (lastTileIndex != selectedUnit.getId()) {

				if (activeBehavior != null) {
					activeBehavior.dispose();
				}

				activeBehavior = (Bounds) textLoader.loadObject((short) GameTables.frameIds[selectedUnit.sourceData[11]], 
				                                                                                             false);
				activeBehavior.setCallback((Callback) null);

				lastTileIndex = selectedUnit.getId();
			}

			bottomBound = activeBehavior.getWidth();
			barY = camera.getY() - activeBehavior.getHeight() + 1;

			activeBehavior.draw(graphics, 0, barY, (byte) 0);
		}
	}

	private final void drawBar(int x, int y, int width, int height, int count,
			int total, int color, boolean segmented) {

		int fillWidth = 0;

		graphics.setColor(color);		

		if (segmented) {			

			if (total > 0) {
				// Segment width is width / total minus one, leaving a 1 px gap: width 50, total 5
				// draws 9 px segments 10 px apart.
				fillWidth = (width / total++);			
			}

			fillWidth--;			

			for (int index = 0; index < count; index++) {
				graphics.fillRect(x, y, fillWidth, height);
				x += fillWidth + 1;
			}

		} else {			

			if (total > 0) {
				// A full bar takes the whole width, since the formula rounds down: 40, 3, 3 would
				// give 39.
				if (count == total) {
					fillWidth = width;
				} else {
					// Scaling by 100 before dividing keeps precision: width 40, total 3, count 2
					// gives 26.
					fillWidth = (width * 100 / total * count) / 100;
				}
			}

			graphics.drawRect(x, y, width, height);
			graphics.fillRect(x, y, fillWidth, height);
		}
	}

	private final void onUnitSelected(Sprite unit) {
	}

	private final void onUnitDeselected(Sprite unit) {
	}

	private final void onIdle() {
	}

	private final void drawDamageText() {

		int damage = animFrame3;

		if (System.currentTimeMillis() < damageUntil) {

			textBuffer = new StringBuffer(new Integer(damage).toString());
			if (damage > 0) textBuffer.insert(0, "+");

			Sprite unit = lookupUnit(damageUnit);

			if (unit != null) {			

				short[] pos = unit.position;

				int[] screenPos = board2.getOffsetCoords(pos[0], pos[1], 
						(short) board2.originOffset[0], (short) board2.originOffset[1]);
				
				int[] textPos = new int[]{screenPos[0], screenPos[1]};
				
				textPos[0] -= (textBuffer.length() * titleFont.alignment) >> 1;
				textPos[1] -= 30 + titleFont.mode;

				board2.getPixelOffset((int)pos[0], (int)pos[1]);
				// screenPos is added back out, so the text ends at unit.sizes minus half its width
				// and lifted 30 plus the font height.
				textPos[0] += unit.sizes[0] - screenPos[0];
				textPos[1] += unit.sizes[1] - screenPos[1];

				titleFont.paint(graphics, textBuffer, textPos[0], textPos[1], 
						textBuffer.length() * titleFont.alignment, titleFont.mode,
						0, textBuffer.length(), false, 0);
			}
		} else {
			// animFrame3 holds the amount shown; it is cleared once damageUntil passes.
			animFrame3 = 0;
		}
	}

	private final void drawHealthBar(short unitId) {

		final int frameWidth = chaseManager.tileWidth >> 2;
		short[] pos = lookupUnit(unitId).position;
		
		int[] screenPos = board2.getOffsetCoords(pos[0], pos[1], 
				(short) board2.originOffset[0], (short) board2.originOffset[1]);
		
		screenPos[0] -= chaseManager.halfTileWidth;
		screenPos[1] -= chaseManager.tileWidth;

		short hp = lookupUnit(unitId).sourceData[16];
		short maxHp = lookupUnit(unitId).sourceData[24];
		int barWidth = chaseManager.tileWidth - (frameWidth << 1);
		// maxHp must be nonzero. Tile width 32 gives 8 px frames and a 16 px bar; 7 of 10 hp fills
		// 11 px.
		int filled = ((barWidth * 100 / maxHp * hp) / 100);

		screenPos[0] += frameWidth;

		short[] adjacent = cellIndex.keysWithValue(unitId);
		boolean flagged = false;

		// the bar is green while an effect of type 4 or 24 is on the unit
		if (adjacent != null) {

			for (int i = adjacent.length; --i >= 0;) {
				if (boardLayer.getValues(adjacent[i])[0] == 4
						|| boardLayer.getValues(adjacent[i])[0] == 24) {
					flagged = true;
				}
			}
		}

		if (flagged) {
			graphics.setColor(0x00CC00);
		} else {
			graphics.setColor(0xCC0000);
		}

		graphics.drawLine(screenPos[0], screenPos[1], screenPos[0] + filled, screenPos[1]);
		graphics.setColor(0x000000);
		graphics.drawRect(screenPos[0] - 1, screenPos[1] - 1, barWidth + 1, 2);
	}

	private void attackNearbyEnemies(Sprite unit) {

		if (unit != null) {

			Sprite other = null;

			// Only draws health bars for every other living unit in range; nothing is changed.
			for (int index = 0; index < gameLayer.size; index++) {

				other = (Sprite) lookupUnit(gameLayer.values[index][0]);

				if (other != null) {
					if (other.getId() != unit.getId()) {
						if (isWithinRange(unit.position, other.position)) {
							if (other.sourceData[16] > 0) {
								drawHealthBar(gameLayer.values[index][0]);
							}
						}
					}
				}
			}
		}
	}

	private void buildMessageList() {

		StringBuffer message = new StringBuffer();

		textLoader.readString((short) 6, false, message);
		messages.addElement(message);
		// effects gets one entry for the message added here; lines is then rebuilt from all
		// messages.
		effects.addElement(new Integer(-3));

		lines = new StringBuffer[messages.size()];

		int count = messages.size();

		while (--count >= 0) {
			lines[count] = (StringBuffer) messages.elementAt(count);
		}
	}

	private final void prepareTurn() {

		MarkerItem view = null;

		if (attackCache.size > 0) {

			int remaining = attackCache.size;		

			while(--remaining >= 0) {

				view = (MarkerItem)attackCache.objects[remaining];

				chaseManager.removeChild(view);

				attackCache.removeObject(view.getId());	
				view.dispose();

			}
		}

		final int friendlyCount = friendlyUnits.size;

		for (int i = 0; i < friendlyCount; i++) {
			applyUnitEffects((Sprite)friendlyUnits.objects[i]);
		}

		final int enemyCount = enemyUnits.size;

		for (int i = 0; i < enemyCount; i++) {
			applyUnitEffects((Sprite)enemyUnits.objects[i]);
		}

		final int neutralCount = neutralUnits.size;

		for (int i = 0; i < neutralCount; i++) {
			applyUnitEffects((Sprite)neutralUnits.objects[i]);
		}

		short[] enemyKeys = enemyUnits.keys;
		short[] neutralKeys = neutralUnits.keys;
		Vector enemyList = new Vector();
		Vector neutralList = new Vector();
		int index = 0, abs = 0;

		for (int idx = 0; idx < enemyUnits.size; idx++) {
			enemyList.addElement(new Short(enemyKeys[idx]));
		}

		for (int idx = 0; idx < neutralUnits.size; idx++) {
			neutralList.addElement(new Short(neutralKeys[idx]));
		}

		blockedTiles = null;
		blockedTiles = new Vector();

		// Friendly units keep table order; only enemy and neutral orders are shuffled.
		for (int idx = 0; idx < friendlyUnits.size; idx++) {
			blockedTiles.addElement(new Short(friendlyUnits.keys[idx]));
		}

		if (blockedTiles.size() > 0) {
			currentTile = ((Short) blockedTiles.elementAt(0)).shortValue();
		}

		lastCol = -1;

		enemyQueue = new Vector();
		neutralQueue = new Vector();

		// shuffle the enemy and neutral turn order
		while (enemyList.size() > 0) {
			// The remainder lies in (-size, size); abs makes it an index, as size 5 with -13 gives
			// 3.
			abs = Math.abs(index = random.nextInt() % enemyList.size());
			enemyQueue.addElement(enemyList.elementAt(abs));
			enemyList.removeElementAt(abs);
		}

		while (neutralList.size() > 0) {
			abs = Math.abs(index = random.nextInt() % neutralList.size());
			neutralQueue.addElement(neutralList.elementAt(abs));
			neutralList.removeElementAt(abs);
		}

		// Cleared so the first unit of the new turn chooses them again.
		activeQueue = null;
		activeUnits2 = null;

		aiState = 14;
		// Phase 1 marks a fresh turn; resetTurnState uses phase 0.
		aiPhase = 1;
	}

	private final void applyUnitEffects(Sprite unit) {

		// Each turn restarts sourceData[0] from sourceData[23], then applies the per-turn heal in
		// [17] and restore in [22].
		unit.sourceData[0] = unit.sourceData[23];

		if (unit.sourceData[17] > 0) {
			healUnit(unit, (int) unit.sourceData[17]);
		}

		if (unit.sourceData[22] > 0) {
			restoreEnergy(unit, (int) unit.sourceData[22]);
		}
	}

	private final boolean isQueueEmpty() {

		// True only when all three team queues are used up.
		if (blockedTiles.isEmpty() && enemyQueue.isEmpty() && neutralQueue.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	private final void resetTurnState() {

		aiState = 14;
		aiPhase = 0;
	}

	private final void applyEffect(short effectId) {

		int first = -1;
		int second = -1;		

		switch (boardLayer.getValues(effectId)[0]) {

		case 3: {

			short sourceId = bannerLayer.getValues(effectId)[0];
			ViewItem source = (Sprite) activeUnits2.getObject(sourceId);

			short[] targetPos = new short[2];
			short[] sourcePos = new short[2];

			sourcePos[0] = source.position[0];
			sourcePos[1] = source.position[1];

			short targetId = cellIndex.getValues(effectId)[0];

			ViewItem target = (Sprite) activeUnits2.getObject(targetId);
			targetPos[0] = target.position[0];
			targetPos[1] = target.position[1];

			// out of the source's range: the target is dropped from the friendly units
			if (!isWithinRange(targetPos, sourcePos)) {

				effectApplied.removeKey(effectId);
				effectApplied.addShort(effectId, (short) 1);
				Vector blocked = blockedTiles;
				ShortKeyTable friendly = friendlyUnits;

				chaseManager.removeChild(target);
				friendly.removeKey(gameLayer.getValues(target.getId())[0]);

				if (blocked.contains(new Short(gameLayer.getValues(target.getId())[0]))) {
					blocked.removeElement(new Short(gameLayer.getValues(target.getId())[0]));
				}
			}
			break;
		}

		case 4: {

			int amount = 0;
			short targetId = cellIndex.getValues(effectId)[0];

			// Runs before the lookup below, which reads activeUnits2.
			selectListFor(targetId);

			Sprite target = (Sprite) activeUnits2.getObject(targetId);

			if (borderLayer.getValues(effectId) != null) {
				alphaLevel = borderLayer.getValues(effectId)[0];
			} else alphaLevel = 0;

			// Mode 2 halves with integer division (7 gives 3), mode 1 uses the full value, any
			// other mode gives 0; alphaLevel keeps the value as a side effect.
			if (effectModes.getValues(effectId)[0] == 2) {
				amount = alphaLevel / 2;
			} else if (effectModes.getValues(effectId)[0] == 1) {
				amount = alphaLevel;
			}

			if (target != null) {

				applyDamage(
						lookupUnit(bannerLayer.getValues(effectId)[0]), 
						target, 
						amount);
			}
			break;
		}

		case 8: {

			short amount = GameTables.effectValues[8][7];
			short targetId = cellIndex.getValues(effectId)[0];

			selectListFor(targetId);

			if (activeUnits2 != null) {

				Sprite target = lookupUnit(targetId);

				applyDamage(
						lookupUnit(bannerLayer.getValues(effectId)[0]), 
						target, 
						amount);
			}
			break;
		}

		case 11: {

			short points = GameTables.effectValues[11][7];
			int extra = 0;

			short targetId = cellIndex.getValues(effectId)[0];
			short cell = cellIndex.getValues(effectId)[0];

			selectListFor(cell);

			Sprite target = lookupUnit(cell);
			short[] pair = borderLayer.getValues(effectId);

			// Scaled from the originals stored in pair, not the current stats, so repeats never
			// compound: 40 with 25 points gives 50.
			second = pair[0] + ((points * pair[0]) / 100);
			target.sourceData[8] = (short) second;

			first = (pair[1] + ((points * pair[1]) / 100));
			target.sourceData[7] = (short) first;
			break;
		}
			
		case 14: {

			Sprite target = lookupUnit(cellIndex.getValues(effectId)[0]);			
			int extra = 0;			
			// Heals a percentage of sourceData[24]: 80 with 25 heals 20.
			healUnit(target, (target.sourceData[24] * GameTables.effectValues[14][7]) / 100);
			break;
		}

		case 21: {
			
			Sprite target = lookupUnit(cellIndex.getValues(effectId)[0]);
			short amount = GameTables.effectValues[21][7];
			// removeEffect case 21 subtracts this same table value, so both must read the same
			// entry.
			target.sourceData[26] += amount;
			break;
		}
			
		case 24: {

			int amount = 0;
			short targetId = cellIndex.getValues(effectId)[0];

			selectListFor(targetId);

			Sprite target = lookupUnit(targetId);

			if (borderLayer.getValues(effectId) != null) {
				alphaLevel = borderLayer.getValues(effectId)[0];
			} else alphaLevel = 0;

			if (effectModes.getValues(effectId)[0] == 2) {
				amount = alphaLevel / 2;
			} else if (effectModes.getValues(effectId)[0] == 1) {
				amount = alphaLevel;
			}

			if (target != null) {

				applyDamage(
						lookupUnit(bannerLayer.getValues(effectId)[0]), 
						target, 
						amount);
			}
			break;
		}

		case 26: {

			short amount = GameTables.effectValues[26][7];
			applyDamage(null, selectedUnit, amount);
			break;
		}

		case 27: {

			short amount = GameTables.effectValues[27][7];

			healUnit(selectedUnit, (int) amount);

			// tileIds is indexed row first, [y][x]; off a type-4 tile the effect ends and command
			// 26 is queued for the unit.
			if (chaseManager.tileIds[selectedUnit.position[1]][selectedUnit.position[0]] != 4) {
				removeEntry(effectId);
				enqueueCommand(26, 
						(short)-1, gameLayer.getValues(selectedUnit.getId())[0], null);
			}
			break;
		}
		}
	}
	
	private final void clearUnitEffects(Sprite unit) {

		int index = 0;
		short[] keys = cellIndex.keysWithValue(gameLayer.getValues(unit.getId())[0]);

		if (keys != null) {

			int length = keys.length;

			while(--length >= 0) {

				short key = keys[length];			

				// Stops when the unit's slot has left gameLayer, so keys of a unit removed during
				// this walk are not processed.
				if (gameLayer.getValues(unit.getId()) == null) return;

				// Count minus applied: 3 and 1 store 2 and apply once more; at 0 or below the
				// effect is reverted and dropped.
				int remaining = effectModes.getValues(key)[0] - effectApplied.getValues(key)[0];

				if (remaining > 0) {

					// Removing then re-adding keeps a single value per key.
					effectModes.removeKey(key);
					effectModes.addShort(key, (short) remaining);

					applyEffect(key);					

					continue;
				}

				removeEffect(key);
				removeEntry(key);
			}
		}
	}
	
	private final void removeEffect(short effectId) {

		short amount;
		Sprite unit = null;
		short[] pair = null;

		switch (boardLayer.getValues(effectId)[0]) {

		case 1:

			unit = lookupUnit(cellIndex.getValues(effectId)[0]);
			unit.sourceData[26] -= GameTables.effectValues[1][7];
			unit.sourceData[5] -= GameTables.effectValues[1][7];
			break;
		
		case 11:

			unit = lookupUnit(cellIndex.getValues(effectId)[0]);			
			pair = borderLayer.getValues(effectId);

			// Restores the originals that case 11 of applyEffect scaled from.
			unit.sourceData[8] = pair[0];
			unit.sourceData[7] = pair[1];

			break;
			
		case 13:			

			unit = lookupUnit(cellIndex.getValues(effectId)[0]);
			unit.sourceData[23] = borderLayer.getValues(effectId)[0];
			restoreEnergy(unit, (int) borderLayer.getValues(effectId)[0]);
			break;

		case 18:			

			unit = lookupUnit(cellIndex.getValues(effectId)[0]);			

			if (borderLayer.getValues(effectId) != null) {
				amount = borderLayer.getValues(effectId)[0];
			} else amount = 0;

			unit.sourceData[26] -= amount;
			break;

		case 19:

			// Sets rather than subtracts, so any other change to sourceData[26] is overwritten.
			lookupUnit(cellIndex.getValues(effectId)[0]).sourceData[26] = GameTables.effectValues[19][7];
			break;

		case 21:

			lookupUnit(cellIndex.getValues(effectId)[0]).sourceData[26] -= GameTables.effectValues[21][7];
			break;

		case 25:

			unit = lookupUnit(cellIndex.getValues(effectId)[0]);

			if (borderLayer.getValues(effectId) != null) {
				amount = borderLayer.getValues(effectId)[0];
			} else amount = 0;

			unit.sourceData[26] -= amount;
			break;
		}
	}
}
