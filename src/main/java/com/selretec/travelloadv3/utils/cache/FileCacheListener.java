package com.selretec.travelloadv3.utils.cache;

/**
 * Basic callback while loading from cache
 */
public interface FileCacheListener<R, E extends Exception> {

	/**
	 * @param result - the downloaded pre-cache content
	 * @return true if valid and cache should be written
	 * @throws E
	 */
	public boolean onWriteCache(R result) throws E;

}
