/*
 * Keeps one CacheItem per download URI in a HashMap; setters create the entry on first use, while
 * getters fall back to CacheItem.empty() without adding one. The same field order (URI, status
 * name, downloaded flag, local path, progress) is used twice. writeTo and readFrom use it for the
 * file that AudioCacheSaver and AudioCacheLoader exchange, and writeToParcel and CREATOR use it
 * for passing the map in intents. Only a real status change reaches the listener.
 */
package com.telsafen.babbalrai;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.telsafen.babbalrai.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCacheStore held in memory. It is synchronized, because CacheSyncTask and the saver use it
 * off the main thread. The listener is not parcelled or saved.
 */
public class AudioCacheMap
  implements AudioCacheStore, Parcelable
{
  /**
   * Shared placeholder; AudioCacheService replaces it with a map of its own.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel aParcel)
    {
      AudioCacheMap aMap = new AudioCacheMap();
      // The count written first drives the loop; a count of 0 or less gives an empty map.
      for (int i = aParcel.readInt(); i > 0; i--)
      {
        // entry reuses an existing key, so a URI that appears twice in the parcel keeps the values
        // read last.
        CacheItem aItem = aMap.entry(aParcel.readString());
        // valueOf throws IllegalArgumentException for a name that is not an ItemStatus constant.
        aItem.status = ItemStatus.valueOf(aParcel.readString());
        aItem.downloaded = aParcel.readInt() != 0;
        aItem.localPath = aParcel.readString();
        aItem.progress = aParcel.readInt();
      }
      return aMap;
    }

    @Override
    public AudioCacheMap[] newArray(int aSize)
    {
      return new AudioCacheMap[aSize];
    }
  };

  /**
   * Touched under this object's lock by the public methods; entry relies on its callers holding
   * that lock or owning a map no other thread sees yet.
   */
  private final HashMap<String, CacheItem> items = new HashMap<>();
  private CacheStoreListener listener;

  /**
   * The URI's entry, added when missing. A null URI gets a detached entry.
   */
  private CacheItem entry(String anUri)
  {
    CacheItem aItem = this.items.get(anUri);
    if ( (aItem == null) && (anUri != null))
    {
      aItem = new CacheItem();
      this.items.put(anUri, aItem);
    }
    // A null URI is never stored, so changes made through it go to a throwaway entry and are not
    // kept.
    return aItem != null ? aItem : new CacheItem();
  }

  @Override
  public synchronized CacheItem getItem(String anUri)
  {
    CacheItem aItem = this.items.get(anUri);
    // Unknown URIs read as CacheItem.empty() and are not added, so contains stays false for them.
    return aItem != null ? aItem : CacheItem.empty();
  }

  @Override
  public String getCacheDirectory()
  {
    // Rebuilt on every call from the current external storage root.
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telsafen.babbalrai/cache/audio").getPath();
  }

  @Override
  public synchronized void setListener(CacheStoreListener aListener)
  {
    this.listener = aListener;
  }

  @Override
  public synchronized void setProgress(String anUri, int aProgress)
  {
    entry(anUri).progress = aProgress;
  }

  @Override
  public synchronized void setStatusWithProgress(String anUri, int aProgress, ItemStatus aStatus)
  {
    entry(anUri).progress = aProgress;
    // Progress is set first, so a listener told of the new status already sees the matching
    // progress through getItem.
    setStatus(anUri, aStatus);
  }

  /**
   * Adds the entry of an unknown URI. The listener hears of every change.
   */
  @Override
  public synchronized void setStatus(String anUri, ItemStatus aStatus)
  {
    CacheItem aItem = entry(anUri);
    // Setting the status it already has changes nothing and fires no callback.
    if (aItem.status != aStatus)
    {
      aItem.status = aStatus;
      if (this.listener != null)
      {
        // Called while this map's lock is held, so the listener runs on the caller's thread and
        // other threads wait until it returns.
        this.listener.onStatusChanged(anUri, aStatus);
      }
    }
  }

  @Override
  public synchronized void setLocalPath(String anUri, String aLocalPath)
  {
    entry(anUri).localPath = aLocalPath;
  }

  @Override
  public synchronized void setDownloaded(String anUri, boolean aDownloaded)
  {
    entry(anUri).downloaded = aDownloaded;
  }

  @Override
  public synchronized boolean contains(String anUri)
  {
    return this.items.containsKey(anUri);
  }

  @Override
  public synchronized boolean isCached(String anUri)
  {
    return getItem(anUri).downloaded;
  }

  @Override
  public synchronized ItemStatus getStatus(String anUri)
  {
    return getItem(anUri).status;
  }

  @Override
  public synchronized String getLocalPath(String anUri)
  {
    return getItem(anUri).localPath;
  }

  @Override
  public String getTempPath(String anUri)
  {
    // For example, a URI ending in song.mp3 gives the hashed name plus .mp3.tmp, in the same
    // folder as the finished file.
    return createFileName(anUri) + ".tmp";
  }

  /**
   * The hex SHA-1 of the URI plus the extension of its last path segment.
   */
  @Override
  public String createFileName(String anUri)
  {
    // The last segment's final dot marks the extension: "a.b.mp3" gives ".mp3", while a segment
    // with no dot, or a URI with no path, gives no extension.
    String aSegment = Uri.parse(anUri).getLastPathSegment();
    int aDot = aSegment != null ? aSegment.lastIndexOf('.') : -1;
    String aExtension = aDot >= 0 ? aSegment.substring(aDot) : "";
    try
    {
      // The whole URI is hashed, including any query, so URIs that differ only in the query get
      // different files.
      byte[] aDigest = MessageDigest.getInstance("SHA-1").digest(anUri.getBytes(StandardCharsets.UTF_8));
      // %040x pads the 160-bit digest to 40 hex digits, keeping leading zeros; BigInteger(1, …)
      // reads the bytes as a positive number, so no minus sign appears.
      return new File(getCacheDirectory(), String.format("%040x", new BigInteger(1, aDigest)) + aExtension).getPath();
    }
    catch (NoSuchAlgorithmException e)
    {
      // Reached only if the platform lacks SHA-1, which every Java platform is required to
      // provide.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes the entries for AudioCacheSaver; readFrom reads them back.
   */
  public synchronized void writeTo(DataOutputStream anOut) throws IOException
  {
    // The count goes first so readFrom knows how many records follow.
    anOut.writeInt(this.items.size());
    for (Map.Entry<String, CacheItem> aEntry : this.items.entrySet())
    {
      CacheItem aItem = aEntry.getValue();
      anOut.writeUTF(aEntry.getKey());
      // The status is stored by enum name, so renaming a constant makes older files fail in
      // readFrom.
      anOut.writeUTF(aItem.status.name());
      anOut.writeBoolean(aItem.downloaded);
      anOut.writeUTF(aItem.localPath);
      anOut.writeInt(aItem.progress);
    }
  }

  public static AudioCacheMap readFrom(DataInputStream anIn) throws IOException
  {
    AudioCacheMap aMap = new AudioCacheMap();
    // Reads records in writeTo's order; a cut-off file throws EOFException, an IOException that
    // AudioCacheLoader reports as ERROR.
    for (int i = anIn.readInt(); i > 0; i--)
    {
      CacheItem aItem = aMap.entry(anIn.readUTF());
      aItem.status = ItemStatus.valueOf(anIn.readUTF());
      aItem.downloaded = anIn.readBoolean();
      aItem.localPath = anIn.readUTF();
      aItem.progress = anIn.readInt();
    }
    return aMap;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel aParcel, int aFlags)
  {
    // Must match CREATOR's read order field for field; any change here needs the same change
    // there.
    aParcel.writeInt(this.items.size());
    for (Map.Entry<String, CacheItem> aEntry : this.items.entrySet())
    {
      CacheItem aItem = aEntry.getValue();
      aParcel.writeString(aEntry.getKey());
      aParcel.writeString(aItem.status.name());
      aParcel.writeInt(aItem.downloaded ? 1 : 0);
      aParcel.writeString(aItem.localPath);
      aParcel.writeInt(aItem.progress);
    }
  }
}
