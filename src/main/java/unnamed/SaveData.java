/*
 * Singleton that opens a paged data store and serves its entries as objects, streams and strings
 * through two id-keyed caches. load reads the install page table through readHeader. loadRecords
 * then restores or creates per-page metadata in a record store named storeName and verifies each
 * page, and load finally reads the state held in entry 1. importData copies one page from a stream
 * into record stores, spilling into suffixed stores when one fills, then marks the page as type 1
 * and rewrites its metadata record. The per-page arrays are parallel and indexed by page number.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveData extends GameObject {
	public static final String EXTENSION = ".bw";

	public static final String INSTALL_PATH = "/install";

	public static short DEFAULT_WIDTH = 16;

	public static short DEFAULT_HEIGHT = 16;

	/**
	 * Set by every constructor call, so a second new SaveData replaces the singleton.
	 */
	public static SaveData instance = null;

	public String name;

	public byte[] rawData;

	public short version;

	public String label;

	public byte[][] blobs = null;

	private ShortKeyTable objectCache;

	private ShortKeyTable stringCache = null;

	public PageStore fileStore;

	public String storeName = null;

	public int[] offsets = null;

	public byte[][] payloads;

	public int[] sizes = null;

	public byte[] types = null;

	public String[] names = null;

	private int[] recordIds = null;

	public short[] startIds = null;

	public SaveData() {
		instance = this;
		objectCache = new ShortKeyTable(false, true);
		stringCache = new ShortKeyTable(false, true);
		setId((short) 1);
	}

	public static SaveData getInstance() {
		return openInstance(null);
	}

	/**
	 * storeName is taken only when the instance is first created, and later calls ignore it.
	 * getInstance creates the instance with a null name, yet readHeader needs a non-null storeName
	 * because openFileStore passes it to the StringBuffer constructor.
	 */
	public static SaveData openInstance(String storeName) {
		if (instance == null) {
			instance = new SaveData();
			instance.storeName = storeName;
		}
		return instance;
	}

	public Node createBehavior() {
		behavior = new LayerReader((byte) 7, super.createBehavior(), this);
		return behavior;
	}

	public void load() throws IOException {
		// The header and metadata are read only on the first call; later calls just reread the
		// state in entry 1.
		if (fileStore == null) {
			readHeader();
			loadRecords(true);
		}
		InputStream stream;
		// the leading byte of the entry is skipped
		(stream = fileStore.getEntryStream((short) 1)).read();
		readState(new DataInputStream(stream));
	}

	public boolean cacheObject(short id, Object data) {
		if (objectCache.addObject(id, data) != -1) {
			return true;
		}
		return false;
	}

	public Object getCached(short id) {
		return objectCache.getObject(id);
	}

	public boolean uncache(short id) {
		if (objectCache.removeKey(id) != -1) {
			return true;
		}
		return false;
	}

	public GameObject loadObject(short index, boolean cache) {
		GameObject obj;
		if ((obj = (GameObject) getCached(index)) == null) {
			try {
				if ((obj = GameObject.readObject(fileStore
						.getEntryStream(index))) != null && cache) {
					if (!cacheObject(index, obj)) {
						obj = null;
					}
				}
			} catch (IOException ex) {
				obj = null;
			}
		}
		return obj;
	}

	/**
	 * With cache set, the whole entry is copied into an array sized by getDecodedSize and cached. A
	 * fresh stream over that copy is returned, and later hits get new streams over the same bytes.
	 * A cached InputStream is handed back as the same object, so it is shared.
	 */
	public InputStream openStream(short id, boolean cache) {
		InputStream stream = null;
		Object obj;
		if ((obj = getCached(id)) == null) {
			try {
				stream = fileStore.getEntryStream(id);
				if (cache) {
					int size = fileStore.getDecodedSize(id);
					byte[] data = new byte[size];
					new DataInputStream(stream).readFully(data);
					Runtime.getRuntime().gc();
					cacheObject(id, data);
					stream = new ByteArrayInputStream(data);
				}
			} catch (IOException ex1) {
				ex1.printStackTrace();
				stream = null;
			}
		} else if (obj instanceof byte[]) {
			byte[] b = (byte[]) obj;
			stream = new ByteArrayInputStream(b);
		} else if (obj instanceof InputStream) {
			stream = (InputStream) obj;
		}
		return stream;
	}

	public int getSize(short index) {
		return fileStore.getDecodedSize(index);
	}

	public boolean readString(short id, boolean cache, 
			StringBuffer buf) {
		String str;
		// Strings preloaded by loadStrings take priority over strings cached one at a time in
		// objectCache.
		if ((str = (String) stringCache.getObject(id)) == null) {
			str = (String) getCached(id);
		}
		boolean status = true;
		// buf is emptied first and readUTF completes before anything is appended, so after an
		// IOException buf stays empty; status is also false when the string was read into buf but
		// could not be cached.
		buf.setLength(0);
		if (str == null) {
			try {
				InputStream stream = fileStore.getEntryStream(id);
				buf.append(new DataInputStream(stream).readUTF());
				if (cache) {
					if (!cacheObject(id, buf.toString())) {
						status = false;
					}
				}
			} catch (IOException ex) {
				status = false;
			}
		} else {
			buf.append(str);
		}
		return status;
	}

	public boolean loadStrings(short startId, short endId) {
		try {
			return fileStore.readStrings(startId, endId, stringCache);
		} catch (IOException ex) {
			return false;
		}
	}

	public int removeString(short id) {
		return stringCache.removeObject(id);
	}

	public int clearStrings() {
		return stringCache.clear();
	}

	/**
	 * Afterwards both caches are null, so the cache and string methods must not be called again;
	 * instance still points at this object.
	 */
	public void dispose() {
		if (objectCache != null) {
			objectCache.clear();
			objectCache = null;
		}
		if (stringCache != null) {
			stringCache.clear();
			stringCache = null;
		}
		if (fileStore != null) {
			fileStore.close();
			fileStore = null;
		}
	}

	public byte readHeader() throws IOException {
		openFileStore();
		InputStream stream;
		if ((stream = fileStore.getResourceStream(INSTALL_PATH)) != null) {
			DataInputStream dataStream = new DataInputStream(stream);
			// Resource layout: a skipped int and a page count byte, then for each page an int
			// offset, a short start id, a length byte followed by that many payload bytes, an int
			// size and a boolean.
			dataStream.readInt();
			byte count = dataStream.readByte();
			allocateArrays(count);
			byte index;
			for (index = 0; index < count; index++) {
				offsets[index] = dataStream.readInt();
				startIds[index] = dataStream.readShort();
				byte length;
				// The length byte is signed, so lengths of 128 to 255 read as negative and leave
				// the payload null.
				if ((length = dataStream.readByte()) > 0) {
					payloads[index] = new byte[length];
					for (byte i = 0; i < length; i++) {
						payloads[index][i] = dataStream.readByte();
					}
				} else {
					payloads[index] = null;
				}
				sizes[index] = dataStream.readInt();
				// true maps to type 0 and false to type 2; a recordId of -1 means no metadata
				// record exists yet for the page.
				types[index] = (byte) (dataStream.readBoolean() ? 0 : 2);
				recordIds[index] = -1;
			}
			return count;
		}
		// Without the resource there is no page table, so the per-page arrays stay null.
		fileStore.allocate((byte) 1);
		return 1;
	}

	private void openFileStore() {
		StringBuffer storePath = new StringBuffer(storeName);
		storePath.append(EXTENSION);
		fileStore = new PageStore(storePath.toString());
	}

	public boolean loadRecords(boolean strict) {
		boolean validated = false;
		int pageCount;
		// With one page or no page table, no metadata store is used; in strict mode, page 0 is
		// opened with storeName over ids 0 to Short.MAX_VALUE.
		if ((pageCount = sizes == null ? 0 : sizes.length) > 1) {
			validated = true;
			RecordStore store = null;
			boolean exists = false;
			try {
				// Opening with create set to false tells a first run
				// (RecordStoreNotFoundException) from a later one; any other failure returns false
				// at once.
				exists = (store = RecordStore.openRecordStore(storeName,
						false)) != null;
			} catch (RecordStoreNotFoundException ex) {
				exists = false;
			} catch (Exception e) {
				validated = false;
			}
			if (!validated) {
				return false;
			}
			try {
				if (!exists) {
					store = RecordStore.openRecordStore(storeName, true);
					for (int i = 0; i < pageCount; i++) {
						switch (types[i]) {
						case 0:
							// A type 0 page is named by its decimal index, so page 3 gets the name
							// 3 and verifyEntries later opens /3.bw.
							names[i] = new Byte((byte) i).toString();
							break;

						case 2:
							names[i] = new String();
						}
						writeRecord((byte) i, store);
					}
				} else {
					RecordEnumeration enumeration = store.enumerateRecords(null,
							null, false);
					while (enumeration.hasNextElement()) {
						// Each record holds a page index byte, a type byte, a type-specific body
						// and the record's own id as a trailing int, in the form writeRecord
						// produces.
						byte[] record = enumeration.nextRecord();
						ByteArrayInputStream byteStream = new ByteArrayInputStream(
								record);
						DataInputStream dataStream = new DataInputStream(
								byteStream);
						byte index = dataStream.readByte();
						types[index] = dataStream.readByte();
						switch (types[index]) {
						case 0:
							names[index] = dataStream.readUTF();
							break;

						case 1:
							byte length;
							if ((length = dataStream.readByte()) > 0) {
								fileStore.subPageStarts[index] = new short[length];
								for (int i2 = 0; i2 < length; i2++) {
									fileStore.subPageStarts[index][i2] = dataStream
											.readShort();
								}
							} else {
								fileStore.subPageStarts[index] = null;
							}
							names[index] = null;
							break;

						case 2:
							names[index] = null;
							dataStream.readUTF();
						}
						recordIds[index] = dataStream.readInt();
					}
				}
				store.closeRecordStore();
				if (strict) {
					validated = verifyEntries();
				}
			} catch (Exception e) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {
				}
				validated = false;
			}
		} else if (strict) {
			try {
				validated = fileStore.openPage((byte) 0, storeName, (short) 0,
						Short.MAX_VALUE);
			} catch (IOException ex1) {
				validated = false;
			}
		}
		return validated;
	}

	private void writeRecord(byte index, RecordStore store) throws Exception {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		dataStream.writeByte(index);
		dataStream.writeByte(types[index]);
		switch (types[index]) {
		case 0:
			dataStream.writeUTF(names[index]);
			break;

		case 1:
			byte length = 0;
			if (fileStore.subPageStarts[index] != null) {
				length = (byte) fileStore.subPageStarts[index].length;
			}
			dataStream.writeByte(length);
			for (int i = 0; i < length; i++) {
				dataStream.writeShort(fileStore.subPageStarts[index][i]);
			}
			break;

		case 2:
			dataStream.writeUTF(new String());
		}
		// The id is known only after addRecord, so a new record is first added without it; then
		// the id is appended and setRecord overwrites the record with the full bytes.
		if (recordIds[index] == -1) {
			recordIds[index] = store.addRecord(byteStream.toByteArray(), 0,
					byteStream.size());
		}
		dataStream.writeInt(recordIds[index]);
		store.setRecord(recordIds[index], byteStream.toByteArray(), 0,
				byteStream.size());
	}

	public boolean verifyEntries() throws IOException {
		byte count = 0;
		int total = startIds.length;
		boolean status = true;
		// Pages are checked in order, and the loop stops at the first failure; type 2 pages are
		// skipped and leave status unchanged.
		while ((status) && (count < total)) {
			short startId = getSegmentBound(count, true);
			short endId = getSegmentBound(count, false);
			boolean result;
			switch (types[count]) {
			case 0:
				StringBuffer pageName = new StringBuffer();
				pageName.append('/');
				pageName.append(names[count]);
				pageName.append(EXTENSION);
				result = fileStore.openPage(count, pageName.toString(),
						startId, endId);
				status = result;
				break;

			case 1:
				result = fileStore.loadRecord(count, startId, endId);
				status = result;
				break;
			}
			count = (byte) (count + 1);
		}
		return status;
	}

	/**
	 * fileStore must already exist. Per-page arrays are allocated for every page table, even one
	 * of a single page.
	 */
	public void allocateArrays(byte size) {
		fileStore.allocate(size);
		if (size > 0) {
			offsets = new int[size];
			startIds = new short[size];
			payloads = new byte[size][];
			sizes = new int[size];
			types = new byte[size];
			recordIds = new int[size];
			names = new String[size];
		}
	}

	public boolean hasData(short objectId) {
		byte index = 0;
		boolean exists = false;
		if ((index = findIndex(objectId)) >= 0) {
			exists = types[index] != 2;
		}
		return exists;
	}

	public byte findIndex(short objectId) {
		if (startIds == null) {
			return -1;
		}
		int size;
		byte index = (byte) ((size = startIds.length) - 1);
		// Scans down from the last page to the first one whose start id is at most objectId. With
		// startIds {0, 100, 250}, id 120 gives 1 and id 300 gives 2, and an id below every start,
		// such as -5, also gives the last page, 2.
		while (objectId < startIds[index]) {
			if((--index) == -1) {
				return (byte) (size - 1);
			}
		}
		return index;
	}

	public int importData(byte pageIndex, InputStream srcStream,
			Callback callback) {
		StringBuffer pageStoreName;
		RecordStore store = null;
		// sizes must already be filled by readHeader, and the metadata store named storeName must
		// exist, since it is reopened later with create set to false.
		try {
			store = RecordStore.openRecordStore((pageStoreName = fileStore
					.getPageStoreName(pageIndex)).toString(), true);
			// Returns -3 when the page's declared size exceeds the free space, -4 when the source
			// ends inside an entry, -1 on other errors, and otherwise the byte total from the page
			// header plus all entries.
			if (sizes[pageIndex] > store.getSizeAvailable()) {
				store.closeRecordStore();
				return -3;
			}
			ShortKeyTable slots = null;
			if (callback != null) {
				callback.setProgress(0);
				callback.setTotal(sizes[pageIndex]);
			}
			DataInputStream dataStream = new DataInputStream(srcStream);
			short startId = getSegmentBound(pageIndex, true);
			short endId = getSegmentBound(pageIndex, false);
			int total = fileStore.readPageHeader(pageIndex, dataStream, startId,
					endId, false);
			fileStore.writePage(pageIndex, store);
			int count = fileStore.offsets[pageIndex].length;
			// largest record size of the page, for the shared read buffer
			int length = 0;
			for (int i = 0; i < count; i++) {
				if (fileStore.sizes[pageIndex][i] > length) {
					length = fileStore.sizes[pageIndex][i];
				}
			}
			byte[] buf = new byte[length + 2];
			byte suffix = 1;
			for (short i = 0; i < count; i++) {
				// Each entry takes its recorded size plus two bytes in the source, read one byte
				// at a time into the shared buffer.
				int entryLength = fileStore.sizes[pageIndex][i] + 2;
				int bytesRead = 0;
				int status = 0;
				while ((status != -1) && (bytesRead < entryLength)) {
					if ((status = srcStream.read()) != -1) {
						buf[(bytesRead++)] = ((byte) status);
					}
				}
				if (bytesRead != entryLength) {
					store.closeRecordStore();
					return -4;
				}
				total += bytesRead;
				if (callback != null) {
					callback.setProgress(total);
				}
				boolean attemptNext;
				// A record that does not fit, by the free-space check or by a
				// RecordStoreFullException, moves this entry and all later ones into a new store
				// named after the page plus .1, .2 and so on.
				if (!(attemptNext = bytesRead > store.getSizeAvailable())) {
					try {
						store.addRecord(buf, 0, bytesRead);
					} catch (RecordStoreFullException ex) {
						attemptNext = true;
					}
				}
				if (attemptNext) {
					// continue in a new record store named after the page plus a suffix
					StringBuffer recordPath;
					(recordPath = new StringBuffer(pageStoreName.toString()))
							.append('.');
					recordPath.append(suffix++);
					try {
						store.closeRecordStore();
					} catch (Exception e) {
					}
					store = RecordStore.openRecordStore(recordPath.toString(),
							true);
					if (slots == null) {
						slots = new ShortKeyTable(false, false);
					}
					slots.addShort(i, Short.MIN_VALUE);
					store.addRecord(buf, 0, bytesRead);
				}
				fileStore.offsets[pageIndex] = null;
			}
			try {
				srcStream.close();
				store.closeRecordStore();
			} catch (Exception e) {
			}
			store = RecordStore.openRecordStore(storeName, false);
			names[pageIndex] = null;
			// The page is now type 1, so verifyEntries loads it from record stores instead of a
			// resource file.
			types[pageIndex] = 1;
			if ((count = slots == null ? 0 : slots.size) > 0) {
				// The first slot holds 0 for the first store, followed by the spill entry indexes
				// kept as slot keys; keys of 40 and 90 give {0, 40, 90}.
				fileStore.subPageStarts[pageIndex] = new short[count + 1];
				fileStore.subPageStarts[pageIndex][0] = 0;
				for (int i = 0; i < count; i++) {
					fileStore.subPageStarts[pageIndex][(i + 1)] = slots.keys[i];
				}
			} else {
				fileStore.subPageStarts[pageIndex] = null;
			}
			writeRecord(pageIndex, store);
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			return total;
		} catch (RecordStoreFullException ex) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			return -3;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return -1;
	}

	/**
	 * A start id of zero or below is returned as is, and a positive one is lowered by one. The end
	 * is the next page's start minus one, or Short.MAX_VALUE for the last page. With startIds {0,
	 * 100, 250}, page 0 spans 0 to 99, page 1 spans 99 to 249 and page 2 spans 249 to 32767.
	 */
	private short getSegmentBound(byte index, boolean start) {
		short result;
		short bound;
		if (start) {
			if ((bound = startIds[index]) <= 0) {
				return bound;
			}
			result = bound;
		} else {
			result = Short.MAX_VALUE;
			if (index >= startIds.length - 1) {
				return result;
			}
			result = startIds[(index + 1)];
		}
		bound = (short) (result - 1);
		return bound;
	}
}
