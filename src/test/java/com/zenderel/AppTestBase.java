/*
 * Shared Robolectric setup for the app tests. Each test starts with the app's file root deleted.
 * Helpers fake network state, serve a copy of the server data from a local server on port 80,
 * launch the app's launcher activity, and run the main looper until a condition holds. firstStart
 * chains these into the first-run path on Wi-Fi: it accepts the download dialog and returns the
 * main screen. stopServer stops any server a test started.
 */
package com.zenderel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenderel.app.KGApplication;
import com.zenderel.health.MainActivity;
import com.zenderel.stub.MakerServer;
import com.zenderel.util.KGFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * 测试公共部分：全新安装、网络状态、服务器替身、等待主线程
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final File DATA = new File("stubs/data");
	protected KGApplication mApp;
	protected MakerServer mServer;

	@Before
	public void freshInstall() throws IOException {
		mApp = (KGApplication) RuntimeEnvironment.getApplication();
		File root = new File(KGFileUtil.ROOT_PATH);
		// The root is deleted but its parent is recreated, so the app can make the root itself as
		// on a fresh install.
		delete(root.toPath());
		root.getParentFile().mkdirs();
	}

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.stop();
	}

	protected static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> s = Files.walk(path)) {
				// Files.walk lists a directory before its contents, and File.delete fails on a
				// non-empty directory, so reverse order deletes children first.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** 服务器数据的可修改副本 */
	protected static File copyData() throws IOException {
		Path to = Files.createTempDirectory("data");
		try (Stream<Path> s = Files.walk(DATA.toPath())) {
			// The first path walked is DATA itself; it relativizes to an empty path, which
			// resolves to the temp directory, and createDirectories accepts a directory that
			// already exists.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(DATA.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t);
			}
		}
		return to.toFile();
	}

	protected void startServer(File data) throws IOException {
		mServer = MakerServer.start(data, 80);
	}

	/** type：-1 无网络，否则 ConnectivityManager.TYPE_WIFI / TYPE_MOBILE */
	protected void setNet(int type) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is how the app sees no network at all.
		shadowOf(cm).setActiveNetworkInfo(type == -1 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void waitFor(String what, BooleanSupplier done) {
		// Gives each condition 20 seconds; after that the assertion fails the test with the
		// waited-for name.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Runs the main-thread messages posted by background work, so the condition can change
			// between checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** 像桌面一样按清单的启动项启动应用 */
	protected Activity launch() throws Exception {
		Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		// The activity class is taken from the package's launcher intent rather than named here,
		// so the test follows the manifest.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 等待对话框或下一个界面 */
	protected AlertDialog waitDialog(Activity a) {
		// Returns the latest dialog of any activity; callers reset ShadowAlertDialog afterwards so
		// a later wait does not return this one.
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** 点击对话框按钮（点击经主线程消息处理） */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the main-thread work queued by the click before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wi-Fi 下首次启动，选“是”下载全部资源包，到达产品列表 */
	protected MainActivity firstStart(File data) throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(data);
		Activity welcome = launch();
		press(waitDialog(welcome), DialogInterface.BUTTON_POSITIVE);
		MainActivity main = next(welcome, MainActivity.class);
		// Clears the welcome dialog so later waitDialog calls see only new dialogs.
		ShadowAlertDialog.reset();
		return main;
	}

	/** 修改服务器数据副本中的产品目录 */
	protected static void editCatalogue(File data, String from, String to) throws IOException {
		Path json = new File(data, "products.json").toPath();
		String s = new String(Files.readAllBytes(json), StandardCharsets.UTF_8);
		// Replaces every occurrence as plain text, so from must match the catalogue's exact
		// spelling.
		Files.write(json, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	protected int count(String from) {
		// from is put straight into the SQL, so callers can pass a table name followed by a WHERE
		// clause.
		Cursor c = mApp.getDB().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + from, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		// peek leaves the intent in place; getNextStartedActivity below consumes it.
		waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The failure message is the class actually started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
