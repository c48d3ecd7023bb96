package unnamed;

/**
 * The model for grouping instances. Objects that hold other objects by identifier extend this class.
 */
public abstract class ContainerObject extends GameObject {
    /** Flag indicating if the container is enabled. **/
    public boolean enabled = true;
    /** Indicates if this container is active. Only active containers accept changes to their children. */
    public boolean active = false;
    public int scrollX = 0;
    public int scrollY = 0;
    /** The layer that displays the background for this container. **/
    public Canvas2dLayer background = null;
    /** All the children, by identifier. */
    public ShortKeyTable children = null;
    /** The viewport of this container. */
    public Bounds viewport = null;
    public byte state = 1;
    /** The children of type 2. */
    public ShortKeyTable actorChildren = null;
    /** The children of type 4. */
    public ShortKeyTable linkChildren = null;
    /**
     * This is the next generated identifier. It is raised past any kept identifier so generated
     * ones don't reuse it. Past 32767 it wraps to negative values.
     */
    private short nextId = 0;
    /**
     * Every change sets both dirty and modified; nothing here clears either flag.
     */
    public boolean dirty = false;
    /**
     * Flag indicating whether this container has been modified. This flag is set
     * whenever a child is added, removed or changes its position.
     */
    public boolean modified = false;

	/**
 	  * Creates an active, empty container.
	**/
	public ContainerObject() {
		super();
		active = true;
		children = new ShortKeyTable(false, true);
		actorChildren = new ShortKeyTable(false, true);
		linkChildren = new ShortKeyTable(false, true);
		// type is set after super(), so overrides called from the GameObject constructor see type
		// 0.
		this.type = 5;
	}

    /**
     * Creates the behavior of the container, wrapping the inherited one.
     * @return The new behavior.
    **/
    public Node createBehavior() {
        // The base behavior from GameObject is wrapped, not replaced.
        behavior = new ObjectLoader(super.createBehavior(), this);
        return behavior;
    }

    /**
     * Adds a child to the container.
     * @param child The object to add as child.
     * @param setId Indicates if the specified object should have its identifier overwritten with a newly generated identifier.
     * @return The identifier of the newly added child, or -1 if the container is not active or the child is <code>null</code>.
     */
    public int addChild(GameObject child, boolean setId) {
        return insertChild(child, setId);
	}

    /**
     * Adds the child object to the container.
     * @param child The child to add.
     * @param setId Indicates if the new identifier should be reset.
     * @return The identifier given to the child, or -1 if it was not added.
     **/
    private int insertChild(GameObject child, boolean setId) {
        short result = -1;
        if (this.active) {
            if (child != null) {
                if (setId) {
                    child.setId(this.nextId++);
                } else {
                    short id = child.getId();
                    // Example: with nextId 3, a child with id 7 moves nextId to 8, and a child
                    // with id 2 leaves it at 3.
                    if (id >= this.nextId) {
                        this.nextId = (short) (id + 1);
                    }
                }
                result = child.getId();
                // Every child goes into children, and types 2 and 4 are also indexed in their own
                // table. Removal clears all three.
                this.children.addObject(result, child);
                switch (child.type) {
                    case 2: {
                        this.actorChildren.addObject(result, child);
                        break;
                    }
                    case 4: {
                        this.linkChildren.addObject(result, child);
                        break;
                    }
                }
                this.dirty = true;
                this.modified = true;
            }
        }
        return result;
    }

    /**
     * Gets the child that has the specified identifier.
     * @return The child that has the specified identifier, or <code>null</code>
     *		   if the container is not active or if the container has no
     *		   such child.
    **/
    public GameObject getChild(short childId) {
        GameObject result = null;
        if (this.active) {
            result = (GameObject) this.children.getObject(childId);
        }
        return result;
    }

    /**
     * Removes a child from this container.
     * @param child The child to remove.
     * @return The result of removing the child's identifier, or -1 if the container is not active.
     **/
    public int removeChild(GameObject child) {
        // child must not be null.
        return this.removeChildById(child.getId());
	}

