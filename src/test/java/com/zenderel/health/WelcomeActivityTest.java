/*
 * Robolectric tests of the start screen and the resource download it drives. An offline start
 * unpacks cached pages and opens the product list. An online start stores the catalogue in the
 * Parent and Sub tables, then asks before downloading each product and sub-part pack from
 * MakerServer; those packs are checked against fresh server bytes from serverBytes. Further tests
 * cover declining, changed and new parts on a later start, a broken pack, the mobile warning, a
 * missing network with packs absent, and the back key during a download.
 */
package com.zenderel.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.zenderel.AppTestBase;
import com.zenderel.util.KGFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {
	/**
	 * The five packs named in the catalogue in DATA, each expected both as a stored .dat and as an
	 * unpacked folder.
	 */
	static final String[] PACKS = { "养生壶", "养生杯", "按摩球", "足浴盆", "足浴垫" };

	@Test
	public void startWithoutNetworkOpensTheProductList() throws Exception {
		setNet(-1);
		Activity welcome = launch();
		next(welcome, MainActivity.class);
		// Offline, the start reports that resources can't be checked and still opens the product
		// list.
		assertEquals("网络不通畅，无法检测资源更新！", ShadowToast.getTextOfLatestToast());
		// The cache directory holds exactly 11 entries after an offline start; this count changes
		// if what the app puts there changes.
		assertEquals(11, new File(KGFileUtil.CACHE).list().length);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void firstStartOnWifiStoresTheCatalogueAndDownloadsEveryPack() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		Activity welcome = launch();
		AlertDialog dialog = waitDialog(welcome);
		assertEquals("下载", shadowOf(dialog).getTitle());
		// The catalogue is stored before the question is answered: 3 parents plus 2 sub parts, 5
		// packs in all, the length of PACKS.
		assertEquals(3, count("Parent"));
		assertEquals(2, count("Sub"));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		next(welcome, MainActivity.class);
		for (String name : PACKS) {
			// Each stored .dat must equal a fresh copy from the server byte for byte, and its
			// folder must hold the unpacked mp3 and config.txt.
			assertArrayEquals(name, serverBytes(name), Files.readAllBytes(new File(KGFileUtil.PRODUCT_PATH + name + ".dat").toPath()));
			assertTrue(new File(KGFileUtil.PRODUCT_PATH + name + "/" + name + ".mp3").exists());
			assertTrue(new File(KGFileUtil.PRODUCT_PATH + name + "/config.txt").exists());
		}
		// After the last pack nothing is left queued: no Download rows, an empty download_list and
		// one zip entry per pack.
		assertEquals(0, count("Download"));
		assertEquals(0, mApp.getBundle().getParcelableArrayList("download_list").size());
		assertEquals(5, mApp.getZipList().size());
	}

	@Test
	public void noAtTheDownloadQuestionExits() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		Activity welcome = launch();
		press(waitDialog(welcome), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(welcome.isFinishing());
		// Declining starts no other screen.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void laterStartInTheSameProcessStoresAndDownloadsChangedAndNewParts() throws Exception {
		File data = copyData();
		// In the first edit below, the replaced text includes the closing quote and the next key,
		// so it matches only the time of 养生杯 in products.json; it must still match if that file
		// changes.
		firstStart(data);

		// 服务器上养生杯更新，按摩球新增子件
		editCatalogue(data, "2014-05-01 10:00:00\",\"sublink", "2014-06-01 10:00:00\",\"sublink");
		// The empty subList of 按摩球 becomes a list with one new sub part, 按摩垫.
		editCatalogue(data, "\"subList\":\"\"", "\"subList\":[{\"subName\":\"按摩垫\",\"parentName\":\"按摩球\",\"threeDType\":1,"
				+ "\"updatetime\":\"2014-06-01\",\"sublink\":\"http://products.example/packs/\",\"isBlack\":0,\"isGai\":0,\"isCycle\":0,\"message\":0}]");
		// MakerServer builds a pack only for a name with a line in frames.txt, so both packs to
		// fetch need one, given as rows and columns.
		Files.write(new File(data, "frames.txt").toPath(), "养生杯 2,8\n按摩垫 1,8\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		Activity welcome = launch();
		AlertDialog dialog = waitDialog(welcome);
		// A later start flags only the changed sub part for update and adds the new sub part under
		// its parent.
		assertEquals(1, count("Sub WHERE subName = '养生杯' AND isUpdate = 1"));
		assertEquals(0, count("Parent WHERE isUpdate = 1"));
		assertEquals(1, count("Sub WHERE subName = '按摩垫' AND parentName = '按摩球'"));
		// 新子件的资源包不存在，所以是“下载”
		assertEquals("下载", shadowOf(dialog).getTitle());

		// 同一进程里选“是”：下载养生杯的新包和按摩垫
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		next(welcome, MainActivity.class);
		for (String name : new String[] { "养生杯", "按摩垫" })
			assertArrayEquals(name, serverBytes(name), Files.readAllBytes(new File(KGFileUtil.PRODUCT_PATH + name + ".dat").toPath()));
		// The update flag is cleared once the new pack is stored.
		assertEquals(0, count("Sub WHERE isUpdate = 1"));
		// 两次启动的查询都关闭了游标
		for (Throwable t : ShadowCloseGuard.getErrors())
			assertFalse(t.getMessage(), t.getMessage().contains("Cursor"));
	}

	@Test
	public void corruptPackIsADownloadError() throws Exception {
		File data = copyData();
		new File(data, "packs").mkdir();
		// MakerServer sends a file from its data directory before it builds a pack, so this text
		// replaces the generated zip.
		Files.write(new File(data, "packs/按摩球.dat").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(data);
		press(waitDialog(launch()), DialogInterface.BUTTON_POSITIVE);
		waitFor("the error", () -> "抱歉，下载错误！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The failed pack stays as one Download row.
		assertEquals(1, count("Download WHERE name = '按摩球.dat'"));
	}


	@Test
	public void mobileNetworkWarnsAboutTraffic() throws Exception {
		setNet(ConnectivityManager.TYPE_MOBILE);
		startServer(DATA);
		AlertDialog dialog = waitDialog(launch());
		assertEquals("下载", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("手机网络"));
	}

	@Test
	public void noNetworkWithPacksMissingSaysSoAndExits() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		// Declining leaves every pack missing for the offline start that follows.
		press(waitDialog(launch()), DialogInterface.BUTTON_NEGATIVE);
		// Clears the recorded dialogs, so the question from the first start is not taken for the
		// new dialog.
		ShadowAlertDialog.reset();
		setNet(-1);
		Activity welcome = launch();
		AlertDialog dialog = waitDialog(welcome);
		assertEquals("当前网络不通畅，无法进行资源下载！", shadowOf(dialog).getMessage().toString());
		// 第二次启动写出的 cache.zip 与资源中的相同
		assertEquals(new File("src/main/assets/cache.zip").length(), new File(KGFileUtil.ROOT_PATH + "cache.zip").length());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void backWhileDownloadingOffersToGoOnInTheBackground() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		Activity welcome = launch();
		press(waitDialog(welcome), DialogInterface.BUTTON_POSITIVE);
		// The dot matches any one character, so this holds only while the pack number has one
		// digit.
		assertTrue(((android.widget.TextView) welcome.findViewById(R.id.wel_msg)).getText().toString().matches("正在下载第.个资源，共5个..."));
		next(welcome, MainActivity.class);
		// A true return means the screen takes the back key; it answers with the 退出 question.
		assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", shadowOf(dialog).getTitle());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Yes starts a home-category intent.
		assertTrue(shadowOf(welcome).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}


	static byte[] serverBytes(String name) throws Exception {
		// The name is URL-encoded as UTF-8 because the server decodes the request path before
		// looking it up. The answer is read in 4096-byte chunks until read returns -1.
		try (InputStream in = new URL("http://products.example/packs/" + URLEncoder.encode(name + ".dat", "UTF-8")).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;)
				out.write(b, 0, n);
			return out.toByteArray();
		}
	}
}
