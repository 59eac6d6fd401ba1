/*
 * A plain mutable record: callers read and set its public fields directly, and empty() gives the
 * starting values.
 */
package com.telsafen.babbalrai;

/**
 * One entry of an AudioCacheStore: the cache status of a URI, its local file and download progress.
 */
public class CacheItem
{
  public enum ItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public ItemStatus status = ItemStatus.NONE;
  public boolean downloaded;
  public String localPath = "";
  public int progress;

  /**
   * A fresh entry with status NONE, not downloaded and no local path.
   */
  public static CacheItem empty()
  {
    // Returns a new instance on each call, so two entries never share state.
    return new CacheItem();
  }
}
