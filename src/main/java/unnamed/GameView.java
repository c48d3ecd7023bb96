package unnamed;

/**
 * Display surface contract: full screen, active scene, key states, bounds, size, repaint and wait.
 */
public abstract interface GameView {
	public abstract void setFullScreen(boolean fullScreen);

	public abstract void setScene(BaseCanvas scene);

	public abstract boolean[] getKeyStates();

	public abstract void repaint();

	public abstract void setBounds(int x, int y, int width, int height);

	public abstract int getViewWidth();

	public abstract int getViewHeight();

	public abstract void repaintAndWait();
}
