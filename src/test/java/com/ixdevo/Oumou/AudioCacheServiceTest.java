/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric against a local HttpServer. The
 * server answers .mp3 paths with 50000-byte audio/mpeg bodies, every other path with 100 bytes of
 * HTML, and paths under /missing with 404. A local broadcast receiver records the last segment of
 * each AudioCache broadcast action, and tests wait on those names through Host, which also runs
 * any service the cache starts. Tests call the bound service directly or send it onStartCommand
 * intents whose actions and extras are built from the ACTION and EXTRA prefixes.
 */
package com.ixdevo.Oumou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The test appends a suffix such as DOWNLOAD or FROM_URI to these prefixes to form the actions
	 * and extras the service reads.
	 */
	private static final String ACTION = "com.ixdevo.Oumou.AudioCache.action.";
	private static final String EXTRA = "com.ixdevo.Oumou.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The AudioCache broadcasts received, by the last part of their action. */
	private final List<String> broadcasts = new ArrayList<String>();
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Without init, PrefsHelper always reports the cache as enabled; with it,
		// disabledCacheStartsNoDownload can switch the cache off through real preferences.
		PrefsHelper.init(app);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The 50000-byte .mp3 body is the size that the download test checks for the stored
			// file and for the last progress value.
			byte[] body = new byte[path.endsWith(".mp3") ? 50000 : 100];
			// A 200 answer with text/html is what refusedAnswersStoreNothing expects the service
			// to reject.
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind is called directly and the binder unwrapped, giving the test the same instance a
		// bound client would use.
		service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "LOADED", "ERROR", "SAVED", "DOWNLOADING",
				"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE" }) {
			filter.addAction("com.ixdevo.Oumou.AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, so await can use short names such as
				// SAVED.
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop(0);
	}

	/**
	 * Names pile up until cleared, so this also returns at once for a broadcast received earlier
	 * in the test.
	 */
	private void await(String broadcast) throws Exception {
		Host.runUntil(() -> broadcasts.contains(broadcast));
	}

	/** Makes the file current; a new file is not found. */
	private void useFile(String filename) throws Exception {
		service.setCurrentFile(filename, false);
		// The ERROR broadcast from the missing file shows the switch has finished; clearing the
		// list keeps it from satisfying later waits.
		await("ERROR");
		broadcasts.clear();
	}

	private void start(String action, String uri) {
		// The service is called on the test's thread, with flags 0 and start id 1, rather than
		// started through the app.
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
	}

	@Test
	public void boundClientLoadsTheCurrentFile() throws Exception {
		// Built and saved directly, so the file exists before the service is pointed at it.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.putEntry("k", "/a");
		saved.save(app, "load.dat");
		service.setCurrentFile("load.dat", false);
		await("LOADED");
		assertTrue(service.isCached("k"));

		// Switching to a file that was never saved ends in ERROR.
		service.setCurrentFile("none.dat", false);
		await("ERROR");
	}

	@Test
	public void loadOfAnotherFileMakesItCurrent() throws Exception {
		useFile("current.dat");
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.putEntry("k", "/a");
		saved.save(app, "other.dat");
		// A LOAD_CACHE that names another file both loads its entries and makes it currentFile.
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.dat"), 0, 1);
		await("LOADED");
		assertEquals("other.dat", service.currentFile);
		assertTrue(service.isCached("k"));
	}

	@Test
	public void downloadStoresTheFileAndSavesTheMap() throws Exception {
		useFile("download.dat");
		String uri = base + "a.mp3";
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> shown = new ArrayList<Integer>();
		IntentFilter progress = new IntentFilter("com.ixdevo.Oumou.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each progress broadcast samples the notification's progress at that moment, so
				// the last sample shows the final update.
				shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)
						.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, progress);
		// The service is expected to send this intent when the download ends; the test finds it as
		// the first broadcast intent of the app.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
				PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// Waiting for SAVED is enough: the next line expects DOWNLOADING and DOWNLOADED to have
		// arrived already.
		await("SAVED");
		assertTrue(broadcasts.containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
		assertEquals(50000, new File(service.getFilePath(uri)).length());
		CacheItem item = service.getCacheItem(uri);
		// A download started through the intent leaves the item pinned and DOWNLOADED.
		assertTrue(item.pinned && item.state == CacheItem.CacheState.DOWNLOADED);
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The final progress value equals the 50000 bytes served.
		assertEquals(Integer.valueOf(50000), shown.get(shown.size() - 1));
		// The service must have left the foreground once the download completed.
		assertTrue(shadowOf(service).isForegroundStopped());

		// An already cached key is no download: the next real one still brings the count to zero.
		broadcasts.clear();
		start("DOWNLOAD", uri);
		await("ALREADY_IN_CACHE");
		start("DOWNLOAD", base + "b.mp3");
		await("SAVED");
	}

	@Test
	public void refusedAnswersStoreNothing() throws Exception {
		useFile("refused.dat");
		// /page answers 200 with a text/html body, which must leave no file and an ERROR state.
		start("DOWNLOAD", base + "page");
		await("ERROR");
		assertFalse(new File(service.getFilePath(base + "page")).exists());
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "page").state);

		broadcasts.clear();
		// A 404 on an .mp3 path is refused in the same way.
		start("DOWNLOAD", base + "missing.mp3");
		await("ERROR");
		assertFalse(new File(service.getFilePath(base + "missing.mp3")).exists());
	}

	@Test
	public void disabledCacheStartsNoDownload() {
		// The write goes to the same default preferences that PrefsHelper reads, so isCacheEnabled
		// sees false at once.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(PrefsHelper.KEY_CACHE_ENABLED, false).commit();
		// With the cache off, downloadFile returns false, shows no foreground notification and
		// starts no service.
		assertFalse(service.downloadFile(base + "a.mp3"));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		useFile("delete.dat");
		String uri = base + "a.mp3";
		start("DOWNLOAD", uri);
		await("DOWNLOADED");
		String path = service.getFilePath(uri);
		// Only DOWNLOADED is awaited, so the delete may run before the map has been saved.
		start("DELETE", uri);
		await("DELETED");
		assertFalse(new File(path).exists());
		CacheItem item = service.getCacheItem(uri);
		// After DELETE the entry stays in the map, unpinned and READY, while its file is gone.
		assertTrue(!item.pinned && item.state == CacheItem.CacheState.READY);
	}

	@Test
	public void saveAndLoadReadBackTheEntries() throws Exception {
		useFile("save.dat");
		// State, pin and progress2 are all set on a new key, to check that each one survives a
		// save and a load.
		service.setStatus("k", CacheItem.CacheState.ERROR);
		service.setPinned("k", true);
		service.setProgress2("k", 7);
		// Keeping the old reference lets the test show that LOAD_CACHE replaced the map object
		// instead of updating it.
		AudioCacheMap before = service.cacheMap;
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
		await("SAVED");
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
		await("LOADED");
		assertNotSame(before, service.cacheMap);
		// Read back from disk, apart from the service's own map.
		CacheItem item = AudioCacheMap.load(app, "save.dat").getCacheItem("k");
		assertEquals("ERROR true 7", item.state + " " + item.pinned + " " + item.progress2);
	}

	@Test
	public void mergeAndDeleteImportsAnotherFile() throws Exception {
		useFile("merge.dat");
		service.setStatus("current", CacheItem.CacheState.READY);
		AudioCacheMap imported = new AudioCacheMap(null);
		imported.putEntry("imported", "/x");
		imported.save(app, "import.dat");
		// The loader is started through the app, so Host creates and runs it while await polls.
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "import.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		await("LOADED");
		// The import file may still exist when LOADED arrives, so its deletion is awaited on its
		// own.
		Host.runUntil(() -> !app.getFileStreamPath("import.dat").exists());
		assertTrue(service.hasEntry("current") && service.isCached("imported"));
		assertTrue(AudioCacheService.isNotFound(app, "import.dat"));
	}

	@Test
	public void downloadForAnotherFileIsRecordedByTheUpdater() throws Exception {
		useFile("first.dat");
		String uri = base + "a.mp3";
		start("DOWNLOAD", uri);
		// The current file changes while the download runs; the finished download must still be
		// recorded in first.dat and stay out of the new current map.
		service.setCurrentFile("second.dat", false);
		await("DOWNLOADED");
		CacheItem item = AudioCacheMap.load(app, "first.dat").getCacheItem(uri);
		assertTrue(item.pinned && item.state == CacheItem.CacheState.DOWNLOADED);
		assertFalse(service.hasEntry(uri));
	}

	@Test
	public void statusChangeIsBroadcastAndSavedOnlyIfChanged() throws Exception {
		useFile("status.dat");
		// QUEUED on a new key is a change, so the first ONLY_IF_CHANGED save goes ahead and
		// broadcasts SAVED.
		service.setStatus("k", CacheItem.CacheState.QUEUED);
		await("STATUS_CHANGE");
		Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(onlyIfChanged, 0, 1);
		await("SAVED");
		// Idling lets the first save's work settle, so whatever it left can't be mistaken for the
		// second request's.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		service.onStartCommand(onlyIfChanged, 0, 1);
		// Nothing changed since the last save, so the second request is expected to start no
		// service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mergeKeepsOwnFileAndDeletesTheOther() throws Exception {
		File own = File.createTempFile("own", ".mp3");
		File other = File.createTempFile("other", ".mp3");
		List<String> deleted = new ArrayList<String>();
		// The listener records each deleted file as its key, path and result flag.
		AudioCacheMap map = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + path + " " + ok));
		map.putEntry("both", own.getPath());
		AudioCacheMap from = new AudioCacheMap(null);
		from.putEntry("both", other.getPath());
		from.putEntry("new", "/n");
		// For a key in both maps the target keeps its own path and the other file is deleted and
		// reported; a key only in the source is added as it is.
		map.mergeFrom(from);
		assertEquals(own.getPath(), map.getFilePath("both"));
		assertEquals("/n", map.getFilePath("new"));
		assertEquals(List.of("both " + other.getPath() + " true"), deleted);
		assertTrue(own.exists() && !other.exists());
	}
}
