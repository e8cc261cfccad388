package com.selretec.travelloadv3.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * File based cache for downloaded content, stored in the app's private files.
 */
public class FileCache {

	static final String TAG = FileCache.class.getSimpleName();

	final Context context;

	final String prefix;
	final String postfix;

	private int fileMode = Context.MODE_PRIVATE;

	/**
	 * Long.MAX_VALUE means files never time out unless setCacheTimeout is called.
	 */
	private long cacheTimeoutMillis = Long.MAX_VALUE;

	/**
	 * Reset at the start of each load; true only after a download was accepted and renamed into
	 * place.
	 */
	boolean cacheUpdatedOnLastLoad = false;

	/**
	 * Constructor for a cache. The parameters are needed to identify and locate
	 * files related to this cache. If directly reading from the files via
	 * {@link Context}, then the file name will be {@code prefix + infix +
	 * postfix}.
	 * 
	 * @param prefix - common prefix for all files
	 * @param postfix - common postfix for all files
	 */
	public FileCache(String prefix, String postfix) {
		this.context = TLApplication.getAppContext();
		this.prefix = prefix;
		this.postfix = postfix;
	}

	/**
	 * Downloads into "<name>.precache" and passes that to the listener. Only when it is accepted
	 * does it replace the up-to-date file and drop the needs-update marker. When rejected, the old
	 * up-to-date file is returned; if there is none, a FileNotFoundException (an IOException)
	 * makes load fall back to the marker file.
	 */
	protected <T extends Exception> FileInputStream download(String infix, String url, FileCacheListener<FileInputStream, T> listener) throws IOException, T {
		String cacheName = getFileNameUpToDate(infix);
		// cleanup skips ".precache" names, so an in-flight download is not deleted.
		String preCacheName = cacheName + ".precache";
		FileOutputStream output = null;
		try {
			output = context.openFileOutput(preCacheName, fileMode);
			HttpUtils.download(url, output);
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(preCacheName);
				// A null listener accepts every download.
				if (listener == null || listener.onWriteCache(fis)) {
					renameFile(preCacheName, cacheName);
					context.deleteFile(getFileNameNeedsUpdate(infix));
					Log.v(TAG, "Cache written: " + cacheName);
					cacheUpdatedOnLastLoad = true;
				}
				else {
					context.deleteFile(preCacheName);
					Log.v(TAG, "Pre-cache dismissed: " + preCacheName);
				}
			}
			catch (FileNotFoundException e) {
				Log.w(TAG, "Failed to read precache - most likely due to using FileCache concurrently.", e);
				// ignore
			}
			finally {
				closeQuietly(fis);
			}
			return context.openFileInput(cacheName);
		}
		catch (IOException e) {
			context.deleteFile(preCacheName);
			throw e;
		}
		finally {
			// Runs on every path; after a successful rename the pre-cache name no longer exists.
			context.deleteFile(preCacheName);
			closeQuietly(output);
		}
	}

	/** Closes the stream, if there is one, ignoring a failure to close. */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException ignore) {
				// ignore
			}
		}
	}

	/**
	 * Returns {@link FileInputStream} for caches file (if already available or
	 * after downloading it). No checks and no listener support are performed.
	 * 
	 * @param infix
	 * @param url
	 * @param forceDownload
	 * @return {@link FileInputStream} no listener support
	 * @throws IOException
	 */
	public FileInputStream load(String infix, String url, boolean forceDownload) throws IOException {
		return load(infix, url, forceDownload, null);
	}

	/**
	 * Returns {@link FileInputStream} for caches file (if already available or
	 * after downloading it). Checks content after downloading - might throw
	 * exception if not correct.
	 * 
	 * @param <T>
	 * @param infix - if null, the md5 of the url is used
	 * @param url - if null, then only the already cached file is read
	 * @param forceDownload
	 * @param listener - perform checks on the input stream. return true if
	 * ready, or false, when input stream is corrupted. Note: cache might have
	 * been updated before throwing {@link IOException}
	 * @return {@link FileInputStream}
	 * @throws IOException/ T
	 * @throws T - when listener found errors on input stream
	 */
	public <T extends Exception> FileInputStream load(String infix, String url, boolean forceDownload, FileCacheListener<FileInputStream, T> listener)
			throws IOException, T {
		
		cacheUpdatedOnLastLoad = false;
		
		// Any call with a url may reach the network, so it is refused on the main thread even when
		// the cache would serve it.
		if(url != null && Looper.myLooper() ==  Looper.getMainLooper()) {
			throw new RuntimeException("NetworkOnMainThreadException: cache might try to update on main thread");
		}
		
		// The md5 gives every url its own stable infix.
		if (infix == null && url != null) {
			infix = Encrypt.md5(url);
		}

		if (infix == null) {
			throw new IllegalArgumentException("infix may not be null");
		}

		// A null url means offline-only reading. getFileNameForAccess prefers the needs-update
		// file, so stale content is still served.
		if ((!forceDownload && !isUpdateNeeded(infix)) || url == null) {
			try {
				String fileName = getFileNameForAccess(infix);
				FileInputStream fis = context.openFileInput(fileName);
				Log.v(TAG, "Loaded from cache: " + fileName);
				return fis;
			}
			catch (IOException e) {
				if (url == null) {
					throw e;
				}
				// not cached yet, try to download
			}
		}

		try {
			return download(infix, url, listener);
		}
		catch (IOException e) {
			// A forced download reports its failure. Otherwise stale or rejected content is served
			// from cache, and the original error is rethrown only when no file exists.
			if (forceDownload) {
				throw e;
			}
			else {
				try {
					String fileName = getFileNameForAccess(infix);
					FileInputStream fis = context.openFileInput(fileName);
					Log.v(TAG, "Loaded from cache (needs update, update failed): " + fileName);
					return fis;
				}
				catch (FileNotFoundException e2) {
					// fall back - alone not sufficient
					throw e;
				}
			}
		}
	}

	/**
	 * Returns {@link String} for caches file (if already available or after
	 * downloading it). No checks and no listener support are performed.
	 * 
	 * @param infix
	 * @param url
	 * @param forceDownload
	 * @return
	 * @throws IOException
	 */
	public String loadString(String infix, String url, boolean forceDownload) throws IOException {
		return loadString(infix, url, forceDownload, null);
	}

	/**
	 * Returns {@link String} for caches file (if already available or after
	 * downloading it). Checks content after downloading - might throw exception
	 * if not correct.
	 * 
	 * @param <T>
	 * @param infix - if null, the md5 of the url is used
	 * @param url - if null, then only the already cached file is read
	 * @param forceDownload
	 * @param listener - perform checks on the content as string. return true if
	 * ready, or false, when input stream is corrupted. Note: cache might have
	 * been updated before throwing {@link IOException}
	 * @return {@link String}
	 * @throws IOException/ T
	 * @throws T - when listener found errors on input stream
	 */
	public <T extends Exception> String loadString(String infix, String url, boolean forceDownload, FileCacheListener<String, T> listener)
			throws IOException, T {

		FileCacheListener<FileInputStream, T> listener2 = null;
		if (listener != null) {
			// Reads the whole pre-cache as UTF-8 for the listener; a read error counts as
			// rejection. download opens a fresh stream afterwards, so consuming this one is
			// harmless.
			listener2 = new FileCacheListener<FileInputStream, T>() {
				@Override
				public boolean onWriteCache(FileInputStream result) throws T {
					try {
						return listener.onWriteCache(getFileContent(result));
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
			};
		}
		FileInputStream fis = load(infix, url, forceDownload, listener2);
		try {
			return getFileContent(fis);
		}
		finally {
			closeQuietly(fis);
		}

	}

	/**
	 * Returns {@link Bitmap} for caches file (if already available or after
	 * downloading it). No checks and no listener support are performed.
	 * 
	 * @param infix
	 * @param url
	 * @param forceDownload
	 * @return
	 * @throws IOException
	 */
	public Bitmap loadBitmap(String infix, String url, boolean forceDownload) throws IOException {
		return loadBitmap(infix, url, forceDownload, null);
	}

	/**
	 * Returns {@link Bitmap} for caches file (if already available or after
	 * downloading it). Checks content after downloading - might throw exception
	 * if not correct.
	 * 
	 * @param <T>
	 * @param infix - if null, the md5 of the url is used
	 * @param url - if null, then only the already cached file is read
	 * @param forceDownload
	 * @param listener - perform checks on the decoded bitmap. return true if
	 * ready, or false, when input stream is corrupted. Note: cache might have
	 * been updated before throwing {@link IOException}
	 * @return {@link Bitmap}
	 * @throws IOException/ T
	 * @throws T - when listener found errors on input stream
	 */
	public <T extends Exception> Bitmap loadBitmap(String infix, String url, boolean forceDownload, FileCacheListener<Bitmap, T> listener)
			throws IOException, T {
		FileCacheListener<FileInputStream, T> listener2 = null;
		if (listener != null) {
			// A failed decode throws an unchecked exception, which load does not catch. It reaches
			// the caller instead of falling back to the cached file.
			listener2 = new FileCacheListener<FileInputStream, T>() {
				@Override
				public boolean onWriteCache(FileInputStream result) throws T {
					Bitmap b = BitmapUtils.loadBitmapFromInputStream(result);
					if (b == null) {
						throw new NullPointerException("Decoding bitmap failed.");
					}
					else {
						return listener.onWriteCache(b);
					}
				}
			};
		}
		FileInputStream fis = load(infix, url, forceDownload, listener2);
		try {
			Bitmap b = BitmapUtils.loadBitmapFromInputStream(fis);
			if (b == null) {
				throw new NullPointerException("Decoding bitmap failed.");
			}
			return b;
		}
		catch (Exception e) {
			// Wrapped as IOException with cache state and file size to help diagnose corrupt
			// files.
			throw new IOException("Could not decode bitmap " + infix + " from url " + url + " witch cached state " + isCached(infix) + " and size "
					+ fis.getChannel().size(), e);
		}
		finally {
			closeQuietly(fis);
		}
	}

	/**
	 * Call to remove obsolete keys after load/copy/move/delete, or when app in
	 * background.
	 * 
	 * @param keepInfixes - which keys to keep
	 */
	public void cleanup(Collection<String> keepInfixes) {
		cleanup(keepInfixes, true);
	}

	/**
	 * delete=true removes every other file of this cache, including needs-update ones.
	 * delete=false renames the other up-to-date files to needs-update and leaves existing markers
	 * alone. A null collection keeps nothing.
	 */
	public void cleanup(Collection<String> keepInfixes, boolean delete) {
		try {
			// file names to keep:
			List<String> fileNames = new LinkedList<String>();

			if (keepInfixes != null) {
				for (String infix : keepInfixes) {
					fileNames.add(getFileNameForAccess(infix));
				}
			}

			// delete (or mark for update) all other files of this cache:
			for (final String fileName : context.fileList()) {
				if (fileName.startsWith(prefix) && (fileName.endsWith(postfix) || (delete && fileName.endsWith(postfix + ".needsupdate"))) &&
						!fileName.endsWith(".precache") &&
						!fileNames.contains(fileName)) {
					if (delete) {
						boolean b = context.deleteFile(fileName);
						Log.v(TAG, "Deleted obsolete file from cache " + fileName + " " + b);
					}
					else {
						setUpdateNeededFile(fileName);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// HELPER STUFF

	/**
	 * Returns the file name of the given {@link FileCache} file with the given
	 * infix. If there is an update marked (with file existance), then will
	 * trigger the file name with addition needs update...
	 * 
	 * @see {@link #getFileNameUpToDate(String)}
	 * @see {@link #isUpdateNeeded(String)}
	 */
	public String getFileNameForAccess(String infix) {
		if (isUpdateNeededFileExits(infix)) {
			return getFileNameNeedsUpdate(infix);
		}
		else {
			return getFileNameUpToDate(infix);
		}
	}

	/**
	 * to access file even non existing returns the default file name of the
	 * given {@link FileCache} file with the given infix
	 */
	public String getFileNameUpToDate(String infix) {
		// '/' is replaced before URL-encoding, e.g. infix "a/b c" becomes prefix + "a-b+c" +
		// postfix.
		String s = infix.replace("/", "-");
		try {
			s = URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e) {
			// just try without encoding in case of error...
		}
		return prefix + s + postfix;
	}

	/*
	 * returns the file name marked as needing an update
	 */
	private String getFileNameNeedsUpdate(String infix) {
		return getFileNameUpToDate(infix) + ".needsupdate";
	}

	/** @return true if successful, or false, if cache file does not exist */
	public boolean renameInfix(String infixFrom, String infixTo) {
		// Both variants are renamed; true if either existed.
		boolean success = renameFile(getFileNameUpToDate(infixFrom), getFileNameUpToDate(infixTo));
		boolean needsUpdate = renameFile(getFileNameNeedsUpdate(infixFrom), getFileNameNeedsUpdate(infixTo));
		return success || needsUpdate;
	}

	/** @return true if successful, or false, if cache file does not exist */
	public static boolean renameFile(String fromFileName, String toFileName) {
		Context context = TLApplication.getAppContext();
		File originalFile = context.getFileStreamPath(fromFileName);
		if (!originalFile.exists()) {
			return false;
		}
		File newFile = new File(originalFile.getParent(), toFileName);
		if (newFile.exists()) {
			newFile.delete();
		}
		return originalFile.renameTo(newFile);

	}

	/**
	 * Copies a file.
	 */
	public static void copyFile(String fromFileName, String toFileName) {
		Context context = TLApplication.getAppContext();
		File originalFile = context.getFileStreamPath(fromFileName);
		File newFile = new File(originalFile.getParent(), toFileName);
		if (newFile.exists()) {
			newFile.delete();
		}
		try {
			Utils.copyFile(context.openFileInput(fromFileName), newFile);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a file into a string.
	 * 
	 * @param fis The file stream
	 */
	public static String getFileContent(FileInputStream fis) throws IOException {
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(fis, "UTF-8");
		char[] buf = new char[1024];
		int amt = r.read(buf);
		// read returns -1 at end of stream; the content is decoded as UTF-8.
		while (amt > 0) {
			sb.append(buf, 0, amt);
			amt = r.read(buf);
		}
		return sb.toString();
	}

	/**
	 * Whether or not a file will be downloaded with given arguments.
	 */
	public boolean willDownload(String url, String infix, boolean forceDownload) {
		// Without a url nothing is ever downloaded.
		return (url != null) && (forceDownload || isUpdateNeeded(infix));
	}

	/**
	 * Checks a given cache file exists in the file system.
	 */
	public boolean isCached(String infix) {
		// True if either the up-to-date or the needs-update file exists.
		return context.getFileStreamPath(getFileNameForAccess(infix)).exists();
	}

	/**
	 * Set the file mode for accessing the stores files. See
	 * {@link Context#openFileOutput(String, int)} for more.
	 */
	public void setFileMode(int mode) {
		fileMode = mode;
	}

	/**
	 * Marks a file as needed to be updated on next load.
	 */
	public void setUpdateNeeded(String infix) {
		setUpdateNeededFile(getFileNameUpToDate(infix));
	}

	/**
	 * Marks files as needed to be updated on next load.
	 * 
	 * @param keepAndUpdatePrefixes
	 */
	public void setUpdateNeeded(Collection<String> keepAndUpdatePrefixes) {
		cleanup(keepAndUpdatePrefixes, false);
	}

	/**
	 * Appends the suffix needs update
	 */
	private void setUpdateNeededFile(String fileName) {
		// Marking renames the data file itself, so its content stays available as a fallback.
		// Nothing happens when the file does not exist.
		if (context.getFileStreamPath(fileName).exists()) {
			Log.v(TAG, "Needs update: " + fileName);
			renameFile(fileName, fileName + ".needsupdate");
		}
	}

	/**
	 * @return true if needs update by update flag or if cache timed out
	 */
	public boolean isUpdateNeeded(String infix) {
		// True when nothing is cached, when the marker file exists, or when the up-to-date file is
		// older than the timeout.
		return (isCached(infix) && !isUpdateNeededFileExits(infix)) ? isCacheTimedOut(infix) : true;
	}

	/** @return true if cache timed out */
	protected boolean isCacheTimedOut(String fileName) {
		// The argument is used as an infix. If only the marker file exists, this counts as timed
		// out.
		File cacheFile = context.getFileStreamPath(getFileNameUpToDate(fileName));
		return !cacheFile.exists() || System.currentTimeMillis() - cacheFile.lastModified() > cacheTimeoutMillis;
	}

	/**
	 * @return true if file exists
	 */
	protected boolean isUpdateNeededFileExits(String infix) {
		return context.getFileStreamPath(getFileNameNeedsUpdate(infix)).exists();
	}

	/**
	 * Returns whether the cache was written during the last load.
	 * 
	 * @return update or not
	 */
	public boolean isCacheUpdatedOnLastLoad() {
		return cacheUpdatedOnLastLoad;
	}

	/**
	 * @param millis to set cache timeout to in millis
	 */
	public void setCacheTimeout(long millis) {
		this.cacheTimeoutMillis = millis;
	}

}
