/*
 * Static checks the cache consults before acting; the class cannot be instantiated.
 */
package com.telsafen.babbalrai;

import android.os.Environment;

/**
 * Settings and storage state the cache depends on.
 */
public final class CacheSettings
{
  /**
   * Fixed at false, so isEnabled always returns false.
   */
  private static final boolean AUTO_CACHE = false;

  private CacheSettings()
  {
  }

  /**
   * Whether queued items are downloaded automatically.
   */
  public static boolean isEnabled()
  {
    return AUTO_CACHE;
  }

  public static boolean isStorageAvailable()
  {
    // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
