/*
 * Wraps a FileCache so that entries are addressed by URL. Each method that takes a URL turns it
 * into its Encrypt.md5 string and passes that to the cache as the infix key. The offline flag is
 * folded into the download URL: when it is set, null is passed in place of the URL, while
 * updateNeeded is forwarded unchanged. Load, cleanup, lookup and update-flag calls all map a URL
 * to its key in the same way, so one URL reaches the same entry from any of them.
 */
package com.selretec.travelloadv3.utils.cache;

import android.graphics.Bitmap;

import com.selretec.travelloadv3.utils.Encrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class UrlControlledFileCache {
    /**
     * Every entry this wrapper touches lives in this one cache; getCache hands it out, so code
     * using it directly must pass the hashed keys, not URLs.
     */
    private FileCache cache;

    public UrlControlledFileCache(String prefix, String postfix) {
        cache = new FileCache(prefix, postfix);
    }

    /**
     * The listener-taking loaders differ from the plain ones below only in forwarding the
     * listener; T lets the listener's own checked exception pass through to the caller.
     */
    public <T extends Exception> FileInputStream load(String url, boolean updateNeeded, boolean offline, FileCacheListener<FileInputStream, T> listener) throws IOException, T {
        String infix = Encrypt.md5(url);
        // A null download URL is how offline mode is expressed to FileCache.
        String downloadUrl = offline ? null : url;
        return cache.load(infix, downloadUrl, updateNeeded, listener);
    }

    public <T extends Exception> String loadString(String url, boolean updateNeeded, boolean offline, FileCacheListener<String, T> listener) throws IOException, T {
        String infix = Encrypt.md5(url);
        String downloadUrl = offline ? null : url;
        return cache.loadString(infix, downloadUrl, updateNeeded, listener);
    }

    public <T extends Exception> Bitmap loadBitmap(String url, boolean updateNeeded, boolean offline, FileCacheListener<Bitmap, T> listener) throws IOException, T {
        String infix = Encrypt.md5(url);
        String downloadUrl = offline ? null : url;
        return cache.loadBitmap(infix, downloadUrl, updateNeeded, listener);
    }

    public FileInputStream load(String url, boolean updateNeeded, boolean offline) throws IOException {
        String infix = Encrypt.md5(url);
        String downloadUrl = offline ? null : url;
        return cache.load(infix, downloadUrl, updateNeeded);
    }

    public String loadString(String url, boolean updateNeeded, boolean offline) throws IOException {
        String infix = Encrypt.md5(url);
        String downloadUrl = offline ? null : url;
        return cache.loadString(infix, downloadUrl, updateNeeded);
    }

    public Bitmap loadBitmap(String url, boolean updateNeeded, boolean offline) throws IOException {
        String infix = Encrypt.md5(url);
        String downloadUrl = offline ? null : url;
        return cache.loadBitmap(infix, downloadUrl, updateNeeded);
    }

    /**
     * Hashes each URL to keep and hands the resulting keys to FileCache.cleanup.
     */
    public void cleanupUrls(Collection<String> urlsToKeep) {
        Collection<String> keepHashes = urlsToHash(urlsToKeep);
        cache.cleanup(keepHashes);
    }

    private Collection<String> urlsToHash(Collection<String> urls) {
        // Sized to the input; order and duplicate URLs are kept, one hash per URL.
        Collection<String> keepHashes = new ArrayList<>(urls.size());
        for (String url : urls) {
            keepHashes.add(Encrypt.md5(url));
        }
        return keepHashes;
    }

    public String getFileNameForAccess(String url) {
        return cache.getFileNameForAccess(Encrypt.md5(url));
    }

    public String getFileNameUpToDate(String url) {
        return cache.getFileNameUpToDate(Encrypt.md5(url));
    }

    /**
     * Unlike the other members, takes infixes rather than URLs and forwards them unhashed, so
     * callers must already pass keys in hashed form.
     */
    public boolean renameInfix(String infixA, String infixB) {
        return cache.renameInfix(infixA, infixB);
    }

    public FileCache getCache() {
        return cache;
    }

    public boolean isCached(String url) {
        return cache.isCached(Encrypt.md5(url));
    }

    public void setUpdateNeeded(String url) {
        cache.setUpdateNeeded(Encrypt.md5(url));
    }
    public void setUpdateNeeded(Collection<String> urls) { cache.setUpdateNeeded(urlsToHash(urls));}

    public boolean isUpdateNeeded(String url) {
        return cache.isUpdateNeeded(Encrypt.md5(url));
    }

    /**
     * Passes both the raw URL and its hash, where the other lookups pass the hash only.
     */
    public boolean willDownload(String url, boolean updateNeeded) {
        return cache.willDownload(url, Encrypt.md5(url), updateNeeded);
    }
}
