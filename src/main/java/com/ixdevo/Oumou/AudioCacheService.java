/*
 * Android service that owns the current audio cache map and drives separate worker services to
 * load it, save it, download audio into it and record downloads made for other cache files,
 * talking to all of them through local broadcasts. Requests arrive through onStartCommand or the
 * bound public methods, and each one starts a worker and records what is in flight in loadingFile,
 * savingFile, pendingDownloads and activeDownloads. The four inner receivers, registered in
 * onCreate and unregistered in onDestroy, match each reply against those fields, drop replies for
 * other files, update cacheMap and re-broadcast AudioCache results to the app. A static registry
 * holds maps by filename: startSaver registers a map before starting the saver, and the load
 * handlers look maps up there. Unsaved work is detected by comparing lastChangeTime with
 * lastSavedTime.
 */
package com.ixdevo.Oumou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receiver callbacks are delivered by LocalBroadcastManager on the main thread, as are the Service
 * lifecycle callbacks, and they all share the plain fields declared further down.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
  /**
   * Handles loader replies. A LOADED reply either completes the load requested through loadFile,
   * when its filename equals loadingFile, or, when flagged merge-and-delete, adopts an imported
   * map as the current one and removes the imported file; replies about other files are dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.ixdevo.Oumou.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        // A LOADED reply without a filename, or with an empty one, changes nothing.
        if (null != filename && filename.length() > 0) {
          final boolean merge_and_delete =
              intent.getBooleanExtra("com.ixdevo.Oumou.extra.MERGE_AND_DELETE",
                                      false);

          if (merge_and_delete) {
            /*
             * This is an "imported" file that we intend to merge with the
             * current data and then delete.
             */
            boolean deleted = false;

            // An import whose name equals currentFile is neither merged nor deleted, so deleted
            // stays false and no LOADED broadcast is sent.
            if (filename.length() > 0 &&
                   ! filename.equals(currentFile)) {
              /*
               * The loaded file is not the current one, so merge the
               * current items into the loaded ones and delete the loaded
               * file.
               */
              AudioCacheMap loadedCacheMap = AudioCacheService.getCacheMap(filename);

              if (null != loadedCacheMap) {
                /*
                 * Make the loaded set the current one, and merge in the
                 * earlier one.
                 */
                if (null != loadedCacheMap) {
                  // The imported map takes over the service's listeners, so its status changes and
                  // delete results are broadcast just like those of the map it replaces.
                  loadedCacheMap.deleteListener = deleteListener;
                  loadedCacheMap.statusListener = statusListener;

                  // The old current map is merged into the imported one, not the other way round,
                  // so the imported object is the one that survives; the identity check stops a
                  // map being merged into itself.
                  if (loadedCacheMap != cacheMap &&
                      null != cacheMap)
                    loadedCacheMap.mergeFrom(cacheMap);

                  cacheMap = loadedCacheMap;
                  // From here, lookups by currentFile return the merged map, while the entry under
                  // the imported name is removed a few lines below.
                  AudioCacheService.registerCacheMap(currentFile, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                final File loadedFile = getFileStreamPath(filename);
                final String loadedPath = loadedFile.getAbsolutePath();

                if (loadedFile.exists()) {
                  // Deletion runs in a FileDeleteTask and its result is ignored, so the import
                  // counts as done whether or not the file is actually removed.
                  final FileDeleteTask deleteTask =
                      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                      // Do nothing.
                    }
                  });

                  deleteTask.execute(loadedPath);
                }

                // And mark that the file is not found.
                markNotFound(AudioCacheService.this, filename);

                // And remove the map of the file we just deleted.
                if (null != cacheMaps)
                  cacheMaps.remove(filename);

                deleted = true;
              }
            }

            // Stamping lastChangeTime makes hasChanged() true, so the next saveCurrent writes the
            // merged map to currentFile; listeners then get LOADED carrying the imported name, not
            // the current one.
            if (deleted) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(loadingFile)) {
            /*
             * The load was successful, so set this as the current filename
             * and as the current cache map.
             */
            setCurrentFile(filename, true);

            // A completed load also satisfies a queued request for the same file, so the saver
            // receiver will not start it again.
            if (filename.equals(queuedFile))
              queuedFile = "";

            // Stamping the change time marks the newly current map as unsaved, so the next
            // saveCurrent writes it back under currentFile.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // loadingFile is cleared only after setCurrentFile; inside it, loadFile still sees
            // this name as loading and will not start a second load.
            loadingFile = "";
          }
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        // Only a cancel for the file currently being loaded is forwarded; a cancel for an earlier,
        // superseded request is ignored.
        if (null != filename && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        /*
         * If this is a merge-and-delete file, then just mark the file as
         * not found.
         */
        final boolean merge_and_delete =
            intent.getBooleanExtra("com.ixdevo.Oumou.extra.MERGE_AND_DELETE", false);

        // markNotFound stores a flag in shared preferences, after which isNotFound returns true
        // for this name.
        if (merge_and_delete) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          /*
           * The file was not found.
           *
           * See if it is the same file that we asked for.  If not, ignore
           * the error.
           */

          if (null != filename && filename.equals(loadingFile)) {
            // broadcastError sends an empty FILE extra, so listeners learn that the load failed
            // but not which file failed.
            broadcastError();
            loadingFile = "";
          }
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        final boolean merge_and_delete =
            intent.getBooleanExtra("com.ixdevo.Oumou.extra.MERGE_AND_DELETE", false);

        // If this is a merge_and_delete, then just ignore the error.
        if (! merge_and_delete) {
          // Not a merge_and_delete.
          if (null != filename &&
              filename.equals(loadingFile)) {
            /*
             * This is a failure loading the current file, so broadcast
             * the error.
             */
            broadcastError();
            // Clearing loadingFile allows the same file to be requested again with loadFile.
            loadingFile = "";
          }
          /*
           * In any case, ignore the error for files that aren't the one
           * that we requested.
           */
        }
      }
    }
  }

  /**
   * Handles saver replies for savingFile. Saved, cancelled and error replies each clear savingFile
   * and then start any load waiting in queuedFile; replies for any other name are dropped.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.ixdevo.Oumou.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        if (null != filename && filename.equals(savingFile)) {
          // hasChanged() compares against this stamp, so the next saveCurrent only saves if a
          // change is stamped after this moment.
          lastSavedTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFile = "";

          // And if a different file is queued to load, load it now.
          if (null != queuedFile && queuedFile.length() > 0) {
            // loadFile clears queuedFile itself only when it starts a load; the explicit reset
            // also covers a queuedFile equal to loadingFile, where loadFile does nothing.
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        if (null != filename && filename.equals(savingFile)) {
          // A cancelled save leaves lastSavedTime unchanged, so hasChanged() stays true and a
          // later saveCurrent tries the save again.
          broadcastCancelled(filename);
          savingFile = "";

          // And if a different file is queued to load, load it now.
          if (null != queuedFile && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

        if (null != filename && filename.equals(savingFile)) {
          // A failed save also leaves lastSavedTime unchanged, so the same changes stay marked as
          // unsaved.
          broadcastError();
          savingFile = "";

          if (null != queuedFile && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Tracks FileDownloader replies. Each reply carries the cache filename that was current when
   * download() started; a reply counts for this service when that name equals currentFile or the
   * current map already has an entry for the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      final String fileKey =
          intent.getStringExtra("com.ixdevo.Oumou.extra.AUDIO_CACHE_FILENAME");

      // A missing AUDIO_CACHE_FILENAME extra makes currentFileKey false, so the reply is then
      // judged only by hasEntry on the current map.
      final boolean currentFileKey =
          (null != fileKey && fileKey.equals(currentFile));

      if ("com.ixdevo.Oumou.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

        // Only a reply that passes the check above is recorded in the current map and
        // re-broadcast.
        if (null != fromUri && fromUri.length() > 0 &&
            (currentFileKey || cacheMap.hasEntry(fromUri))) {
          final String toPath =
              intent.getStringExtra("com.ixdevo.Oumou.extra.TO_PATH");

          cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

          // pendingDownloads is a set, so a URI already added by download() stays a single entry,
          // and activeDownloads is not changed here.
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      // A DOWNLOADED reply goes through two independent steps: the current map is updated when the
      // URI belongs to it, and the download is forwarded to the updater when the file key is not
      // currentFile. Both can happen for the same reply.
      if ("com.ixdevo.Oumou.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri =
                intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

        if (null != fromUri && fromUri.length() > 0) {
          if (currentFileKey || cacheMap.hasEntry(fromUri)) {
            final String toPath =
                    intent.getStringExtra("com.ixdevo.Oumou.extra.TO_PATH");

            // A finished download is pinned and marked DOWNLOADED; through statusListener this
            // also stamps lastChangeTime.
            cacheMap.setPinned(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

            final boolean autoplay =
                intent.getBooleanExtra("com.ixdevo.Oumou.extra.AUTOPLAY", false);

            // The PendingIntent given to download() travels through the downloader and is fired
            // here; one that has already been cancelled is skipped silently.
            if (autoplay) {
              final PendingIntent autoplay_intent =
                  intent.getParcelableExtra("com.ixdevo.Oumou.extra.AUTOPLAY_INTENT");

              if (null != autoplay_intent) {
                try {
                  autoplay_intent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            /*
             * Decrement the active count, but not if it is for another
             * file key and there are no files pending for this file key.
             */
            boolean decrement = currentFileKey || isPending(fromUri);

            // decrement is worked out before the URI is removed, because isPending would return
            // false once it is gone.
            if (null != pendingDownloads) {
              pendingDownloads.remove(fromUri);

              // An emptied set is dropped back to null; isPending and addPending both handle null.
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            // With two downloads running, activeDownloads is 2: the first completion leaves 1, and
            // the second reaches 0, saves the map if it changed and removes the foreground
            // notification that download() started.
            if (decrement) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                // Clamping keeps the counter from going negative when more replies arrive than
                // downloads were started.
                activeDownloads = 0;
                // Save.
                saveCurrent();
                stopForeground(true);
              }
            }
          }

          // A download tagged with another cache file is handed to AudioCacheUpdater, which
          // records it in that file's map; this happens even when the current map also has the
          // URI.
          if (! currentFileKey) {
            final String toPath =
                    intent.getStringExtra("com.ixdevo.Oumou.extra.TO_PATH");

            // Every field the updater needs must be present and non-empty; otherwise the reply is
            // not forwarded.
            if (null != fileKey && fileKey.length() > 0 &&
                null != fromUri && fromUri.length() > 0 && null != toPath && toPath.length() > 0) {
              /*
               * This was a download for an inactive file key, so have the
               * updater service record it in that file's map.
               */

              Intent updatedIntent =
                  new Intent("com.ixdevo.Oumou.AudioCacheUpdater.action.SET_DOWNLOADED",
                          null,
                          getApplicationContext(),
                          AudioCacheUpdater.class);

              // All of the original extras are copied first, then KEY, PATH and the file key are
              // set, so AUTOPLAY and AUTOPLAY_INTENT travel with the request.
              if (null != intent)
                updatedIntent.putExtras(intent.getExtras());

              updatedIntent.putExtra("com.ixdevo.Oumou.extra.AUDIO_CACHE_FILENAME", fileKey);
              updatedIntent.putExtra("com.ixdevo.Oumou.extra.KEY", fromUri);
              updatedIntent.putExtra("com.ixdevo.Oumou.extra.PATH", toPath);

              // On Android O and later, a service started this way must call startForeground soon
              // after it starts.
              ContextCompat.startForegroundService(AudioCacheService.this, updatedIntent);
            }
          }
        }
      }
      else if ("com.ixdevo.Oumou.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri =
                intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

        if (null != fromUri && fromUri.length() > 0 &&
            (currentFileKey || cacheMap.hasEntry(fromUri))) {
          final long progress_bytes =
                  intent.getLongExtra("com.ixdevo.Oumou.extra.PROGRESS_BYTES", 0);

          final long total_bytes =
                  intent.getLongExtra("com.ixdevo.Oumou.extra.TOTAL_BYTES", 0);

          final String toPath =
              intent.getStringExtra("com.ixdevo.Oumou.extra.TO_PATH");

          // Only the last path segment is shown; for "/data/cache/track.mp3", lastIndexOf('/')
          // returns 11 and substring(12) gives "track.mp3".
          String filename = "";

          if (null != toPath) {
            int idx = toPath.lastIndexOf('/');

            // A backslash is looked for only when the path contains no forward slash, and a path
            // with neither separator is shown whole.
            if (idx < 0)
              idx = toPath.lastIndexOf('\\');

            if (idx < 0)
              filename = toPath;
            else {
              ++idx;
              filename = toPath.substring(idx);
            }
          }

          // The shared builder is reused, so this update replaces the text and progress of the
          // notification that download() put in the foreground.
          NotificationCompat.Builder notificationBuilder =
              getNotificationBuilder().setContentText(filename).
                  setProgress((int)total_bytes, (int)progress_bytes, false);

          final Notification progressNotification = notificationBuilder.build();

          // Posting with the same id as startForeground updates that notification instead of
          // adding a new one.
          notificationManager.notify(R.id.audio_download_notification, progressNotification);
        }
      }
      else if ("com.ixdevo.Oumou.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

        if (null != fromUri && fromUri.length() > 0 &&
            (currentFileKey || cacheMap.hasEntry(fromUri))) {
          // A cancelled download is marked CANCELLED in the current map whether or not it
          // decrements the counter below.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

          /*
           * Decrement the active count, but not if it is for another
           * file key and there are no files pending for this file key.
           */
          boolean decrement = currentFileKey || isPending(fromUri);

          // Unlike DOWNLOADED, a cancel that does not decrement also leaves the URI in
          // pendingDownloads.
          if (decrement) {
            if (null != pendingDownloads) {
              pendingDownloads.remove(fromUri);

              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // Save.
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.ixdevo.Oumou.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

        if (null != fromUri &&
            fromUri.length() > 0 &&
            (currentFileKey || cacheMap.hasEntry(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

          final String message =
              intent.getStringExtra("com.ixdevo.Oumou.extra.ERROR_MESSAGE");

          // A non-empty message is sent together with the URI; otherwise the generic error
          // broadcast, which names no item, is sent.
          if (null != message && message.length() > 0) {
            broadcastErrorMessage(fromUri, message);
          }
          else {
            broadcastError();
          }

          /*
           * Decrement the active count, but not if it is for another
           * file key and there are no files pending for this file key.
           */
          boolean decrement = currentFileKey || isPending(fromUri);

          // The same bookkeeping as for a cancel: the URI leaves pendingDownloads only when the
          // counter is decremented.
          if (decrement) {
            if (null != pendingDownloads) {
              pendingDownloads.remove(fromUri);

              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // Save.
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in another file's map. These replies
   * carry the URI in KEY rather than FROM_URI, and only keys still in pendingDownloads change
   * activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.ixdevo.Oumou.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key =
            intent.getStringExtra("com.ixdevo.Oumou.extra.KEY");

        if (null != key && key.length() > 0) {
          final String toPath =
                  intent.getStringExtra("com.ixdevo.Oumou.extra.PATH");

          final boolean autoplay =
              intent.getBooleanExtra("com.ixdevo.Oumou.extra.AUTOPLAY", false);

          // Autoplay fires here for downloads tagged with another cache file, since
          // FileDownloaderReceiver fires it only when the current map knows the URI.
          if (autoplay) {
            final PendingIntent autoplay_intent =
                intent.getParcelableExtra("com.ixdevo.Oumou.extra.AUTOPLAY_INTENT");

            if (null != autoplay_intent) {
              try {
                autoplay_intent.send();
              }
              catch (PendingIntent.CanceledException e) {
                // Ignore a cancelled intent.
              }
            }
          }


          // A download tagged for another file and unknown to the current map stays pending after
          // DOWNLOADED, so the counter drops here; one the current map does know was already
          // removed there, so this reply only re-broadcasts.
          if (isPending(key)) {
            if (null != pendingDownloads) {
              pendingDownloads.remove(key);

              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(key, toPath);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // Save.
              saveCurrent();
              stopForeground(true);
            }
          }
          else {
            /*
             * Not pending, so still broadcast the download, but don't
             * adjust the active count.
             */
            broadcastDownloaded(key, toPath);
          }
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key =
            intent.getStringExtra("com.ixdevo.Oumou.extra.KEY");

        // Cancel and error replies only update the bookkeeping; nothing is broadcast to the app
        // for them.
        if (null != key &&
            key.length() > 0 &&
            isPending(key)) {
          if (null != pendingDownloads) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save.
            saveCurrent();
            stopForeground(true);
          }
        }
      }
      else if ("com.ixdevo.Oumou.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key =
            intent.getStringExtra("com.ixdevo.Oumou.extra.KEY");

        if (null != key &&
            key.length() > 0 &&
            isPending(key)) {
          if (null != pendingDownloads) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save.
            saveCurrent();
            stopForeground(true);
          }
        }
      }
    }
  }


  /**
   * Process-wide registry of maps by cache filename. It is created on the first registration and
   * is a ConcurrentHashMap, which tolerates concurrent access.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;
  /**
   * A null map removes the entry for the name; a null or empty name is ignored.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (null != filename && filename.length() > 0) {
      if (null == cacheMaps)
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

      if (null != cacheMaps) {
        if (null != map)
          cacheMaps.put(filename, map);
        else
          cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for an empty name, for an unknown name, or when nothing has been registered yet.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (null != filename && filename.length() > 0 && null != cacheMaps) {
      return cacheMaps.get(filename);
    }

    return null;
  }

  /**
   * Stores a "notfound_" flag for the name in the private AudioCacheService preferences; apply()
   * updates the in-memory copy at once and writes to disk in the background.
   */
  private static void markNotFound(Context context, String filename) {
    if (null != filename && filename.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService",
              Context.MODE_PRIVATE);

      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        if (null != editor) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false unless the flag was set; this class only ever sets the flag and never clears it.
   */
  static boolean isNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService",
              Context.MODE_PRIVATE);

      if (null != prefs) {
        return prefs.getBoolean("notfound_" + filename, false);
      }
    }

    return false;
  }


  /**
   *
   *            Member data, constructor, and Service methods.
   *
   **/

  private String loadingFile;
  /**
   * Name of the file whose save is in flight, or empty; startSaver ignores a new request for the
   * same name.
   */
  private String savingFile;
  /**
   * File waiting to be loaded once the in-flight save replies; empty when none is waiting.
   */
  private String queuedFile;
  /**
   * URIs with downloads in flight, kept as null rather than as an empty set.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  /**
   * Built on first use and shared by the foreground notification and the progress updates.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Each receiver field is non-null only while that receiver is registered.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Set on every status change, import or load, and compared with lastSavedTime by hasChanged().
   */
  private long lastChangeTime;
  private long lastSavedTime;
  /**
   * Stays empty until setCurrentFile runs, and startSaver ignores an empty name.
   */
  String currentFile = "";
  /**
   * Count of downloads started by download(); the receivers decrement it and clamp it at zero, and
   * reaching zero saves the map and leaves the foreground.
   */
  private int activeDownloads;

  /**
   * Replaced on load or import and set to null in onDestroy, which is why every accessor checks it
   * for null.
   */
  AudioCacheMap cacheMap;
  /**
   * Turns delete results from the current map into DELETED broadcasts, or into an error message
   * that names the path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
          if (deleted)
            broadcastDeleted(key, path);
          else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
      };
  /**
   * Secondary listener that, when set, receives each status change after it has been broadcast.
   */
  private AudioCacheControl.StatusListener listener;
  /**
   * Attached to each map that becomes current here; each change stamps lastChangeTime, which makes
   * hasChanged() true and leads to a save when downloads finish.
   */
  private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatus(key, status);
      if (null != listener)
        listener.setStatus(key, status);
    }
  };

  LocalBroadcastManager broadcastManager;

  /**
   * The map is created here so that accessors work before onCreate; statusListener is attached to
   * it in onCreate.
   */
  public AudioCacheService() {
    super();
    cacheMap = new AudioCacheMap(deleteListener);
    queuedFile = "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder wrapping this instance is returned for each bind.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager =
        LocalBroadcastManager.getInstance(this);

    notificationManager =
        (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O; the id "audio_cache" must match the one
    // used in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel playChannel =
          new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      // Low importance, hidden on the lock screen, and without badge, lights or vibration.
      playChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      playChannel.setShowBadge(false);
      playChannel.enableLights(false);
      playChannel.enableVibration(false);
      notificationManager.createNotificationChannel(playChannel);
    }

    // A null map or AudioCacheMap.MAP_NULL is replaced with a fresh map before the listener is
    // attached.
    if (null == cacheMap || cacheMap == AudioCacheMap.MAP_NULL) {
      // No current cache map has been allocated, so create it now.
      cacheMap = new AudioCacheMap(deleteListener);
    }

    cacheMap.statusListener = statusListener;

    // Register our receiver for FileDownloader.

    if (null == downloaderReceiver) {
      IntentFilter filter =
          new IntentFilter("com.ixdevo.Oumou.FileDownloader.broadcast.DOWNLOADED");

      filter.addAction("com.ixdevo.Oumou.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixdevo.Oumou.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixdevo.Oumou.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixdevo.Oumou.FileDownloader.broadcast.ERROR");
      // An intent matches only when each of its categories is in the filter, so senders may add
      // CATEGORY_DEFAULT, as this class's own broadcasts do.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }


    if (null == saverReceiver) {
      IntentFilter filter =
          new IntentFilter("com.ixdevo.Oumou.AudioCacheSaver.broadcast.SAVED");

      filter.addAction("com.ixdevo.Oumou.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixdevo.Oumou.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // savingFile starts out empty, so no saver reply can match until startSaver sets it.
        savingFile = "";
      }
    }


    if (null == loaderReceiver) {
      IntentFilter filter =
          new IntentFilter("com.ixdevo.Oumou.AudioCacheLoader.broadcast.LOADED");

      filter.addAction("com.ixdevo.Oumou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixdevo.Oumou.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixdevo.Oumou.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // loadingFile likewise starts out empty until loadFile sets it.
        loadingFile = "";
      }
    }


    if (null == updaterReceiver) {
      IntentFilter filter =
          new IntentFilter("com.ixdevo.Oumou.AudioCacheUpdater.broadcast.SAVED");

      filter.addAction("com.ixdevo.Oumou.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ixdevo.Oumou.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no reply can change state during teardown.
    if (null != downloaderReceiver) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (null != saverReceiver) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFile before saveCurrent means an in-flight save of currentFile no longer
      // blocks the final save in startSaver.
      savingFile = "";
    }

    if (null != loaderReceiver) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (null != updaterReceiver) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The final save runs only if hasChanged() is true.
    saveCurrent();

    // The map is detached from this service's listeners, so later callbacks from it do not reach
    // the destroyed instance.
    if (null != cacheMap) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    // Nothing is released here; the default handling is all that runs.
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();

    // START only makes sure the service is running.
    if (action.equals("com.ixdevo.Oumou.AudioCache.action.START")) {
      // Nothing to do; starting the service is enough.
    } else if (action.equals("com.ixdevo.Oumou.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

      // Without a filename, the current file is used; if both are empty, startSaver ignores the
      // request.
      if (null == filename || filename.length() == 0) {
        if (null != currentFile &&
            currentFile.length() > 0)
          filename = currentFile;
      }

      // Save the indicated file, or the current file if none was given.
      final boolean onlyIfChanged =
          intent.getBooleanExtra("com.ixdevo.Oumou.extra.ONLY_IF_CHANGED",
                                  false);
      // With ONLY_IF_CHANGED set, the save is skipped unless something was stamped after the last
      // successful save.
      if (! onlyIfChanged || hasChanged())
        saveFile(filename);
    } else if (action.equals("com.ixdevo.Oumou.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");

      // Same fallback as for saving; loadFile ignores an empty name or a name that is already
      // loading.
      if (null == filename || filename.length() == 0) {
        if (null != currentFile &&
            currentFile.length() > 0)
          filename = currentFile;
      }

      // Load the indicated file.
      loadFile(filename);
    } else if (action.equals("com.ixdevo.Oumou.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.ixdevo.Oumou.AudioCache.action.DOWNLOAD")) {
      String key =
          intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

      boolean autoplay =
          intent.getBooleanExtra("com.ixdevo.Oumou.extra.AUTOPLAY", false);

      boolean overwrite =
          intent.getBooleanExtra("com.ixdevo.Oumou.extra.OVERWRITE", false);

      PendingIntent autoplay_intent =
          intent.getParcelableExtra("com.ixdevo.Oumou.extra.AUTOPLAY_INTENT");

      // overwrite only decides whether the on-disk check in download() is skipped.
      download(key, overwrite, autoplay, autoplay_intent);
    } else if (action.equals("com.ixdevo.Oumou.AudioCache.action.DELETE")) {
      String key =
          intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");

      deleteCachedFile(key);
    }

    // START_NOT_STICKY: after the system kills the process, the service is not recreated until
    // something starts it again.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again later.
    return true;
  }


  /**
   *
   *  Other methods
   *
   **/

  private boolean hasChanged() {
    // True when a change was stamped after the last SAVED reply; for example, a change at 1000
    // with a save at 900 gives true.
    return lastChangeTime > lastSavedTime;
  }

  /**
   * Saves currentFile only when something changed; an empty currentFile or a null map is ignored
   * by startSaver.
   */
  private void saveCurrent() {
    if (hasChanged()) {
      // Try to save the current cache map. If we "lost" a current cache map, just ignore it.
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * The map is registered under the filename before the saver starts, and a request for the name
   * already being saved is ignored; savingFile records only the most recent name.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (null != filename &&
        filename.length() > 0 && null != map && ! filename.equals(savingFile)) {
      Intent saveIntent =
          new Intent(this, AudioCacheSaver.class);

      registerCacheMap(filename, map);
      saveIntent.putExtra("com.ixdevo.Oumou.extra.FILENAME", filename);
      savingFile = filename;

      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * Ongoing, alerting only once and showing no timestamp; later calls reuse the same builder and
   * change only its text and progress.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (null == notificationBuilder) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
          setContentTitle(getString(R.string.status_downloading)).
          setCategory(NotificationCompat.CATEGORY_SERVICE).
          setSmallIcon(android.R.drawable.stat_sys_download).
          setTicker("").
          setOnlyAlertOnce(true).
          setOngoing(true).
          setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Start loading the cache map for the indicated filename, unless that file is already being loaded.
   * @param filename The filename of the new cache map to be loaded.
   */

  final void loadFile(final String filename) {
    // A repeat request for the name already loading is ignored; a request for a different name
    // replaces loadingFile, so replies for the earlier name are then dropped.
    if (null != filename && filename.length() > 0 && ! filename.equals(loadingFile)) {
      Intent loaderIntent =
          new Intent(this, AudioCacheLoader.class);

      loaderIntent.putExtra("com.ixdevo.Oumou.extra.FILENAME", filename);

      loadingFile = filename;
      startService(loaderIntent);

      // A queued request for the same file is satisfied by this load.
      if (filename.equals(queuedFile))
        queuedFile = "";
    }
  }

  /**
   * Adopts the registered map for the name, merging the old current map into it when merge is set;
   * if none is registered, a fresh empty map is registered and loaded. From the LOADED handler,
   * loadingFile still equals filename, so loadFile starts no second load there.
   */
  final void setCurrentFile(String filename, boolean merge) {

    AudioCacheMap map = AudioCacheService.getCacheMap(filename);

    if (null == map) {
      cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = statusListener;
      registerCacheMap(filename, cacheMap);
      loadFile(filename);
    }
    else {
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;

      if (merge && null != cacheMap &&
          map != cacheMap)
        map.mergeFrom(cacheMap);

      cacheMap = map;
    }

    currentFile = filename;
  }

  final void saveFile(String filename) {
    // The current map is saved under the given name, whichever map that name was registered with
    // before.
    startSaver(filename, cacheMap);
  }

  /**
   * Plain download: no overwrite, no autoplay, no autoplay intent.
   */
  public final boolean downloadFile(String key) {
    return download(key, false, false, null);
  }

  /**
   * Returns true when the key is already pending, already on disk, or its download has started;
   * returns false with no map, an empty key, or caching disabled.
   */
  public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
    if (isPending(key))
      return true;

    if (null != cacheMap && null != key && key.length() > 0) {
      // Without overwrite, a keyed item whose file exists is marked READY and announced as
      // ALREADY_IN_CACHE instead of being downloaded again.
      if (! overwrite && cacheMap.isKeyed(key)) {
        String filepath = cacheMap.getFilePath(key);

        if (new File(filepath).exists()) {
          cacheMap.setStatus(key, CacheItem.CacheState.READY);

          Intent cachedIntent = new Intent();

          cachedIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.ALREADY_IN_CACHE");
          cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cachedIntent.putExtra("com.ixdevo.Oumou.extra.FROM_URI", key);
          cachedIntent.putExtra("com.ixdevo.Oumou.extra.TO_PATH", filepath);
          broadcastManager.sendBroadcast(cachedIntent);

          return true;
        }
      }


      if (PrefsHelper.isCacheEnabled()) {
        // QUEUED goes through statusListener, which broadcasts it and stamps a change.
        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

        File file =
            new File(cacheMap.getAudioCachePath());

        // The result of mkdirs is ignored; an existing directory is not an error.
        file.mkdirs();

        String filename = cacheMap.getDownloadPath(key);
        cacheMap.putEntry(key, filename);

        Intent downloadIntent =
            new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.ixdevo.Oumou.extra.FROM_URI", key);
        downloadIntent.putExtra("com.ixdevo.Oumou.extra.TO_PATH", cacheMap.getFilePath(key));
        downloadIntent.putExtra("com.ixdevo.Oumou.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.ixdevo.Oumou.extra.AUTOPLAY", autoplay);
        // Tagging the request with currentFile lets FileDownloaderReceiver route the reply even
        // after the current file has changed.
        downloadIntent.putExtra("com.ixdevo.Oumou.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.ixdevo.Oumou.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplay_intent) {
          downloadIntent.putExtra("com.ixdevo.Oumou.extra.AUTOPLAY_INTENT", autoplay_intent);
        }


        downloadIntent.putExtra("com.ixdevo.Oumou.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<String>();

        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.ixdevo.Oumou.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        Notification backgroundNotification =
            getNotificationBuilder().setContentText("").build();

        // activeDownloads counts every download started here; each one must be matched by a
        // decrement in a receiver before the foreground notification is removed.
        ++activeDownloads;

        // Uses the same notification id as the PROGRESS updates, and stopForeground(true) in the
        // receivers removes it.
        startForeground(R.id.audio_download_notification, backgroundNotification);
        startService(downloadIntent);
        addPending(key);

        return true;
      }
    }
    return false;
  }

  /**
   * Returns true whenever caching is enabled and the key is cached in the current map; the actual
   * outcome is reported later through DELETED or error broadcasts.
   */
  public final boolean deleteCachedFile(String key) {
    if (null != cacheMap &&
        null != key &&
        key.length() > 0 &&
        PrefsHelper.isCacheEnabled() &&
        cacheMap.isKeyed(key)) {
      // Delete the indicated file.
      String filepath = cacheMap.getFilePath(key);
      if (null != filepath &&
          filepath.length() > 0) {
        File file =
            new File(filepath);
        if (file.exists()) {
          FileDeleteTask deleteTask =
              new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
              if (deleted) {
                // The callback reads the cacheMap field when it runs, so it updates whichever map
                // is current at that moment.
                cacheMap.setPinned(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);

                broadcastDeleted(key, filepath);
              }
              else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
          });
          deleteTask.execute(filepath);
        }
        else {
          // A missing file is just unpinned and reset to READY, and no DELETED broadcast is sent.
          cacheMap.setPinned(key, false);
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }
        return true;
      }

      return true;
    }

    return false;
  }

  /**
   * False while no download is pending, because the set is null then.
   */
  final boolean isPending(String key) {
    return (null != pendingDownloads && null != key && pendingDownloads.contains(key));
  }

  /**
   * Creates the set on first use; ArraySet suits the few entries it holds.
   */
  private void addPending(String key) {
    if (null == pendingDownloads)
      pendingDownloads = new ArraySet<>();

    pendingDownloads.add(key);
  }


  /**
   * These delegates act on the current map and return neutral values (CacheItem.empty(), false,
   * "") when cacheMap is null, as it is after onDestroy.
   */
  public final void setProgress2(String key, int value) {
    if (null != cacheMap) {
      cacheMap.setProgress2(key, value);
    }
  }

  public final void setPinned(String key, boolean pinned) {
    if (null != cacheMap) {
      cacheMap.setPinned(key, pinned);
    }
  }

  public final void setStatus(String key, CacheItem.CacheState status) {
    if (null != cacheMap) {
      cacheMap.setStatus(key, status);
    }
  }

  public final CacheItem getCacheItem(String key) {
    if (null != cacheMap) {
      return cacheMap.getCacheItem(key);
    }

    return CacheItem.empty();
  }

  public final boolean hasEntry(String key) {
    if (null != cacheMap) {
      return cacheMap.hasEntry(key);
    }

    return false;
  }

  /**
   * Answers with isKeyed, which is a different check from hasEntry above.
   */
  public final boolean isCached(String key) {
    if (null != cacheMap) {
      return cacheMap.isKeyed(key);
    }

    return false;
  }

  public final String getFilePath(String key) {
    if (null != cacheMap) {
      return cacheMap.getFilePath(key);
    }

    return "";
  }

  /**
   *
   *          Broadcast methods go last.
   *
   **/

  final void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixdevo.Oumou.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Uses the same ERROR action as broadcastErrorMessage but with an empty FILE and no message, so
   * listeners cannot tell which item failed.
   */
  final void broadcastError() {
    Intent errorIntent = new Intent();

    errorIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.ixdevo.Oumou.extra.FILE", "");
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * The failing item's key travels in FILE, alongside the message.
   */
  final void broadcastErrorMessage(String key, String message) {
    Intent errorIntent = new Intent();

    errorIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.ixdevo.Oumou.extra.ERROR_MESSAGE", message);
    errorIntent.putExtra("com.ixdevo.Oumou.extra.FILE", key);
    broadcastManager.sendBroadcast(errorIntent);
  }

  final void broadcastCancelled(String filename) {
    Intent cancelledIntent = new Intent();

    cancelledIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra("com.ixdevo.Oumou.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(cancelledIntent);
  }

  final void broadcastLoaded(String filename) {
    Intent loadedIntent = new Intent();

    loadedIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.ixdevo.Oumou.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(loadedIntent);
  }

  final void broadcastDownloading(String key, String path) {
    Intent downloadingIntent = new Intent();

    downloadingIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.DOWNLOADING");
    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadingIntent.putExtra("com.ixdevo.Oumou.extra.FROM_URI", key);
    downloadingIntent.putExtra("com.ixdevo.Oumou.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(downloadingIntent);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent downloadedIntent = new Intent();

    downloadedIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.ixdevo.Oumou.extra.FROM_URI", key);
    downloadedIntent.putExtra("com.ixdevo.Oumou.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(downloadedIntent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent deletedIntent = new Intent();

    deletedIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.ixdevo.Oumou.extra.FROM_URI", key);
    deletedIntent.putExtra("com.ixdevo.Oumou.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(deletedIntent);
  }

  /**
   * The parameter carries an item key from statusListener, not a cache filename, and the status is
   * sent as its enum name.
   */
  final void broadcastStatus(String filename, CacheItem.CacheState status) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.ixdevo.Oumou.AudioCache.broadcast.STATUS_CHANGE");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.ixdevo.Oumou.extra.STATUS", status.name());
    statusIntent.putExtra("com.ixdevo.Oumou.extra.FILE", filename);
    broadcastManager.sendBroadcast(statusIntent);
  }
}
