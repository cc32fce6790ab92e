package calreza;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A memory-sensitive implementation of the <tt>Map</tt> interface.
 * <p>
 *
 * This class provides a solution to the problem of implementing a memory-sensitive cache. It uses {@link SoftReference} objects
 * to implement memory-sensitive hash maps.
 * <p>
 *
 * Entries of a <tt>SoftHashMap</tt> are removed once the Java runtime clears their values to conserve memory.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> implements Serializable {

    // The internal HashMap that will hold the SoftReference.
    private final Map<K, SoftReference<V>> hash = new HashMap<K, SoftReference<V>>();
    /**
     * Maps each reference back to its key, so a reference polled from the queue can find the entry
     * to drop. References compare by identity.
     */
    private final Map<SoftReference<V>, K> reverseLookup = new HashMap<SoftReference<V>, K>();

    // Reference queue for cleared SoftReference objects
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    /**
     * Removes the entries whose values have been garbage collected.
     */
    @SuppressWarnings("unchecked")
    private void expungeStaleEntries() {
        // Drains cleared references. Every public access calls this first.
        Reference sv;
        while ((sv = queue.poll()) != null) {
            final K key = reverseLookup.remove(sv);
            hash.remove(key);
        }
    }

    @Override
    public void clear() {
        hash.clear();
        reverseLookup.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // the returned set is a snapshot of the values still reachable
        expungeStaleEntries();
        final Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
        for (final Map.Entry<K, SoftReference<V>> entry : hash.entrySet()) {
            final V value = entry.getValue().get();
            if (value != null) {

                // Each entry holds its value strongly while the returned set is in use.
                result.add(new Map.Entry<K, V>() {

                    @Override
                    public K getKey() {
                        return entry.getKey();
                    }

                    @Override
                    public V getValue() {
                        return value;
                    }

                    @Override
                    public V setValue(V v) {
                        final SoftReference<V> ref = new SoftReference<V>(v, queue);
                        // The replaced reference is unregistered, so its later enqueueing cannot
                        // remove the new value.
                        reverseLookup.remove(entry.setValue(ref));
                        reverseLookup.put(ref, entry.getKey());
                        return value;
                    }
                });
            }
        }
        return result;
    }

    @Override
    public V get(Object key) {
        expungeStaleEntries();
        V result = null;
        // We get the SoftReference represented by that key
        final SoftReference<V> softRef = hash.get(key);
        if (softRef != null) {
            // From the SoftReference we get the value, which is
            // null if it has been garbage collected
            result = softRef.get();
            // A value found cleared is dropped now rather than waiting for the queue.
            if (result == null) {
                // If the value has been garbage collected, remove the
                // entry from the HashMap.
                hash.remove(key);
                reverseLookup.remove(softRef);
            }
        }
        return result;
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        final SoftReference<V> newRef = new SoftReference<V>(value, queue);
        // Registered before insertion. The replaced reference is unregistered below, so its later
        // enqueueing cannot remove the new value.
        reverseLookup.put(newRef, key);
        // We put the key to the map, and remember the SoftReference so
        // that the value can be retrieved later
        final SoftReference<V> oldRef = hash.put(key, newRef);
        if (oldRef == null) {
            // We have just added a new mapping, and there was no
            // mapping for that key so far, so return null
            return null;
        }
        // Same as above, but there was a mapping before, so we
        // return the old value
        reverseLookup.remove(oldRef);

        // May be null if the old value was already cleared, so null does not prove there was no
        // earlier mapping.
        return oldRef.get();
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        final SoftReference<V> ref = hash.remove(key);
        if (ref == null) {
            return null;
        }
        reverseLookup.remove(ref);
        return ref.get();
    }

    @Override
    public int size() {
        expungeStaleEntries();
        // Still counts values that have been cleared but not yet enqueued.
        return hash.size();
    }

}
