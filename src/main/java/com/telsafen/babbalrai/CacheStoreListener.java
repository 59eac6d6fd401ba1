/*
 * Implementations receive each entry's URI together with its new status.
 */
package com.telsafen.babbalrai;

/**
 * Told of every status change of an AudioCacheStore entry.
 */
public interface CacheStoreListener
{
  void onStatusChanged(String anUri, CacheItem.ItemStatus aStatus);
}
