package com.selretec.travelloadv3.utils.cache;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Simple wrapper for {@link FileCache} for access to files which have a single
 * name. In this case the infix is always "", which is used in
 * {@link #getFileNameForAccess()} and {@link #getFileNameUpToDate()}.
 * 
 */
public class SingleFileCache {

	/**
	 * The prefix is the whole file name and the postfix is "". With infix "" the name stays as
	 * given, e.g. "data.xml", and its marker is "data.xml.needsupdate".
	 */
	private FileCache cache;

	/**
	 * Constructor for a cache. The parameter is needed to identify and locate a
	 * file related to this cache. If directly reading from the file via
	 * {@link Context}, then the file name will be {@code fileName}. If this
	 * cached file has a file ending like .xml, then include it into the
	 * fileName.
	 * 
	 * @param fileName
	 */
	public SingleFileCache(String fileName) {
		this.cache = new FileCache(fileName, "");
	}

	/**
	 * Keeps nothing, so it deletes the cached file and its marker. With an empty postfix, any
	 * other file whose name starts with this file name (except ".precache" ones) is deleted too.
	 */
	public void cleanup() {
		cache.cleanup(null);
	}

	/** @see FileCache#load(String, String, boolean, FileCacheListener) */
	public <T extends Exception> FileInputStream load(String url, boolean forceDownload, FileCacheListener<FileInputStream, T> listener) throws IOException, T {
		return cache.load("", url, forceDownload, listener);
	}

	/** @see FileCache#loadString(String, String, boolean, FileCacheListener) */
	public <T extends Exception> String loadString(String url, boolean forceDownload, FileCacheListener<String, T> listener) throws IOException, T {
		return cache.loadString("", url, forceDownload, listener);
	}

	/** @see FileCache#loadBitmap(String, String, boolean, FileCacheListener) */
	public <T extends Exception> Bitmap loadBitmap(String url, boolean forceDownload, FileCacheListener<Bitmap, T> listener) throws IOException, T {
		return cache.loadBitmap("", url, forceDownload, listener);
	}

	/** @see FileCache#load(String, String, boolean) */
	public FileInputStream load(String url, boolean forceDownload) throws IOException {
		return cache.load("", url, forceDownload);
	}

	/** @see FileCache#loadString(String, String, boolean) */
	public String loadString(String url, boolean forceDownload) throws IOException {
		return cache.loadString("", url, forceDownload);
	}

	/** @see FileCache#loadBitmap(String, String, boolean) */
	public Bitmap loadBitmap(String url, boolean forceDownload) throws IOException {
		return cache.loadBitmap("", url, forceDownload);
	}

	/**
	 * If required its .needsupdate, if change postfix use appropriate method
	 * for reading cache.
	 * 
	 * @return the file name to read the file from cache
	 * @see {@link #isUpdateNeeded()}
	 */
	public String getFileNameForAccess() {
		return cache.getFileNameForAccess("");
	}

	/**
	 * @return the default file name of cached file - use only for access if not
	 * implied by first use {@link #getFileNameForAccess()}
	 */
	public String getFileNameUpToDate() {
		return cache.getFileNameUpToDate("");
	}

	/**
	 * @return true if successful, or false, if cache file does not exist,
	 * relies on the prefix being static
	 */
	public boolean rename(String toFileName) {
		// Renames only the up-to-date file. A needs-update file is left in place, and the method
		// returns false when only that marker exists.
		return FileCache.renameFile(cache.prefix, toFileName);
	}

	/**
	 * Copies a file.
	 */
	public void copy(String toFileName) {
		// Copies only the up-to-date file; if it is missing, the target is still deleted and the
		// error is only printed.
		FileCache.copyFile(cache.prefix, toFileName);
	}

	/**
	 * Access to cached file in case of multiple file usage.
	 * 
	 * @return the cache of this single file
	 */
	public FileCache getCache() {
		return cache;
	}

	/**
	 * Checks a given cache file exists in the file system. Ensured by
	 * implementation of {@link FileCache#isCached(String)}.
	 * 
	 * @return true if given file is cached
	 */
	public boolean isCached() {
		return cache.isCached("");
	}

	/**
	 * This does not actually update, it only marks the update needed marker.
	 * Then on next access, means next call to update will perform update.
	 */
	public void setUpdateNeeded() {
		// No-op when nothing is cached. Otherwise it renames the file to its marker name, so later
		// loads with a url download again.
		cache.setUpdateNeeded("");
	}

	/**
	 * @return true when update needed
	 */
	public boolean isUpdateNeeded() {
		return cache.isUpdateNeeded("");
	}

	/**
	 * Whether or not a file will be downloaded with given arguments.
	 */
	public boolean willDownload(String url, boolean forceDownload) {
		return cache.willDownload(url, "", forceDownload);
	}

}
