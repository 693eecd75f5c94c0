/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread. A cancel request is handled separately in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in the instance field and, through setStatus, in shared preferences, so
 * the static status helpers can report progress from any context. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expand stores
 * its playlist in a static field; a later expand or save then works on that playlist, so expand
 * and save need an earlier load or setCurrentPlaylist.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Only currentPlaylist is static; the other fields belong to one service instance and start fresh
 * when the service is created again.
 */
public class Radio125053_PlaylistManager
extends IntentService
{
	/**
	 * Common prefix of every action and broadcast name below; getActionPrefix exposes it so
	 * receivers can match these names.
	 */
	public
	static
	final
	String ACTION_PREFIX = "com.mivorio.dev130378.app151528.Radio125053.PlaylistManager.";
	
	public
	static
	final
	String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public
	static
	final
	String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public
	static
	final
	String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public
	static
	final
	String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public
	static
	final
	String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public
	static
	final
	String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public
	static
	final
	String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public
	static
	final
	String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public
	static
	final
	String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Default staleness limit for a load: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It fits in
	 * an int, so the constant product does not overflow.
	 */
	private
	static
	final
	long MAX_AGE_MS = 24 * 60 * 60 * 1000;
	
	/**
	 * Shared-preferences file holding the status name under STATUS_KEY; setStatus writes it and
	 * getStatus reads it.
	 */
	public
	static
	final
	String PREFERENCES_NAME = "com.mivorio.dev130378.app151528.Radio125053.PlaylistManager";
	
	public
	static
	final
	String STATUS_KEY = "STATUS";
	
	public
	static
	final
	String EXTRA_FILENAME = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME";
	
	public
	static
	final
	String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID";
	
	public
	static
	final
	String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID";
	
	public
	static
	final
	String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public
	static
	final
	String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public
	static
	final
	String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public
	static
	final
	String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public
	static
	final
	String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app151528.PlaylistManager.extra.PLAYLIST_ID";
	
	public
	static
	final
	String EXTRA_STATUS = "com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives a destroyed service instance. It is set by a successful load or
	 * expand, or by setCurrentPlaylist, and read by expand and save.
	 */
	private
	static
	Playlist currentPlaylist = null;
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing here resets it, so it stays set for the rest of this instance's life.
	 */
	private
	volatile
	boolean cancelled = false;
	
	private
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it for
	 * EXTRA_STATUS.
	 */
	private
	volatile
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each expand request; onStartCommand and onDestroy cancel whatever is stored
	 * here.
	 */
	private
	volatile
	Playlist.PlaylistExpander expander;
	
	/**
	 * Holds the loader from the latest load or save, so a cancel or onDestroy acts on whichever of
	 * the two ran last.
	 */
	private
	volatile
	Playlist.PlaylistLoader loader;
	
	public
	Radio125053_PlaylistManager()
	{
		// This name is given to the worker thread that runs onHandleIntent.
		super("Radio125053_PlaylistManager");
	}
	
	/**
	 * Adds the filename and playlist id only when they are non-null, so receivers must treat both
	 * extras as optional. The status extra is always present.
	 */
	private
	void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
			
		error.setAction(Radio125053_PlaylistManager.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
			
		error.putExtra(Radio125053_PlaylistManager.EXTRA_STATUS, status.name());
			
		if (
			filename != null
		) {
			error.putExtra(Radio125053_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (
			playlistId != null
		) {
			error.putExtra(Radio125053_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
			
		broadcastManager.sendBroadcast(error);
	}
	
	static
	Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component targets this service. The caller still has to start the service
		// with the intent.
		Intent load = new Intent(Radio125053_PlaylistManager.ACTION_LOAD, null, context, Radio125053_PlaylistManager.class);
		
		load.putExtra(Radio125053_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		load.putExtra(Radio125053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return load;
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, when the file is stale, missing or
	 * unreadable. Cancel leaves the status at LOADING for the caller to handle; failure sets
	 * ERROR_LOADING.
	 */
	private
	Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (
			loader != null
		) {
			try {
				// Taken before the load, so a saved timestamp is compared against the time of the
				// request rather than the time the read finished.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (
					loader.isCancelled()
					||
					loader.hasFailed()
				) {
					if (
						loader.hasFailed()
					) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
					return result;
				}
				
				// Example with maxAge 86,400,000: a file saved 90,000,000 ms before now gives that
				// age, which exceeds maxAge, so the status becomes STALE and result stays null. A
				// negative age means the timestamp is later than now.
				long age = now - loader.timestamp;
				
				// A saved playlist older than maxAge (or from the future) is stale
				if (
					maxAge > 0
					&&
					(
						age < 0
						||
						age > maxAge
					)
				) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent stores currentPlaylist and
					// sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static
	PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored. A stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException. Mode 0 is Context.MODE_PRIVATE.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences(
				Radio125053_PlaylistManager.PREFERENCES_NAME,
				0
			);
		
		if (
			prefs != null
		) {
			if (
				prefs.contains(Radio125053_PlaylistManager.STATUS_KEY)
			) {
				result = PlaylistStatus.valueOf(
					prefs.getString(
						Radio125053_PlaylistManager.STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		
		return result;
	}
	
	public
	static
	String getActionPrefix()
	{
		return Radio125053_PlaylistManager.ACTION_PREFIX;
	}
	
	static
	Playlist getCurrentPlaylist()
	{
		return Radio125053_PlaylistManager.currentPlaylist;
	}
	
	static
	void setCurrentPlaylist(Playlist playlist)
	{
		Radio125053_PlaylistManager.currentPlaylist = playlist;
	}
	
	static
	boolean isExpanding(ContextWrapper context)
	{
		return Radio125053_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so components outside the
	 * service can call them.
	 */
	static
	boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status =
			Radio125053_PlaylistManager.getStatus(context);
		
		return (
			status == PlaylistStatus.LOADING
			||
			status == PlaylistStatus.EXPANDING
		);
	}
	
	static
	boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status =
			Radio125053_PlaylistManager.getStatus(context);
		
		return (
			status == PlaylistStatus.SAVING
			||
			status == PlaylistStatus.EXPANDING
		);
	}
	
	@Override
	public
	void onCreate()
	{
		super.onCreate();
		
		// Needs to be set before any broadcast; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public
	void onDestroy()
	{
		// While saving, the loader field holds the save loader from savePlaylist, which is not
		// marked cancelled here. A pending or running expander is cancelled in every case.
		if (
			status != PlaylistStatus.SAVING
			&&
			loader != null
			&&
			(
				loader.isPending()
				||
				loader.isRunning()
			)
		) {
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (
			expander != null
			&&
			(
				expander.isPending()
				||
				expander.isRunning()
			)
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected
	void onHandleIntent(Intent intent)
	{
		// Dispatches on the action. Null intents and unknown actions do nothing.
		if (
			intent != null
		) {
			final String action = intent.getAction();
			
			if (
				Radio125053_PlaylistManager.ACTION_LOAD.equals(action)
			) {
				// Persisted before the extras are read, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Radio125053_PlaylistManager.EXTRA_FILENAME);
				// If the extra is missing, the one-day default applies; createLoadIntent passes 0
				// to turn the check off.
				long maxAge =
					intent.getLongExtra(
						Radio125053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Radio125053_PlaylistManager.MAX_AGE_MS
					);
				
				if (
					filename == null
					||
					"".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist pl = loadPlaylist(filename, maxAge);
				
				// loadPlaylist leaves the status at LOADING on a cancel, so a cancel is turned
				// into CANCELLED_LOADING here. Any earlier status set during the load is
				// overwritten. The check also counts a cancelled expander left in the field from
				// an earlier request.
				if (
					cancelled
					||
					(
						loader != null
						&&
						loader.isCancelled()
					)
					||
					(
						expander != null
						&&
						expander.isCancelled()
					)
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (
					pl != null
				) {
					if (
						pl != null
					) {
						Intent loaded = new Intent();
						
						loaded.setAction(Radio125053_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						Radio125053_PlaylistManager.currentPlaylist = pl;
												
						loaded.putExtra(Radio125053_PlaylistManager.EXTRA_FILENAME, filename);
						loaded.putExtra(Radio125053_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
						
						broadcastManager.sendBroadcast(loaded);
					}
				} else {
					Intent notloaded = new Intent();
					
					notloaded.setAction(Radio125053_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notloaded.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					notloaded.putExtra(Radio125053_PlaylistManager.EXTRA_STATUS, status.name());
					notloaded.putExtra(Radio125053_PlaylistManager.EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notloaded);
				}
				
				return;
			}
			
			if (
				Radio125053_PlaylistManager.ACTION_EXPAND.equals(action)
			) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the stored playlist. Without one, control goes to the else
				// branch at the end and reports ERROR_EXPANDING with no id.
				Playlist pl = Radio125053_PlaylistManager.currentPlaylist;
				
				String playlistId = null;
				
				if (
					pl != null
				) {
					playlistId = pl.id;
					
					// Each of the four ids defaults to 0 and is passed straight to getStringArray,
					// so the caller must supply valid string-array resource ids.
					int files =
						intent.getIntExtra(
							Radio125053_PlaylistManager.EXTRA_FILES_RES_ID,
							0
						);
					
					int titles =
						intent.getIntExtra(
							Radio125053_PlaylistManager.EXTRA_TITLES_RES_ID,
							0
						);
					
					int descriptions =
						intent.getIntExtra(
							Radio125053_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0
						);
					
					int trackTypes =
						intent.getIntExtra(
							Radio125053_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0
						);
										
					String filename =
						intent.getStringExtra(
							Radio125053_PlaylistManager.EXTRA_FILENAME
						);
					
					// A null filename passes this test but is then rejected by savePlaylist, which
					// reports ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding =
						!"".equals(filename)
						&&
						intent.getBooleanExtra(
							Radio125053_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false
						);
					
					Playlist result = null;
					
					if (
						cancelled
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						
						return;
					} else {
						if (
							pl != null
						) {
							Resources res = getResources();
							
							if (
								res != null
							) {
								expander =
									new Playlist.PlaylistExpander(
										pl.id,
										pl.title
									);
								
								if (
									expander != null
								) {
									String[] fileList =
										res.getStringArray(files);
									String[] titleList =
										res.getStringArray(titles);
									String[] descriptionList =
										res.getStringArray(descriptions);
									String[] trackTypeList =
										res.getStringArray(trackTypes);
									
									// Copies the metadata from the current playlist so it carries
									// over; the tracks come only from the four resource arrays.
									expander.description = pl.description;
									expander.imageUrl = pl.imageUrl;
									expander.author = pl.author;
									
									expander.genre = pl.genre;
									
									result =
										expander.addTracks(
											fileList,
											titleList,
											descriptionList,
											trackTypeList
										).build();
								}
							}
						}
					}
					
					// A cancel from onStartCommand can arrive while addTracks runs. It is checked
					// here so a cancelled result is neither stored nor broadcast.
					if (
						expander != null
						&&
						expander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}
					
					if (
						result != null
					) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist becomes the expanded result.
						AudioService.onPlaylistExpanded(
							pl
						);
						
						if (
							result != null
						) {
							Intent expanded = new Intent();
							
							expanded.setAction(Radio125053_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							Radio125053_PlaylistManager.currentPlaylist = result;
							
							expanded.putExtra(Radio125053_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							
							broadcastManager.sendBroadcast(expanded);
						}
						
						if (
							saveAfterExpanding
						) {
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING. Any saved broadcast follows
							// the expanded one.
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				return;
			}
			
			if (
				Radio125053_PlaylistManager.ACTION_SAVE.equals(action)
			) {
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
					Radio125053_PlaylistManager.currentPlaylist,
					intent.getStringExtra(
						Radio125053_PlaylistManager.EXTRA_FILENAME
					)
				);
				
				return;
			}
			
			// Cancellation is handled in onStartCommand
			if (
				Radio125053_PlaylistManager.ACTION_CANCEL.equals(action)
			) {
				return;
			}
		}
	}
	
	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent arrives, so a cancel reaches a loader or
		// expander that is busy on the worker thread. The CANCEL intent is still passed to super
		// and queued, where onHandleIntent ignores it.
		if (
			intent != null
			&&
			Radio125053_PlaylistManager.ACTION_CANCEL.equals(
				intent.getAction()
			)
		) {
			cancelled = true;
			
			if (
				loader != null
			) {
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (
				expander != null
			) {
				expander.cancel();
			}
			
			// Asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private
	void savePlaylist(Playlist pl, String filename)
	{
		// Any rejected input skips to the ERROR_SAVING path at the end.
		if (
			pl != null
			&&
			filename != null
			&&
			!"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means a later cancel or onDestroy sees the save loader.
			loader = new Playlist.PlaylistLoader(pl);
			
			if (
				loader == null
			) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent saved = new Intent();
				
				saved.setAction(Radio125053_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				
				saved.putExtra(Radio125053_PlaylistManager.EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(saved);
				
				// Returning here keeps the error path below for rejected input and IOException.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private
	void setStatus(PlaylistStatus status)
	{
		// The field is set first, so a broadcast sent right after this call reads the new value.
		// commit() writes synchronously on the calling thread, so getStatus elsewhere sees the
		// value as soon as this returns.
		this.status = status;
		
		SharedPreferences prefs =
			getSharedPreferences(
				Radio125053_PlaylistManager.PREFERENCES_NAME,
				0
			);
		
		if (
			prefs != null
		) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (
				editor != null
			) {
				editor.putString(
					Radio125053_PlaylistManager.STATUS_KEY,
					status.name()
				);
				
				editor.commit();
			}
		}
	}
}
