package collections.sparse;

@SuppressWarnings("ALL")
public class IntObjectSparseArray implements Cloneable {
    /**
     * Marker stored in values for a removed slot. get treats it as absent, put may reuse its
     * slot, and gc drops it.
     */
    public static final Object DELETED = new Object();
    /**
     * True while values may hold DELETED markers. size(), keyAt and valueAt compact first, so
     * indices only ever count live entries.
     */
    public boolean garbage = false;

    /**
     * Creates a new SparseArray containing no mappings.
     */
    public IntObjectSparseArray() {
        this(10);
    }

    /**
     * Creates a new SparseArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public IntObjectSparseArray(int initialCapacity) {
        // Capacity 0 shares the empty arrays; the first put or append allocates real arrays.
        if (initialCapacity == 0) {
            keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation composes a string by iterating over its mappings. If
     * this map contains itself as a value, the string "(this Map)"
     * will appear in its place.
     */
    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        // size() above has already compacted, so size counts live entries. The 28 characters per
        // entry is only a starting capacity.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i=0; i<size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * the <code>Object</code> mapped from the specified <code>key</code>, or
     * <code>null</code> if no such mapping has been made.
     */
    public Object get(int key) {
        return get(key, null);
    }

    /**
     * the <code>Object</code> mapped from the specified <code>key</code>, or
     * the specified <code>Object</code> if no such mapping has been made.
     */
    public Object get(int key, Object valueIfKeyNotFound) {
        // Searches only the first size keys, which must be sorted ascending.
        int i = ContainerHelpers.binarySearch(keys, size, key);
        if (i >= 0) {
            Object value = values[i];
            if (value != DELETED) {
                return value;
            }
        }
        return valueIfKeyNotFound;
    }

    /**
     * the key at the given <code>index</code> of the key-value mappings
     * represented by this IntObjectSparseArray.
     */
    public int keyAt(int index) {
        // Compacting first keeps the index consistent with size().
        if (garbage) {
            gc();
        }
        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, Object value) {
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // The search returns ~insertionPoint on a miss; for example, -3 means the key belongs
            // at index 2.
            i = ~i;

            // Reuses a deleted slot at the insertion point without shifting. Order stays sorted
            // because the key lies between keys[i-1] and the old keys[i].
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacts only when the arrays are full, to reclaim deleted slots before growing. The
            // search is repeated because entries shift left.
            if (garbage && size >= keys.length) {
                gc();
                // indices may have moved after compacting
                i = ~ContainerHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = ContainerHelpers.idealIntArraySize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i while keeping keys ascending.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * the number of key-value mappings that this
     * IntObjectSparseArray currently stores.
     */
    public int size() {
        if (garbage) {
            gc();
        }
        return size;
    }

    /**
     * value at the given <code>index</code>.
     */
    public Object valueAt(int index) {
        if (garbage) {
            gc();
        }
        return values[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * appending it at the end when the key is greater than all existing keys,
     * otherwise replacing the previous mapping from the specified key if there
     * was one.
     */
    public void append(int key, Object value) {
        // Appending a key larger than the last one skips the binary search. Any other key goes
        // through put, which handles replacement and ordering.
        if ( (size != 0 && key <= keys[size - 1]) ) {
            put(key, value);
            return;
        }

        if (garbage && size >= keys.length) {
            gc();
        }

        int pos = size;
        if (pos >= keys.length) {
            int n = ContainerHelpers.idealIntArraySize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    /**
     * Removes all key-value mappings from this IntObjectSparseArray.
     */
    public void clear() {
        // Values are nulled to drop references. Keys are left as-is, and both arrays keep their
        // capacity.
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        garbage = false;
    }

    /**
     * Creates and returns a copy of this <code>IntObjectSparseArray</code>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IntObjectSparseArray clone() {
        IntObjectSparseArray clone = null;
        try {
            // The arrays are copied, so structural changes to the clone do not affect this
            // instance, but the value objects themselves are shared.
            clone = (IntObjectSparseArray) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse); // Shall not happen since class IntObjectSparseArray implements Cloneable.
        }

        return clone;
    }

    // Removes the DELETED entries and moves the remaining ones to the front.
    public final void gc() {
        // Copies live entries forward in their original order, so keys stay sorted. Vacated value
        // slots are nulled so they hold no references.
        final int n = size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }

        garbage = false;
        size = o;
    }

    /**
     * Keys are strictly ascending in [0, size). Slots past size are spare capacity.
     */
    public int[] keys;
    public Object[] values;
    public int size;
}
