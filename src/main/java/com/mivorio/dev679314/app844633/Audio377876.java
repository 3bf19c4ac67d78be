package com.mivorio.dev679314.app844633;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio377876 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog ids for showDialog and onCreateDialog: showing the wait dialog starts the
     * metadata fetch in onPrepareDialog, and the fetch result then opens the track-info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    /**
     * Context-menu group ids; both of these reach the same playTrack call in
     * onContextItemSelected.
     */
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_TRACK_FROM_CACHE = 15;
    /**
     * Request code for the system write-settings screen, matched again in onActivityResult so the
     * interrupted ringtone request can continue.
     */
    private static final int CHECK_WRITE_SETTINGS = 50;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it survives recreation and decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Remembers a request for refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * The refresh menu item, or null when the menu is not built yet or refresh was removed; the
     * progress methods check it before expanding or collapsing.
     */
    private MenuItem refreshItem;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track-info dialog content is kept in plain fields so onSaveInstanceState can store it and
     * onPrepareDialog can rebuild the same dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; it is saved from the live view and applied again
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and stays null until the info dialog is first built, so every
     * user checks it first.
     */
    private View trackInfoView;
    /**
     * A stream URL compared by isDifferentFromLastBad: when the chosen live stream matches it, the
     * info dialog opens at once without a network fetch. Being volatile, writes to it are visible
     * across threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the wait dialog is cancelled or the activity is destroyed.
     */
    InfoTask pendingTask;
	
    /**
     * Codes 1, 2 and 3 mean ringtone, notification sound and alarm, the same numbers as the
     * context-menu groups; -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    
	/**
	 * Obtained in onCreate; all three receivers are registered on it in onStart, so these
	 * broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppBranding and the share fallback text
     * uses it.
     */
    int accentColor = -1;
    
	private static boolean flag=true;
	/**
	 * One checker shared by all instances of this activity, used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker=new MivorioActivity.ParentChecker();

	/**
	 * Delegates the parent lookup to the shared checker under the key "material".
	 */
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(Audio377876.this,"material");
	}

	@Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio377876_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String analyticsEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    
	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected boolean isDetailActivity() {
    	return false;
    }
	
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
    	// Lets the base class run its delayed-load work before the banner goes into
    	// contentAdLayout.
    	super.onDelayedAdLoad();
		AdHelper.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there;
     * showTrackInfo and the fetch error paths use it to reach that thread.
     */
    private final Handler handler = new Handler();
    /**
     * These views are looked up lazily and cached; onStop clears seekBar and titleView so the next
     * refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set when the connection reports in and cleared in onDestroy; nearly every method checks it
     * for null before using it.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from preferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this activity shows; it can be swapped for the service's copy when both describe
     * the same list, or for a list delivered by the playlist manager.
     */
    private Playlist playlist;
    /**
     * One toast is reused so a new hint replaces the text of the one on screen instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * The last text put in the title view; it is saved across recreation and compared with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * These starting values last until applyThemeColors replaces them; the default tint colours
     * play, pause, previous, next and the time texts, the active tint colours shuffle and repeat.
     */
    private int defaultTint = -536870913;
    private int activeTint = -536870913;
    /**
     * serviceBinding marks a bind request in flight so onStart does not call bindService a second
     * time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each flag both adds its entry to the context menu and lets onContextItemSelected act on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * A receiver field is null while unregistered; onStart creates and registers only the ones
     * that are null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection; cacheBound tells onStart whether to bind and onStop whether to
     * unbind.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;

	/**
	 * Auto-play requests: autoPlayTrack comes from the launching intent and is -1 when absent;
	 * whichever of onServiceConnected and refreshPlaylistView finds both a playlist and the
	 * service acts on them and clears them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack=-1;

    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been looked up; since blinkVisible starts
            // false, the first tick hides the text and the next one shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
	
    /**
     * Builds the share line for an item: title, then a parenthesised list of artist, album and
     * year, then the URL if the item allows sharing it, all wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            desc = item.title;
            // Without a title the URL stands in, and no artist, album, year or URL suffix is
            // added; with neither, the wrapped text is empty.
            if (desc == null || desc.length() <= 0) {
                desc = item.url;
                if (desc == null || desc.length() <= 0)
                    desc = "";
                else
                    desc = item.url;
            } else {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasPerformer = (performer != null && performer.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // The parentheses appear only when at least one field is present; title "Song",
                // album "B", year "2001", no artist gives "Song (B, 2001)", and adding artist "A"
                // gives "Song (A, B, 2001)".
                if (hasPerformer || hasAlbum || hasYear) {
                    desc = desc + " (";
                    if (hasPerformer) {
                        desc = desc + performer;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear)
                            desc = desc + ", " + year;
                    } else if (hasYear)
                        desc = desc + year;
                    desc = desc + ")";
                }

                // The URL follows after a single space, or stands alone if the text so far is
                // empty.
                if (item.shouldShareUrl())
                    desc = desc +  (desc.length() > 0 ? " " : "") + item.url;
            }
        } 
        
        return getString(R.string.listening_to, desc);
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
        
    private void requestStorageForSet(int reqCode, int trackIndex) {
        String rationale = null;
        // The request is stored before any check because the permission result and the rationale
        // dialog arrive later in separate callbacks that only have these fields to go on.
        pendingRequestCode = reqCode;
        pendingItemIndex = trackIndex;
        
        int check = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three outcomes: already granted sets the sound now; denied with a rationale shows the
        // explanation dialog first; denied without one asks the system straight away and returns,
        // leaving the rest to onRequestPermissionsResult.
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	rationale = getString(R.string.file_save_permission_request);
            } else {
        		// The system permission dialog answers through onRequestPermissionsResult with
        		// reqCode as its request code, which maps back to the sound type there.
        		ActivityCompat.requestPermissions(this,
        				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        				reqCode);
        		return;
            }
        }
        
        if (rationale != null) {
        	// Show an explanation to the user *asynchronously* -- don't block
        	// this thread waiting for the user's response! After the user
        	// sees the explanation, try again to request the permission.
        	final DialogInterface.OnClickListener buttonListener = new 
        			DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			switch (which) {
        			case DialogInterface.BUTTON_POSITIVE:
                		// Uses the stored pendingRequestCode rather than reqCode, since this runs
                		// after the user has read the rationale.
                		ActivityCompat.requestPermissions(Audio377876.this,
                				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                				pendingRequestCode);
        				break;
        			case DialogInterface.BUTTON_NEGATIVE:
        			default:
                        // Any button other than OK drops the pending request, so a later
                        // permission result has nothing to act on.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
        				break;
        			}
        		}};
        		
        	final DialogInterface.OnCancelListener cancelListener = new
        			DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};

	        showConfirmDialog(rationale, buttonListener, cancelListener);
        } else {
	        // Codes 1 to 3 mirror the context-menu groups; any other code sets nothing, but the
	        // pending state is still cleared below.
	        switch (reqCode) {
	        case 1:
	            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case 2:
	            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case 3:
	            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
	            break;
	        }
	        pendingRequestCode = -1;
	        pendingItemIndex = -1;
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here: if writing is now allowed and a request
        // is still pending, the flow moves on to the storage permission step; otherwise the
        // pending request is dropped.
        switch (requestCode) {
        case CHECK_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                	requestStorageForSet(pendingRequestCode, pendingItemIndex);
            } else {
            	pendingRequestCode = -1;
            	pendingItemIndex = -1;
            }
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);    
    }

    private void requestWriteSettings(int reqCode, int trackIndex) {
        // Stores the request so onActivityResult can resume it after the user returns from the
        // system screen.
        pendingRequestCode = reqCode;
        pendingItemIndex = trackIndex;
    	final DialogInterface.OnClickListener buttonListener = new 
    			DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
		            // Opens the system write-settings page for the package named in the URI, and
		            // the result comes back with CHECK_WRITE_SETTINGS.
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:com.mivorio.dev679314.app844633"));
		            startActivityForResult(intent, CHECK_WRITE_SETTINGS);    				
    				break;
    			case DialogInterface.BUTTON_NEGATIVE:
    			default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
    				break;
    			}
    		}};
    		
    	final DialogInterface.OnCancelListener cancelListener = new
    			DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        		buttonListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on the button id; dismissing by back or
        // touching outside goes to the cancel listener, so both paths can clear the pending
        // request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the bound service to return a ServiceBinder, whose service
            // reference supplies the instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
    
            // Runs before the playlist is reconciled below, so it judges the activity's current
            // playlist against whatever the service already holds.
            refreshPlaybackUi();
    
            if (audioService != null) {
	            if (isPlayingThisPlaylist()) {
	            	// A paused service restarts the blinking time display, matching what the
	            	// Paused broadcast does.
	            	if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
	            		if (blinker != null)
	            			blinker.start();
	            	}
	            }
            }
            
            if (playlist != null && audioService != null) {
	            Playlist svcPlaylist = audioService.getPlaylist();
	            // A service with no list, or an empty one, is given this activity's list, with
	            // auto-play and the track offset reset.
	            if (svcPlaylist == null || svcPlaylist.size() == 0) {
	            	audioService.setPlaylist(playlist);
	            	audioService.trackOffset = 0;
	            	audioService.setAutoPlay(false);
	            } else {
	            	// When both describe the same list, the activity switches to the service's
	            	// object so the current index and player state are shared and the adapter
	            	// shows the service's copy.
	            	if (playlist.isSameList(svcPlaylist)) {
		            	// This is the same playlist as the one the service holds,
		            	// so switch over to the service's copy.
		            	playlist = svcPlaylist;
    	            	audioService.trackOffset = 0;
    	            	audioService.setAutoPlay(false);
		            	
		            	PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		                if (adapter != null) {
		                	adapter.setPlaylist(svcPlaylist);
		                }
	            	}
	            }
	            
	            // An explicit track from the intent wins over the general auto-play flag; both are
	            // cleared so the request plays only once.
	            if (autoPlayTrack >= 0) {
		            playTrack(autoPlayTrack);
		            autoPlayTrack = -1;
		            autoPlayPending = false;
	            } else if (autoPlayPending) {
	            	playTrack(0);
	            	autoPlayPending = false;
	            }
            }
            
            // Icons are refreshed from the stored modes after the list may have been swapped.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so null checks
            // elsewhere do not detect a disconnect.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // Points the cache at "audio_cache.dat" and hands it the per-activity cache file
            // through mergeAndDelete before the first sync pass reads any entries.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio377876_cache.dat");
            // A fresh task runs on each connection; onStop cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio377876.this;
            cacheTask.execute();
       }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    
	/**
	 * Background pass over the playlist that brings each cached entry's status and autoplay flag
	 * in line with the network and the player; it returns Boolean true when it changed any entry
	 * so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio377876 activity;

        @Override
        public final void onCancelled() {
        }
    
        @Override
        public final Object doInBackground(Object[] params) {
            boolean changed = false;
            
            if (activity.playlist != null && activity.audioCacheService != null) {
            	// Network availability is sampled once per run, and every item is judged against
            	// the same snapshot.
            	boolean wifi = NetworkState.isWifiAvailable();
            	boolean mobile = NetworkState.isMobileAvailable();
            	
            	// With the service present the loop also tracks which item is playing; without it,
            	// only live-stream and downloaded entries are reconciled.
            	if (activity.audioService != null) {
            		boolean thisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
            		// When another list is playing, an empty placeholder item is used for matching
            		// instead of the service's current item, so no entry here matches it.
            		AudioItem playing = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int count = activity.playlist.size();
	                // The loop checks isCancelled on each pass so onStop's cancel ends it early.
	                for (int i = 0; i < count && !isCancelled(); ++i) {
	                    AudioItem item = activity.playlist.get(i);
	                    if (item == null)
	                    	continue;
	                    
	                    String url = item.url;
	                    boolean isPlaying = item.matches(playing);
	
	                	if (activity.audioCacheService.isInCache(url)) {
		                	CacheItem ca = activity.audioCacheService.getCacheItem(url);
		                    // Live streams lose autoplay unless Wi-Fi is up and, when a cache file
		                    // is named, that file exists; for example, with Wi-Fi down, enabled
		                    // stays false and autoplay is switched off.
		                    if (ca.isLiveStream) {
		                		boolean enabled = wifi;
		                		if (enabled && activity.audioCacheService != null && ca.fileName != null && ca.fileName.length() > 0) {
		                			File f = new File(activity.audioCacheService.getCachePath(ca.fileName));
		                			enabled = f.exists();
		                		}
		                		if (!enabled) {
		                			activity.audioCacheService.setAutoplay(url, false);
		                			changed = true;
		                		}
		                	} else if (ca.status == CacheItem.Status.DOWNLOADED) {
		                		boolean enabled = wifi;
		                		if (enabled && activity.audioCacheService != null && ca.fileName != null && ca.fileName.length() > 0) {
		                			File f = new File(activity.audioCacheService.getCachePath(ca.fileName));
		                			enabled = f.exists();
		                		}
		                		if (enabled) {
		                			activity.audioCacheService.setAutoplay(url, true);
		                		} else {
		                			activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
		                		}
		                		changed = true;
		                	}
		                	
		                	// Reads the status from the CacheItem fetched before the updates
		                	// above.
		                	CacheItem.Status status = ca.status;
		                	// A queued entry starts its download once mobile data is available,
		                	// but only for downloadable items that are not live streams.
		                	if (mobile && status == CacheItem.Status.QUEUED) {
		                		// this is a queued file; start the download
		                		if (item.isDownloadable()) {
		                			if (!item.type.isLiveStream()) {
		                    			activity.audioCacheService.downloadDefault(item.url);
		                			}
		                		}
		                	} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
		                		if (!thisPlaylist || !isPlaying) {
				                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
			                		changed = true;
		                		}
		                	}
	                	}
	                	
	                	// The item the service is playing gets its live status: STREAMING or
	                	// PLAYING while playing, PAUSED while paused; with nothing loaded the item
	                	// is skipped.
	                	if (thisPlaylist && isPlaying) {
	                		CacheItem.Status status;
	                		if (activity.audioService.isPlaying()) {
	                			if (activity.audioService.isStreaming())
	                				status = CacheItem.Status.STREAMING;
	                			else
	                				status = CacheItem.Status.PLAYING;
	                		} else if (activity.audioService.isPaused()) {
	                    		status = CacheItem.Status.PAUSED;
	                		} else {
	                			// not loaded
	                			continue;
	                		}
	                		activity.audioCacheService.setStatus(url, status);
	                		changed = true;
	                	}
	                }
            	} else {
	                int count = activity.playlist.size();
	                for (int i = 0; i < count && !isCancelled(); ++i) {
	                    AudioItem item = activity.playlist.get(i);
	                    if (item == null)
	                    	continue;
	                    
	                    String url = item.url;
	                	if (activity.audioCacheService.isInCache(url)) {
		                	CacheItem ca = activity.audioCacheService.getCacheItem(url);
		                    if (ca.isLiveStream) {
		                		boolean enabled = wifi;
		                		if (enabled && activity.audioCacheService != null && ca.fileName != null && ca.fileName.length() > 0) {
		                			File f = new File(activity.audioCacheService.getCachePath(ca.fileName));
		                			enabled = f.exists();
		                		}
		                		if (!enabled) {
		                			activity.audioCacheService.setAutoplay(url, false);
		                			changed = true;
		                		}
		                	} else if (ca.status == CacheItem.Status.DOWNLOADED) {
		                		boolean enabled = wifi;
		                		if (enabled && activity.audioCacheService != null && ca.fileName != null && ca.fileName.length() > 0) {
		                			File f = new File(activity.audioCacheService.getCachePath(ca.fileName));
		                			enabled = f.exists();
		                		}
		                		if (enabled) {
		                			activity.audioCacheService.setAutoplay(url, true);
		                		} else {
		                			activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
		                		}
		                		changed = true;
		                	}
	                	}
	                }
            	}
            }
            	
            // Boxed because the untyped AsyncTask passes results as Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        public final void onPostExecute(Object result) {
        	Boolean changed = (Boolean) result;
            // The list is only redrawn when the run finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private CacheSyncTask cacheTask;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so this
            // screen's controls only mirror its own list.
            if (!isPlayingThisPlaylist())
            	return;
            
            if ("com.mivorio.dev679314.app844633.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679314.app844633.extra.PLAYER_TYPE", 0);
                
                // The state extra must name a PlayerState constant; Enum.valueOf throws for any
                // other name.
                switch (AudioService.PlayerState.valueOf(state)) {
                case Playing:
                	// Playing rebinds the seek bar to the service, which also restarts the
                	// once-per-second progress updater.
                	refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Stopped:
                    // Stopped can arrive after onStop cleared seekBar, so it is looked up again
                    // before being reset to zero.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) 
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                	// A stopped player blanks the title unless it already shows the no_track text.
                	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                		setTrackTitle("");
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                case Preparing:
                    // Preparing shows the service's title and the pause button before playback
                    // actually starts.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) 
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so per-track indicators follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev679314.app844633.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
	                // The same value drives both the seek bar and the formatted time, so progress
	                // and text stay in step.
	                int pos = intent.getIntExtra("com.mivorio.dev679314.app844633.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(pos);
	                setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev679314.app844633.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; while the player is stopped, a title other
                // than no_track is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            			text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev679314.app844633.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev679314.app844633.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev679314.app844633.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev679314.app844633.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev679314.app844633.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
        	if ("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// If this playlist was playing in the service when the refresh was complete,
    			// then hand the new version to the service.
    			boolean wasPlayingThisList = audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
    			
    			// Modes are read before the swap and copied onto the new list so a reload keeps
    			// the user's shuffle and repeat choice.
    			Playlist.RepeatMode repeat = getRepeatMode();
    			Playlist.PlayOrder shuffle = getShuffleMode();
    			
    			// Playlist has been refreshed.  Switch to it.
            	Playlist newPlaylist = Audio377876_PlaylistManager.getCurrentPlaylist();
            	// Without a playlist from the manager nothing else is updated.
            	if (newPlaylist == null)
            		return;
            	playlist = newPlaylist;
            	playlist.repeatMode = repeat;
            	playlist.playOrder = shuffle;
            	
            	// Carries the service's current track and player state over to the new list before
            	// the view shows it.
            	syncServicePlaylist(playlist);
            	
            	refreshPlaylistView();
            	updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                
            	// This playlist has either been expanded or loaded.
            	// Save it back to ensure this happens.
                savePlaylist();
                
            	// The service is given the new list again here, even after syncServicePlaylist, so
            	// it plays from the refreshed object.
            	if (wasPlayingThisList) {
                	audioService.setPlaylist(playlist);
	            	audioService.trackOffset = 0;
            	}
                
            	refreshPlaybackUi();
            
                // As on connection, a paused player restarts the blinking time display.
                if (audioService != null) {
    	            if (isPlayingThisPlaylist()) {
    	            	if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
    	            		if (blinker != null)
    	            			blinker.start();
    	            	}
    	            }
                }
            } else if ("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A failed load falls back to expanding the playlist from resources.
            	expandPlaylist();
            } else if ("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same handover as a load, minus the save and the playback refresh; the progress
    			// indicator is hidden even when no new playlist came back.
    			boolean wasPlayingThisList = audioService != null
    					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
    			Playlist.RepeatMode repeat = getRepeatMode();
    			Playlist.PlayOrder shuffle = getShuffleMode();
    			
    			// Playlist has been refreshed.  Switch to it.
            	Playlist newPlaylist = Audio377876_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeat;
                	playlist.playOrder = shuffle;
                	
                	syncServicePlaylist(playlist);
                	
                	refreshPlaylistView();
                	updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                	if (wasPlayingThisList) {
                    	audioService.setPlaylist(playlist);
    	            	audioService.trackOffset = 0;
                	}
            	}
                
                hideRefreshProgress();
            } else if ("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		
            } else if ("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // The status extra must name a PlaylistStatus constant; only an expansion error
	            // hides the refresh progress, while load and save errors are ignored.
	            String status = intent.getStringExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.STATUS");
	            if (status != null) {
	            	PlaylistStatus s = PlaylistStatus.valueOf(status);
	            	switch (s) {
	            	case ERROR_EXPANDING:
		                hideRefreshProgress();
		                break;
	            	case ERROR_LOADING:
	            	case ERROR_SAVING:
	            		break;
				default:
					break;
	            	}
	            }
            }
        }
    }

    // Re-establishes the playback position of the service on the refreshed playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService == null || newPlaylist == null)
            return;

        // A service with no list simply gets the new one at the end, with no index carried over.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            // When isSameAs is false and the service list is not the same list as the new one, the
            // method returns and leaves the service untouched.
            if (!serviceList.isSameAs(playlist)) {
                if (!serviceList.isSameList(newPlaylist))
                    return;
                int index = serviceList.getCurrentIndex();
                // The service's index is trusted only if it exists and its item matches the
                // service's current item; otherwise the current item is searched in the new list,
                // first as an item, then by URL.
                if (index == -1 || !AudioItem.same(serviceList.get(index), audioService.getCurrentItem())) {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        index = newPlaylist.indexOf(serviceTrack);
                        if (index == -1)
                            index = newPlaylist.indexOf(serviceTrack.url);
                    } else {
                        index = -1;
                    }
                }

                // An index not valid in the new list is ignored, and the new list keeps its own
                // current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied so the new list reports what the service is doing.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.trackOffset = 0;
    }

    private Playlist.PlayOrder getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default, so with nothing stored the result is
        // SEQUENTIAL; an unknown stored name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.PlayOrder shuffleMode = null;
        
        if (prefs != null)
	        shuffleMode = Playlist.PlayOrder.valueOf(
	                        prefs.getString("PLAYLIST_MODE",
	                                Playlist.PlayOrder.SEQUENTIAL.name()));
        // The fallback chain only runs when no preferences object was returned, since valueOf
        // never yields null.
        if (shuffleMode == null) {
        	if (playlist != null)
        		shuffleMode = playlist.playOrder;
        	else if (audioService != null)
        		shuffleMode = audioService.getPlayOrder();
        	else
        		shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default; as with shuffle, the fallbacks run only when
        // there are no preferences.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        
        if (prefs != null)
	        repeatMode = Playlist.RepeatMode.valueOf(
	                        prefs.getString("REPEAT_MODE",
	                                Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
        	if (playlist != null)
	        	repeatMode = playlist.repeatMode;
        	else if (audioService != null)
        		repeatMode = audioService.getRepeatMode();
        	else
        		repeatMode = Playlist.RepeatMode.OFF;
        }
        
        return repeatMode;
    }
    
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        // SEQUENTIAL uses the active tint and SHUFFLE the default tint; only SEQUENTIAL and the
        // default branch set the drawable, so SHUFFLE keeps the current image.
        switch (shuffleMode) {
        case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = activeTint;
            break;
        case SHUFFLE:
            color = defaultTint;
            break;
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        // OFF takes the active tint, while ONE_TRACK and ALL_TRACKS end with the default tint;
        // ONE_TRACK also switches to the repeat-one icon.
        switch (repeatMode) {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = activeTint;
            break;
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = defaultTint;
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = defaultTint;
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Display rotation as it was when the activity was created; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377876_activity_title);

        // The controls stub is inflated before any button lookup; setting NO_ID as the inflated id
        // lets the inflated layout keep its own id, so lookups like music_controls find it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        // Buttons may already be cached, so they are only looked up when still null; this activity
        // is the click listener for all of them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
    	// Fixed size tells RecyclerView that item changes do not resize the list itself.
    	playlistView = (RecyclerView) findViewById(R.id.recycler);
    	playlistView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this); 
    	playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
        	accentColor = AppBranding.getAccentColor(this);
        }
        
        // Becomes true when a track-info fetch was in progress; the playlist is then loaded with a
        // maximum age of 0.
        boolean retainFromDevice = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            	retainFromDevice = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored title goes straight back into the view so the first frame shows it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the launching intent asks for no particular track.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // With the manager idle, the source is chosen now: an expandable playlist is requested
        // with a maximum age of 0 when info-dialog state exists and 86400000 otherwise, while a
        // plain one is built from four resource arrays and shown at once.
        if (!Audio377876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377876_track_types,
                    R.array.Audio377876_track_files);
            if (playlistExpandable) {
                needRefresh = true;
        	    loadPlaylist(showingTrackInfo || retainFromDevice ? 0 : 86400000L);
            } else {
            	// The expander receives the stored shuffle and repeat modes and this class name as
            	// owner before build.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.path = "Audio377876/playlist_844633_679314_377876";
            	expander = expander.fromResources(this, R.array.Audio377876_track_files,
                    R.array.Audio377876_track_titles, R.array.Audio377876_track_descriptions, 
                    R.array.Audio377876_track_types);
            	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	expander.playOrder = getShuffleMode();
            	expander.repeatMode = getRepeatMode();
            	expander.ownerClass = getClass().getName();
                playlist = expander.build();
            	refreshPlaylistView();
            }
        } else {
        	// The activity has just been re-created.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio377876_track_types,
                        R.array.Audio377876_track_files);
                // We still don't have a playlist.
        		needRefresh = playlistExpandable;
        	}
        		
        	if (Audio377876_PlaylistManager.isExpanding(this))
        		showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();
        
        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }
    
	private void showRefreshProgress() {
		// Before the menu exists the request is only remembered; onCreateOptionsMenu replays it.
		progressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears the remembered request too, so a later menu build does not show stale progress.
		progressWhenReady = false;
	}
    
    private void applyThemeColors(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
	        int toolbarThemeId = ThemeUtils.resolveThemeId(Audio377876.this,R.attr.toolbar_theme);
	        if (toolbarThemeId != 0) {
	        	textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this,toolbarThemeId));
	        	defaultTint = textColor;
	        }
        } else {
        	defaultTint = textColor;
        }
        
        // The active tint starts as the default and is replaced by the toolbar style's secondary
        // colour, with defaultTint passed along, when a toolbar theme exists.
        activeTint = defaultTint;
        int toolbarThemeId = ThemeUtils.resolveThemeId(this,R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
	        activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this,toolbarThemeId),defaultTint);
        }
        
		// Transport buttons and time texts take the default tint, shuffle and repeat the active
		// tint; the icon update methods retint those two later as the modes change.
		ImageView tv = (ImageView) findViewById(R.id.play); 
		if (tv != null) 
			tv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		tv = (ImageView) findViewById(R.id.pause); 
		if (tv != null)
			tv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		TextView ttv = (TextView) findViewById(R.id.track_title); 
		if (ttv != null)
			ttv.setTextColor(defaultTint);
		ttv = (TextView) findViewById(R.id.time_current); 
		if (ttv != null)
			ttv.setTextColor(defaultTint);
		tv = (ImageView) findViewById(R.id.prev); 
		if (tv != null)
			tv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		tv = (ImageView) findViewById(R.id.next); 
		if (tv != null)
			tv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        tv = (ImageView) findViewById(R.id.indicator_shuffle); 
		if (tv != null)
			tv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		tv = (ImageView) findViewById(R.id.indicator_repeat); 
		if (tv != null)
			tv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ttv = (TextView) findViewById(R.id.time_total); 
		if (ttv != null)
			ttv.setTextColor(defaultTint);
    }
    
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // An indeterminate spinner shown while metadata is fetched; onPrepareDialog starts the
        // fetch each time it appears.
        case DIALOG_WAIT_FOR_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running fetch and removes the dialog, so the next show
                    // builds it and starts a new fetch.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }});
            
            dialog = progress;
            break;
        case DIALOG_TRACK_INFO:
        	LayoutInflater factory = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        	
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            	.setTitle(R.string.audio_context_menu_track_info)
            		.setView(trackInfoView)
            		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    // OK and cancel both clear the flag so a recreated activity does
			                    // not reopen the dialog.
			                    showingTrackInfo = false;
			                }
			            })
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			                @Override
			                public void onCancel(DialogInterface dialog) {
			                    showingTrackInfo = false;
			                }
			            })
			        .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text together, or hides all three with
            // GONE when the value is empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position once the layout is done.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // Captured in a final local so the listeners can reach it after pendingItem changes.
            final AudioItem data = pendingItem;
            if (data != null) {
                if (data.type.isLiveStream()) {
                    // Live streams are fetched with Bad7HtmlTask unless the URL equals
                    // lastBadHtml, in which case the info shows at once with
                    // ResolvedStream.empty().
                    if (isDifferentFromLastBad(data.url)) {
                        pendingItem = data;
                        InfoTaskResultListener listener = new InfoTaskResultListener() {
                            @Override
                            public void taskInvoked(ResolvedStream stream) {
                                showTrackInfo(data, stream);
                            }
                        };
                        Bad7HtmlTask task = new Bad7HtmlTask(listener);
                        task.resolveListener = new Audio377876$16(this, data);
                        // pendingTask is set before execute so cancelling the wait dialog can stop
                        // this run.
                        pendingTask = task;
                        task.execute(new String[] {data.url});
                        return;
                    }
                    showTrackInfo(data, ResolvedStream.empty());
                    return;
                }

                pendingItem = data;
                InfoTaskResultListener listener = new InfoTaskResultListener() {
                    @Override
                    public void taskInvoked(ResolvedStream stream) {
                        showTrackInfo(data, stream);
                    }
                };
                // Assets are read from the playlist folder: folder "audio" and URL "a.mp3" give
                // "audio/a.mp3", while a null or empty folder uses the URL alone.
                if (data.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    task.infoCallback = new Audio377876$17(this, data);
                    pendingTask = task;
                    try {
                        String fileName = data.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(data, ResolvedStream.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item has its metadata read from its URL by UrlMetadataTask.
                UrlMetadataTask task = new UrlMetadataTask(listener);
                task.infoCallback = new Audio377876$17(this, data);
                pendingTask = task;
                task.execute(new String[] {data.url});
                return;
            }

            // With no item to fetch, the wait dialog is removed on a later message rather than
            // while it is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // Holding the refresh item lets progress requests expand it; a progress request made
        // earlier is replayed now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            	showRefreshProgress();
        } else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater,menu,false);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels the fetch; pendingItem has already been written by onSaveInstanceState, so
        // clearing it here does not lose the saved copy.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
        	String text = "";
            // Sharing prefers the service's track: the listening_to text from the now-playing
            // title (unless that is no_track) plus the URL when the item allows it; otherwise the
            // playlist's current item goes through describeTrack.
            if (audioService != null && audioService.hasTrack()) {
            	String title = audioService.getNowPlayingText();
            	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            		text = getString(R.string.listening_to, title);
                AudioItem cdata = audioService.getCurrentItem();
                if (cdata != null && cdata.shouldShareUrl()) {
                	String url = cdata.url;
                	if (text.length() > 0)
                		text = text + " ";
                	text = text + url;
                }
            } else {
                if (playlist != null) {
                	int trackIndex = playlist.getCurrentIndex();
                	if (trackIndex != -1) {
	                	AudioItem pd = playlist.getCurrent();
	                	text = describeTrack(pd);
                	}
                }
            }
            
        	// Nothing to describe falls back to listening_to with the app name.
        	if (text.length() == 0)
        		text = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
        	
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;
        case R.id.refresh:
        	// The scroll position and player state are saved before the list is rebuilt by
        	// expansion.
        	savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        case R.id.shuffle_mode_off:
            // The mode is applied, but the item is still reported unhandled so the base class also
            // sees it.
            setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat choices are only handled when a playlist exists; otherwise they pass to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else
                handled = false;
            break;
        default:
            handled = false;
            break;
        }

        if (!handled) {
        	if (super.onOptionsItemSelected(item))
        		return true;
        	else
        		return false;
        } else
            return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches each stored mode; anything but SEQUENTIAL checks
        // shuffle on, and repeat defaults to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayOrder mode = getShuffleMode();
                MenuItem child = shuffleMenu
                        .findItem(mode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (child != null)
                    child.setChecked(true);
            }
        }
 
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem child = repeatMenu.findItem(id);
                if (child != null)
                    child.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// Codes 1 to 3 set the sound for pendingItemIndex if the first result is granted; an empty
		// result array means the request was cancelled.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
			default:
		    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
	}
    
    void showTrackInfo(final AudioItem auto, final ResolvedStream info) {
        // Cleared first so a later save or recreation does not start the finished fetch again.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the thread that owns the
            // views, whichever thread the task delivered from.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    
                    String shoutcast;
                    String title;
                    // A non-null result other than ResolvedStream.empty() (compared by reference)
                    // adds the song title under the item title, separated by a blank line, plus a
                    // status block.
                    if (info != null && info != ResolvedStream.empty()) {
                        String newLine = System.getProperty("line.separator");
                        
                        title = info.getSongTitle();
                        if (title.length() > 0)
                            title = auto.title + newLine + newLine + title;
                        else
                            title = auto.title;

                        // A non-zero status reads as online, zero as offline.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners); 
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners); 
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners); 
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status + newLine
                        		+ listeners + newLine 
                        		+ peak + newLine 
                        		+ max + newLine 
                        		+ bitrate;
                    } else {
                        title = auto.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their dialog sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = auto.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(auto.url);
                }});
        }
    }
    
    /**
     * Ends the fetch of the pending item, so a rotation does not start it again.
     */
    void resetTrackInfo() {
        // onSaveInstanceState only stores pendingItem when it is non-null, so after this a
        // recreated activity starts no fetch.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void setTrackInfoDialogState() {
        trackInfoScrollY = 0;
    }

    /**
     * Scrolls an info dialog that is already built back to the top.
     */
    void refreshTrackInfoViews() {
        // Does nothing before the info dialog has been built.
        if (trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
                scroll.scrollTo(0, 0);
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a fresh list carrying the current modes before starting it, then
        // sends the resource-array ids, file name and save-after flag; the answer comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent svcIntent = new Intent("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio377876_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio377876/playlist_844633_679314_377876";
    	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	expander.playOrder = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.ownerClass = getClass().getName();
        // Set before startService so the manager finds the list when the intent arrives.
        Audio377876_PlaylistManager.setCurrentPlaylist(expander.build());
        svcIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377876_track_files);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377876_track_titles);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377876_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377876_track_types);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", "Audio377876_playlist.json");
        svcIntent.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so they survive even if
        // the process ends.
        savePlaybackState();
        retainingInstance = false;
    }

    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        // The adapter is made once, with this activity as its listeners; later calls only swap its
        // playlist.
        if (adapter == null) {
        	playlistView.setAdapter(
                new PlaylistAdapter(
                        this, 
                        this, 
                        this, 
                        playlist, 
                        R.layout.audio_list_row_audio377876));                                
        } else {
        	adapter = playlistView.getAdapter();
            if (adapter != null) {
            	((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaybackState, with 0 when nothing is
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            	layoutManager.scrollToPosition(index);
        }
        
        if (playlist != null && audioService != null) {
        	// Auto-play only starts when the service is stopped, or paused on another list; either
        	// way the request is used up. For example, autoPlayTrack 3 while the service plays
        	// another list leaves playback alone and resets it to -1.
        	if (autoPlayTrack >= 0) {
        		boolean isSame = playlist.isSameList(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else if (autoPlayPending) {
        		boolean isSame = playlist.isSameList(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isSame))
        			playTrack(0);
        	} else
        		return;
        	
    		autoPlayPending = false;
        }
    }
    
    private void playTrack(int trackIndex) {
        // The index is set on the list before the service receives it, so the service starts from
        // this track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        
        // The item comes from the adapter; with no adapter, no item at that index, or no service,
        // nothing plays.
        AudioItem pd = adapter != null ? adapter.getItem(trackIndex) : null;
        if (pd != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
	        audioService.setAutoPlay(false);
            
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, Audio377876.this, 
                    audioService.getClass());
            // The play intent carries the index, and startService delivers it whether or not this
            // activity is bound.
            svcIntent.putExtra("com.mivorio.dev679314.app844633.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);
            
            // Clearing titleView makes refreshPlaybackUi rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                // When not yet bound, binding with the same intent lets onServiceConnected refresh
                // the UI; otherwise it refreshes now.
                serviceBinding = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop clears it; without a seek bar in the layout the
        // refresh does nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The seek bar is only live when the service holds this list; otherwise the controls go
        // back to their idle state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
            	seekBar.setMax(audioService.getDuration());
                // The title is only rewritten when the view was reset, nothing is shown, or it
                // shows no_track, so other text such as an error message stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Restore progress state.
                int pos = audioService.getCurrentPosition();
                // -1 means the position is unknown and is shown as 0:00; the same applies to the
                // duration below.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int dur = audioService.getDuration();
                String time = dur != -1 ? TimeFormatter.format(dur) : "0:00"; 
                setTotalTimeText(time);
                
                // Starts the once-per-second updater only while audio is playing; the updater
                // schedules itself again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; the progress set from code arrives with
                    // fromUser false and is ignored.
                    if (fromUser && audioService != null) {
                    	if (isPlayingThisPlaylist()) {
	                        audioService.seekTo(progress);
	                    }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }});
            // Chooses between the play and pause buttons from the service's current playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else { //not playing or bound
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Force call to refresh UI.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
            	adapter.notifyDataSetChanged();
            }
        }
    }
    
	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M writing settings needs no grant, so the result is true; from M on it
		// follows Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (!Settings.System.canWrite(this))
				result = false;
		return result;
	}
	
	private boolean hasPhone() {
		boolean result = true;
		// Without a TelephonyManager the device counts as a phone; only PHONE_TYPE_NONE makes the
		// result false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		return result;
	}

    private void setRingtone(int trackIndex, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone for the ringtone type; the first failure shows its toast and stops.
        boolean externalMounted = "mounted".equals(Environment.getExternalStorageState());
        if (!externalMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem data = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) :
            null;
        if (data == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (data.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, its folder and the sound type, and reports back by
        // broadcast.
        Intent svcIntent = new Intent(this, SetRingtoneService.class);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.SetRingtoneService.AUDIO_ITEM", data);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svcIntent.putExtra("com.mivorio.dev679314.app844633.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svcIntent);
    }

	private void toast(String text) {
		// Null or empty text shows nothing; otherwise the one cached toast is reused.
		if (text == null || text.length() <= 0)
			return;
        if (toast == null)
	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
	}

	private SharedPreferences getPrefs() {
		// A file shared by the stored shuffle and repeat modes, separate from the activity's own
		// preferences used for the scroll position.
		return this.getSharedPreferences("com.mivorio.dev679314.app844633.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void savePlaybackState() {
        if (layoutManager != null) {
        	// The first fully visible row is saved; -1, meaning no row is fully visible, is stored
        	// as 0.
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (listIndex == -1)
        		listIndex = 0;
        		
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) { 
	                editor.putInt("listIndex", listIndex);
	                if (playlist != null) {
	                	editor.putString("playerState", playlist.playerState.name());
	                	editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                // commit writes synchronously, so the values are stored before the method
	                // returns.
	                editor.commit();
                }
            }
        }
    }
	
	private void savePlaylist() {
        // Publishes the current list through the manager's static slot, then asks the manager to
        // write it to the JSON file.
        Intent savePlaylist = new Intent("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.action.SAVE", null, 
                Audio377876.this, Audio377876_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", "Audio377876_playlist.json");
        Audio377876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
	}
	
	private void loadPlaylist(long maxAge) {
        // The maximum age in milliseconds travels with the request; the manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
        Intent loadPlaylist = new Intent("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.action.LOAD", null, 
                Audio377876.this, Audio377876_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.FILENAME", "Audio377876_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev679314.app844633.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
	}
	
    @Override
    protected void onRestart() {
	    super.onRestart();
	    // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
	    // SAVED reloads from file, and any other status does nothing.
	    if (playlistExpandable) {
	    	AdHelper.resetSession();
	    	PlaylistStatus status = Audio377876_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(86400000L);
	    	}
	    }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the rest of the activity can tell a configuration change is under way;
        // onPause clears it.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // pendingItem is only saved when set, so after restore a null item means no fetch was
        // running.
        if (pendingItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live view only while the info dialog shows;
        // otherwise the key is left out and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View scroll = trackInfoView.findViewById(R.id.scrollview);
        	if (scroll != null) {
        		trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        
        // Keys must match the ones onCreate reads.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless a connection exists or is already on its way;
		// onServiceConnected then does the reconciliation.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev679314.app844633.audio.action.START", null, this, 
                    AudioService.class);
            intent.putExtra("com.mivorio.dev679314.app844633.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start; its connection callback starts a new sync
		// task.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
	    // Each receiver is created and registered only if the field is null, so a repeated start
	    // does not register twice.
	    if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev679314.app844633.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev679314.app844633.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev679314.app844633.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev679314.app844633.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev679314.app844633.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev679314.app844633.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev679314.app844633.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev679314.app844633.Audio377876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
	    }
	    
	    // Refreshes the controls at once; if the service is not connected yet, this shows the idle
	    // state until the connection arrives.
	    refreshPlaybackUi();
	}
	
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable) {
        	if (!Audio377876_PlaylistManager.isSavingOrExpanding(this))
        		savePlaylist();
        }
        
        // Stops the sync task so it does not read the services after they are unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
	    
        // The binding flags are reset so that onStart binds again; a bind still pending is
        // undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
	    // Unregistering here pairs with onStart, so no broadcast reaches a stopped activity.
	    if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    
	    if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
	    }
	    
        // Cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the background alone; the text colour is still passed on, where -1
        // means take it from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that holds the list, the controls stub and
        // the ad area.
        setContentView(R.layout.audio_main);
    }
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while playing and stops rescheduling once playback stops;
            // refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // An unknown position of -1 shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                    	seekBar.setProgress(pos);
    	            	setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Each entry uses the row position as its item id and the action as its group id;
        // onContextItemSelected reads both back.
        AudioItem data = playlist.get(position);
        if (data != null) {
            menu.setHeaderTitle(data.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneMenuEnabled && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries with id -1 belong to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Showing the wait dialog makes onPrepareDialog start the fetch for pendingItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem data = playlist.get(itemId);
                if (data != null) {
                    data.type.isLiveStream();
                    pendingItem = data;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
        case 1:
            // Groups 1 to 3 first make sure settings can be written; if not, the system screen
            // comes first and onActivityResult resumes with the storage step.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings())
                    requestStorageForSet(1, itemId);
                else
                    requestWriteSettings(1, itemId);
                return true;
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    requestStorageForSet(2, itemId);
                else
                    requestWriteSettings(2, itemId);
                return true;
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    requestStorageForSet(3, itemId);
                else
                    requestWriteSettings(3, itemId);
                return true;
            }
            break;
        case 4:
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem data = playlist.get(itemId);
                    if (data != null) {
                        String text = describeTrack(data);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                // A share is started only when an item was found; the other paths reach the final
                // return, which also reports true.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        case 11:
            // download, then play
            if (playlist != null) {
                AudioItem data = playlist.get(itemId);
                if (data != null && data.isDownloadable() && !data.type.isLiveStream()) {
                    // Two separate request codes keep the play PendingIntent and the load
                    // PendingIntent from matching each other.
                    int requestCode = RequestCodes.next();
                    String title = data.title;
                    // The play intent carries the track index, player type, playlist id, manager
                    // prefix, title and a PendingIntent for the manager's load request, all handed
                    // to the cache service with the download.
                    Intent playIntent = new Intent("com.mivorio.dev679314.app844633.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev679314.app844633.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev679314.app844633.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("com.mivorio.dev679314.app844633.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.mivorio.dev679314.app844633.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio377876_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev679314.app844633.extra.TITLE", title);
                    Intent loadIntent = Audio377876_PlaylistManager.createLoadIntent(this, "Audio377876_playlist.json");
                    playIntent.putExtra("com.mivorio.dev679314.app844633.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlay == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the download goes out as
                    // a service intent with the same autoplay data.
                    if (audioCacheService != null) {
                        audioCacheService.download(data.url, false, true, autoPlay);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev679314.app844633.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev679314.app844633.extra.FROM_URI", data.url);
                        downloadIntent.putExtra("com.mivorio.dev679314.app844633.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev679314.app844633.extra.AUTOPLAY_INTENT", autoPlay);
                        startService(downloadIntent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        case 12:
            // download only
            if (playlist != null) {
                AudioItem data = playlist.get(itemId);
                if (data != null && data.isDownloadable() && !data.type.isLiveStream()) {
                    // Download only: handled directly when the cache service is bound, otherwise
                    // sent as a DOWNLOAD intent with autoplay off.
                    if (audioCacheService != null) {
                        audioCacheService.downloadDefault(data.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev679314.app844633.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev679314.app844633.extra.FROM_URI", data.url);
                    downloadIntent.putExtra("com.mivorio.dev679314.app844633.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;
        case 13:
            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem data = playlist.get(itemId);
                if (data != null) {
                    audioCacheService.cancelDownload(data.url);
                    return true;
                }
            }
            break;
        case PLAY_TRACK:
        case PLAY_TRACK_FROM_CACHE:
            playTrack(itemId);
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause and stop apply only when the service holds this list and the row is its
            // current track.
            if (audioService != null && playlist != null
                    && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                audioService.trackOffset = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                audioService.trackOffset = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 18:
            // rewind to the start of the track
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the current track the service seeks to 0 and the cached position is cleared
                // too; for any other track only the cached position is reset.
                if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getUrl(itemId), 0);
                    changed = true;
                }
                // The rows are redrawn after a rewind so position indicators update.
                if (changed) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            // delete the cached copy
            if (playlist != null) {
                AudioItem data = playlist.get(itemId);
                if (data != null) {
                    // The cached copy is deleted through the bound service if present, otherwise
                    // by a DELETE service intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(data.url);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev679314.app844633.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev679314.app844633.extra.FROM_URI", data.url);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                	// Play hands the service this list and starts at its current index, or 0
                	// without a list.
                	audioService.setPlaylist(playlist);
    	            audioService.trackOffset = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, Audio377876.this, 
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.mivorio.dev679314.app844633.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev679314.app844633.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio377876.this, 
                            audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio377876.this, 
                            audioService.getClass()));
            } else if (id == R.id.prev) {
	            // Previous and next go through the service when it plays this list; otherwise they
	            // only move the list's cursor and redraw the rows.
	            if (isPlayingThisPlaylist()) {
	                startService(new Intent(audioService.getPrevAction(), null, Audio377876.this, 
	                        audioService.getClass()));
	            } else if (playlist != null) {
	                playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
	            } else
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
	            if (isPlayingThisPlaylist()) {
	                startService(new Intent(audioService.getNextAction(), null, Audio377876.this, 
	                        audioService.getClass()));
	            } else if (playlist != null) {
	                playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
	            } else
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
            	// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
            	// state.
            	Playlist.PlayOrder order = getShuffleMode();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, 
                               getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, 
                               getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) { 
            // Only acts once the time view exists, and sets it VISIBLE because the blinker may
            // have stopped on a hidden frame.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Views are looked up on first use and cached; both setters do nothing if the layout lacks
        // the view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) 
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) 
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so title checks and saved state
        // still see the latest text.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this list is playing; exactly one of the two buttons
        // is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

	private void setShuffleMode(Playlist.PlayOrder mode, final String hint) {
        // The activity's list takes the new order and is reshuffled when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.playOrder = mode;
            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order from it.
            if (mode == Playlist.PlayOrder.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
                svcPlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored so getShuffleMode returns it in later sessions.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
            toast(hint);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, final String hint) {
        // The service, the activity's list, the icon and the stored preference are all updated, so
        // every reader sees the new mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
            toast(hint);
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service and a playlist present and the service's list being the same
        // list.
        return (audioService != null && playlist != null 
                && playlist.isSameList(audioService.getPlaylist()));
    }
    
    private boolean isDifferentFromLastBad(String strPlaylistURL) {
    	// A null URL gives false; with lastBadHtml null, any non-null URL gives true.
    	return strPlaylistURL != null && !strPlaylistURL.equals(lastBadHtml);
    }
}
