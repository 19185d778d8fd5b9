/*
 * Exercises the download manager screen after a first start where the bulk download was declined:
 * pausing and resuming a pack, a failed download, and network checks. open returns the app's
 * shared download list, whose Download objects the tests watch for length and state as the screen
 * updates them.
 */
package com.zenderel.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenderel.AppTestBase;
import com.zenderel.bean.Download;
import com.zenderel.iface.ThreadCallBack;
import com.zenderel.thread.DownloadHandler;
import com.zenderel.util.KGFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadActivityTest extends AppTestBase {
	private ListView mList;

	/** 首次启动时选“否”，再打开下载管理 */
	private List<Download> open() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		// Choosing "no" leaves all packs undownloaded, so the screen lists them.
		press(waitDialog(launch()), DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		mList = (ListView) a.findViewById(R.id.download_list);
		return mApp.getBundle().getParcelableArrayList("download_list");
	}

	private void tap(int row) {
		// Idling first lets queued list updates lay out the rows before a row's button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		mList.getChildAt(row).findViewById(R.id.download_start).performClick();
	}

	@Test
	public void pausedPackResumesWithARangeRequestToTheServersExactBytes() throws Exception {
		final List<Download> list = open();
		final Download d = list.get(0);
		assertEquals(5, mList.getCount());
		// The test then waits until exactly 2000 bytes of the pack have arrived.
		mServer.hold(2000);
		tap(0);
		waitFor("part of the pack", () -> d.length == 2000);
		// 暂停到达下载任务后（DownloadHandler 回报暂停）才放开服务器
		final ThreadCallBack screen = mApp.getCurReq();
		final boolean[] paused = { false };
		// Forwards every message to the screen's own callback and records only a pause message
		// with no object.
		mApp.setCurReq((msg, code, obj) -> {
			paused[0] |= msg == DownloadHandler.DOWNLOAD_PAUSE && obj == null;
			screen.onReceive(msg, code, obj);
		});
		tap(0);
		assertEquals(2, d.state);
		waitFor("the pause", () -> paused[0]);
		mServer.release();
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// No active pool threads means the paused task has returned and its file is final.
		waitFor("the paused task", () -> pool.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly the bytes received before the pause were kept on disk.
		assertEquals(2000, new File(KGFileUtil.PRODUCT_PATH, d.name).length());
		// Progress is shown in megabytes, such as "0.2/0.5M".
		assertTrue(((TextView) mList.getChildAt(0).findViewById(R.id.download_text)).getText().toString().matches("0\\.\\d/0\\.\\dM"));

		tap(0);
		// A finished pack is removed from the shared list.
		waitFor("the pack", () -> !list.contains(d));
		String name = d.name.substring(0, d.name.length() - 4);
		// Matching the server's full bytes shows the resume appended to the partial file instead
		// of corrupting it.
		assertArrayEquals(WelcomeActivityTest.serverBytes(name), Files.readAllBytes(new File(KGFileUtil.PRODUCT_PATH, d.name).toPath()));
		// The voice file's presence shows the pack was also extracted.
		assertTrue(new File(KGFileUtil.PRODUCT_PATH + name + "/" + name + ".mp3").exists());
		assertEquals(4, mList.getCount());
	}

	@Test
	public void failedDownloadSaysTryAgain() throws Exception {
		List<Download> list = open();
		// Clearing the field stops stopServer from stopping it a second time.
		mServer.stop();
		mServer = null;
		tap(0);
		waitFor("the error", () -> "下载错误，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, list.get(0).state);
	}

	@Test
	public void mobileNetworkAsksFirstAndNoNetworkRefuses() throws Exception {
		List<Download> list = open();
		setNet(ConnectivityManager.TYPE_MOBILE);
		tap(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("手机网络"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, list.get(0).state);

		// -1 removes the active network entirely.
		setNet(-1);
		tap(1);
		assertEquals("网络不通畅，无法进行下载！", ShadowToast.getTextOfLatestToast());
		assertFalse(list.get(1).state == 3);
	}
}
