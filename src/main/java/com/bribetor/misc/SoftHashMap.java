package com.bribetor.misc;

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
 * Map whose values are held softly, so the garbage collector may drop them under memory pressure
 * and a dropped value reads as absent. reverseLookup maps each reference back to its key so that
 * queued references can be removed from hash.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> implements  Serializable {
    private final Map<K, SoftReference<V>> hash = new HashMap<>();
    private final Map<SoftReference<V>, K> reverseLookup = new HashMap<>();
    /**
     * Every SoftReference made by put is registered here, and is queued once its value has been
     * cleared.
     */
    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    public V get(Object key) {
        expungeStaleEntries();
        V result = null;
        // We get back a soft reference for the value we are loking for.
        SoftReference<V> softRef = hash.get(key);
        // Having a SoftReference is not enough, the contents might have been erased by the garbage collector
        if (softRef != null) {
            result = softRef.get();
            if (result == null) {
                // Since the value has been erased we can remove the Entry from the Maps
                //  We need to delete the SoftReference
                hash.remove(key);
                //    and it's key
                reverseLookup.remove(softRef);
            }
        }
        return result;
    }

    // This function is called every time we want to search the Map to give the Garbage collector a chance to do his work,
    // otherwise the Queue will pile up with entries hanging around even if they are useless.
    private void expungeStaleEntries() {
        Reference<? extends V> sv;
        while ((sv = queue.poll()) != null) {
            // The reverse map turns the queued reference back into its key, and the forward entry
            // is removed by that key.
            hash.remove(reverseLookup.remove(sv));
        }
    }

    public V put(K key, V value) {
        expungeStaleEntries();
        // The reverse entry is added before the forward put, so both maps know the new reference.
        SoftReference<V> softRef = new SoftReference<V>(value, queue);
        reverseLookup.put(softRef,key);
        softRef = hash.put(key, softRef);
        if (softRef == null) {
            return null;
        }
        // Drops the replaced reference from the reverse map. Returns the old value, or null if it
        // had already been collected.
        reverseLookup.remove(softRef);
        return softRef.get();
    }

    public V remove(Object key) {
        expungeStaleEntries();
        SoftReference<V> ref = hash.remove(key);
        if (ref == null) {
            return null;
        }
        reverseLookup.remove(ref);
        return ref.get();
    }

    public void clear() {
        // The queue is not drained here, so references queued later find no key in the emptied
        // reverse map.
        hash.clear();
        reverseLookup.clear();
    }

    public int size() {
        // Counts entries whose references have not yet been queued, so a value just collected may
        // still be counted.
        expungeStaleEntries();
        return hash.size();
    }

    // Returns a snapshot set of the entries whose values have not been collected.
    // Setting a value through an entry stores a new SoftReference in the backing map.
    public Set<Entry<K, V>> entrySet() {
        expungeStaleEntries();
        Set<Entry<K, V>> entries = new LinkedHashSet<>();
        for (final Entry<K, SoftReference<V>> entry : hash.entrySet()) {
            // The value is read once here, and the returned entry holds it strongly while the
            // snapshot is kept.
            final V value = entry.getValue().get();
            // We need to check for nulls since SoftReferences might have been deflated by the GC
            if (value != null) {
                entries.add(new Entry<K, V>() {
                    public K getKey() {
                        return entry.getKey();
                    }

                    public V getValue() {
                        return value;
                    }

                    public V setValue(V newValue) {
                        SoftReference<V> softRef = new SoftReference<>(newValue, queue);
                        // Both maps swap to the new reference, as in put.
                        reverseLookup.remove(entry.setValue(softRef));
                        reverseLookup.put(softRef, entry.getKey());
                        return value;
                    }
                });
            }
        }
        return entries;
    }
}
