/*
 * Abstract base for text renderers that keeps a character set, cell size, offsets and visibility.
 * It looks up a character's position in the set and hands dispatch to the LayerReader behavior
 * that createBehavior builds.
 */
package unnamed;

public abstract class TextRendererBase extends GameObject
{	
	public short imageId = -1;
	
	public byte charWidth = 0;
	
	public byte charHeight = 0;
	
	public short offsetX = 0;
	
	public short offsetY = 0;
	
	public boolean visible = true;
	
	public char[] charset = null;
	
	public Node createBehavior() 
	{
		behavior = new LayerReader((byte)8, super.createBehavior(), this);
		return behavior;
	}
	
	/**
	 * Linear search returning the first matching index, or -1 when the set is null or lacks the
	 * character.
	 */
	public int indexOfChar(char character)
	{
		if(charset == null) return -1;
		int index = 0;
		for(int length = charset.length; index < length; index++)
		{
			if(charset[index] == character)
				return index;
		}
		return -1;
	}	
	
	public void dispose()
	{
		charset = null;
	}

	/**
	 * Casts behavior to LayerReader, so createBehavior must have run first.
	 */
	public boolean dispatch(Callback component, boolean parentAttached)
	{
		return ((LayerReader)behavior).applyOptional(component, parentAttached);
	}	
	
	/**
	 * Makes the renderer ready to paint, once it is loaded.
	 */
	public abstract void init();

	public abstract void paint(Object g, StringBuffer output, int x, int y, int width, int height, int start, int count, boolean underline, int color);
}
