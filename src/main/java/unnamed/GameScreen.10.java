package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * This battle canvas handles grid pathfinding for the selected unit, tile-by-tile movement
 * animation and timed map tile swaps.
 */
public class GameScreen extends BaseCanvas implements Runnable, GameListener {
	private TextRenderer textLoader = null;
	private Player2 font2 = null;
	private Player2 titleFont = null;
	private BattleMenu background = null;
	private BattleMap board2 = null;
	private BattleMap chaseManager = null;
	private BattleMap effectLayer = null;
	private Actor selectedUnit = null;
	private int lastTileIndex = 0;
	private short[] cursor = new short[3];
	public short[] backgroundRgb = new short[3];
	public Sprite[] hudSprites = null;
	public ObjectRegistry idTable = null;
	private short[][] board = (short[][]) null;
	private int bottomBound = 0;
	private int barY = 0;
	private int cellSize = 0;
	private int pageIndex = 0;
	private int[] cursorPos = new int[2];
	public short bottomMargin = 0;
	private int frameCounter = 0;
	private Camera camera = null;
	private int aiState = 0;
	private int aiPhase = 0;
	private int actionCount = 0;
	private int deadCount = 0;
	private int bonus = 0;
	private int bonusCount = 0;
	private int cursorY = 0;
	private int phase = 0;
	public int activePlayer = 1;
	private Vector blockedTiles = null;
	private short lastCol = -1;
	private short currentTile = -1;
	private Actor activeCell = null;
	private Random random = new Random(System.currentTimeMillis());
	private boolean[][] visited = (boolean[][]) null;
	private short minCol = 0;
	private short goalNode = 0;
	private Vector closedSet = new Vector();
	private Vector openSet = new Vector();
	private ObjectRegistry gScore = new ObjectRegistry();
	private ObjectRegistry costSoFar = new ObjectRegistry();
	private ObjectRegistry heuristicCost = new ObjectRegistry(64, 16, true, false);
	private ObjectRegistry cameFrom = new ObjectRegistry();
	public byte[] levelBytes = (byte[]) null;
	private BonusActor renderer = null;
	private short[][] cellStates = (short[][]) null;
	private long[][] cellTimes = (long[][]) null;

