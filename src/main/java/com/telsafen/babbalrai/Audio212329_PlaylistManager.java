/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, which handles
 * queued intents one at a time, and reports each outcome with a broadcast. Each step records its
 * progress in a status field and mirrors it into shared preferences, so other components can poll
 * it through the static getStatus helpers. The static current playlist ties the actions together:
 * load and expand store into it, while expand and save read from it, so they need an earlier load
 * or setCurrentPlaylist. Cancel requests arrive through onStartCommand on the main thread and act
 * on the volatile fields the worker checks.
 */
package com.telsafen.babbalrai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.telsafen.babbalrai.Playlist.PlaylistExpander;
import com.telsafen.babbalrai.Playlist.PlaylistExpander.ExpanderState;
import com.telsafen.babbalrai.Playlist.PlaylistFile;
import com.telsafen.babbalrai.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio212329_PlaylistManager extends IntentService {

	/**
	 * Action strings that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand and
	 * ignored by the worker.
	 */
	public static final String ACTION_LOAD = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = "com.telsafen.babbalrai.Audio212329.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	/**
	 * The four RES_ID extras are string-array resource ids, read with getStringArray during
	 * expansion.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.telsafen.babbalrai.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.telsafen.babbalrai.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telsafen.babbalrai.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telsafen.babbalrai.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_FILENAME = "com.telsafen.babbalrai.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telsafen.babbalrai.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.telsafen.babbalrai.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.telsafen.babbalrai.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telsafen.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

	/**
	 * Every broadcast sent here has CATEGORY_DEFAULT added, so receivers' filters must accept that
	 * category.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	public static final String BROADCAST_ERROR = "com.telsafen.babbalrai.Audio212329.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * One day; a caller may pass zero or a negative value to turn off the age check in
	 * loadPlaylist.
	 */
	protected static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	protected static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

	private static final String PREF_FILE = "com.telsafen.babbalrai.Audio212329.PlaylistManager"; //$NON-NLS-1$
		
	/**
	 * Key in PREF_FILE holding the enum name of the latest status.
	 */
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * We keep a reference to our current playlist over all of our activities,
	 * for easy access.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, in onStartCommand; checked after loading and before and after
	 * expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Names the worker thread the IntentService creates.
	 */
	public Audio212329_PlaylistManager() {
		super("Audio212329_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Returns whatever load, expand or setCurrentPlaylist stored last, or null if none has.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only for a FRESH result; every other outcome returns null with the reason
	 * in status. Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age exceeds
	 * maxAge and the status becomes STALE. A timestamp in the future gives a negative age and is
	 * also treated as stale.
	 */
	@SuppressWarnings("boxing")
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(Audio212329_PlaylistManager.this, filename);
				// A cancel leaves the status unchanged here; the caller's cancel check decides
				// what gets reported.
				if (playlistFile.isCancelled()) {
					// Cancelled.
				} else if (playlistFile.state == FileState.ERROR) {
					// The file could not be read.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				} else {
					long age = now - playlistFile.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Too old
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						// We were able to get a cached file that is within a recent enough age to use.
						p = new Playlist(playlistFile, Audio212329_PlaylistManager.this);
						setStatus(PlaylistManagerStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				// Nothing we can do
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Nothing we can do
				ioe.printStackTrace();
				// IOException other than FileNotFoundException, which is caught above and reported
				// as NOT_FOUND.
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper cw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving as well, so both return true throughout an expansion.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistManagerStatus status = getStatus(cw);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistManagerStatus status = getStatus(cw);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to an app-private file opened with openFileOutput in MODE_PRIVATE, which
	 * replaces any existing file of that name. A null playlist, null filename or empty filename
	 * fails at once with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Save the playlist.
		
		setStatus(PlaylistManagerStatus.SAVING);
		playlistFile = new PlaylistFile(playlist);

		try {
			if (playlistFile != null) {
				// WRITING marks the operation in progress; onDestroy leaves it alone while status
				// is SAVING.
				playlistFile.state = PlaylistFile.FileState.WRITING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(Audio212329_PlaylistManager.this.openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(dos);
					playlistFile.state = FileState.DONE;
				} catch (IOException ioe) {
					playlistFile.state = PlaylistFile.FileState.ERROR;
					// Passing the exception on skips the SAVED status and broadcast and lets the
					// outer catch report ERROR_SAVING.
					throw (ioe); // Rethrow so the failure is reported below.
				} finally {
					if (dos != null) {
						// Flush comes first so buffered bytes reach the file; the nested finally
						// still closes the stream if the flush throws.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);

				// Broadcast completion.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and commits the preference synchronously, so a getStatus call made after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		SharedPreferences p = Audio212329_PlaylistManager.this.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Includes the current status name so receivers can tell which failure or cancel happened;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * File states are switched to CANCELLED only while reading or writing and not during a save,
	 * and the expander is cancelled only if pending or running.
	 */
	@Override
	public void onDestroy() {
		// Mark any unfinished file operation as cancelled and stop a running expansion.
		
		if (status != PlaylistManagerStatus.SAVING && playlistFile != null
				&& (playlistFile.state == FileState.READING || playlistFile.state == FileState.WRITING)) {
			playlistFile.state = FileState.CANCELLED;
		}
		
		if (playlistExpander != null
				&&
				(playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Each action sets a starting status, does its work, then sets a final status and sends one
	 * broadcast; a SAVE that follows an expansion adds its own broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Do background work on EXPAND, LOAD, and SAVE intents.
		
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before validation so isLoading reports true for the whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,  maxAgeMillisecs);
					// A cancel can arrive during the read, so both the flag and the file's own
					// state are checked; an expander left from an earlier EXPAND in this instance
					// counts too.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// We've been cancelled.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// We weren't able to load the playlist.
	
							Intent nintent = new Intent();
							nintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							nintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing was loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING, as set by loadPlaylist.
							nintent.putExtra(EXTRA_STATUS, status.name());
							nintent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(nintent);
	
						} else {

							// Loaded, now broadcast that we're done.
							if (playlist != null) {

								Intent nintent = new Intent();
								nintent.setAction(BROADCAST_PLAYLIST_LOADED);
								nintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Save as our current playlist before we signal done.
								currentPlaylist = playlist;
								nintent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(nintent);

							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// The playlist to expand comes from currentPlaylist, not from the intent; the
				// intent supplies only resource ids and the save options.
				Audio212329_PlaylistManager.this.setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist incompletePlaylist = null;
				Playlist expandedPlaylist = null;
				String playlistID = null;
				String filename = null;

				// Use the current playlist if we have one.
				incompletePlaylist = Audio212329_PlaylistManager.currentPlaylist;
				if (incompletePlaylist == null) {
					Audio212329_PlaylistManager.this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					// We broadcast what we can.
					broadcastError(null, null);
				} else {
					
					playlistID = incompletePlaylist.id;

					// Fetch everything useful we got.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename does not, and
					// savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING); //$NON-NLS-1$
				
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						// We broadcast what we can.
						broadcastError(null, incompletePlaylist.id);
					} else {
						// Expand our playlist.
						if (incompletePlaylist != null) {
	
							Resources r = Audio212329_PlaylistManager.this.getResources();
							if (r != null) {
								// The new expander gets the id and title, then the metadata copied
								// below, so the expanded playlist keeps those fields.
								playlistExpander = new PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
								if (playlistExpander != null) {
									final String[] filesArray = r.getStringArray(filesResourceID);
									final String[] titlesArray = r.getStringArray(titlesResourceID);
									final String[] descriptionsArray = r.getStringArray(descriptionsResourceID);
									final String[] trackTypesArray = r.getStringArray(trackTypesResourceID);
	
									playlistExpander.creator = incompletePlaylist.creator;
									playlistExpander.annotation = incompletePlaylist.annotation;
									playlistExpander.info = incompletePlaylist.info;
									playlistExpander.image = incompletePlaylist.image;
									playlistExpander.shuffleMode = incompletePlaylist.shuffleMode;
									playlistExpander.repeatMode = incompletePlaylist.repeatMode;
	
									// The four arrays are passed in the same order as the resource
									// ids above; the expander's result is converted back into a
									// Playlist.
									expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
								}
							}
						}
					}
	
					// Checked again because a cancel can arrive while expand is running; a
					// cancelled run never replaces currentPlaylist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Has this playlist been marked as cancelled?
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						// We broadcast what we can.
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {

							// Mark as complete.
							setStatus(PlaylistManagerStatus.EXPANDED);

							// Broadcast completion.
							if (expandedPlaylist == null) {
								playlistID = incompletePlaylist.id;
							} else {

								Intent nintent = new Intent();
								nintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								nintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Save as our current playlist before we signal done.
								currentPlaylist = expandedPlaylist;
								// The id broadcast is that of the expanded playlist, which has
								// just replaced currentPlaylist.
								playlistID = expandedPlaylist.id;
								nintent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
								sendBroadcast(nintent);

								// Saving runs after the EXPANDED broadcast, so status then moves
								// on through SAVING to SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, filename);
								}
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							// We broadcast what we can.
							broadcastError(null, playlistID);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistManagerStatus.SAVING);
				// We'll save our own current playlist if valid.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because the worker may be busy with an earlier
		// intent and would see CANCEL only after that work ends. The flag and states set here are
		// what the worker's cancel checks read. The intent is still passed to super, which queues
		// it, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