    /**
     * Removes the child that has the specified identifier.
     * @see #getChild
     * @see #removeChild
     * @param childId The identifier of the child to remove.
    **/
    public int removeChildById(short childId) {
        int result = -1;
        if (this.active) {
            result = this.children.removeKey(childId);
            this.actorChildren.removeKey(childId);
            this.linkChildren.removeKey(childId);
            // The flags are set even when no child had this identifier.
            this.dirty = true;
            this.modified = true;
        }
        return result;
    }

    /**
     * Removes every child of type 2 that refers to the given object of type 1, or every
     * child of type 4 that refers to the given object of type 3.
     * @param linkedChild The object whose referring children should be removed.
     * @return The number of children removed.
     **/
    public int removeReferencing(GameObject referenced) {
        int result = 0;
        if (this.active) {
            int size = this.children.size;
            // The table's backing arrays are read directly. Every slot below size must hold a
            // child.
            Object[] objects = this.children.objects;
            GameObject currentChild = null;
            GameObject linkedObject = null;
            for (int i = 0; i < size; i++) {
                currentChild = (GameObject) objects[i];
                switch (currentChild.type) {
                    case 2: {
                        if (referenced.type == 1) {
                            Sprite sprite = (Sprite) currentChild;
                            linkedObject = sprite.attributes;
                        } else {
                            linkedObject = null;
                        }
                        break;
                    }
                    case 4: {
                        if (referenced.type == 3) {
                            ViewItem tmpView = (ViewItem) currentChild;
                            linkedObject = (GameObject) tmpView.parent;
                        } else {
                            linkedObject = null;
                        }
                        break;
                    }
                    default: {
                        linkedObject = null;
                        break;
                    }
                }
                if (linkedObject != null) {
                    // The link is matched through equals on the owning object.
                    if (linkedObject.equals(referenced)) {
                        this.removeChild(currentChild);
                        result++;
                        // Stepping back relies on the removal moving the following child into slot
                        // i, so that child is checked next.
                        i--;
                        size--;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes all the contained objects.
     * @return The count returned by clearing the children table, or 0 if the container is not active.
     **/
    public int clearChildren() {
        return this.clearAllChildren();
    }

    private int clearAllChildren() {
        int result = 0;
        if (this.active) {
            result = this.children.clear();
            this.actorChildren.clear();
            this.linkChildren.clear();
            this.dirty = true;
            this.modified = true;
        }
        return result;
    }

    /**
     * Sets the location of the specified child.
     * @param child The child to which the position should be assigned.
     * @param x The x coordinate of the child.
     * @param y The y coordinate of the child.
     */
    public void setPosition(GameObject child, short x, short y) {
        if (this.active) {
            child.position[0] = x;
            child.position[1] = y;
            this.dirty = true;
            this.modified = true;
        }
    }

    /**
     * Replaces the list of children of this container, keeping their identifiers.
     * @param components The new list of children of this container, or<BR>
     *		  <i>null</i> to clear the whole list of children.
    **/
    public void setChildren(GameObject[] components) {
        if (this.active) {
            // nextId is not reset, so identifiers generated later keep growing. Null entries in
            // components are skipped by insertChild.
            this.clearAllChildren();
            if (components != null) {
                GameObject currentChild;
                int count = components.length;
                for (int i = 0; i < count; i++) {
					currentChild = components[i];
                    this.insertChild(currentChild, false);
                }
            }
        }
    }

    /**
     * Removes all the children objects and releases the resources held by the container.
     **/
    public void dispose() {
        // clearChildren does nothing on an inactive container, so its tables are dropped without
        // being cleared.
        clearChildren();
        children = null;
        actorChildren = null;
        this.viewport = null;
        this.background = null;
    }

    /**
     * Renders the container.
     * @param canvas The drawing context.
    **/
	abstract public void paint(Object canvas);
}