	// Adds the four orthogonal neighbours of a node to the open set, updating costs
	private final void expandFrontier(short node) {
		byte[] coords = new byte[2];
		splitToBytes(node, coords);

		int dir = -1;
		// dir takes -1 and then 1, so this loop tries the cells on either side in the second
		// coordinate, and the next loop does the same in the first.
		while (dir <= 1) {
			byte column = (byte) (coords[1] + dir);
			byte row = coords[0];
			if (column >= 0 && column < this.visited[0].length) {
				if (!this.visited[row][column]) {
					short neighbour = packCoords(row, column);
					if (!this.closedSet.contains(new Short(neighbour))) {
						if (this.openSet.contains(new Short(neighbour))) {
							// Each orthogonal step costs 10. A node already in the open set is
							// re-parented only when reaching it through this node is strictly
							// cheaper.
							if (this.costSoFar.getValues(node)[0] + 10 < this
									.costSoFar.getValues(neighbour)[0]) {
								this.costSoFar.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(node)[0] + 10));
								this.cameFrom.addShort(neighbour, node);
								this.gScore.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(neighbour)[0] + this.heuristicCost
												.getValues(neighbour)[0]));
							}
						} else {
							this.openSet.addElement(new Short(neighbour));
							this.cameFrom.addShort(neighbour, node);
							this.costSoFar.addShort(neighbour,
									(short) (this.costSoFar.getValues(node)[0] + 10));
							this.gScore.addShort(neighbour,
									(short) (this.costSoFar
											.getValues(neighbour)[0] + this.heuristicCost
											.getValues(neighbour)[0]));
						}
					}
				}
			}
			dir += 2;
		}

		dir = -1;
		while (dir <= 1) {
			byte column = coords[1];
			byte row = (byte) (coords[0] + dir);
			if (row >= 0 && row < this.visited.length) {
				if (!this.visited[row][column]) {
					short neighbour = packCoords(row, column);
					if (!this.closedSet.contains(new Short(neighbour))) {
						if (this.openSet.contains(new Short(neighbour))) {
							if (this.costSoFar.getValues(node)[0] + 10 < this
									.costSoFar.getValues(neighbour)[0]) {
								this.costSoFar.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(node)[0] + 10));
								this.cameFrom.addShort(neighbour, node);
								this.gScore.addShort(neighbour,
										(short) (this.costSoFar
												.getValues(neighbour)[0] + this.heuristicCost
												.getValues(neighbour)[0]));
							}
						} else {
							this.openSet.addElement(new Short(neighbour));
							this.cameFrom.addShort(neighbour, node);
							this.costSoFar.addShort(neighbour,
									(short) (this.costSoFar.getValues(node)[0] + 10));
							this.gScore.addShort(neighbour,
									(short) (this.costSoFar
											.getValues(neighbour)[0] + this.heuristicCost
											.getValues(neighbour)[0]));
						}
					}
				}
			}
			dir += 2;
		}
	}

	/**
	 * This is the inverse of the packing: the high byte is the first coordinate and the low byte
	 * the second, so 0x1C1A gives {28, 26}. Values above 127 come back negative.
	 */
	private static final void splitToBytes(short node, byte[] out) {
		out[0] = (byte) (node >> 8);
		out[1] = (byte) (node << 8 >> 8);
	}

	private static final short packCoords(byte row, byte column) {
		return Entity.combineBytes(row, column);
	}

	// A* search from the start node to the goal node over the search grid
	private final short[] findPath() {
		Object localShort = null;
		this.openSet.addElement(new Short(this.minCol));
		this.gScore.addShort(this.minCol, (short) 0);

		this.costSoFar.addShort(this.minCol, (short) 0);
		short currentNode = this.minCol;

		boolean goalReached = false;
		boolean searchComplete = false;
		while (!searchComplete) {
			if (this.openSet.isEmpty()) {
				searchComplete = true;
				continue;
			}
			currentNode = pickCheapestNode();

			// The goal is still closed and expanded before the loop ends. If the open set runs dry
			// first, cameFrom never gets the goal.
			if (currentNode == this.goalNode) {
				goalReached = true;
			}
			this.closedSet.addElement(new Short(currentNode));
			this.openSet.removeElement(new Short(currentNode));
			expandFrontier(currentNode);
			if (!goalReached)
				continue;
			searchComplete = true;
		}
		return buildPathList();
	}

	private final short[][] computePath(Actor actor, short[] target, int mode) {
		Object localShort = null;
		short[][] pathCoords = new short[0][0];
		byte[] scratchBytes = new byte[2];
		// The search containers are recreated on each call and dropped afterwards, so findPath and
		// expandFrontier only work while computePath runs.
		this.openSet = new Vector();
		this.closedSet = new Vector();
		this.cameFrom = new ObjectRegistry();
		this.gScore = new ObjectRegistry();
		this.costSoFar = new ObjectRegistry();
		this.heuristicCost = new ObjectRegistry(64, 16, true, false);
		initSearchGrid(actor, target, mode);
		short[] path = findPath();
		if (path.length > 0) {
			// Window coordinates are shifted back to map coordinates around selectedUnit, so the
			// actor passed in must be the selected unit for the offset to line up.
			int offset = 26;
			pathCoords = new short[path.length][2];
			int idx = path.length;
			while (--idx >= 0) {
				splitToBytes(path[idx], scratchBytes);
				pathCoords[idx][0] = (short) (scratchBytes[0]
						+ this.selectedUnit.position[0] - offset);

				pathCoords[idx][1] = (short) (scratchBytes[1]
						+ this.selectedUnit.position[1] - offset);
			}
		}
		this.openSet = null;
		this.closedSet = null;
		this.cameFrom = null;
		this.gScore = null;
		this.costSoFar = null;
		this.heuristicCost = null;
		// Restarting at 0 makes stepTowardTarget walk the new path from its first entry.
		this.selectedUnit.pathStep = 0;
		return pathCoords;
	}

	private final short pickCheapestNode() {
		// This is a linear scan. The open set must be non-empty, as elementAt(0) throws otherwise.
		// Replacement needs a strictly lower score.
		short result = ((Short) this.openSet.elementAt(0)).shortValue();
		int size = this.openSet.size();
		while (--size >= 0) {
			short current = ((Short) this.openSet.elementAt(size)).shortValue();

			if (this.gScore.getValues(current)[0] < this.gScore
					.getValues(result)[0]) {
				result = current;
			}
		}
		return result;
	}

	/**
	 * Walks cameFrom back from the goal, collecting predecessors but not the start, puts the goal
	 * in front, then reverses. Start S, then A, B and goal G, gives [A, B, G]. The result is empty
	 * if the goal is the start or was never reached.
	 */
	private final short[] buildPathList() {
		Vector pathList = new Vector();
		Object localShort = null;
		short current = this.goalNode;

		if ((this.goalNode != this.minCol)
				&& (this.cameFrom.getValues(current) != null)) {

			while (this.cameFrom.getValues(current)[0] != this.minCol) {
				pathList.addElement(new Short(this.cameFrom.getValues(current)[0]));

				current = this.cameFrom.getValues(current)[0];
			}
			pathList.insertElementAt(new Short(this.goalNode), 0);
		}

		int size = pathList.size();
		short[] result = new short[size];
		int index = 0;
		for (int i = size - 1; i >= 0; i--) {
			result[index] = ((Short) pathList.elementAt(i)).shortValue();
			index++;
		}
		return result;
	}

	public final boolean isWithinRange(short[] target1, short[] target2) {
		// This is Manhattan distance, so (3,4) to (5,1) is 5. It is compared with stats[28] of the
		// selected unit.
		if (Math.abs(target1[0] - target2[0])
				+ Math.abs(target1[1] - target2[1]) <= this.selectedUnit.stats[28]) {
			return true;
		}
		return false;
	}

	public final boolean isNearby(short[] target1, short[] target2) {
		// The limit of 26 matches the search window radius, so a target that passes this check
		// fits in the pathfinding grid.
		if (Math.abs(target1[0] - target2[0])
				+ Math.abs(target1[1] - target2[1]) <= 26) {
			return true;
		}
		return false;
	}

	private final void drawDiamond(javax.microedition.lcdui.Graphics gc, short row,
			short col, short red, short green, short blue) {
		int xPos = this.board2.getOffsetCoords(row, col,
				(short) this.board2.originOffset[0],
				(short) this.board2.originOffset[1])[0];

		int yPos = this.board2.getOffsetCoords(row, col,
				(short) this.board2.originOffset[0],
				(short) this.board2.originOffset[1])[1];

		short halfWidth = this.board2.halfTileWidth;
		short halfHeight = this.board2.halfTileHeight;
		gc.setColor(red, green, blue);

		// Outlines the tile as a rhombus, starting at the top vertex and going clockwise.
		gc.drawLine(xPos, yPos - halfHeight, xPos + halfWidth, yPos);

		gc.drawLine(xPos + halfWidth, yPos, xPos, yPos + halfHeight);

		gc.drawLine(xPos, yPos + halfHeight, xPos - halfWidth, yPos);

		gc.drawLine(xPos - halfWidth, yPos, xPos, yPos - halfHeight);
	}

	private final short[] findTileIndex(BattleMap map, short value) {
		int rowCount = map.tileIds.length;
		int colCount = map.tileIds[0].length;
		for (byte row = 0; row < rowCount; row = (byte) (row + 1)) {
			for (byte col = 0; col < colCount; col = (byte) (col + 1)) {
				if (map.tileIds[row][col] == value) {
					// Returns column first, then row, or null when no cell holds the value.
					return new short[] { col, row };
				}
			}
		}
		return null;
	}

	// Builds the blocked-cell grid around the unit and the heuristic costs toward the target
	private final void initSearchGrid(Actor actor, short[] target, int mode) {
		int boundsDepth = 26;
		int xIndex = 0;
		int yIndex = 0;
		int x = 0;
		int y = 0;
		// The window spans 26 cells each way from the actor, so each side is 2*26+1 = 53 cells.
		// The actor sits at local (26,26), which is the start node.
		int dim = (boundsDepth << 1) + 1;
		this.visited = new boolean[dim][dim];

		for (y = actor.position[1] - boundsDepth; y <= actor.position[1]
				+ boundsDepth; y++) {
			for (x = actor.position[0] - boundsDepth; x <= actor.position[0]
					+ boundsDepth; x++) {
				if (isInsideGrid(x, y)) {
					if (!isWalkable(x, y)
							|| (this.board2.tileIds[y][x] == 1)) {
						// A true value means blocked: off the map, not walkable, or a tileIds
						// value of 1. The first index is the x offset, matching the high byte used
						// by packCoords throughout.
						this.visited[xIndex][yIndex] = true;
					} else {
						this.visited[xIndex][yIndex] = false;
					}
				} else {
					this.visited[xIndex][yIndex] = true;
				}
				xIndex++;
			}
			yIndex++;
			xIndex = 0;
		}
		this.minCol = packCoords((byte) boundsDepth, (byte) boundsDepth);

		// The target is converted to window coordinates. For example, a unit at (10,5) with a
		// target at (12,5) gives (28,26). The target must lie within 26 cells on each axis, or the
		// byte packing and the visited lookup go out of range.
		int targetX = target[0] - this.selectedUnit.position[0] + boundsDepth;

		int targetY = target[1] - this.selectedUnit.position[1] + boundsDepth;

		this.goalNode = packCoords((byte) targetX, (byte) targetY);

		this.heuristicCost.addShort(packCoords(
				(byte) boundsDepth,
				(byte) boundsDepth),
				(short) (Math.abs(targetY - boundsDepth) + Math.abs(targetX
						- boundsDepth) << 3));

		this.heuristicCost.addShort(packCoords((byte) targetX, (byte) targetY),
				(short) (Math.abs(targetY) + Math.abs(targetX) << 3));
		// In mode 2 the target cell is opened even if occupied, so the path can end on it.
		if (mode - 2 == 0) {
			this.visited[targetX][targetY] = false;
		}
		this.heuristicCost = new ObjectRegistry(64, 16, true, false);

		x = 0;
		y = this.visited[0].length;

		while (--y >= 0) {
			byte col = (byte) y;
			int yDist = Math.abs(targetY - col);
			x = this.visited.length;
			while (--x >= 0) {
				byte row = (byte) x;
				if (!this.visited[x][y]) {
					// The heuristic is Manhattan distance times 8, since the shift binds looser
					// than +. It stays below the step cost of 10, so it never overestimates. For
					// example, (26,26) toward (28,26) gives 2<<3 = 16. Only open cells get an
					// entry.
					this.heuristicCost.addShort(
							packCoords(row, col),
							(short) (yDist + Math.abs(targetX - row) << 3));
				}
			}
		}
	}

	private final boolean isTargetReady() {
		if (((this.lastCol == -1) || (this.lastCol == this.currentTile))
				&& (this.blockedTiles.contains(new Short(this.currentTile))))
			return true;
		return false;
	}

	private final boolean canAdvanceLevel() {

		if ((this.selectedUnit.stats[16] > 0)

		&& (this.selectedUnit.stats[0] >= this.selectedUnit.stats[5])

		&& (this.selectedUnit.stats[21] >= this.selectedUnit.stats[6])) {
			return true;
		}
		return false;
	}

	private final void updateMovement(Actor actor) {
		int cx = 0;
		short dx = 0;
		short dy = 0;

		// The step ends when the next increment would reach half a tile width. The actor then
		// snaps to the drawPos set in startMovement, so rounded per-frame steps leave no drift.
		if ((int) (actor.progress[0] + actor.step) >= this.board2.halfTileWidth) {
			actor.frame = 0;
			switch (actor.direction) {
			case 2:
				actor.row = 0;
				actor.column = 0;
				break;
			case 4:
				actor.row = 0;
				actor.column = 1;
				break;
			case 6:
				actor.row = 0;
				actor.column = 2;
				break;
			case 8:
				actor.row = 0;
				actor.column = 3;
			}

			actor.pos[0] = actor.drawPos[0];
			actor.pos[1] = actor.drawPos[1];

			if (this.selectedUnit.stats[27] == 2) {
				scatterActors(7, 2);
			}

			if (!applyEffect(actor)) {
				// With actionCount 18 the walk stops one cell before the end of the path. It also
				// stops when stats[0] can no longer cover the stats[26] that stepTowardTarget
				// deducts per cell.
				int endPoint = this.board.length;
				if (this.actionCount == 18) {
					endPoint--;
				}
				if ((this.selectedUnit.pathStep >= endPoint)
						|| (this.selectedUnit.stats[0] < this.selectedUnit.stats[26])) {
					actor.frame = 0;

					actor.direction = 0;
					setMode(19, 3, false);
				} else {
					stepTowardTarget(false);
				}
			}
		} else {
			long now = System.currentTimeMillis();

			if (actor.stamp + actor.animData.frameDurations[actor.row][actor.column] <= now) {
				actor.stamp = now;
				if (actor.frame < actor.animData.frameCounts[actor.row][actor.column] - 1) {
					actor.frame = (short) (actor.frame + 1);
				} else {
					actor.frame = 0;
				}

				// When frameIndex wraps after count frames, cx adds a one-pixel correction to x.
				if (actor.frameIndex == actor.count - 1) {
					cx = 1;
					actor.frameIndex = 0;
				} else {
					actor.frameIndex = (short) (actor.frameIndex + 1);
				}
				actor.progress[0] = (short) (actor.progress[0] + actor.step);
				// Halfway across, the actor's map cell moves to the next one. The position check
				// makes this happen only once per step.
				if ((actor.progress[0] >= this.board2.halfTileWidth >> 1)
						&& ((actor.position[0] != actor.target[0])
								|| (actor.position[1] != actor.target[1])))
				{
					short x = actor.position[0];
					short y = actor.position[1];
					switch (actor.direction) {
					case 2:
						x = (short) (x + 0);
						y = (short) (y - 1);
						break;
					case 4:
						x = (short) (x + 1);
						y = (short) (y + 0);
						break;
					case 6:
						x = (short) (x + 0);
						y = (short) (y + 1);
						break;
					case 8:
						x = (short) (x - 1);
						y = (short) (y + 0);
					}
					moveToTile(actor, new short[] { x, y });
				}

				dx = 0;
				dy = 0;

				int stepX = actor.step;
				// The vertical offset comes from the tempCoords table indexed by progress, so
				// progress[0] must stay inside that table. Only the change since the last frame is
				// applied.
				int yStep = this.board2.tempCoords[actor.progress[0]] - actor.progress[1];

				switch (this.selectedUnit.direction) {
				case 2:
					yStep = -yStep;

					if (cx != 0)
						stepX -= 1;
					break;
				case 4:
					if (cx != 0)
						stepX += 1;
					break;
				case 6:
					stepX = -stepX;
					if (cx != 0)
						stepX += 1;
					break;
				case 8:
					stepX = -stepX;
					yStep = -yStep;

					if (cx != 0) {
						stepX -= 1;
					}
					break;
				default:
					break;
				}
				actor.pos[0] += stepX;
				actor.pos[1] += yStep;
				this.background.scrollBy(stepX,
						yStep, (byte) 0, 0, 0,
						this.camera.getX(), this.camera.getY());

				actor.progress[1] = this.board2.tempCoords[actor.progress[0]];
			}
		}
	}

	private final void startMovement(Actor actor) {
		actor.drawPos[0] = actor.pos[0];
		actor.drawPos[1] = actor.pos[1];
		// In direction codes, 2 is y-1, 4 is x+1, 6 is y+1 and 8 is x-1. On screen each one moves
		// half a tile sideways and half a tile up or down.
		switch (actor.direction) {
		case 2:
			actor.drawPos[0] = (short) (actor.drawPos[0] + this.board2.halfTileWidth);

			actor.drawPos[1] = (short) (actor.drawPos[1] - this.board2.halfTileHeight);

			actor.row = 1;
			actor.column = 0;
			break;
		case 4:
			actor.drawPos[0] = (short) (actor.drawPos[0] + this.board2.halfTileWidth);

			actor.drawPos[1] = (short) (actor.drawPos[1] + this.board2.halfTileHeight);

			actor.row = 1;
			actor.column = 1;
			break;
		case 6:
			actor.drawPos[0] = (short) (actor.drawPos[0] - this.board2.halfTileWidth);

			actor.drawPos[1] = (short) (actor.drawPos[1] + this.board2.halfTileHeight);

			actor.row = 1;
			actor.column = 2;
			break;
		case 8:
			actor.drawPos[0] = (short) (actor.drawPos[0] - this.board2.halfTileWidth);

			actor.drawPos[1] = (short) (actor.drawPos[1] - this.board2.halfTileHeight);

			actor.row = 1;
			actor.column = 3;
			break;
		default:
			break;
		}

		// step is pixels per frame. frameCounts must not exceed halfTileWidth, or step becomes 0
		// and the next division fails. For example, halfTileWidth 16 with 4 frames and length 8
		// gives step 4, frameCount 2 and count 2.
		actor.step = ((short) (this.board2.halfTileWidth / actor.animData.frameCounts[actor.row][actor.column]));

		int frameCount = actor.animData.lengths[actor.row][actor.column] / actor.step;

		if (frameCount != 0) {
			actor.count = ((short) (actor.animData.frameCounts[actor.row][actor.column] / frameCount));
		} else {
			actor.count = 0;
		}
		// Starting on the last frame makes the first tick wrap to frame 0.
		actor.frame = ((short) (actor.animData.frameCounts[actor.row][actor.column] - 1));

		actor.frameIndex = 0;
		actor.progress[0] = 0;
		actor.progress[1] = 0;
		actor.lastPos[0] = actor.position[0];
		actor.lastPos[1] = actor.position[1];
		actor.stamp = System.currentTimeMillis();
	}

	private static final short[] buildWaypoints(short[][] path, Actor actor) {
		short[] waypoints = new short[0];
		if (path.length > 0) {
			waypoints = new short[path.length];
			short delta = actor.stats[26];

			waypoints[0] = delta;
			for (int i = 1; i < path.length; i++) {
				// This is the cumulative cost per waypoint: stats[26] of 3 over four cells gives
				// {3, 6, 9, 12}.
				waypoints[i] = (short) (waypoints[(i - 1)] + delta);
			}
		}
		return waypoints;
	}

	private final void setFocusActor(Actor actor) {
		if (this.selectedUnit != null) {
			// The view animates from the previous unit before the selection changes.
			animateMove(this.selectedUnit.position, actor.position);
		}
		this.selectedUnit = actor;

		this.backgroundRgb[0] = ((short) this.selectedUnit.stats[14]);
		this.backgroundRgb[1] = ((short) this.selectedUnit.stats[13]);
		this.backgroundRgb[2] = ((short) this.selectedUnit.stats[12]);
		selectSquare(this.selectedUnit.position);
		setSearchMode(2);
		this.board2.renderCellArea(this.selectedUnit.position[0],
				this.selectedUnit.position[1], 0, 0,
				this.camera.getX(), this.camera.getY());
	}

	// Shakes the view by scrolling back and forth by random offsets
	private final void scatterActors(int range, int count) {
		int remaining = count;
		while (--remaining >= 0) {
			// Math.abs folds negative remainders into 0..range-1, and the shift centres them, so
			// range 7 gives -3..3. range must not be zero.
			this.cursorPos[0] = (Math.abs(this.random.nextInt() % range));
			this.cursorPos[1] = (Math.abs(this.random.nextInt() % range));

			this.cursorPos[0] -= (range >> 1);
			this.cursorPos[1] -= (range >> 1);
			this.background.scrollBy(
					this.cursorPos[0],
					this.cursorPos[1], (byte) 0, 0, 0,
					this.camera.getX(), this.camera.getY());

			this.camera.reset();

			// Each scroll is undone at once, so the view ends where it started.
			this.background.scrollBy(
					-this.cursorPos[0],
					-this.cursorPos[1], (byte) 0, 0, 0,
					this.camera.getX(), this.camera.getY());

			this.camera.reset();
		}
	}

	private final void stepTowardTarget(boolean finish) {
		this.board2.renderCellArea(this.selectedUnit.position[0],
				this.selectedUnit.position[1], 0, 0,
				this.camera.getX(), this.camera.getY());

		// The cost is deducted before the step starts, which is why updateMovement checks stats[0]
		// against stats[26] before continuing.
		this.selectedUnit.stats[0] -= this.selectedUnit.stats[26];

		// Differences in x are resolved before y, so each call moves one cell along one axis.
		// Consecutive path entries must be orthogonal neighbours.
		if (this.board[this.selectedUnit.pathStep][0] > this.selectedUnit.position[0]) {
			this.selectedUnit.direction = 4;
			this.selectedUnit.target[0] = (short) (this.selectedUnit.position[0] + 1);

			this.selectedUnit.target[1] = (short) (this.selectedUnit.position[1] + 0);

		} else if (this.board[this.selectedUnit.pathStep][0] < this.selectedUnit.position[0]) {
			this.selectedUnit.direction = 8;
			this.selectedUnit.target[0] = (short) (this.selectedUnit.position[0] - 1);

			this.selectedUnit.target[1] = (short) (this.selectedUnit.position[1] + 0);

		} else if (this.board[this.selectedUnit.pathStep][1] > this.selectedUnit.position[1]) {
			this.selectedUnit.direction = 6;
			this.selectedUnit.target[0] = (short) (this.selectedUnit.position[0] + 0);

			this.selectedUnit.target[1] = (short) (this.selectedUnit.position[1] + 1);

		} else {
			this.selectedUnit.direction = 2;
			this.selectedUnit.target[0] = (short) (this.selectedUnit.position[0] + 0);

			this.selectedUnit.target[1] = (short) (this.selectedUnit.position[1] - 1);
		}

		this.selectedUnit.pathStep += 1;

		startMovement(this.selectedUnit);

		if (finish) {
			// The previous aiState and aiPhase are saved before they are overwritten below.
			removeUnitToken(this.selectedUnit);
			this.actionCount = this.aiState;
			this.deadCount = this.aiPhase;
		}
		this.aiState = 19;
		this.aiPhase = 2;
	}

	private final void advanceTimer(Actor actor, Actor other) {
		long now = System.currentTimeMillis();

		if (actor.stamp + actor.animData.frameDurations[actor.row][actor.column] <= now) {
			actor.stamp = now;
			if (actor.frame < actor.animData.frameCounts[actor.row][actor.column] - 1) {
				actor.frame = (short) (actor.frame + 1);
			} else {
				actor.row = 0;

				actor.frame = 0;
				actor.direction = 0;

				// After playing once, the actor returns to idle and control passes to state 18.
				this.aiState = 18;
				this.aiPhase = 1;
			}
		}
	}

	private final void waitForAnimation(Actor actor) {
		long now = System.currentTimeMillis();

		if (this.activeCell != null)
			faceTarget(actor, this.activeCell.position);
		else {
			faceTarget(actor, this.cursor);
		}

		// This busy-waits on the calling thread until the facing animation reaches its last frame,
		// resetting the camera on every frame change.
		while (actor.direction != 0) {
			if (actor.stamp + actor.animData.frameDurations[actor.row][actor.column] <= now) {
				actor.stamp = now;
				if (actor.frame < actor.animData.frameCounts[actor.row][actor.column] - 1) {
					actor.frame = (short) (actor.frame + 1);
				} else {
					actor.row = 0;

					actor.frame = 0;
					actor.direction = 0;
				}
				this.camera.reset();
			}
			now = System.currentTimeMillis();
		}
	}

	private final void advanceAnimationFrame() {
		long now = System.currentTimeMillis();

		if (this.renderer.stamp + this.renderer.frameDurations[this.renderer.row][this.renderer.column] <= now) {
			this.renderer.stamp = now;

			if (this.renderer.frame < this.renderer.frameCounts[this.renderer.row][this.renderer.column] - 1) {
				this.renderer.frame = (short) (this.renderer.frame + 1);
			} else
				this.renderer.frame = 0;
		}
	}

	private final void moveToTile(Actor actor, short[] tile) {
		this.chaseManager.setPosition((Entity) actor, tile[0], tile[1]);
	}

	private static final void faceTarget(Actor actor, short[] target) {
		// This uses the same axis priority as stepTowardTarget. Row 2 holds the facing animation.
		if (target[0] > actor.position[0]) {
			actor.direction = 4;
			actor.column = 1;
		} else if (target[0] < actor.position[0]) {
			actor.direction = 8;
			actor.column = 3;
		} else if (target[1] > actor.position[1]) {
			actor.direction = 6;
			actor.column = 2;
		} else {
			actor.direction = 2;
			actor.column = 0;
		}

		actor.row = 2;
		actor.frame = 0;
		actor.stamp = System.currentTimeMillis();
	}

	// Periodically swaps pairs of tile values on the map grid
	private final void cycleTileSwaps() {
		int pair = this.cellStates.length;
		while (--pair >= 0) {
			// cellTimes[pair] holds {interval, last swap time}, and cellStates[pair] holds the two
			// values to swap.
			if (System.currentTimeMillis() >= this.cellTimes[pair][1]
					+ this.cellTimes[pair][0]) {
				int row = this.board2.grid.length;
				while (--row >= 0) {
					int col = this.board2.grid[0].length;
					while (--col >= 0)
						if (this.board2.grid[row][col] - this.cellStates[pair][0] == 0) {
							this.board2.grid[row][col] = (byte) this.cellStates[pair][1];
						} else if (this.board2.grid[row][col]
								- this.cellStates[pair][1] == 0) {
							this.board2.grid[row][col] = (byte) this.cellStates[pair][0];
						}
				}
				this.cellTimes[pair][1] = System.currentTimeMillis();
			}
		}
	}
}
