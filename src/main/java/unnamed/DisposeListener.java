package unnamed;

/**
 * Told when an object has been disposed.
 */
public interface DisposeListener {
	/** The object has been disposed; its fields are already reset. */
	public void onDispose(GameObject disposed);
}
