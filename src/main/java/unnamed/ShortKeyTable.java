package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShortKeyTable {
    /**
     * grow adds this many slots. It must be at least 1, or inserting into a full table throws
     * ArrayIndexOutOfBoundsException.
     */
    public int growth = DEFAULT_GROWTH;
    public int size = 0;
    public boolean allowDuplicates = false;
    /**
     * addValueAt enlarges a value array by this many slots per append. With 1, each array's length
     * equals its value count.
     */
    private int defaultSlots = DEFAULT_SLOT_NUM;
    /**
     * keys[0..size) stays in ascending order so binarySearch works. values and objects are
     * parallel arrays sharing each key's index, and slots from size up to keys.length hold
     * Short.MIN_VALUE.
     */
    public short[] keys = null;
    public short[][] values = null;
    public Object[] objects = null;
    /**
     * Scratch output of binarySearch. Every search overwrites it, so read it straight after the
     * call, before any other method of this table runs.
     */
    public int[] lookupResult = new int[2];
    
    public static final int DEFAULT_GROWTH = 5;
    public static final int DEFAULT_SLOT_NUM = 1;
    
    public ShortKeyTable() {
        this(DEFAULT_SLOT_NUM, DEFAULT_GROWTH, true, true);
    }
    public ShortKeyTable(boolean useValues, boolean useObjects) {
        this(DEFAULT_SLOT_NUM, DEFAULT_GROWTH, useValues, useObjects);
    }
    public ShortKeyTable(int initialSize, boolean useValues, boolean useObjects) {
        this(initialSize, DEFAULT_GROWTH, useValues, useObjects);
    }
    
    public ShortKeyTable(int initialSize, int growthRate, boolean useValues, boolean useObjects) {
        growth = growthRate;
        // Ensure minimum size is 1
        initialSize = initialSize > 0 ? initialSize : 1;
        if(useValues) {
            values = new short[initialSize][];
        }
        if(useObjects) {
            objects = new Object[initialSize];
        }
        // fillRange's end is inclusive, hence initialSize - 1. For example, initialSize 3 marks
        // slots 0 to 2 as unused.
        keys = new short[initialSize];
        // Initialize the array to Short.MIN_VALUE values
        fillRange(keys, Short.MIN_VALUE, 0, initialSize - 1);
    }
    
    // If there is a value associated with this key, add it.
    // Otherwise just return the index
    public final int addShort(short key, short value) {
        // Short.MIN_VALUE means key only: the key is inserted but no value is appended. The
        // returned index moves when keys are later inserted or removed before it.
        int index = indexOfKey(key);
        if(value != Short.MIN_VALUE) {
            addValueAt(index, value);
        }
        return index;
    }
    
    /**
     * Needs the table built with useValues. data is copied, never stored itself. Without
     * allowDuplicates, data is appended only if it is not already a contiguous run: {1,2,3} plus
     * {2,3} stays the same, while {1,2,3} plus {3,1} becomes {1,2,3,3,1}. An empty data array
     * matches at 0, so it never extends an existing array.
     */
    public final int addShorts(short key, short[] data) {
        int index = -1;
        boolean inserted = false, replaced = false;
        short[] currentData = null;
        binarySearch(keys, size, key, lookupResult);
        if(lookupResult[0] == 0) {
            index = lookupResult[1];
        }
        if(index == -1) {
            index = indexOfKey(key);
            inserted = true;
        }
        if(index != -1) {
            // Next, get the existing array, if it exists
            currentData = values[index];
            int len = data.length;
            short[] newArray = null;
            if(currentData == null) {
                // If the current array doesn't exist, just use a copy of this one
                newArray = new short[len];
                System.arraycopy(data, 0, newArray, 0, len);
                replaced = true;
            } else if(allowDuplicates || indexOfSequence(currentData, data) == -1) {
                // Otherwise, if addition of duplicates is no concern, or there is no duplicate sequence
                // in the array:
                int oldSize = currentData.length;
                newArray = new short[(oldSize) + len];
                System.arraycopy(currentData, 0, newArray, 0, oldSize);
                System.arraycopy(data, 0, newArray, oldSize, len);
                replaced = true;
            }
            if(replaced) {
                values[index] = newArray;
            } else if(inserted) {
                // Nothing was stored, so remove the key inserted above
                removeKey(key);
            }
        }
        // The index is returned even when nothing was appended.
        return index;
    }
    
    /**
     * Gets the index of the table for the key. If not found, a new one is inserted.
     *
     * @param key The key to search for/insert
     * @param o   The object to add
     * @return The index pointing to the object. -1 if never found, or never inserted.
     */
    public final int addObject(short key, Object o) {
        int index = indexOfKey(key);
        setObjectAt(index, o);
        return index;
    }
    
    /**
     * Returns the key's index, inserting it with empty values and object slots if it is absent.
     */
    private final int indexOfKey(short key) {
        // First perform search:
        binarySearch(keys, size, key, lookupResult);
        int index = -1;
        switch (lookupResult[0]) {
            case -1:
                // Not Found
                // Then we insert the key
                // The index is used directly.
                index = insertKeyAt(key, lookupResult[1]);
                break;
            case 0:
                // Found
                // Use pointer directly
                index = lookupResult[1];
                break;
        }
        return index;
    }
    
    /**
     * Only missing keys are inserted, each with a null value array and object. Null input does
     * nothing.
     */
    public final void addKeys(short[] subKeys) {
        if(subKeys != null) {
            for(int i = 0, len = subKeys.length; i < len; ++i) {
                // First perform search:
                binarySearch(keys, size, subKeys[i], lookupResult);
                switch (lookupResult[0]) {
                    case -1:
                        // Not Found
                        // Then we insert the key
                        insertKeyAt(subKeys[i], lookupResult[1]);
                        break;
                }
            }
        }
    }
    
    private final void setObjectAt(int index, Object o) {
        if(index != -1) {
            objects[index] = o;
        }
    }
    
    /**
     * Appends a value to the specified index, expanding the length of the array by defaultSlots if necessary.
     */
    private final void addValueAt(int index, short value) {
        // Each append copies the whole array, so adding n values to one key costs O(n^2) element
        // copies. Without allowDuplicates, a value already present is dropped silently.
        short[] valueArray = null;
        int len;
        // If the index is valid
        if(index != -1) {
            // Do we have an array of shorts here already?
            valueArray = values[index];
            if(valueArray != null) {
                // Yes we do, get its size
                len = valueArray.length;
                if(!allowDuplicates) {
                    // Yes we are enforcing uniqueness, perform a quick linear search
                    for(int i = 0; i < len; ++i) {
                        // If we have a match
                        if(valueArray[i] == value) {
                            // Stop checking
                            return;
                        }
                    }
                }
                // Not checking, or no match found,
                // expand the array by the default slot quantity
                valueArray = new short[len + defaultSlots];
                // Then copy over the original elements
                System.arraycopy(values[index], 0, valueArray, 0, values[index].length);
            } else {
                // No array? create one.
                valueArray = new short[defaultSlots];
            }
            // Assign the last element to be the value
            values[index] = valueArray;
            valueArray[valueArray.length - 1] = value;
        }
    }
    
    // Inserts the key at the index, shifting all related lists along with the keys.
    private final int insertKeyAt(short key, int index) {
        // grow runs only when every slot is used. The shift below needs one spare slot past size.
        int oldSize = keys.length;
        // If our list is full
        if(oldSize == size) {
            // Grow the entire list
            grow();
        }
        // Now then, make space for a new value at this specified index
        // The key and value indexes are the same.
        System.arraycopy(keys, index, keys, index + 1, size - index);
        if(values != null) {
            // arraycopy leaves the old reference at index as well as at index + 1, so the slot is
            // cleared to keep the new key from sharing it.
            System.arraycopy(values, index, values, index + 1, size - index);
            // Make sure this space is empty
            values[index] = null;
        }
        if(objects != null) {
            System.arraycopy(objects, index, objects, index + 1, size - index);
            objects[index] = null;
        }
        keys[index] = key;
        ++size;
        return index;
    }
    
    private final void grow() {
        // A full table with size 1 and growth 5 gets 6 slots. The new tail of keys is marked
        // Short.MIN_VALUE, and new values and objects slots start null.
        int newSize = size + growth;
        // Resize array
        short[] newArray = new short[newSize];
        System.arraycopy(keys, 0, newArray, 0, size);
        keys = newArray;
        
        // fill the rest
        fillRange(keys, Short.MIN_VALUE, size, newSize - 1);
        
        if(values != null) {
            short[][] newValues = new short[newSize][];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        if(objects != null) {
            Object[] newObjects = new Object[newSize];
            System.arraycopy(objects, 0, newObjects, 0, size);
            objects = newObjects;
        }
    }
    
    /**
     * Returns the stored array itself, so changes by the caller change the table. Returns null
     * when the key is absent or has no values.
     */
    public final short[] getValues(short key) {
        short[] result = null;
        // First perform search:
        binarySearch(keys, size, key, lookupResult);
        switch (lookupResult[0]) {
            case -1:
                // Not Found
                break;
            case 0:
                // Found
                result = this.values[lookupResult[1]];
                break;
        }
        return result;
    }
    
    public final boolean containsKey(short key) {
        // First perform search:
        binarySearch(keys, size, key, lookupResult);
        switch (lookupResult[0]) {
            case -1:
                // Not Found
                return false;
            case 0:
                break;
            // Found
        }
        return true;
    }
    
    public final Object getObject(short key) {
        int index = -1;
        Object o = null;
        // Perform a search
        binarySearch(keys, size, key, lookupResult);
        // If it's found
        if(lookupResult[0] == 0) {
            // Then get the object
            index = lookupResult[1];
        }
        // Validate the object
        if(index != -1) {
            o = objects[index];
        }
        return o;
    }
    
    /**
     * Returns the index the key had, or -1 if it is absent. Later keys move down by one.
     */
    public final int removeKey(short key) {
        binarySearch(keys, size, key, lookupResult);
        int index = -1;
        if(lookupResult[0] == 0) {
            index = lookupResult[1];
        }
        removeAt(index);
        return index;
    }
    
    /**
     * Removes only the first occurrence of value. When it was the key's last value, the whole key
     * goes unless an object is still held there, in which case only the value array is cleared.
     * Returns the key's index, or -1 if the key or value is missing.
     */
    public final int removeValue(short key, short value) {
        int index = -1, removedIndex = -1;
        short[] vals;
        int len;
        binarySearch(keys, size, key, lookupResult);
        if(lookupResult[0] == 0) {
            index = lookupResult[1];
        }
        if(index != -1 && values[index] != null) {
            vals = values[index];
            len = vals.length;
            for(int i = 0; i < len; ++i) {
                if(vals[i] == value) {
                    removedIndex = index;
                    if(len == 1) {
                        // Just get rid of this array
                        if(objects == null || objects[index] == null) {
                            removeAt(index);
                        } else {
                            values[index] = null;
                        }
                    } else {
                        // Create room for one less value
                        short newValues[] = new short[len - 1];
                        if(i == 0) {
                            // Remove at start
                            System.arraycopy(vals, 1, newValues, 0, newValues.length);
                        } else {
                            if(i == newValues.length) {
                                // Remove at end
                                System.arraycopy(vals, 0, newValues, 0, newValues.length);
                            } else {
                                // Remove from middle
                                System.arraycopy(vals, 0, newValues, 0, i);
                                // For {4,5,6} with i = 1, this copies 4 and then 6, giving {4,6}.
                                System.arraycopy(vals, i + 1, newValues, i, newValues.length - i);
                            }
                        }
                        values[index] = newValues;
                    }
                    return removedIndex;
                }
            }
        }
        return removedIndex;
    }
    
    /**
     * Removes the first contiguous run equal to elements, so {1,2,3,4} minus {2,3} gives {1,4}. An
     * empty elements array matches at 0 and leaves a copy of the same values.
     */
    public final int removeValues(short key, short[] elements) {
        short[] newValues = null;
        int index = -1;
        binarySearch(keys, size, key, lookupResult);
        if(lookupResult[0] == 0) {
            index = lookupResult[1];
        }
        if(index != -1 && values[index] != null) {
            int oldSize = values[index].length,
                removeSize = elements.length,
                start = indexOfSequence(values[index], elements);
            if(start != -1) {
                // If deleting at the start
                if(start == 0) {
                    int newSize = oldSize - removeSize;
                    // If all elements are being deleted, nothing is kept
                    if(newSize != 0) {
                        newValues = new short[newSize];
                        System.arraycopy(values[index], removeSize, newValues, 0, oldSize - removeSize);
                    }
                } else {
                    // If the run ends at the end
                    if(start + removeSize == oldSize) {
                        int newSize = oldSize - removeSize;
                        newValues = new short[newSize];
                        System.arraycopy(values[index], 0, newValues, 0, start);
                    } else {
                        int newSize = oldSize - removeSize;
                        newValues = new short[newSize];
                        System.arraycopy(values[index], 0, newValues, 0, start);
                        System.arraycopy(values[index], start + removeSize, newValues, start, oldSize - (start + removeSize));
                    }
                }
                if(newValues != null) {
                    values[index] = newValues;
                } else {
                    if(objects == null || objects[index] == null) {
                        removeKey(key);
                    } else {
                        values[index] = null;
                    }
                }
            }
        }
        return index;
    }
    
    
    /**
     * Needs useObjects. The key is dropped only when no value array is left at it.
     */
    public final int removeObject(short key) {
        binarySearch(keys, size, key, lookupResult);
        int index = -1;
        if(lookupResult[0] == 0) {
            index = lookupResult[1];
        }
        if(index != -1) {
            objects[index] = null;
            // If we have no values here
            if(values == null || values[index] == null) {
                // We can remove the key
                removeKey(key);
            }
        }
        return index;
    }
    
    /**
     * Matches by equals and returns the last matching index, or -1. A key is dropped only when it
     * has no values.
     */
    public final int removeByObject(Object o) {
        int index = -1;
        for(int i = 0; i < size; ++i) {
            if(objects[i] != null && objects[i].equals(o)) {
                index = i;
                objects[index] = null;
                // If we have no values here
                if(values == null || values[index] == null) {
                    // We can remove the key
                    removeAt(index);
                    // The next entry has moved into slot i, so slot i is checked again.
                    --i;
                }
            }
        }
        return index;
    }
    
    // Iterates through the keys to find the value, then removes it from all keys.
    // This method is not efficient, and could in fact leave stale keys around
    // for users to process. If the keys must be cleared right away, removeValueFromAll should
    // not be used, and removeValues should be attempted, by providing a valid key to remove
    // the value from.
    public final int removeValueFromAll(short value) {
        // Returns how many keys held value before removal.
        short[] keysWithValue = keysWithValue(value);
        int len = keysWithValue == null ? 0 : keysWithValue.length;
        for(int i = 0; i < len; ++i) {
            removeValue(keysWithValue[i], value);
        }
        return len;
    }
    
    // Removes the elements at this specified index.
    // If this index has an object, that object is de-referenced.
    // If this index has an array, the array is de-referenced.
    private final void removeAt(int index) {
        // index must be below size. -1 is ignored so callers can pass a failed search result
        // directly.
        if(index != -1) {
            if(values != null) {
                values[index] = null;
            }
            if(objects != null) {
                objects[index] = null;
            }
            // The offset between the index and the end of array
            // less 1, because we remove or add an element here
            int offset = (size - index) - 1;
            // The absolute position of the end
            int end = size - 1;
            
            // Shift the keys
            for(int i = index; i < index + offset; ++i) {
                keys[i] = keys[i + 1];
            }
            // The vacated last slot goes back to Short.MIN_VALUE, which marks unused slots past
            // the end of the keys.
            keys[end] = Short.MIN_VALUE;
            
            // Shift the values
            if(values != null) {
                for(int i = index; i < index + offset; ++i) {
                    values[i] = values[i + 1];
                }
            }
            
            // Shift the objects
            if(objects != null) {
                for(int i = index; i < index + offset; ++i) {
                    objects[i] = objects[i + 1];
                }
            }
            
            // Then clear the values at the end
            if(values != null) {
                values[end] = null;
            }
            if(objects != null) {
                objects[end] = null;
            }
            
            --size;
        }
    }
    
    /**
     * Returns array of keys whose entries associate with the argued value.
     * @param value The value to compare against all keys
     * @return An array of all keys with this value. Returns null if none.
     */
    public final short[] keysWithValue(short value) {
        // Scans the capacity of values but stops at size, since a real key may also be
        // Short.MIN_VALUE. Two passes size the result exactly. Needs useValues.
        short[] relevantKeys = null;
        int memSize = values.length;
        int key = Short.MIN_VALUE;
        int tally = 0;
        short[] vals;
        // FIRST COUNT MATCHES
        for(int i = 0; i < memSize; ++i) {
            key = keys[i];
            // Done, leave the loop in a safe value state
            if(i >= size) {
                break;
            }
            vals = values[i];
            if(vals != null) {
                // Perform comparison
                for(int j = 0; j < vals.length; ++j) {
                    // if a value matches the target
                    if (vals[j] == value) {
                        // Count the current key
                        ++tally;
                        break;
                    }
                }
            }
        }
        if(tally > 0) {
            // Create an array to fill out
            relevantKeys = new short[tally];
            int n = 0;
            // SECOND ITERATE THROUGH KEYS
            for(int i = 0; i < memSize; ++i) {
                key = keys[i];
                // Skip empty slots
                if(i >= size) {
                    continue;
                }
                vals = values[i];
                if(vals != null) {
                    // Perform comparison
                    for(int j = 0; j < vals.length; ++j) {
                        // if a value matches the target
                        if (vals[j] == value) {
                            // Add the current key to the list
                            relevantKeys[n++] = keys[i];
                            break;
                        }
                    }
                }
            }
        }
        return relevantKeys;
    }
    
    // Frees up references to objects and values without exception
    public final int clear() {
        // Capacity is kept. Returns the number of entries removed, which is the old size.
        int count = 0;
        for(int i = 0; i < size; ++i) {
            keys[i] = Short.MIN_VALUE;
            ++count;
        }
        if(values != null) {
            for(int i = 0; i < size; ++i) {
                values[i] = null;
            }
        }
        if(objects != null) {
            for(int i = 0; i < size; ++i) {
                objects[i] = null;
            }
        }
        size = 0;
        return count;
    }
    
    /**
     * the lookupResults array has two values. [0] is found state. -1 for not found, 0 for found.
     * [1] is the pointer.
     * - If a value was found, this value indicates the location of said value.
     * - When no value is found, this returns the position where this value should be inserted.
     *
     * @param array      The keys to perform the search on
     * @param array_size How large this array is considered to be
     * @param key        The key to search for. Is not necessarily present
     * @param results    the array to place results in. Has two indexes.
     */
    public static final void binarySearch(short[] array, int array_size, short key, int[] results) {
        // Only the first array_size entries are searched, so the filler after size is never
        // compared. On a miss, left is the insertion point that keeps the order: {2,5,9} with key
        // 6 gives {-1, 2}, and an empty range gives {-1, 0}.
        int left = 0, mid, right = array_size - 1;
        while (right >= left) {
            // Calculate the middle index
            mid = (left + right) >> 1;
            // IF THE KEY THAT IS BEING SEARCHED FOR and the current value at the middle index are equal...
            if(array[mid] == key) {
                // Then set the found state
                results[0] = 0;
                // The position of the key.
                results[1] = mid;
                return;
            }
            
            // IF THE MIDDLE VALUE is greater than the key being searched for
            // then choose middle - 1 as new upper boundary for search
            if(array[mid] > key) {
                // If greater, the upper boundary moves below mid
                right = mid - 1;
            } else {
                // Otherwise, the lower boundary moves above mid
                left = mid + 1;
            }
        }
        // Not found
        results[0] = -1;
        // Return this pointer to K's next top neighbour
        results[1] = left;
    }
    
    /**
     * end is inclusive. A start greater than end writes nothing.
     */
    public static final void fillRange(short[] arr, short value, int start, int end) {
        for(int i = start; i <= end; ++i) {
            arr[i] = value;
        }
    }
    
    /**
     * Format, big-endian: a short key count, then per key a short key, a short value count and
     * that many shorts. Counts are signed, so a negative count reads nothing. A truncated stream
     * throws EOFException, with earlier entries already added.
     */
    public final void load(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        short keyArraySize = dis.readShort();
        for(short keyIndex = 0; keyIndex < keyArraySize; ++keyIndex) {
            short key = dis.readShort();
            short valueArraySize = dis.readShort();
            for(short valueIndex = 0; valueIndex < valueArraySize; ++valueIndex) {
                // Going through addShort, a value of Short.MIN_VALUE adds only the key, and
                // repeated values are dropped unless allowDuplicates is set.
                addShort(key, dis.readShort());
            }
        }
    }
    
    /**
     * Searches a list of keys for the specified key sequence
     * @param array The array to search from
     * @param sequence The values to search for
     * @return Index of the beginning match, -1 if none found
     */
    public static final int indexOfSequence(short[] array, short[] sequence) {
        // Returns the first match start. An empty sequence matches at 0, and a sequence longer
        // than array gives -1.
        int arrayLength = array.length, sequenceLength = sequence.length, index = -1;
        boolean doesMatch = false;
        for(int arrayIndex = 0; arrayLength - arrayIndex >= sequenceLength; ++arrayIndex) {
            doesMatch = true;
            // Seek the sequence here
            for(int seqIndex = 0; seqIndex < sequenceLength; ++seqIndex) {
                // if array[arrayIndex... doesn't match sequence[seqIndex] , then exit the seek
                if(array[arrayIndex + seqIndex] != sequence[seqIndex]) {
                    doesMatch = false;
                    break;
                }
            }
            // If the arraySequence matches, return the starting index!
            if(doesMatch) {
                index = arrayIndex;
                break;
            }
        }
        return index;
    }
}
