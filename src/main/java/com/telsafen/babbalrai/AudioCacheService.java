/*
 * Keeps a map of audio items keyed by source URI and answers the store's queries and setters by
 * passing them to that map, with empty defaults once the map is gone. Downloading a file and
 * saving or loading the whole map are handed to other services through intents. Their result
 * broadcasts come back to three inner receivers registered in onCreate, which update the map and
 * re-send them as AudioCache broadcasts. The saving/loading flags and pending file names let each
 * receiver accept only the reply for the file it asked for, and a load requested during a save
 * waits in queuedLoadFile until that save ends. onDestroy unregisters the receivers, saves the map
 * under the last loaded name and then drops it.
 */
package com.telsafen.babbalrai;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.telsafen.babbalrai.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
  extends Service
  implements AudioCacheStore
{
  /**
   * Outside listener for status changes, held here and not on the map: the listeners this service
   * installs on the map call it after sending STATUS_CHANGE, so it survives the map being replaced
   * by a load.
   */
  private CacheStoreListener listener;
  /**
   * Name of the save now running; "" when none. Saver replies naming any other file are ignored.
   */
  private String pendingSaveFile;
  /**
   * True from saveCache until the saver answers; while it is set, loadCache only queues its file.
   */
  private boolean saving;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the load now running; "" when none. Loader replies naming any other file are ignored.
   */
  private String pendingLoadFile;
  private boolean loading;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set only by a successful LOADED reply, and used by onDestroy as the name to save back to;
   * while it is "" that final save is skipped.
   */
  String loadedFileName = "";
  /**
   * A load asked for while a save ran; "" means none. Any saver outcome (saved, cancelled or
   * error) starts it.
   */
  String queuedLoadFile = "";
  /**
   * Replaced by the map carried in a LOADED reply and set to null in onDestroy, which is why the
   * delegating methods test for null.
   */
  AudioCacheStore cache = new AudioCacheMap();
  private final Handler handler = new Handler();

  @Override
  public final CacheItem getItem(String anUri)
  {
    // After onDestroy, CacheItem.empty() is returned instead of an item.
    return this.cache != null ?
            this.cache.getItem(anUri) : CacheItem.empty();
  }

  @Override
  public final String getCacheDirectory()
  {
    return this.cache != null ?
            this.cache.getCacheDirectory() : "";
  }

  @Override
  public final void setListener(CacheStoreListener aListener)
  {
    this.listener = aListener;
  }

  @Override
  public final void setProgress(String anUri,
      int aProgress)
  {
    // The setters from here down do nothing once the map has been dropped.
    if (this.cache != null)
    {
      this.cache.setProgress(anUri, aProgress);
    }
  }

  @Override
  public final void setStatusWithProgress(String anUri,
      int aProgress,
      ItemStatus aStatus)
  {
    if (this.cache != null)
    {
      this.cache.setStatusWithProgress(anUri, aProgress, aStatus);
    }
  }

  @Override
  public final void setStatus(String anUri, ItemStatus aStatus)
  {
    if (this.cache != null)
    {
      this.cache.setStatus(anUri, aStatus);
    }
  }

  @Override
  public final void setLocalPath(String anUri, String aLocalPath)
  {
    if (this.cache != null)
    {
      this.cache.setLocalPath(anUri, aLocalPath);
    }
  }

  @Override
  public final void setDownloaded(String anUri, boolean aDownloaded)
  {
    if (this.cache != null)
    {
      this.cache.setDownloaded(anUri, aDownloaded);
    }
  }

  /**
   * All three outcomes end the pending save the same way; they differ only in which AudioCache
   * broadcast is sent.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
      String aAction = aIntent.getAction();
      if ("com.telsafen.babbalrai.AudioCacheSaver.broadcast.SAVED".equals(aAction))
      {
        String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
        // A null name never matches, and neither does a reply for an earlier save whose name was
        // replaced in pendingSaveFile.
        if ( (aFileName != null) && (aFileName.equals(AudioCacheService.this.pendingSaveFile)))
        {
          AudioCacheService.this.broadcastSaved(aFileName);
          // The flag must be cleared before the queued load starts, or loadCache would see a save
          // still running, queue the file again, and the next line would then erase it.
          AudioCacheService.this.saving = false;
          AudioCacheService.this.pendingSaveFile = "";
          if ((AudioCacheService.this.queuedLoadFile != null) && (AudioCacheService.this.queuedLoadFile.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
            AudioCacheService.this.queuedLoadFile = "";
          }
        }
      }
      else if ("com.telsafen.babbalrai.AudioCacheSaver.broadcast.CANCELLED".equals(aAction))
      {
        String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
        if ( (aFileName != null) && (aFileName.equals(AudioCacheService.this.pendingSaveFile)))
        {
          AudioCacheService.this.broadcastCancelled(aFileName);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.pendingSaveFile = "";
          if ((AudioCacheService.this.queuedLoadFile != null) && (AudioCacheService.this.queuedLoadFile.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
            AudioCacheService.this.queuedLoadFile = "";
          }
        }
      }
      else if ("com.telsafen.babbalrai.AudioCacheSaver.broadcast.ERROR".equals(aAction))
      {
        String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
        if ( (aFileName != null) && (aFileName.equals(AudioCacheService.this.pendingSaveFile)))
        {
          // Unlike SAVED and CANCELLED, this broadcast carries no file name (its FILE extra is
          // "").
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.saving = false;
          AudioCacheService.this.pendingSaveFile = "";
          if ((AudioCacheService.this.queuedLoadFile != null) && (AudioCacheService.this.queuedLoadFile.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFile);
            AudioCacheService.this.queuedLoadFile = "";
          }
        }
      }
    }
  }

  /**
   * Only LOADED swaps in a new map; CANCELLED and ERROR end the pending load and keep the current
   * map and loadedFileName.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
      String aAction = aIntent.getAction();
      if ("com.telsafen.babbalrai.AudioCacheLoader.broadcast.LOADED".equals(aAction))
      {
        String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
        if ( (aFileName != null) && (aFileName.equals(AudioCacheService.this.pendingLoadFile)))
        {
          AudioCacheService.this.loadedFileName = aFileName;
          // The extra must hold an AudioCacheMap because of the cast; from here on every
          // delegating method works on this new map.
          AudioCacheService.this.cache = ((AudioCacheMap)aIntent.getParcelableExtra("com.telsafen.babbalrai.extra.AUDIO_CACHE"));
          // A load of this same file that was queued behind a save is now pointless, so its queue
          // entry is cleared.
          if (aFileName.equals(AudioCacheService.this.queuedLoadFile))
          {
            AudioCacheService.this.queuedLoadFile = "";
          }
          // Gives the new map the same relay listener that onCreate gives the first map, so status
          // changes keep reaching broadcasts and the outside listener.
          AudioCacheService.this.cache.setListener(new CacheStoreListener()
          {
            @Override
            public final void onStatusChanged(String anUri, ItemStatus aStatus)
            {
              AudioCacheService.this.broadcastStatus(anUri, aStatus);
              if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(anUri, aStatus);
              }
            }
          });
          // LOADED goes out only after the new map and its listener are in place.
          AudioCacheService.this.broadcastLoaded(aFileName);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.pendingLoadFile = "";
        }
      }
      else if ("com.telsafen.babbalrai.AudioCacheLoader.broadcast.CANCELLED".equals(aAction))
      {
        String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
        if ( (aFileName != null) && (aFileName.equals(AudioCacheService.this.pendingLoadFile)))
        {
          AudioCacheService.this.broadcastCancelled(aFileName);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.pendingLoadFile = "";
        }
      }
      else if ("com.telsafen.babbalrai.AudioCacheLoader.broadcast.ERROR".equals(aAction))
      {
        String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
        if ( (aFileName != null) && (aFileName.equals(AudioCacheService.this.pendingLoadFile)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loading = false;
          AudioCacheService.this.pendingLoadFile = "";
        }
      }
    }
  }

  /**
   * Returns false for a null map, a null or empty URI, or storage that is unavailable. It returns
   * true when a download was started and also when the file is already cached.
   */
  public final boolean enqueueDownload(final String anFromUri, boolean aOverwrite, boolean aAutoplay)
  {
    boolean aResult = true;
    if ( (this.cache != null) && (anFromUri != null) && (anFromUri.length() > 0)) {
      // Downloads when asked to overwrite, when the item is not cached, or when its recorded file
      // is gone from disk. For example, a cached item whose file was removed outside the app is
      // fetched again.
      if ( (aOverwrite) || (!this.cache.isCached(anFromUri)) || (!new File(this.cache.getLocalPath(anFromUri)).exists())) {
        if (CacheSettings.isStorageAvailable())
        {
          // The item is marked QUEUED before the downloader starts; the downloader's own
          // broadcasts move it on to DOWNLOADING and then DOWNLOADED.
          this.cache.setStatus(anFromUri, CacheItem.ItemStatus.QUEUED);
          File aDirectory = new File(this.cache.getCacheDirectory());
          // The return value of mkdirs is not checked; the call only makes sure the cache
          // directory exists before a path in it is handed out.
          aDirectory.mkdirs();

          // A new file name is stored as the item's local path, and TO_PATH is read back from the
          // map, so the downloader writes where the map points.
          String aFileName = this.cache.createFileName(anFromUri);
          this.cache.setLocalPath(anFromUri, aFileName);

          Intent aIntent = new Intent(this, FileDownloader.class);
          aIntent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", anFromUri);
          aIntent.putExtra("com.telsafen.babbalrai.extra.TO_PATH", this.cache.getLocalPath(anFromUri));
          aIntent.putExtra("com.telsafen.babbalrai.extra.ACCEPT_HEADER", "audio/*");
          aIntent.putExtra("com.telsafen.babbalrai.extra.AUTOPLAY", aAutoplay);
          aIntent.putExtra("com.telsafen.babbalrai.extra.OVERWRITE", aOverwrite);
          ArrayList<String> aUnacceptableMimeTypes = new ArrayList<>();
          aUnacceptableMimeTypes.add("text/html");
          aIntent.putStringArrayListExtra("com.telsafen.babbalrai.extra.UNACCEPTABLE_MIME_TYPES", aUnacceptableMimeTypes);

          startService(aIntent);
        }
        else
        {
          aResult = false;
        }
      }
      else
      {
        // Nothing is fetched: the item is set READY and ALREADY_IN_CACHE is sent with its path and
        // the caller's autoplay flag.
        String aPath = this.cache.getLocalPath(anFromUri);
        this.cache.setStatus(anFromUri, CacheItem.ItemStatus.READY);
        broadcastAlreadyInCache(anFromUri, aPath, aAutoplay);
      }
    } else {
      aResult = false;
    }
    return aResult;
  }

  /**
   * Like every AudioCache broadcast here, this is an implicit intent with the DEFAULT category,
   * which the filters in onCreate also add.
   */
  final void broadcastAlreadyInCache(String anFromUri, String anToPath, boolean anAutoPlay)
  {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.ALREADY_IN_CACHE");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", anFromUri);
    aIntent.putExtra("com.telsafen.babbalrai.extra.TO_PATH", anToPath);
    aIntent.putExtra("com.telsafen.babbalrai.extra.AUTOPLAY", anAutoPlay);
    sendBroadcast(aIntent);
  }

  /**
   * Sends an empty FILE extra, so receivers cannot tell which file failed; the overloads further
   * down send the URI.
   */
  final void broadcastError()
  {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.ERROR");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILE", "");
    sendBroadcast(aIntent);
  }

  final void broadcastSaved(String aFileName)
  {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.SAVED");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
    sendBroadcast(aIntent);
  }

  final void broadcastLoaded(String aFileName)
  {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.LOADED");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
    sendBroadcast(aIntent);
  }

  final void broadcastCancelled(String aFileName)
  {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.CANCELLED");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
    sendBroadcast(aIntent);
  }

  /**
   * The status is sent as the enum constant's name, for example "DOWNLOADING".
   */
  final void broadcastStatus(String anUri, ItemStatus aStatus)
  {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.STATUS_CHANGE");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.STATUS", aStatus.name());
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILE", anUri);
    sendBroadcast(aIntent);
  }

  @Override
  public final boolean contains(String anUri)
  {
    // These lookups fall back to false, ItemStatus.NONE or "" when the map is null.
    return this.cache != null ? this.cache.contains(anUri) : false;
  }

  @Override
  public final boolean isCached(String anUri)
  {
    return this.cache != null ? this.cache.isCached(anUri) : false;
  }

  @Override
  public final ItemStatus getStatus(String anUri) {
    return this.cache != null ? this.cache.getStatus(anUri) : ItemStatus.NONE;
  }

  @Override
  public final String getLocalPath(String aFromUri) {
    return this.cache != null ? this.cache.getLocalPath(aFromUri) : "";
  }

  @Override
  public final String getTempPath(String aFromUri) {
    return this.cache != null ? this.cache.getTempPath(aFromUri) : "";
  }

  @Override
  public final String createFileName(String aFromUri) {
    return this.cache != null ? this.cache.createFileName(aFromUri) : "";
  }

  final void saveCache(String aFileName) {
    // Skipped for a null or empty name, a null map, or a save of the same name already running. A
    // save with a different name replaces pendingSaveFile, so any reply from the earlier save is
    // then ignored.
    if ( (aFileName != null) && (aFileName.length() > 0) && (this.cache != null) && (!aFileName.equals(this.pendingSaveFile)))
    {
      Intent aIntent = new Intent(this, AudioCacheSaver.class);
      // The whole map is sent as a parcelable extra, which requires the cache to be an
      // AudioCacheMap.
      aIntent.putExtra("com.telsafen.babbalrai.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
      aIntent.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
      this.saving = true;
      this.pendingSaveFile = aFileName;
      startService(aIntent);
    }
  }

  /**
   * The loaded map is brought back by AudioCacheLoaderReceiver. This still needs a non-null cache,
   * so it does nothing after onDestroy. While a save runs, the load is queued until it ends.
   */
  final void loadCache(String aFileName) {
    // A second request for the load already pending is dropped, since its reply will serve both
    // requests.
    if ( (aFileName != null) && (aFileName.length() > 0) && (this.cache != null) && (!aFileName.equals(this.pendingLoadFile)))
    {
      if (this.saving)
      {
        // Only the latest request is kept: asking for "a.dat" and then "b.dat" during one save
        // loads only "b.dat".
        this.queuedLoadFile = aFileName;
        return;
      }
      Intent aIntent = new Intent(this, AudioCacheLoader.class);
      aIntent.putExtra("com.telsafen.babbalrai.extra.FILENAME", aFileName);
      this.loading = true;
      this.pendingLoadFile = aFileName;
      startService(aIntent);
      // A load that starts directly leaves no stale queue entry for the same file behind.
      if (aFileName.equals(this.queuedLoadFile)) {
        this.queuedLoadFile = "";
      }
    }
  }

  /**
   * Returns false when the map is null, the URI is empty, storage is unavailable or the item is
   * not cached. Otherwise it returns true at once, even though the delete itself finishes later in
   * FileDeleteTask and reports through the callback.
   */
  public final boolean deleteCachedFile(final String anFromUri) {
    boolean aResult = true;
    if ( (this.cache != null) && (anFromUri != null) && (anFromUri.length() > 0) && (CacheSettings.isStorageAvailable()) && (this.cache.isCached(anFromUri))) {
      final String aPath = this.cache.getLocalPath(anFromUri);
      if ((aPath != null) && (aPath.length() > 0)) {
        File aFile = new File(aPath);
        if (aFile.exists())
        {
          // The file is deleted by FileDeleteTask with its path. The callback keeps the item in
          // the map, marking it not downloaded and READY on success, or sends an ERROR broadcast
          // with a message formatted from the path.
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
          {
            @Override
            public final void onDeleteResult(boolean isDeleted)
            {
              if (isDeleted) {
                AudioCacheService.this.cache.setDownloaded(anFromUri, false);
                AudioCacheService.this.cache.setStatus(anFromUri, CacheItem.ItemStatus.READY);
                AudioCacheService.this.broadcastDeleted(anFromUri, aPath);
              } else {
                String aMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, aPath);
                AudioCacheService.this.broadcastError(anFromUri, aMessage);
              }
            }
          })
            .execute(new String[] { aPath });
        }
        else {
          // The file is already missing, so the item is reset at once and no DELETED broadcast is
          // sent.
          this.cache.setDownloaded(anFromUri, false);
          this.cache.setStatus(anFromUri, CacheItem.ItemStatus.READY);
        }
      }
    } else {
      aResult = false;
    }
    return aResult;
  }

  @Override
  public IBinder onBind(Intent aIntent)
  {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent anIntent)
  {
    // Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    // have unbound.
    return true;
  }

  @Override
  public void onCreate()
  {
    // The map is compared to AudioCacheMap.EMPTY by reference, and either case gets a fresh map.
    if ( (this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
      this.cache = new AudioCacheMap();
    }

    // Relay listener: every status change on the map becomes a STATUS_CHANGE broadcast and is then
    // passed to the outside listener, if one is set.
    this.cache.setListener(new CacheStoreListener()
    {
      @Override
      public final void onStatusChanged(String anUri, ItemStatus aStatus)
      {
        AudioCacheService.this.broadcastStatus(anUri, aStatus);
        if (AudioCacheService.this.listener != null) {
          AudioCacheService.this.listener.onStatusChanged(anUri, aStatus);
        }
      }
    });

    // Each receiver is registered only while its field is null, and onDestroy nulls the fields
    // again when it unregisters them.
    if (this.downloaderReceiver == null)
    {
      IntentFilter aIntentFilter = new IntentFilter("com.telsafen.babbalrai.FileDownloader.broadcast.DOWNLOADED");
      aIntentFilter.addAction("com.telsafen.babbalrai.FileDownloader.broadcast.DOWNLOADING");
      aIntentFilter.addAction("com.telsafen.babbalrai.FileDownloader.broadcast.CANCELLED");
      aIntentFilter.addAction("com.telsafen.babbalrai.FileDownloader.broadcast.ERROR");
      aIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        registerAppReceiver(this.downloaderReceiver, aIntentFilter);
      }

    }

    if (this.saverReceiver == null)
    {
      IntentFilter aIntentFilter = new IntentFilter("com.telsafen.babbalrai.AudioCacheSaver.broadcast.SAVED");
      aIntentFilter.addAction("com.telsafen.babbalrai.AudioCacheSaver.broadcast.CANCELLED");
      aIntentFilter.addAction("com.telsafen.babbalrai.AudioCacheSaver.broadcast.ERROR");
      aIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        registerAppReceiver(this.saverReceiver, aIntentFilter);
        // Clears any leftover save state so the first saveCache is not blocked.
        this.saving = false;
        this.pendingSaveFile = "";
      }
    }

    if (this.loaderReceiver == null)
    {
      IntentFilter aIntentFilter = new IntentFilter("com.telsafen.babbalrai.AudioCacheLoader.broadcast.LOADED");
      aIntentFilter.addAction("com.telsafen.babbalrai.AudioCacheLoader.broadcast.CANCELLED");
      aIntentFilter.addAction("com.telsafen.babbalrai.AudioCacheLoader.broadcast.ERROR");
      aIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        registerAppReceiver(this.loaderReceiver, aIntentFilter);
        this.loading = false;
        this.pendingLoadFile = "";
      }
    }
  }

  private void registerAppReceiver(BroadcastReceiver aReceiver, IntentFilter aIntentFilter)
  {
    // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
    // from other apps do not reach it; broadcasts from this app still do.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(aReceiver, aIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(aReceiver, aIntentFilter);
    }
  }

  @Override
  public void onDestroy()
  {
    // The receivers go first, so that no reply arriving later changes the state being torn down.
    if (this.downloaderReceiver != null) {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saving = false;
      // Clearing pendingSaveFile here keeps saveCache below from skipping a final save whose name
      // matches one still pending.
      this.pendingSaveFile = "";
    }
    if (this.loaderReceiver != null) {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loading = false;
      this.pendingLoadFile = "";
    }
    // The final save must run before the map is nulled, because saveCache puts the map itself into
    // the intent. No reply will be handled, since the saver receiver is already unregistered.
    saveCache(this.loadedFileName);
    if (this.cache != null) {
      // The listener is removed from the map before the map is dropped.
      this.cache.setListener(null);
    }
    this.cache = null;
  }

  @Override
  public int onStartCommand(Intent aIntent, int flags, int startId)
  {
    // START and SET_ITEM are accepted but do nothing here. SAVE_CACHE and LOAD_CACHE fall back to
    // a fixed file name when FILENAME is missing or empty.
    String aAction = aIntent.getAction();

    if (aAction.equals("com.telsafen.babbalrai.AudioCache.action.START"))
    {
    }
    else if (aAction.equals("com.telsafen.babbalrai.AudioCache.action.SAVE_CACHE"))
    {
      String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
      if ((aFileName == null) || (aFileName.length() == 0)) {
        aFileName = "com.telsafen.babbalrai_cache.dat";
      }
      saveCache(aFileName);
    }
    else if (aAction.equals("com.telsafen.babbalrai.AudioCache.action.LOAD_CACHE"))
    {
      String aFileName = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FILENAME");
      if ((aFileName == null) || (aFileName.length() == 0)) {
        aFileName = "com.telsafen.babbalrai_cache.dat";
      }
      loadCache(aFileName);
    }
    else if (aAction.equals("com.telsafen.babbalrai.AudioCache.action.SET_ITEM"))
    {
    }
    else if (aAction.equals("com.telsafen.babbalrai.AudioCache.action.DOWNLOAD"))
    {
      String aUri = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
      boolean aOverwrite = aIntent.getBooleanExtra("com.telsafen.babbalrai.extra.OVERWRITE", false);
      boolean aAutoplay = aIntent.getBooleanExtra("com.telsafen.babbalrai.extra.AUTOPLAY", false);
      // The boolean result is ignored; failures on this path are not reported back to the sender.
      enqueueDownload(aUri, aOverwrite, aAutoplay);
    }
    else if (aAction.equals("com.telsafen.babbalrai.AudioCache.action.DELETE"))
    {
      String aUri = aIntent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
      deleteCachedFile(aUri);
    }

    // START_NOT_STICKY: the system does not restart the service by itself after killing it.
    return Service.START_NOT_STICKY;
  }

  final void broadcastDeleted(String anFromUri, String aPath) {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.DELETED");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", anFromUri);
    aIntent.putExtra("com.telsafen.babbalrai.extra.TO_PATH", aPath);
    sendBroadcast(aIntent);
  }

  final void broadcastError(String aFile, String aMessage) {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.ERROR");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.ERROR_MESSAGE", aMessage);
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILE", aFile);
    sendBroadcast(aIntent);
  }

  final void broadcastError(String aFile) {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.ERROR");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FILE", aFile);
    sendBroadcast(aIntent);
  }

  final void broadcastDownloading(String anFromUri, String anToPath) {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.DOWNLOADING");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", anFromUri);
    aIntent.putExtra("com.telsafen.babbalrai.extra.TO_PATH", anToPath);
    sendBroadcast(aIntent);
  }

  final void broadcastDownloaded(String anFromUri, String anToPath, boolean anAutoPlay) {
    Intent aIntent = new Intent();
    aIntent.setAction("com.telsafen.babbalrai.AudioCache.broadcast.DOWNLOADED");
    aIntent.addCategory("android.intent.category.DEFAULT");
    aIntent.putExtra("com.telsafen.babbalrai.extra.FROM_URI", anFromUri);
    aIntent.putExtra("com.telsafen.babbalrai.extra.TO_PATH", anToPath);
    aIntent.putExtra("com.telsafen.babbalrai.extra.AUTOPLAY", anAutoPlay);
    sendBroadcast(aIntent);
  }

  /**
   * Only URIs already in the map are handled. DOWNLOADING and DOWNLOADED are re-sent as AudioCache
   * broadcasts; CANCELLED only changes the status, and ERROR also sends an ERROR broadcast.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // This test is a separate if rather than else-if, but an action can equal only one of these
      // strings, so at most one branch runs.
      if ("com.telsafen.babbalrai.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String aFromUri = intent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
        if ( (aFromUri != null) && (aFromUri.length() > 0) && (AudioCacheService.this.cache.contains(aFromUri)))
        {
          String aToPath = intent.getStringExtra("com.telsafen.babbalrai.extra.TO_PATH");

          AudioCacheService.this.cache.setStatus(aFromUri, CacheItem.ItemStatus.DOWNLOADING);
          AudioCacheService.this.broadcastDownloading(aFromUri, aToPath);
        }
      }

      if ("com.telsafen.babbalrai.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String aFromUri = intent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
        if ( (aFromUri != null) && (aFromUri.length() > 0) && (AudioCacheService.this.cache.contains(aFromUri)))
        {
          String aToPath = intent.getStringExtra("com.telsafen.babbalrai.extra.TO_PATH");
          // The downloaded flag is set before the status, so anything the status change sets off
          // finds the item already marked downloaded.
          AudioCacheService.this.cache.setDownloaded(aFromUri, true);
          AudioCacheService.this.cache.setStatus(aFromUri, CacheItem.ItemStatus.DOWNLOADED);

          boolean aAutoPlay = intent.getBooleanExtra("com.telsafen.babbalrai.extra.AUTOPLAY", false);
          AudioCacheService.this.broadcastDownloaded(aFromUri, aToPath, aAutoPlay);
        }
      } else if ("com.telsafen.babbalrai.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String aFromUri = intent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
        if ( (aFromUri != null) && (aFromUri.length() > 0) && (AudioCacheService.this.cache.contains(aFromUri))) {
          // Only the status changes, so the relay listener's STATUS_CHANGE is the only broadcast
          // for a cancel.
          AudioCacheService.this.cache.setStatus(aFromUri, CacheItem.ItemStatus.CANCELLED);
        }
      } else if ("com.telsafen.babbalrai.FileDownloader.broadcast.ERROR".equals(action))
      {
        String aFromUri = intent.getStringExtra("com.telsafen.babbalrai.extra.FROM_URI");
        if ( (aFromUri != null) && (aFromUri.length() > 0) && (AudioCacheService.this.cache.contains(aFromUri)))
        {
          AudioCacheService.this.cache.setStatus(aFromUri, CacheItem.ItemStatus.ERROR);
          String aErrorMessage = intent.getStringExtra("com.telsafen.babbalrai.extra.ERROR_MESSAGE");
          if ((aErrorMessage != null) && (aErrorMessage.length() > 0))
          {
            // With a message, the URI goes in the FILE extra and the message in ERROR_MESSAGE.
            AudioCacheService.this.broadcastError(aFromUri, aErrorMessage);
          }
          else {
            // With no message, the error broadcast carries an empty FILE extra and not this URI.
            AudioCacheService.this.broadcastError();
          }
        }
      }
    }
  }
}
