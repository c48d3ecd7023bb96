package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas implements Runnable, Callback {

	private SaveData textLoader = null;

	private Graphics graphics = null;

	private TextRendererBase font = null;

	private TextRendererBase font2 = null;

	private TextRendererBase titleFont = null;

	private Canvas2dLayer background = null;

	private TileMap board2 = null;

	private TileMap chaseManager = null;

	private Sprite selectedUnit = null;

	private short[] cursor = new short[3];

	public short[] backgroundRgb = new short[3];

	public Bounds[] icons = null;

	private short[][] choices = null;

	private short[][] board = null;

	private int barY = 0;

	private int animFrame = 0;

	private int cellSize = 0;

	private int pageIndex = 0;

	private int[] cursorPos = new int[2];

	private Bounds cursorSprite = null;

	public short boxHeight = 0, boxWidth = 0;

	private Bounds[] altTiles;

	private int frameCounter = 0;

	private Display2 camera = null;

	private int aiState = 0, aiPhase = 0, actionCount = 0, deadCount = 0;

	private StringBuffer textBuffer = new StringBuffer();

	private StringBuffer[] lines = null;

	private StringBuffer[][] pages = null;

	private int phase = 0, speed = 1, animFrame2 = 0;

	public int activePlayer = 1;
	private ShortKeyTable friendlyUnits = null;
	private ShortKeyTable enemyUnits = null;
	private ShortKeyTable neutralUnits = null;

	private ShortKeyTable gameLayer = null;

	private Random random = new Random(System.currentTimeMillis());

	private ShortKeyTable boardLayer = null,

	effectModes = null,

	bannerLayer = null;

	private ShortKeyTable cellIndex = null;

	private ShortKeyTable entrySpeed = null;

	private int animFrame3 = 0;

	private long damageUntil = 0;

	private short damagedUnit = 0;

	private final int calculateAttack(Sprite sprite, Sprite sprite2) {
		int finaldmg = 0, luck = random.nextInt();
		// basedmg must be above zero, since luck % 0 throws. With sourceData[8] = 10 and
		// sourceData[7] = 15, dmg falls in 10..14 and percent in 0..99.
		final int basedmg =
				sprite.sourceData[7] - sprite.sourceData[8],
				dmg = sprite.sourceData[8]
						+ Math.abs(luck % basedmg),
				percent = Math.abs(luck % 0x64);
		// A low roll misses, a high roll hits 40% harder.
		if (percent <= 0x05)
			return finaldmg = 0;
		else if (percent >= 0x5F)
			finaldmg = dmg + ((dmg * 0x28) / 0x64);

		else
			finaldmg = dmg;

		// These are the effect entries bound to the target's gameLayer id. Only entries with
		// charges left in effectModes take part.
		final short[] relationships =
				cellIndex
						.keysWithValue(gameLayer.getValues(
								sprite2.getId())[0]);
		if (relationships != null) {
			for (int k = 0; k < relationships.length; k++) {
				if (effectModes.getValues(relationships[k])[0] > 0) {
					switch (boardLayer.getValues(relationships[k])[0]) {
					case 17: {
						damageUnit(sprite, finaldmg);
						break;
					}
					
					case 20: {
						// This is the same value as percent, so it is always above 5 here.
						final int roll = Math.abs(luck % 0x64);
						if (roll <= GameTables.entityTable[0x14][7])
							finaldmg = 0;
						break;
					}
					case 23: {
						finaldmg *= GameTables.entityTable[0x17][7];
						// One-shot multipliers drop their entry after use.
						removeEntry(relationships[k]);
						break;
					}
					case 6: {
						finaldmg *= GameTables.entityTable[0x6][7];
						removeEntry(relationships[k]);
						break;
					}
					case 2: {
						final short reduction =
								entrySpeed.getValues(
										relationships[k])[0];
						finaldmg -= ((finaldmg * reduction) / 0x64);
						short charges =
								effectModes.getValues(
										relationships[k])[0];
						// The charge count is replaced by removing the key and adding it again
						// with one less.
						effectModes.removeKey(relationships[k]);
						effectModes.addShort(relationships[k],
								(short) (charges - 1));
						break;
					}
					case 7: {
						final short reduction =
								entrySpeed.getValues(
										relationships[k])[0],
								reflect =
										GameTables.entityTable[0x7][7];
						finaldmg -= ((finaldmg * reduction) / 0x64);

						damageUnit(sprite,
								((finaldmg * reflect) / 0x64));
						short charges =
								effectModes.getValues(
										relationships[k])[0];
						effectModes.removeKey(relationships[k]);
						effectModes.addShort(relationships[k],
								(short) (charges - 1));
						break;
					}
					}
				}
			}
		}
		// Attack kinds 1 and 2 are reduced by the target's sourceData[4], kinds 3 and 4 by
		// sourceData[3]. Any other kind skips this step. A result below zero returns 0 before
		// applyDamage, so no hit, experience or event follows.
		if ((sprite.sourceData[0xA] == 0x1)
				|| (sprite.sourceData[0xA] == 0x2)) {
			finaldmg -= sprite2.sourceData[0x4];
			if (finaldmg < 0)
				return 0;
		} else if ((sprite.sourceData[0xA] == 0x3)
				|| (sprite.sourceData[0xA] == 0x4)) {
			finaldmg -= sprite2.sourceData[0x3];
			if (finaldmg < 0)
				return 0;
		}

		// Damage hp.
		applyDamage(sprite, sprite2, finaldmg);
		// Follow-up commands are queued only while both units still have a gameLayer entry after
		// the damage.
		if ((gameLayer.getValues(sprite.getId()) != null)
				&& (gameLayer.getValues(sprite2.getId()) != null)) {
			if (sprite.sourceData[0x9] != 0x0) {

				switch (sprite.sourceData[0x9]) {
				case 0x18: {

					enqueueCommand(
							0x18,

							gameLayer
									.getValues(sprite
											.getId())[0],
							gameLayer.getValues(sprite2
									.getId())[0],
							new Short((short) finaldmg));
					break;
				}
				case 0x1: {

					enqueueCommand(
							0x1,

							gameLayer
									.getValues(sprite
											.getId())[0],
							gameLayer.getValues(sprite2
									.getId())[0], null);
					break;
				}
				case 0x4:
					enqueueCommand(
							0x4,

							gameLayer
									.getValues(sprite
											.getId())[0],
							gameLayer.getValues(sprite2
									.getId())[0],
							new Short((short) finaldmg));
					break;
				}
			}
		}

		if (isMatchingKind(sprite))
			removeEntry((short) barY);
		return finaldmg;
	}

	public final void setItemCount(int i) {
		animFrame = i;
	}

	public final void setItemIndex(int i) {
		cellSize = i;
		camera.reset();
	}

	private final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, camera.getX(), camera.getY());
	}

	public final void centerBox(int width, int height) {
		centerRect(new int[] { 0, 0, },
				new int[] { camera.getX(), camera.getY() }, width, height);
	}

	private final void centerRect(int[] src, int[] dst, int width, int height) {
		// Centres a box of width and height inside dst, offset by src. With dst width 240 and
		// width 100, x = 0 + 120 - 50 = 70.
		cursorPos[0] = src[0] + (dst[0] >> 1) - (width >> 1);
		cursorPos[1] = src[1] + (dst[1] >> 1) - (height >> 1);
	}

	private void buildMenu(int state) {

		short[][] menu = null;
		boolean reset = false;
		switch (state) {
		case 0x3: {
			menu = GameTables.anchorPoints;
			break;
		}
		case 0x4: {
			menu = GameTables.offsetPairs;
			pages = new StringBuffer[menu.length][0x2];
			for (int k = 0; k < pages.length; k++) {
				for (int k2 = 0; k2 < 0x2; k2++) {
					textBuffer = new StringBuffer();
					textLoader.readString(
							GameTables.rectPairs[k][k2], true,
							textBuffer);
					pages[k][k2] = textBuffer;
				}
			}
			break;
		}
		case 2: {
			final boolean saved = hasSavedRecord();
			final int size = (saved ? (0x1 + 0x5)
					: 0x5);
			menu = new short[size][];
			int z = 0;
			// The extra first entry appears only with a saved record, giving six entries instead
			// of five.
			if (saved) {
				
				menu[z] = new short[0x2];
				menu[z][0] = 0x8;
				menu[z++][1] = 0xB;
			}
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x1B;
			menu[z++][1] = 0x3;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x1A;
			menu[z++][1] = 0x4;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x15;
			menu[z++][1] = 0x5;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x2;
			menu[z++][1] = 0x6;
			
			menu[z] = new short[0x2];
			menu[z][0] = 0x11;
			menu[z++][1] = 0xC;
			choices = menu;
			break;
		}
		case 5:

			// setMode already stored the return point, so the history step below is skipped.
			reset = true;

			setMode(0x5, 0x0, true);
			break;
		case 6:

			textLoader.readString((short) 0x3, false, textBuffer);
			splitLines(textBuffer.toString());
			centerBox(boxWidth, boxHeight);
			setupPanels(cursorPos[0], cursorPos[1], boxWidth,
					boxHeight);

			break;

		case 0x0C: {
			reset = true;

			setMode(0xC, 0x00, false);

			break;
		}
		}
		if (menu != null) {
			lines = new StringBuffer[menu.length];
			// Any menu sets aiState to 0xD first, so 0xD is what gets remembered below.
			aiState = 0xD;
			animFrame = menu.length;
			cellSize = 0;
			camera.reset();
			for (int k = 0; k < menu.length; k++) {
				textBuffer = new StringBuffer();
				textLoader
						.readString(menu[k][0], true, textBuffer);
				lines[k] = textBuffer;

				cellSize++;
				camera.reset();
			}
		}

		if (!reset) {
			// Returning to the remembered state restores its saved phase. Otherwise the current
			// state and phase become the new return point.
			if (actionCount == state)
				aiPhase = deadCount;
			else {
				
				actionCount = aiState;
				deadCount = aiPhase;
				
				aiPhase = 0;
			}
			
			aiState = state;
		}

	}

	public final void drawDialog(int[] i, int[] i2, boolean flag, boolean flag2,
			boolean flag3,
			boolean aim) {
		int bcolor = 0x00, base = 0x00;
		final byte font2Mode = font2.mode;
		final byte font2Align = font2.alignment;

		if (aim) {
			centerBox(cursorSprite.getWidth(),
					cursorSprite.getHeight());
			cursorSprite.draw(graphics, cursorPos[0], cursorPos[1],
					(byte) 0x0);
		}
		base = i2[0];
		bcolor = i2[1];
		centerBox(base, bcolor);
		cursorPos[0] = i[0];
		cursorPos[1] = i[1];

		graphics.setColor(0xFFCC66);
		graphics.fillRect(cursorPos[0], cursorPos[1], base, bcolor);
		graphics.setColor(0x333366);
		graphics.drawRect(cursorPos[0], cursorPos[1], base - 1, bcolor - 1);

		graphics.drawRect(cursorPos[0] + 1, cursorPos[1] + 1, base - 3,
				bcolor - 3);

		// Corner ornaments, mirrored per corner.
		final Bounds region8 = icons[0x06];
		final int rw8 = region8.getWidth() >> 1,

		rh8 = region8.getHeight() >> 1,

		offset = 0x05;

		region8.draw(graphics, cursorPos[0] - rw8 + offset,
				cursorPos[1] - rh8 + offset, (byte) 0x0);
		region8.draw(graphics, cursorPos[0] - rw8 + base - offset,
				cursorPos[1] - rh8 + offset, (byte) 0x2);
		region8.draw(graphics, cursorPos[0] - rw8 + offset, cursorPos[1]
				- rh8 + bcolor
				- offset, (byte) 0x1);
		region8.draw(graphics, cursorPos[0] - rw8 + base - offset,
				cursorPos[1] - rh8 + bcolor - offset,
				(byte) 0x3);

		if (flag2) {
			final Bounds menuIcons = icons[0x0];

			int rp2 = -(base >> 1);
			final int rh2 = -(menuIcons.getHeight() >> 1);
			// During phase 4 or 6 the matching arrow sits 3 px in from the edge instead of 5.
			if (flag3 && (this.phase == 0x4))
				rp2 += 3;
			else
				rp2 += 5;

			// Arrows are placed relative to the dialog centre.
			cursorPos[0] = i[0] + (i2[0] >> 1);
			cursorPos[1] = i[1] + (i2[1] >> 1);

			menuIcons.draw(graphics, cursorPos[0] + rp2, cursorPos[1]
					+ rh2, (byte) 0x2);
			rp2 = (base >> 1);
			rp2 -= menuIcons.getWidth();

			if (flag3 && (this.phase == 0x6))
				rp2 -= 3;
			else
				rp2 -= 5;
			menuIcons.draw(graphics, cursorPos[0] + rp2, cursorPos[1]
					+ rh2, (byte) 0x0);
		}
		if (flag) {

			centerBox(font2Align * lines[aiPhase].length(),
					font2Mode);

			font2.paint(graphics, lines[aiPhase], cursorPos[0],
					cursorPos[1],
					font2Align * lines[aiPhase].length(), font2Mode, 0,
					lines[aiPhase].length(), false,
					0);
		}
	}

	private final void drawCounterAt(int v, int v2) {	
		centerBox(
				boxWidth,
				boxHeight);
		drawCounter(v, v2, new int[] { cursorPos[0], cursorPos[1] }, new int[] {
				boxWidth,
				boxHeight });
	}

	private final void drawCounter(int i, int cnt, int[] pos, int[] size) {
		// The first number is shown 1-based, so i = 0 and cnt = 5 give "1/5".
		textBuffer = new StringBuffer((i + 0x01) + "/" + cnt);

		
		centerRect(pos, size, size[0], size[1]);

		font2.paint(
				graphics,
				textBuffer, cursorPos[0] + 0xD,
				cursorPos[1] + size[1] - 0xA,
				font2.alignment * textBuffer.length(),
				font2.mode, 0, textBuffer.length(), false, 0);
	}

	/**
	 * Each '*' ends a line, so "ab*cd" gives 2 lines.
	 */
	private final void splitLines(String str) {
		String temp = "";
		int enter = 0;
		for (int k = 0; k < str.length(); k++)
			if (str.charAt(k) == '*')
				enter++;

		lines = null;
		lines = new StringBuffer[enter + 0x01];
		int zm = 0;
		for (int j = 0; j < str.length(); j++)
			if (str.charAt(j) == '*') {
				lines[zm] = new StringBuffer(temp);

				temp = "";
				zm++;
			} else
				temp = new StringBuffer(temp).append(
						str.charAt(j)).toString();

		// temp is compared by reference. When the text is empty or ends with '*', the last slot
		// stays null.
		if (temp != "")
			lines[zm] = new StringBuffer(temp);
	}

	private final static void drawProgressBar(Graphics g, int tx, int ty,
			int fieldW, int fieldH, int max,
			int value) {
		int remain = 0;

		if (max > 0) {

			g.setColor(0xFFCC66);
			g.fillRect(tx, ty, fieldW, fieldH);
			g.setColor(0x333366);
			g.drawRect(tx, ty, fieldW, fieldH);
			// The step per unit is rounded down first. fieldW 50 and max 20 give 2 px per unit, so
			// value 10 fills 20 px. If max exceeds fieldW, the fill is empty. With max of zero or
			// less, nothing is drawn.
			remain = value * (fieldW / max);
			g.setColor(0x333366);
			g.fillRect(tx + 0x1, ty + 0x1, remain, fieldH - 0x1);

		}

	}

	private final short createUnit(Sprite p, ShortKeyTable units, byte query, short entryid,
			boolean comp) {

		Sprite cl = null;
		int ind = 0;
		byte[] heroData = new byte[2];
		cl = new Sprite(p.owner2);

		try {
			ind = chaseManager.loadCells(cl, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		heroData[0] = (byte) units.size;
		heroData[1] = query;
		// The id is built from the table's current size and the query byte. comp adds 1.
		short _entryid =
				GameObject.readShort(heroData, 0x0);
		if (comp)
			_entryid += 0x1;

		units.addObject(_entryid, cl);

		gameLayer.addShort((short) ind, _entryid);
		chaseManager.setPosition(cl, cl.position[0],
				cl.position[1]);

		cl.owner2.setState(0x3);

		copyAttributes(p, cl);

		// A new unit starts with current values equal to its maxima: sourceData[0] from 0x17, hp
		// from 0x18, energy from 0x19.
		cl.sourceData[0x0] =
				cl.sourceData[0x17];
		cl.sourceData[0x10] =
				cl.sourceData[0x18];
		cl.sourceData[0x15] =
				cl.sourceData[0x19];
		if (saveSlot == 0x2)
			cl.sourceData[0x1C] = 0x5;
		gainExperience(cl, cl.sourceData[0x21],
				true);
		int type;
		// Query bits 1, 2 and 4 map to token types 0..2, and any other value places no token.
		switch (query) {
		case 0x1:
			type = 0;
			break;
		case 0x2:
			type = 1;
			break;
		case 0x4:
			type = 2;
			break;
		default:
			type = 3;
			break;
		}
		
		if (type != 3)
			placeUnitToken(cl,
				(short) type);	
		
		cl.stamp = System.currentTimeMillis();
		
		return _entryid;
	}

	private final byte getCellFlags(byte x, byte y) {
		final short res = getCellUnitType(x, y);

		// The result is the bit for the owning table. 0x08 is returned only when the raw id is 8
		// and no table holds it.
		if (friendlyUnits.getObject(res) != null)
			return 0x01;
		else if (enemyUnits.getObject(res) != null)
			return 0x02;
		else if (neutralUnits.getObject(res) != null)
			return 0x04;
		else if (res == 0x08)
			return 0x08;
		return 0x00;

	}

	private final Sprite findUnitById(short id) {
		if (friendlyUnits.getObject(id) != null)
			return (Sprite) friendlyUnits.getObject(id);
		else if (enemyUnits.getObject(id) != null)
			return (Sprite) enemyUnits.getObject(id);
		else if (neutralUnits.getObject(id) != null)
			return (Sprite) neutralUnits.getObject(id);
		return null;
	}

	private final short[] findNearestFreeCell(short[] startcell) {

		Object[] data = null;
		short[] res = null;
		int dist = 0;
		// Widen the search square until a walkable, unoccupied cell is found.
		while (res == null) {
			
			// The ranges stop before start + dist, so dist 0 scans nothing and dist 1 scans the
			// two rows and columns start - 1 and start. A later match in the same pass replaces an
			// earlier one. dist grows until a cell is found.
			for (int opi = startcell[0x01] - dist; opi < startcell[0x01] + dist; opi++)
				for (int opj = startcell[0x00] - dist; opj < startcell[0x00] + dist; opj++) {
					final boolean bWalkable = isWalkable(
							opj, opi);
					data =
							chaseManager.getCellOccupants(
									(byte) opj,
									(byte) opi);
					if (bWalkable
							&& (data[1] == null)) {
						res = new short[] { (short) opj, (short) opi };
					}

				}
			dist++;
		}

		return res;
	}

	private short dialogIndex = 0x00;

	private boolean actionPending = false;

	private short saveSlot = 0;

	public final void setMode(int na, int data, boolean reset) {
	
		// reset stores the current state and phase as the return point. Mode 2 goes through
		// buildMenu instead of being set directly.
		if (reset) {
			
			actionCount = aiState;
			deadCount = aiPhase;
		}
		if (na == 0x2)
			buildMenu(na);
		else {
		
			aiState = na;
			aiPhase = data;
		}

	}

	private final void healUnit(Sprite cell, int heals) {

		animFrame3 = heals;
		damageUntil = System.currentTimeMillis()
				+ 2000;
		damagedUnit = gameLayer.getValues(cell.getId())[0];
		cell.sourceData[0x10] += heals;
		// Hit points are capped at the maximum in sourceData[0x18].
		if (cell.sourceData[0x10] > cell.sourceData[0x18])
			cell.sourceData[0x10] = cell.sourceData[0x18];

		
	}

	private static final void restoreEnergy(Sprite cell, int en) {
		cell.sourceData[0x15] += en;
		// Energy is capped at sourceData[0x19].
		if (cell.sourceData[0x15] > cell.sourceData[0x19])
			cell.sourceData[0x15] = cell.sourceData[0x19];

	}

	private final short getCellUnitType(byte x, byte y) {
		final Object[] r = chaseManager.getCellOccupants(x, y);
		if (r != null) {
			
			// Returns -1 for a cell blocked by an unfocused item, an empty cell, or a unit without
			// a gameLayer entry.
			if ((r[0] != null) && (!((ViewItem) r[0]).focused))
				return -0x1;
			else if (r[1] != null)
				if (gameLayer.getValues(((Sprite) r[1])
						.getId()) != null)
					return gameLayer.getValues(((Sprite) r[1])
							.getId())[0];
				else
					return -0x1;

		}
		return -0x1;
	}

	private final int canCastSpell(Sprite bodyData, short spell) {
		if (spell < 0x0)
			return 0x00;

		else if ((spell == 0x10)
				&& (gameLayer.getValues(bodyData.getId()) != null))
			return 0x00;

		final short id = gameLayer
				.getValues(bodyData.getId())[0x00];
		short[] keys = boardLayer.keysWithValue(spell);
		if (keys != null) {

			for (int k = 0x00; k < keys.length; k++) {
			
				if (bannerLayer
						.getValues(keys[k])[0] == id)
					return -0x02;
			}
		}

		// Returns 1 when both costs are covered, with entityTable[4] against sourceData[0] and
		// entityTable[5] against energy, and -3 otherwise. It returns -2 when the spell is already
		// active under this caster's id.
		return (((GameTables.entityTable[spell][0x04] <= bodyData.sourceData[0x00])
				&& (GameTables.entityTable[spell][0x05] <= bodyData.sourceData[0x15])) ? 0x01
				: -0x03);
	}

	private final void damageUnit(Sprite attacker, int dmg) {

		applyDamage(null, attacker, dmg);
	}

	private final void applyDamage(Sprite attacker, Sprite victim, int damage) {
		int c = 0;
		ShortKeyTable damageLayer = null;

		victim.sourceData[0x10] -= damage;
		
		// The negative value marks a loss for the two-second display. healUnit stores a positive
		// one.
		animFrame3 = -(damage);
		damageUntil = System.currentTimeMillis() + 2000;
		damagedUnit = gameLayer.getValues(victim
				.getId())[0];
		if (attacker != null)
			if (gameLayer.getValues(attacker
					.getId()) != null) {

				final short id = gameLayer
						.getValues(attacker.getId())[0];
				if (friendlyUnits.getObject(id) != null)
					damageLayer = friendlyUnits;
				else if (enemyUnits.getObject(id) != null)
					damageLayer = enemyUnits;
				else if (neutralUnits.getObject(id) != null)
					damageLayer = neutralUnits;

				// Friendly attackers share the damage dealt as experience
				// among living friendly units in range.
				if (damageLayer == friendlyUnits) {
					for (int k = 0x00; k < damageLayer.size; k++) {
						final Sprite desk = (Sprite) damageLayer.objects[k];
						if (isWithinRange(
								attacker.position,
								desk.position)
								&& (desk.sourceData[0x10] > 0x00))
							c++;
					}
					if (c > 0x00) {
						// Integer split: 30 damage over 4 units in range gives 7 each, and the
						// remainder is dropped. The c > 0 check guards the division.
						final int exp = damage / c;
						for (int k = 0x00; k < damageLayer.size; k++) {
							final Sprite desk = (Sprite) damageLayer.objects[k];

							if (isWithinRange(
									attacker.position,
									desk.position)
									&& (desk.sourceData[0x10] > 0x00))
								gainExperience(desk, exp, false);
						}
					}
				}
			}
		// Hit points are floored at zero before killUnit.
		if (victim.sourceData[0x10] <= 0x0) {
			victim.sourceData[0x10] = 0x0;
			killUnit(victim);
		}

		// Events fire only for positive damage, after any kill.
		if (damage > 0x00) {
			triggerEvents(victim, 0x0);
		}
	}

	private ShortKeyTable effectMap = null;

	private void triggerEvents(Sprite s, int eventtype) {
		
		if (this.effectMap != null) {
			final short ak[] =
					effectMap
							.getValues((short) s.sourceData[0x12]);
			if (ak != null) {
				short count = (short) (ak.length / 4);
				int index = 0;
				short[] eff = null;
				// Entries are stored as groups of four shorts.
				while ((--count) >= 0) {
					
					eff = new short[4];
					for (int i = 0; i < 4; i++) {
						eff[i] = ak[index];
						index++;
					}

					if ((eff != null) && (eff[2] == eventtype)) {
					
					switch (eventtype) {
					case 0:
					
						// Fires at or below the threshold share of max hp. With max 80 and
						// threshold 25, that is hp 20 or less.
						if (s.sourceData[0x10] <= ((s.sourceData[0x18] * eff[3]) / 100))
							switch (eff[0]) {
							case 2:
								this.dialogIndex = eff[1];
								this.actionPending = true;
								setMode(0x1A, 0, false);
								break;
							case 3:
								this.dialogIndex = eff[1];
								runScript();
								break;
							case 7:
								healUnit(null, eff[1]);
								break;
							}
						break;
					case 0x01:
						actionPending = true;
						setMode(0x1B, 0, false);
						break;
					case 0x02:
						switch (eff[0]) {
						case 2:
							this.dialogIndex = eff[1];
							this.actionPending = true;
							setMode(0x1A, 0, false);
							break;
						case 3:
							this.dialogIndex = eff[1];
							runScript();
							break;
						case 7:
							healUnit(null, eff[1]);
							break;
						}
						break;
					case 0x03:
						actionPending = true;
						setMode(0x1C, 0, false);
						break;
					}
					}
				}
			}
		}
	}

	private static final void reduceEnergy(Sprite cell, int n) {
		cell.sourceData[0x15] -= n;
		// Energy never goes below zero.
		if (cell.sourceData[0x15] < 0x0)
			cell.sourceData[0x15] = 0x0;
	}

	private final Sprite lookupUnit(int id) {

		if (friendlyUnits.getObject((short) id) != null)
			return (Sprite) friendlyUnits
					.getObject((short) id);
		else if (enemyUnits.getObject((short) id) != null)
			return (Sprite) enemyUnits
					.getObject((short) id);
		else if (neutralUnits.getObject((short) id) != null)
			return (Sprite) neutralUnits
					.getObject((short) id);
		return null;
	}

}
