package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * An object identified by a type that can be created from its type and read from a data stream.
 */
public abstract class GameObject {
    /** the path of the resource that maps type identifiers to class names **/
    private static String propertiesPath = "/com/unkasoft/j2me/games/ui/gameobjects.properties";
    /** the identifier of this object **/
    private short id = 0;
    /** a mapping of the type identifiers to the class names found in the properties file */
    public static Hashtable registry = null;
    /** What kind of GameObject is this? **/
    public byte type = 0;
    /** What spot does this object take in the world? **/
    public short[] position = new short[2];
    /** Two values used as the drawing offset of the object. **/
    public short[] size = new short[2];
    /** The behavior that reads the state of this object and handles its events. */
    public Node behavior;
    /** The object this one is related with **/
    public Object owner;

    /**
     * Creates a GameObject, resetting its state and creating its behavior.
    **/
    public GameObject() {
        // These overridable calls run before any subclass field initializer. Overrides see
        // subclass fields at default values, and later initializers can overwrite what the
        // overrides set.
        this.reset();
		createBehavior();
    }

    /**
     * Puts all the internal state of the object to a well-known nominal state.
     */
    public void reset() {
		// Only owner is cleared; position, size, type and id keep their values.
		this.owner = null;
	}

    /**
     * Creates the behavior of the object.
     * @return The new behavior.
	**/
    public Node createBehavior() {
        behavior = new LayerReader((byte) 9, null, this);
        return this.behavior;
    }

	/**
	 * Releases the behavior of the object.
	**/
	public void releaseBehavior() {
		// behavior is set to null next, so a second call without createBehavior throws
		// NullPointerException.
		behavior.release();
		behavior = null;
	}

