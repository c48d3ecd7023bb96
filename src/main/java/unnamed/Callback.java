package unnamed;

/**
 * Receives the progress of a long task, such as loading a page or linking a scene.
 */
public interface Callback {
	/** Sets the number of work units of the task. */
	public void setTotal(int total);

	/** Sets the number of work units done so far. */
	public void setProgress(int done);
}
