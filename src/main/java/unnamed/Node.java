package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A link of an object's behavior chain. Each node handles its own part of the object and hands
 * the rest on to its parent, the next node inward.
 */
public class Node {
	/** the next node inward, or null for the innermost one */
	protected Node parent;

	public Node(Node parent) {
		this.parent = parent;
	}

	/**
	 * Reads the object from a stream: the parent's part first, then this node's own.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		if (parent != null) {
			parent.readFrom(input);
		}
		read(input);
	}

	/**
	 * Reads this node's own part of the stream.
	 */
	public void read(DataInputStream input) throws IOException {
	}

	/**
	 * Links the object to the objects it refers to.
	 * @return true if every link was made.
	 */
	public boolean apply(Callback callback) {
		return parent == null || parent.apply(callback);
	}

	/**
	 * Finishes the object once it is linked.
	 * @return true if it succeeded.
	 */
	public boolean applyAll(Callback callback) {
		return parent == null || parent.applyAll(callback);
	}

	/**
	 * Releases the chain.
	 */
	public void release() {
		if (parent != null) {
			parent.release();
		}
		parent = null;
	}
}
