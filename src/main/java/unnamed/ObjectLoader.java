/*
 * Fills a ContainerObject from a binary stream and later links its actor and link children to
 * objects found by id in the background table. read must run first, because apply does its linking
 * only when the active flag that read sets is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ObjectLoader extends Node {
	public ContainerObject target;

	public ObjectLoader(Node parent, ContainerObject container) {
		super(parent);
		target = container;
	}

	public void read(DataInputStream stream) throws IOException {
		target.enabled = stream.readBoolean();
		target.active = stream.readBoolean();
		// Each coordinate is stored as a four-byte int but kept as a short, so 70000 arrives as
		// 4464.
		target.position[0] = (short) stream.readInt();
		target.position[1] = (short) stream.readInt();
		target.scrollX = stream.readInt();
		target.scrollY = stream.readInt();
		target.state = stream.readByte();
		if (target.active) {
			GameObject[] children = readObjects(stream);
			// An empty child list becomes a one-element array holding null, so setChildren is
			// never passed null.
			target.setChildren((children == null) ? new GameObject[1]
					: children);
			// A nonzero flag byte means a viewport object follows; on zero the previous viewport
			// is left as it was.
			if (stream.readByte() != 0) {
				target.viewport = ((Bounds) GameObject.readObject(stream));
			}
		}
	}

	public static final GameObject[] readObjects(DataInputStream stream)
			throws IOException {
		GameObject[] items;
		int count;
		// A count of zero yields null rather than an empty array.
		if ((count = stream.readInt()) == 0) {
			items = null;
		} else {
			items = new GameObject[count];
			for (int i = 0; i < count; i++) {
				items[i] = GameObject.readObject(stream);
			}
		}
		return items;
	}

	// after the base handling, links unresolved children to entries of the background table
	public boolean apply(Callback callback) {
		boolean success;
		if ((success = super.apply(callback)) && (target.active)) {
			ShortKeyTable table = target.background.children;
			int i = 0;
			Object[] items = (target.actorChildren == null) ? null : target.actorChildren.objects;
			for (i = 0; i < ((target.actorChildren == null) ? 0
					: target.actorChildren.size); i++) {
				Sprite sprite;
				if ((sprite = (Sprite) items[i]).attributes == null) {
					Attributes owner;
					if ((owner = (Attributes) table.getObject(sprite.attributesId)) != null) {
						sprite.attributes = owner;
					} else {
						// A miss makes the result false, but the loop goes on, so every resolvable
						// child is linked in one pass and a later call retries only those still
						// null.
						success = false;
					}
				}
			}
			items = (target.linkChildren == null) ? null : target.linkChildren.objects;
			for (i = 0; i < ((target.linkChildren == null) ? 0
					: target.linkChildren.size); i++) {
				ViewItem item;
				if ((item = (ViewItem) items[i]).parent == null) {
					Bounds bounds;
					if ((bounds = (Bounds) table.getObject(item.parentId)) != null) {
						item.parent = bounds;
					} else {
						success = false;
					}
				}
			}
		}
		return success;
	}
}
