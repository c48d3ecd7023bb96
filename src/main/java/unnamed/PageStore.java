/*
 * Serves numbered entries from pages that are either embedded resources or RMS record stores, and
 * decodes entries kept in a back-reference compressed form. allocate sizes the per-page tables and
 * a small pool of stream slots. openPage or loadRecord then fill a page's offsets, sizes and entry
 * range through readPageHeader. getEntryStream, readStrings and getDecodedSize find the page with
 * findPage, get a slot through findStreamSlot, rewind or reopen it, skip to the entry and read its
 * two-byte header, where 0 means raw data and any other value is the decoded length. writePage
 * writes the header record that loadRecord reads back as record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class PageStore 
{	
	/**
	 * Per page, each entry's byte offset from the start of the page stream. readStrings treats -1
	 * as an absent entry. The array is null for RMS pages, whose entries sit in their own records.
	 */
	public int[][] offsets;
	
	/**
	 * Per page, each entry's stored byte count without its two-byte header, derived in
	 * readPageHeader from consecutive offsets.
	 */
	public int[][] sizes;
		
	/**
	 * Per page, each entry's size once decoded; -1 until getDecodedSize reads it.
	 */
	public int[][] decodedSizes;
	
	/**
	 * Resource path of each page. It is null for a page held in RMS or cleared, and that is how
	 * the other methods tell the two kinds apart.
	 */
	private String[] names;
		
	/**
	 * First and last global entry index of each page, packed by GameObject.combineShorts; both
	 * ends are inclusive.
	 */
	private int[] pageRanges;
		
	private InputStream[] streams = null;
	
	/**
	 * Page index that owns each slot's stream, or -1 for a free slot.
	 */
	private byte[] owners = null;
	
	/**
	 * Whether a slot's stream can be rewound with reset instead of being closed and reopened.
	 */
	private boolean[] markable = null;
	
	/**
	 * Number of stream slots; allocate lowers it to the page count.
	 */
	private byte slotCount = 2;
	
	public String storeName = null;
		
	/**
	 * Per page, the local entry index at which each RMS sub-store begins. Element 0 stands for the
	 * main store, and findSubPageIndex only considers element 1 upward.
	 */
	public short[][] subPageStarts = null;
	
	/**
	 * Static scratch buffers shared by every instance, so each is read right after it is filled;
	 * after splitInt, rangeBuffer holds a page's first and last entry index.
	 */
	private static short[] rangeBuffer = new short[2];
	
	private static int[] runLength = new int[1];
	
	private static int[] runDistance = new int[1];
	
	private static byte[] header = new byte[2];
	
	public PageStore(String name)
	{
		this.storeName = name;
	}
	
	/**
	 * Must run before any page is opened. Every slot starts free (owner -1) and assumed markable
	 * until findStreamSlot tests its stream.
	 */
	public void allocate(byte pageCount)
	{
		names = new String[pageCount];
		offsets = new int[pageCount][];
		sizes = new int[pageCount][];
		decodedSizes = new int[pageCount][];
		pageRanges = new int[pageCount];
		
		if(slotCount > pageCount) slotCount = pageCount;
		
		streams = new InputStream[slotCount];
		owners = new byte[slotCount];
		markable = new boolean[slotCount];
		for(int i = 0; i < slotCount; i++) 
		{
			markable[i] = true;
			owners[i] = -1;
		}		
		
		subPageStarts = new short[pageCount][];
	}
		
	public boolean openPage(byte pageIndex, String path, short startEntryIndex, short endEntryIndex) throws IOException
	{
		if(path == null)
		{
			offsets[pageIndex] = null;
			sizes[pageIndex] = null;
			decodedSizes[pageIndex] = null;
			names[pageIndex] = null;
			// Start 1 above end 0, a range that holds no entry.
			pageRanges[pageIndex] = GameObject.combineShorts((short) 1, (short) 0);
			return true;
		}
		
		names[pageIndex] = path;		
		
		// A slot this page still owns holds its old stream past the header, so it is freed and
		// the page is read from a fresh stream.
		for(int i = 0; i < slotCount; i++)
		{
			if(owners[i] == pageIndex)
			{
				try { streams[i].close(); } catch(Exception e) { }
				streams[i] = null;
				owners[i] = -1;
			}
		}
		
		int slotIndex;				
		// With the name set, findStreamSlot opens the resource rather than an RMS record. A result
		// below 0 means no stream could be opened, and the name is dropped so the page is not
		// taken for a resource page.
		if((slotIndex = findStreamSlot(pageIndex, (short)-1)) < 0) 
		{
			names[pageIndex] = null;
			return false;
		}
		// The stream is left past the header; later reads rewind or reopen it through
		// prepareStream.
		readPageHeader(pageIndex, new DataInputStream(streams[slotIndex]), startEntryIndex, endEntryIndex, true);
		names[pageIndex] = path;
		return true;
	}
	
	/**
	 * Reads a page's header from record 1 of its RMS store, as writePage writes it. Sizes are
	 * kept, but the name and offsets are cleared so later reads fetch each entry from its own
	 * record. Any failure returns false.
	 */
	public boolean loadRecord(byte pageIndex, short startEntryIndex, short endEntryIndex)
	{
		boolean successful = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(getPageStoreName(pageIndex).toString(), false);
			byte[] data = store.getRecord(1);
			readPageHeader(pageIndex, new DataInputStream(new ByteArrayInputStream(data)), startEntryIndex, endEntryIndex, false);
			names[pageIndex] = null;
			offsets[pageIndex] = null;
			successful = true;
		}
		catch(Exception e) { }
		finally
		{			
			if(store != null)
			{
				try { store.closeRecordStore(); } catch(Exception e) { }
			}		
		}
		return successful;
	}
	
	/**
	 * Layout: three skipped bytes, an int total page length, a short entry count, then one int
	 * offset per entry, so the first entry starts at 9 + 4 * count, which is returned. Example:
	 * offsets 17 and 27 with total 40 give sizes 8 and 11.
	 */
	public int readPageHeader(byte pageIndex, DataInputStream stream, short startEntryIndex, short endEntryIndex, boolean readDecodedSizes) throws IOException
	{
		//skip the three header bytes
		stream.readByte();
		stream.readByte();
		stream.readByte();
		int totalLength = stream.readInt();
		short entryCount = stream.readShort();
		
		offsets[pageIndex] = new int[entryCount];
		for(short i = 0; i < entryCount; i++)
		{
			offsets[pageIndex][i] = stream.readInt();
		}
		int startPosition = 9 + entryCount * 4;
		
		sizes[pageIndex] = new int[entryCount];
		// From here entryCount is the last entry's index, so the loop covers all but the last
		// entry, whose size comes from the total length.
		entryCount--;
		
		for(short i = 0; i < entryCount; i++) //compute sizes from offsets
		{
			sizes[pageIndex][i] = offsets[pageIndex][i + 1] - offsets[pageIndex][i] - 2;
		}
		sizes[pageIndex][entryCount] = totalLength - offsets[pageIndex][entryCount] - 2;
		
		decodedSizes[pageIndex] = new int[entryCount + 1];
		
		// Walks the entries after the offset table. Each entry's two-byte header is read, then the
		// previous entry's data is skipped to reach the next header, which assumes the entries
		// follow one another with no gaps. A header of 0 marks raw data, whose decoded size is its
		// stored size.
		if(readDecodedSizes)
		{
			decodedSizes[pageIndex][0] = stream.readShort();
			if(decodedSizes[pageIndex][0] == 0) 
				decodedSizes[pageIndex][0] = sizes[pageIndex][0];
			
			for(short i = 1; i <= entryCount; i++) //read widths
			{
				int skipped = 0;
				if((skipped = sizes[pageIndex][i - 1]) > 0)
					stream.skipBytes(skipped);
				decodedSizes[pageIndex][i] = stream.readShort();
				if(decodedSizes[pageIndex][i] == 0) 
					decodedSizes[pageIndex][i] = sizes[pageIndex][i];
			}
		}
		else
		{
			// Restores the full count, since entryCount was lowered to the last index above.
			entryCount++;	
			for(int i = 0; i < entryCount; i++)
			{			
				// -1 means unknown, and getDecodedSize fills it in on first use.
				decodedSizes[pageIndex][i] = -1;
			}
		}
		
		pageRanges[pageIndex] = GameObject.combineShorts(startEntryIndex, endEntryIndex);
		return startPosition;
	}
	
	/**
	 * Builds the header that readPageHeader reads: three zero bytes, the total length at byte 3,
	 * the entry count at byte 7 and the offsets from byte 9. It adds this as a new record and
	 * returns the record id, or -1 when the page has no offsets. The total is each size plus its
	 * two-byte header, plus the header itself.
	 */
	public int writePage(byte pageIndex, RecordStore store) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
	{
		short entryCount;
		if(offsets[pageIndex] == null) return -1;
		byte[] data = new byte[(entryCount = (short)offsets[pageIndex].length) * 4 + 9];
		int totalLength = sizes[pageIndex][0] + 2;
		for(short i = 1; i < entryCount; i++)
		{
			totalLength += sizes[pageIndex][i] + 2;
		}
		totalLength += entryCount * 4 + 9;
		short[] range = new short[2];
		writeInt(totalLength, data, 3, range);
		GameObject.writeShort(entryCount, data, 7);
		for(short i = 0; i < entryCount; i++)
		{
			writeInt(offsets[pageIndex][i], data, i * 4 + 9, range);
		}
		return store.addRecord(data, 0, data.length);
	}
	
	/**
	 * Returns a slot whose resource stream sits at the page start. The stream is rewound with
	 * reset when the slot is markable; when it is not, or reset fails, the stream is reopened. RMS
	 * streams are left as opened, since findStreamSlot always gives them a fresh record stream.
	 */
	private int prepareStream(byte pageIndex, short entryIndex) throws IOException
	{
		int streamIndex;
		if((streamIndex = findStreamSlot(pageIndex, entryIndex)) < 0) 
			return -1;
		
		if(names[pageIndex] != null)
		{
			if(markable[streamIndex])
			{			
				try
				{
					streams[streamIndex].read();
					streams[streamIndex].reset();
				}
				catch(Exception e)
				{
					streams[streamIndex] = openPageStream(pageIndex, entryIndex);
				}
			}
			else
			{
				try
				{
					streams[streamIndex].close();
				}
				catch(IOException e) { }
				streams[streamIndex] = openPageStream(pageIndex, entryIndex);
			}
		}
		
		return streamIndex;
	}
	
	/**
	 * Returns a stream positioned at the entry's data, or null when the entry lies in no page or
	 * can't be read.
	 */
	public InputStream getEntryStream(short entryIndex) throws IOException
	{
		InputStream result = null;
		byte pageIndex = -1;
		if((pageIndex = findPage(entryIndex)) == -1) return null;
		
		int streamIndex;
		if((streamIndex = prepareStream(pageIndex, entryIndex)) < 0) return null;

		byte[] data;
		
		try
		{
			//local index			
			GameObject.splitInt(pageRanges[pageIndex], rangeBuffer, 0);
			// Converts the global index to the page's local index; for example, entry 105 in a
			// page starting at 100 becomes 5.
			entryIndex -= rangeBuffer[0];
			
			if(offsets[pageIndex] != null) 
			{
				streams[streamIndex].skip(offsets[pageIndex][entryIndex]);
			}
			
			new DataInputStream(streams[streamIndex]).readFully(header);		
			short decodedSize;
			// A raw entry is returned as the slot's own stream, which the next read through that
			// slot repositions. A compressed entry is decoded into memory.
			if((decodedSize = GameObject.combineBytes(header[0], header[1])) == 0)
			{
				result = streams[streamIndex];
			}
			else
			{
				//block of compressed data			
				int decodedLength = GameObject.unsignedShort(decodedSize);
				data = new byte[sizes[pageIndex][entryIndex]];
				new DataInputStream(streams[streamIndex]).readFully(data);						
				
				byte[] decodedBytes = new byte[decodedLength];
				decompress(data, decodedBytes);
				result = new ByteArrayInputStream(decodedBytes);
			}		
		}
		catch(Exception ex) 
		{
			// On any failure the slot is closed and freed so a later call reopens it.
			result = null;
			try { streams[streamIndex].close(); } catch(Exception e) { }
			streams[streamIndex] = null;
			owners[streamIndex] = -1;
		}
		
		return result;
	}
	
	/**
	 * Reads the UTF strings of an inclusive entry range into the table, keyed by global index. All
	 * entries must lie in one page and, for resource pages, be present; otherwise false is
	 * returned before any read. An empty range returns true.
	 */
	public boolean readStrings(short startEntryIndex, short endEntryIndex, ShortKeyTable table) throws IOException
	{
		boolean successful = true;
		if(endEntryIndex < startEntryIndex) return true;
		
		int entryLimit = endEntryIndex + 1;
		byte sourcePage = -100;
		byte pageIndex;
		
		for(short entryIndex = startEntryIndex; entryIndex < entryLimit; entryIndex++)
		{
			//does the page contain the entry?
			if((pageIndex = findPage(entryIndex)) == -1) return false;
						
			//remember the page of the first entry
			if(sourcePage == -100)
			{
				sourcePage = pageIndex;
				GameObject.splitInt(pageRanges[sourcePage], rangeBuffer, 0);
			}
			//all entries must be in the same page
			else if(sourcePage != pageIndex) return false;
								
			//is the entry present?
			if(offsets[sourcePage] != null) 
			{
				int localIndex = entryIndex - rangeBuffer[0];
				if(offsets[sourcePage][localIndex] == -1)
				{
					return false;
				}
			}
		}
		
		int streamIndex;
		if((streamIndex = findStreamSlot(sourcePage, startEntryIndex)) < 0) return false;
					
		// Rewinds or reopens the resource stream as prepareStream does, then skips to the first
		// entry. Later entries are read in sequence, so each entry's data must end where the next
		// header starts.
		if(names[sourcePage] != null)
		{
			if(markable[streamIndex])
			{			
				try
				{
					streams[streamIndex].read();
					streams[streamIndex].reset();
				}
				catch(Exception e)
				{
					streams[streamIndex] = getResourceStream(names[sourcePage]);
				}
			}
			else
			{
				try
				{
					streams[streamIndex].close();
				}
				catch(IOException e) { }
				streams[streamIndex] = getResourceStream(names[sourcePage]);
			}
		}
		
		//skip entries
		byte[] data;
		short decodedSize;
		int localIndex = startEntryIndex - rangeBuffer[0];
		if(offsets[sourcePage] != null) 
			streams[streamIndex].skip(offsets[sourcePage][localIndex]);		
								
		String entryString = null;	
		for(short entryIndex = startEntryIndex; entryIndex < entryLimit; entryIndex++, localIndex++)
		{		
			try
			{
				DataInputStream stream;
				// An RMS page keeps each entry in its own record, so each entry opens its own stream.
				if(names[sourcePage] == null && entryIndex != startEntryIndex)
					streams[streamIndex] = openPageStream(sourcePage, entryIndex);
				new DataInputStream(streams[streamIndex]).readFully(header);		
								
				if((decodedSize = GameObject.combineBytes(header[0], header[1])) == 0)
				{
					stream = new DataInputStream(streams[streamIndex]);
				}
				else
				{
					//block of compressed data			
					int decodedLength = GameObject.unsignedShort(decodedSize);
					data = new byte[sizes[sourcePage][localIndex]];
					new DataInputStream(streams[streamIndex]).readFully(data);						
					
					byte[] decodedBytes = new byte[decodedLength];
					decompress(data, decodedBytes);
					stream = new DataInputStream(new ByteArrayInputStream(decodedBytes));
				}		
				
				entryString = stream.readUTF();
				table.addObject(entryIndex, entryString);
			}
			catch(Exception ex) 
			{
				// A failed entry frees the slot and makes the result false, but the loop goes on
				// with the remaining entries.
				try { streams[streamIndex].close(); } catch(Exception e) { }
				streams[streamIndex] = null;
				owners[streamIndex] = -1;
				successful = false;
			}
		}
		
		return successful;
	}
	
	/**
	 * A resource page reuses the slot it already owns; otherwise the first free slot is taken, or
	 * the last slot when none is free, and its stream is closed and replaced. Returns -2 when the
	 * page can't be opened. For a resource stream that supports mark, one byte is read and reset
	 * to learn whether rewinding works, then the stream is reopened so it starts at the page
	 * start.
	 */
	public int findStreamSlot(byte pageIndex, short entryIndex) throws IOException
	{
		int slotIndex = -1;
		int index;
		
		if(names[pageIndex] != null)
		{
			//check if page is already opened
			for(index = 0; index < slotCount; index++)
			{
				if(owners[index] == pageIndex)
				{
					slotIndex = index;
					break;
				}
			}
		}
		
		//need to allocate a free slot
		if(slotIndex == -1) 
		{
			for(index = 0; index < slotCount; index++)
			{
				if(owners[index] == -1)
				{
					slotIndex = index;
					break;
				}
			}
			
			if(slotIndex == -1) //no free slot: reuse the last one
			{
				slotIndex = slotCount - 1; 
				try { streams[slotIndex].close(); } catch(Exception e) { }
			}
						
			streams[slotIndex] = openPageStream(pageIndex, entryIndex);
			if(streams[slotIndex] == null) return -2;
			owners[slotIndex] = pageIndex;

			// RMS streams hold one record and are never rewound, so no mark test is made.
			if(names[pageIndex] == null)
			{
				markable[slotIndex] = false;
				return slotIndex;
			}
			
			//determine if the page can be marked
			if(streams[slotIndex].markSupported())
			{
				try
				{
					streams[slotIndex].read();
					streams[slotIndex].reset();
					markable[slotIndex] = true;
				}
				catch(Exception e)
				{
					markable[slotIndex] = false;
				}
				finally
				{
					try
					{
						streams[slotIndex].close();
					}
					catch(IOException e) { }
					streams[slotIndex] = openPageStream(pageIndex, entryIndex);
				}
			}
			else
			{
				markable[slotIndex] = false;
			}
		}
		
		return slotIndex;
	}
	
	/**
	 * For an RMS page the local entry picks a sub-store and a record. In the main store the record
	 * id is local index + 2, since record 1 holds the header; in a sub-store it is local index
	 * minus that sub-store's start, + 1. Example: starts {0, 100} and local 130 open sub-store 1,
	 * record 31. Any failure yields null.
	 */
	private InputStream openPageStream(byte pageIndex, short entryIndex) throws IOException
	{
		InputStream stream = null;
		if(names[pageIndex] == null) //pages in a RMS
		{
			try
			{
				//subtract the first entry index of the page to get the local entry index
				GameObject.splitInt(pageRanges[pageIndex], rangeBuffer, 0);
				entryIndex -= rangeBuffer[0];
				
				byte subIndex = findSubPageIndex(pageIndex, entryIndex);		
				
				StringBuffer recordStoreName = getPageStoreName(pageIndex);
				if(subIndex > 0)
				{
					recordStoreName.append('.');
					recordStoreName.append(subIndex);				
				}
				
				RecordStore store = null;		
				try
				{			
					store = RecordStore.openRecordStore(recordStoreName.toString(), false);
					short recordIndex;
					byte recordOffset;
					if(subIndex == 0)
					{
						recordIndex = entryIndex;
						recordOffset = 2;
					}
					else
					{
						recordIndex = (short)(entryIndex - subPageStarts[pageIndex][subIndex]);
						recordOffset = 1;
					}
					byte[] data = store.getRecord((short)(recordIndex + recordOffset));
					stream = new ByteArrayInputStream(data);
				}
				finally
				{
					if(store != null)
					{
						try { store.closeRecordStore(); } catch(Exception e) { }
					}
				}
			}
			catch(Exception e)
			{
				stream = null;
			}
		}
		else //pages are in as embedded resources
		{
			stream = getResourceStream(names[pageIndex]);
		}
		return stream;
	}
	
	public InputStream getResourceStream(String name) throws IOException
	{	
		return getClass().getResourceAsStream(name);
	}
	
	/**
	 * Returns the cached decoded size, or reads the entry's header once and caches the result.
	 * Returns 0 on any failure, including an entry that lies in no page.
	 */
	public int getDecodedSize(short entryIndex)
	{
		int result = 0;
		byte pageIndex = findPage(entryIndex);
		try
		{
			//local index			
			GameObject.splitInt(pageRanges[pageIndex], rangeBuffer, 0);
			entryIndex -= rangeBuffer[0];	
					
			int width = 0;
					
			if((width = decodedSizes[pageIndex][entryIndex]) != -1)
			{
				return width;				
			}		
			
			int streamIndex;
			// prepareStream takes the global index, so the page start is added back.
			if((streamIndex = prepareStream(pageIndex, (short)(entryIndex + rangeBuffer[0]))) < 0)
			{
				return 0;
			}
								
			if(offsets[pageIndex] != null) 
			{
				streams[streamIndex].skip(offsets[pageIndex][entryIndex]);
			}
			
			new DataInputStream(streams[streamIndex]).readFully(header);		
			if((width = GameObject.combineBytes(header[0], header[1])) == 0)
			{
				//uncompressed: the stored size
				width = sizes[pageIndex][entryIndex];
			}
			
			decodedSizes[pageIndex][entryIndex] = width;						
			
			return width;
		}
		catch(Exception ex) 
		{
			
		}
		return result;
	}
	
	/**
	 * Linear scan returning the first page whose inclusive range holds the entry, or -1. A cleared
	 * page's range 1..0 matches nothing.
	 */
	public byte findPage(short entryIndex)
	{		
		int pageCount = pageRanges.length;
		short[] ranges = new short[2];
		for(byte pageIndex = 0; pageIndex < pageCount; pageIndex++)
		{
			GameObject.splitInt(pageRanges[pageIndex], ranges, 0);
			if(entryIndex >= ranges[0] && entryIndex <= ranges[1])
			{
				return pageIndex;
			}
		}		
		return -1;
	}
	
	/**
	 * Closes every open slot and drops the page tables, so allocate must run again before any page
	 * is used.
	 */
	public void close()
	{
		for(int index = 0; index < slotCount; index++)
		{
			if(streams[index] != null)
			{
				try 
				{
					streams[index].close(); 
				} 
				catch(Exception e) { }
				streams[index] = null;
				owners[index] = -1;
			}
		}
		
		offsets = null;
		sizes = null;
		names = null;
		pageRanges = null;
		markable = null;
		subPageStarts = null;
	}
	
	/**
	 * The first source byte is the marker, and any other byte is copied as is. A marker followed
	 * by 0 stands for the marker byte itself. Otherwise two varints follow, a run length and a
	 * distance, and length bytes are copied one at a time from distance bytes back, so a distance
	 * shorter than the length repeats a pattern. dest must already have the decoded length.
	 */
	public static final void decompress(byte[] source, byte[] dest)
	{		
	  int length = source.length;

	  if(length < 1) return;

	  int repeaterValue = source[0] & 0xFF;
	  int sourcePointer = 1, destPointer = 0, byteValue = 0;
	  
	  // Example: marker 0xFF and source FF 41 FF 03 01 give one 0x41, then three copies from 1
	  // back, so four 0x41 bytes.
	  do 
	  {
	    if((byteValue = source[sourcePointer++] & 0xFF) == repeaterValue)
	    {
	      if(source[sourcePointer] == 0)
	      {
	    	//escaped repeater value
	    	dest[destPointer++] = (byte)byteValue;
	        sourcePointer++;
	      }
	      else 
	      {      	
	    	sourcePointer += readVarInt(runLength, source, sourcePointer);
	    	sourcePointer += readVarInt(runDistance, source, sourcePointer);	    	
	        for(int index = 0; index < runLength[0]; index++)
	        {
	        	dest[destPointer] = dest[destPointer - runDistance[0]];
	        	destPointer++;
	        }
	      }
	    }
	    else
	    {
	      dest[destPointer++] = (byte)byteValue;
	    }
	  }  
	  while(sourcePointer < length);
	}
	
	/**
	 * Reads a big-endian varint of 7-bit groups, where a set high bit means another byte follows.
	 * It stores the value in out[0] and returns the number of bytes used; 81 00 gives 128 in 2
	 * bytes.
	 */
	private static final int readVarInt(int[] out, byte[] data, int offset)
	{  
	  int value = 0;
	  int byteCount = 0;
	  byte currentByte;
	  do 
	  {
	    currentByte = data[offset++];
	    value = (value << 7) | (currentByte & 0x7F);
	    byteCount++;
	  }  
	  while ((currentByte & 0x80) != 0);

	  out[0] = value;
	  
	  return byteCount;
	}
	
	/**
	 * Writes the two shorts from GameObject.splitInt at offset and offset + 2, using scratch
	 * instead of allocating.
	 */
	public static final void writeInt(int value, byte[] target, int offset, short[] scratch)
	{
		GameObject.splitInt(value, scratch, 0);
		GameObject.writeShort(scratch[0], target, offset);
		GameObject.writeShort(scratch[1], target, offset + 2);
	}
	
	/**
	 * Returns a buffer so openPageStream can append a sub-store suffix; a store named levels gives
	 * levels.3 for page 3.
	 */
	public StringBuffer getPageStoreName(byte pageIndex)
	{
		StringBuffer result = new StringBuffer(storeName);
		result.append('.');
		result.append(pageIndex);
		return result;
	}

	/**
	 * Scans the sub-store starts from the last down to element 1 and returns the first whose start
	 * is at most the entry. It returns 0 when none is, or when fewer than two starts exist.
	 * Example: starts {0, 100, 200} and entry 150 give 1.
	 */
	public byte findSubPageIndex(byte pageIndex, short entryIndex) 
	{
		byte subIndex = 0;
		int index = (subPageStarts[pageIndex] != null) ? subPageStarts[pageIndex].length : 0;
		if(index > 1)
		{
			while((subIndex = (byte)(--index)) > 0 && subPageStarts[pageIndex][subIndex] > entryIndex) ;
		}			
		return subIndex;
	}
}
