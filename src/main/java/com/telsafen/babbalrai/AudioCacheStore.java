/*
 * Declares the cache index's API. Writers record status, progress, download flag and local path
 * for each URI, and readers query them. createFileName and getTempPath derive the files a download
 * uses.
 */
package com.telsafen.babbalrai;

/**
 * Index of cached audio, keyed by the URI each file was downloaded from.
 */
public interface AudioCacheStore
{
  CacheItem getItem(String anUri);

  String getCacheDirectory();

  /**
   * In AudioCacheMap only setStatus and setStatusWithProgress reach the listener; progress, path
   * and flag changes do not.
   */
  void setListener(CacheStoreListener aListener);

  void setProgress(String anUri, int aProgress);

  void setStatusWithProgress(String anUri, int aProgress, CacheItem.ItemStatus aStatus);

  void setStatus(String anUri, CacheItem.ItemStatus aStatus);

  void setLocalPath(String anUri, String aLocalPath);

  void setDownloaded(String anUri, boolean aDownloaded);

  boolean contains(String anUri);

  /**
   * True when the URI's file has been downloaded.
   */
  boolean isCached(String anUri);

  CacheItem.ItemStatus getStatus(String anUri);

  /**
   * The URI's cached file, or "" when it has none.
   */
  String getLocalPath(String anUri);

  /**
   * Where a download of the URI in progress is written.
   */
  String getTempPath(String anUri);

  /**
   * A path in the cache directory, unique to the URI, that keeps its extension.
   */
  String createFileName(String anUri);
}
