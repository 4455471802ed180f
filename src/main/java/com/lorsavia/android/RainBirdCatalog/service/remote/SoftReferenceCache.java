package com.lorsavia.android.RainBirdCatalog.service.remote;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Cache that uses soft references to return recently used objects.
 */
public class SoftReferenceCache<K, V> extends AbstractMap<K, V> {

	private static class SoftEntry<K, V> extends SoftReference<V> {
		private final K key;

		private SoftEntry(K key, V ref, ReferenceQueue<V> q) {
			super(ref, q);
			this.key = key;
		}
	}

	private final Map<K, SoftEntry<K, V>> entries = new HashMap<K, SoftEntry<K, V>>();
	/**
	 * Strong references to recently looked-up values, so the collector cannot clear them. A value
	 * looked up repeatedly fills several slots.
	 */
	private final LinkedList<V> recentValues = new LinkedList<V>();
	/**
	 * Every SoftEntry registers with this queue, so each polled reference is a SoftEntry and the
	 * cast in expunge holds.
	 */
	private final ReferenceQueue<V> cleanupQueue = new ReferenceQueue<V>();
	private final int capacity;

	/**
	 * Create a new cache with at least enough capacity to reference N objects
	 * strongly.
	 */
	public SoftReferenceCache(int minStrongCapacity) {
		this.capacity = minStrongCapacity;
	}

	/**
	 * Create a new cache with single strong reference capacity.
	 */
	public SoftReferenceCache() {
		this(1);
	}

	@Override
	public V get(Object key) {
		return lookup(key, true);
	}

	public V lookup(Object key, boolean strong) {
		// A capacity of zero or less never keeps values strongly.
		strong = strong && capacity > 0;
		V value = null;
		SoftEntry<K, V> entryReference = entries.get(key);
		if (entryReference != null) {
			value = entryReference.get();
			// The value was collected, so the stale mapping is dropped.
			if (value == null)
				entries.remove(key);
			else if (strong) {
				// put this into our queue of recently used values
				recentValues.addFirst(value);
				// and limit the queue to the strong capacity
				if (recentValues.size() > capacity && recentValues.size() > 0)
					recentValues.removeLast();
			}
		}
		return value;
	}

	/**
	 * A non-strong lookup, so checking a key does not add its value to the recent list.
	 */
	@Override
	public boolean containsKey(Object key) {
		return lookup(key, false) != null;
	}

	/**
	 * Remove all entries whose values have been collected.
	 */
	private void expunge() {
		SoftEntry<K, V> removal;
		while ((removal = (SoftEntry<K, V>) cleanupQueue.poll()) != null)
			entries.remove(removal.key);
	}

	@Override
	public V put(K key, V value) {
		return store(key, value, true);
	}

	public V store(K key, V value, boolean strong) {
		strong = strong && capacity > 0;
		expunge();
		SoftEntry<K, V> entryReference = new SoftEntry<K, V>(key, value, cleanupQueue);
		SoftEntry<K, V> previousEntry = entries.put(key, entryReference);
		// a strong store keeps the value in the recent list, as a strong lookup does
		lookup(key, strong);
		return previousEntry != null ? previousEntry.get() : null;
	}

	@Override
	public V remove(Object key) {
		expunge();
		SoftReference<V> reference = entries.remove(key);
		return reference != null ? reference.get() : null;
	}

	@Override
	public void clear() {
		recentValues.clear();
		expunge();
		entries.clear();
	}

	@Override
	public int size() {
		expunge();
		return entries.size();
	}

	/**
	 * Unsupported, so inherited AbstractMap operations that iterate entries, such as keySet,
	 * values, containsValue and equals, throw as well.
	 */
	@Override
	public Set entrySet() {
		throw new UnsupportedOperationException();
	}
}
