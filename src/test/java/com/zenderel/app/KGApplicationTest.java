/*
 * Checks two application-level behaviours. Volume keys on an activity step the music stream one
 * level at a time. onTerminate deletes the image disk cache directory and closes each registered
 * pack zip.
 */
package com.zenderel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.zenderel.AppTestBase;
import com.zenderel.cache.ImageCache;
import com.zenderel.cache.ImageFetcher;
import com.zenderel.health.TwoCodeActivity;
import com.zenderel.util.KGFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.zip.ZipFile;
import org.junit.Test;
import org.robolectric.Robolectric;

public class KGApplicationTest extends AppTestBase {

	@Test
	public void volumeKeysRaiseAndLowerTheMusicStream() {
		Activity a = Robolectric.buildActivity(TwoCodeActivity.class).setup().get();
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5, one volume-up gives 6 and two volume-downs give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void terminateClearsTheImageCachesAndClosesEveryPack() throws IOException {
		File dat = new File(KGFileUtil.ROOT_PATH, "p.dat");
		dat.getParentFile().mkdirs();
		// Builds a minimal one-entry pack so the app has an open ZipFile to close.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dat))) {
			out.putNextEntry(new ZipEntry("p/config.txt"));
			out.write("1,8".getBytes());
		}
		ZipFile zip = new ZipFile(dat, "UTF-8");
		HashMap<String, ZipFile> packs = new HashMap<String, ZipFile>();
		packs.put("p", zip);
		mApp.setZipList(packs);
		File disk = new File(KGFileUtil.CACHE);
		disk.mkdirs();
		// A file in the cache shows that deletion covers contents as well as the directory.
		assertTrue(new File(disk, "v1").createNewFile());
		ImageFetcher fetcher = new ImageFetcher(mApp);
		fetcher.setImageCache(new ImageCache(new ImageCache.ImageCacheParams(disk)));
		fetcher.initCache();
		mApp.setFetcher(fetcher);

		mApp.onTerminate();

		assertFalse(new File(disk, "v1").exists());
		// The directory itself must be gone, not just emptied.
		assertFalse(disk.exists());
		try {
			// Reading from a closed ZipFile throws IOException; a successful read means the pack
			// was left open.
			zip.getInputStream(zip.getEntry("p/config.txt")).read();
			fail("pack still open");
		} catch (IOException expected) {
		}
	}
}