    /**
     * Creates a new instance using the specified code as its type.
     * @return The new instance, or <code>null</code> if the object is unable to create it.
    **/
    public static Object createInstance(Byte objectType) {
        Object result = null;
        // The registry loads on first use. If loading fails, null is returned and the next call
        // tries again.
        if (registry == null) {
            if (!loadRegistry()) {
                return null;
            }
        }
        // Keys are Byte objects, so a new Byte with the same value finds the entry through equals
        // and hashCode.
        String className = (String) registry.get(objectType);
        if (className != null) {
            try {
                Class theClass = Class.forName(className);
                if (theClass != null) {
                    // The class needs an accessible no-argument constructor. Any Exception thrown
                    // while looking up or constructing it gives null.
                    result = theClass.newInstance();
                }
            }
            catch (Exception ex) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Reads an object from a data stream.
     * @param input The source data stream containing the object.
     * @return The new instance with its state already read from the source stream, or null if it has not been possible to create the object.
    **/
    public static GameObject readObject(InputStream input) throws IOException {
        GameObject result = null;
        // The type of the game object at the head of the stream selects the class to create.
		Byte objectType = readTypeId(input);
        // The cast in createObjectOfType throws ClassCastException for a registered class that is
        // not a GameObject; it does not return null.
        result = createObjectOfType(objectType);
        if (result != null) {
	        // The wrapper reads the same stream, which is already past the type byte.
	        DataInputStream dataInput = new DataInputStream(input);
					result.readState(dataInput);
        }
        return result;
    }

    /**
     * Creates a new instance of the specified type.
     * @param objectType The type of the object to create.
     * @return The new instance, or <code>null</code> if it could not be created.
    **/
    public static GameObject createObjectOfType(Byte objectType) {
        return (GameObject) createInstance(objectType);
    }

    /**
     * Reads the type identifier of an object from a stream.
     * @param input The source stream.
     * @return The type identifier read.
    **/
    public static final Byte readTypeId(InputStream input) throws IOException {
        // Values above 127 become negative. At end of stream read returns -1, which gives the same
        // Byte as a stored 0xFF.
        return new Byte((byte) input.read());
    }

    /**
     * Sets the identifier of the object.
     * @param id The new identifier for this object.
    **/
    public void setId(short id) {
        this.id = id;
    }

    /**
     * Obtains the identifier of the object.
     * @return The identifier of this object.
    **/
    public short getId() {
        return this.id;
    }

    /**
     * Reads the internal state of the object from a data stream.
     * @param input The source data stream containing the state.
    **/
    public void readState(DataInputStream input) throws IOException {
		// The type header has already been read by readObject.
        behavior.readFrom(input);
    }

    /**
     * Disposes the object, by releasing all the resources held by it.
    **/
	abstract public void dispose();

    /**
     * Passes an event to the behavior of the object; the second pass is only made if the first one succeeds.
     * @param callback The event to handle.
     * @return <i>true</i> if both passes succeeded.
    **/
    public boolean link(Callback callback) {
		boolean result;
		result = behavior.apply(callback);
		if (result) {
			result = behavior.applyAll(callback);
		}
		return result;
	}

    /**
     * Sets the path of the Game Objects properties file and reloads the registry when it changes.
     * @param path The path where the properties file is found.
     * @throws IOException Something wrong happened trying to actually read the properties.
    **/
    public static void setPropertiesPath(String path) throws IOException {
    	if (!propertiesPath.equals(path)) {
			propertiesPath = path;
			GameObject.registry = null;
			// The result is ignored. On failure the registry stays null and createInstance retries
			// on its next call.
			loadRegistry();
    	}
    }

    /**
     * Returns the path of the Game Objects properties file.
     * @return The Game Objects properties file path used to read the properties.
    **/
    public static String getPropertiesPath() {
		return propertiesPath;
    }

    /**
     * Loads the registry with all the available GameObject types by reading the
     * Game Objects properties file.
     * @return <code>true</code> if the load process was successful, in which case the registry attribute will be
     *		   non null, or <code>false</code> if the file could not be read.
    **/
    public static final synchronized boolean loadRegistry() {
		boolean result = true;
		ShortKeyTable properties = new ShortKeyTable(false, false);
		try {
			// The path starts with '/', so it is absolute, and the class only selects which loader
			// finds it.
			InputStream resource = properties.getClass().getResourceAsStream(GameObject.propertiesPath);
			// A missing resource gives a null stream; it fails the load like a read error.
			if (resource == null) {
				throw new IOException(GameObject.propertiesPath);
			}
			try {
				properties = GameObject.parseProperties(resource);
			} finally {
				resource.close();
			}
			GameObject.registry = new Hashtable();
			short[] ids = properties.keys;
    		int count = properties.size;

    		for (int i=0; i<count; i++) {
    		    // Keys are narrowed to a byte, so values outside -128..127 wrap. For example 300
    		    // becomes 44 and collides with a key of 44.
    		    Byte k = new Byte((byte)ids[i]);
    		    String s = properties.getObject(ids[i]).toString();
				GameObject.registry.put(k, s);
    		}
		}
		catch (IOException e) {
			GameObject.registry = null;
			result = false;
		}
		finally {
			// The parsed table is cleared even on failure. The registry keeps its own keys and
			// value strings.
			properties.clear();
		}
		return result;
	}

    /**
     * Parses a stream of <i>key=value;</i> pairs, where keys are short numbers. Line breaks are ignored.
     * @param resource The stream to parse.
     * @return A table with the key/value pairs found in the stream.
     * @throws IOException If the stream could not be read.
    **/
	public static final ShortKeyTable parseProperties(InputStream resource) throws IOException {
    	// Example: "5=a.B;\n7=c.D;" gives 5 to "a.B" and 7 to "c.D". Spaces are kept, so "5 =x;"
    	// makes parseShort throw NumberFormatException, which is not an IOException.
    	ShortKeyTable result = new ShortKeyTable(false, true);
    	int readCharacter = 0;
    	char readCh;
    	StringBuffer keyText = new StringBuffer();
    	StringBuffer valueText = new StringBuffer();
    	int flag = 0;
		while (readCharacter != -1) {
			readCharacter = resource.read();
			if (readCharacter != -1) {
		    	readCh = (char) readCharacter;
				if ((readCh != '\n') && (readCh != '\r')) {
					// Parse key.
					if (flag == 0) {
						// Only the first '=' of a pair splits it; any later '=' becomes part of
						// the value.
						if (readCh == '=') {
							flag = 1;
						} else {
							keyText.append(readCh);
						}
					} else {
						// Text after the last ';' is never added to the table.
						if (readCh == ';') {
							flag = 0;
							result.addObject(Short.parseShort(keyText.toString()), valueText.toString());
							keyText.delete(0, keyText.length());
							valueText.delete(0, valueText.length());
						} else {
							valueText.append(readCh);
						}
					}
				}
			}
		}
		return result;
	}

    /**
     * Convenient and fast method to write a short into a byte vector at the specified
     * location of the array.
     * It assumes that the vector has enough space at the specified position to allow the
     * writing of the 2 bytes into the indices [idx] and [idx + 1].
     * @param value The value to be written to the array.
     * @param target The array where to write the value.
     * @param idx The location where to actually write the value.
    **/
    public final static void writeShort(short value, byte[] target, int idx) {
        // The value is written big-endian: 0x1234 gives 0x12 then 0x34.
        target[idx] = (byte) (value >>> 8);
        target[idx + 1] = (byte) (value);
    }

    /**
     * Convenient and fast method to obtain a short from a byte vector pointed at the specified
     * place of the array.
     * It assumes that the vector has enough space at the specified position to allow the
     * reading of the 2 bytes into the indices [idx] and [idx + 1].
     * @param source The vector to figure out the short.
     * @param idx The location the information to read can be found in the vector.
     * @return The short value stored at [idx] and [idx + 1].
    **/
    public final static short readShort(byte[] source, int idx) {
        // The masks stop sign extension. Bytes 0xFF and 0x80 give 0xFF80, which is -128 as a
        // short.
        return (short) (((source[idx] & 0xFF) << 8) | (source[idx + 1] & 0xFF));
    }

    /**
     * Obtains an integer whose most significant two bytes are equal to the
     * <i>high</i> parameter and whose less significant two bytes are equal to the
     * <i>low</i> parameter.
     * @param high The first short to combine to form the 4 byte integer.
     * @param low The second short to combine to form the 4 byte integer.
     * @return The combined integer.
    **/
    public final static int combineShorts(short high, short low) {
        // Without the mask a negative low would fill the high half. High 1 and low -1 give
        // 0x0001FFFF, which is 131071.
        return (((high & 0x0000FFFF) << 16) | (low & 0x0000FFFF));
    }

    /**
     * Obtains two short values, the high and the low half of an integer.
     * @param source The integer from which the components are to be obtained.
     * @param target The vector where the results will be placed.
     * @param idx The location to start writing the results on the vector. Two shorts are overwritten at locations [idx] and [idx + 1].
    **/
    public final static void splitInt(int source, short[] target, int idx) {
        // This is the inverse of combineShorts. The unsigned shift leaves the high half intact
        // before narrowing.
        target[idx] = (short) (source >>> 16);
        target[idx + 1] = (short) (source);
    }

    /**
     * Obtain the unsigned value of a byte.
     * @param value The value to make unsigned.
     * @return The unsigned value of the input byte.
    **/
    public final static int unsignedByte(byte value) {
        // Example: -1 gives 255.
        return (value & 0xff);
    }

    /**
     * Obtain the unsigned value of a short.
     * @param value The value to make unsigned.
     * @return The unsigned value of the input short.
    **/
    public final static int unsignedShort(short value) {
        return (value & 0xffff);
    }

    /**
     * Obtains a short whose most significant byte is equal to the <i>high</i>
     * parameter and whose less significant byte is equal to the <i>low</i>
     * parameter.
     * @param high The first byte to combine to form the<BR>
     *              short.
     * @param low The second byte to combine to form the<BR>
     *              short.
     * @return The combined short.
    **/
    public final static short combineBytes(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    /**
     * Sorts an array of short keys accompanied of possibly an array of values
     * corresponding to each one of the keys, by insertion. Both arrays are
     * ordered using the key array as reference, from lower to larger values.
     * The keys from index <i>first</i> up to, but not including, <i>last</i>
     * are inserted into the preceding part of the array.
     * @param keys The array to be used as reference for the sorting process.
     * @param values The values moved along with the keys, or <code>null</code>.
     * @param first The index of the first key to insert.
     * @param last The index after the last key to insert.
    **/
    public final static void sortWithValues(short keys[], short values[], int first, int last) {
        int i, k;
        short key;
        short value = 0;
        for (k = first; k < last; k++) {
            key = keys[k];
            if (values != null) {
                value = values[k];
            }
            i = k;
            // keys[0..k-1] must already be sorted; first 1 and last length sort the whole array.
            // The strict comparison keeps equal keys in their original order.
            while ((i > 0) && (keys[i - 1] > key)) {
                keys[i] = keys[i - 1];
                if (values != null) {
                    values[i] = values[i - 1];
                }
                i--;
            }
            keys[i] = key;
            if (values != null) {
                values[i] = value;
            }
        }
    }
}
