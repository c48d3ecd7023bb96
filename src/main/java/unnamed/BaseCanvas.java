package unnamed;

/**
 * A screen drawn by the game canvas, which also hands it the keys. Keys are the canvas' key
 * slots: 0-9 digits, 10 star, 11 pound, 12-15 GAME_A to GAME_D, or -1.
 */
public abstract class BaseCanvas {
	public abstract void paint(Object g);

	public abstract void onKeyPressed(int key);

	public abstract void onKeyReleased(int key);
}
