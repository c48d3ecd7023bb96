/*
 * Positioned view item that draws through its parent Bounds only while visible, and records the
 * parent's id. On dispose it clears the parent and position, then tells an optional listener,
 * passing itself.
 */
package unnamed;

public class ViewItem extends GameObject
{
	public boolean visible = true;
	
	public boolean passable = false;
	
	public byte transform = 0;

	public short parentId;
	
	public Bounds parent;	
	
	public short itemIndex = -1;
	
	public DisposeListener listener = null;
	
	public byte slot = -1;
	
	public short[] bounds = null;
	
	public ViewItem()
	{super();
		setup(null, (short)0, (short)0, true);
	}
	
	public ViewItem(Bounds parent, int offsetX, int offsetY, boolean visible)
	{super();
		setup(parent, (short)offsetX, (short)offsetY, visible);
	}
	
	/**
	 * parent must be non-null, since its position becomes this item's offset.
	 */
	public ViewItem(Bounds parent, DisposeListener listener, short itemIndex) 
	{super();
		setup(parent, parent.position[0], parent.position[1], true);
		this.listener = listener;
		this.itemIndex = itemIndex;
	}
	
	/**
	 * A null parent gives parent id 0; every constructor sets type to 4.
	 */
	private void setup(Bounds parent, short offsetX, short offsetY, boolean visible)
	{
		this.parent = parent;
		parentId = (parent == null) ? 0 : parent.getId();				
		position[0] = offsetX;
		position[1] = offsetY;		
		this.visible = visible;
		type = 4;
	}
	
	public Node createBehavior() 
	{
		behavior = new LayerReader((byte)4, super.createBehavior(), this);
		return behavior;
	}
	
	/**
	 * Returns the parent's own size array, so changes to the result affect the parent.
	 */
	public short[] getDrawOffset()
	{
		return parent.size;
	}
	
	public void draw(Object g, int offsetX, int offsetY, byte transform)
	{				
		if(visible)	parent.draw(g, offsetX, offsetY, transform);
	}
	
	/**
	 * Restores the visibility and position the no-argument constructor sets, then notifies the
	 * listener last.
	 */
	public void dispose()
	{
		parent = null;		
		position[0] = position[1] = 0;
		visible = true;
		if(listener != null) listener.onDispose(this);
	}
}
