package unnamed;

/**
 * Display surface contract: pause, active scene, key states, bounds, repaint and reset.
 */
public abstract interface Display2 {
	public abstract void setPaused(boolean paused);

	public abstract void setScene(BaseCanvas scene);

	public abstract boolean[] getKeyStates();

	public abstract void repaint();

	public abstract void setBounds(int x, int y, int width, int height);

	public abstract int getWidth2();

	public abstract int getHeight2();

	public abstract int getX();

	public abstract int getY();

	public abstract void reset();
}
