package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Told of each change of a cache entry's state.
 */
public interface StatusListener {

	void onStatusChanged(String key, CacheItem.CacheState status);
}
