/*
 * Robolectric tests for the settings popup on the product list. Each test first reaches
 * MainActivity offline through productList, then picks items through choose, which checks that the
 * popup is a SetRightMenu and that it closes after the click. The network and the server are
 * switched on only after the product list is open, so start-up never talks to the server. Screens
 * are driven by synthetic touches from swipe and tap. Results that arrive later (toasts, bitmaps,
 * dialogs) are awaited with waitFor instead of asserted at once.
 */
package com.zenderel.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenderel.AppTestBase;
import com.zenderel.view.SetRightMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsMenuTest extends AppTestBase {

	@Test
	public void eachMenuOptionOpensItsScreenAndClosesTheMenu() throws Exception {
		MainActivity main = productList();
		// ids and screens are parallel arrays: the option at index i must start the activity at
		// the same index, so an option is added or moved in both. The update item is left out
		// because it starts no screen.
		int[] ids = { R.id.about, R.id.usehelp, R.id.code, R.id.recomand, R.id.download };
		Class<?>[] screens = { CopyrightActivity.class, UseHelpActivity.class, TwoCodeActivity.class,
				RecomandActivity.class, DownloadActivity.class };
		for (int i = 0; i < ids.length; i++) {
			choose(main, ids[i]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity started by that pass's choice.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// 更新开始检测版本（无网络时的提示）
		choose(main, R.id.update);
		// The network is still at -1 from productList, so the check ends in a toast and not in a
		// dialog.
		waitFor("toast", () -> "网络不通常，无法检测更新！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aboutPagesTurnUpwardsAndBackCloses() throws Exception {
		MainActivity main = productList();
		choose(main, R.id.about);
		CopyrightActivity about = next(main, CopyrightActivity.class);
		ViewPager pager = (ViewPager) about.findViewById(R.id.copyright_viewpager);
		// Five pages: the loop checks pages 0 to 4 and swipes after each one.
		assertEquals(5, pager.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(i, pager.getCurrentItem());
			waitBitmap(pager, i);
			// The drag runs from 80% to 20% of the height on the centre line, an upward stroke,
			// which is what moves this pager forward.
			swipe(pager, 0.5f, 0.8f, 0.5f, 0.2f);
		}
		// The fifth swipe starts on the last page, so the pager stays on page 4.
		assertEquals(4, pager.getCurrentItem());
		about.findViewById(R.id.back).performClick();
		assertTrue(about.isFinishing());
		// 旋转屏幕：系统重建的页面照样显示
		CopyrightActivity turned = Robolectric.buildActivity(CopyrightActivity.class).setup().recreate().get();
		// waitBitmap looks for the page whose left edge is at 0, the first page of the rebuilt
		// pager.
		waitBitmap((ViewPager) turned.findViewById(R.id.copyright_viewpager), 0);
	}

	@Test
	public void helpPagesTurnSidewaysAndOnlyTheLastCloses() throws Exception {
		MainActivity main = productList();
		choose(main, R.id.usehelp);
		UseHelpActivity help = next(main, UseHelpActivity.class);
		ViewPager pager = (ViewPager) help.findViewById(R.id.copyright_viewpager);
		// Six pages; a tap closes the screen only on the last one, which is checked at both ends
		// below.
		assertEquals(6, pager.getAdapter().getCount());
		waitBitmap(pager, 0);
		tap(pager);
		assertFalse(help.isFinishing());
		for (int i = 1; i < 6; i++) {
			// A right-to-left drag at mid height, from 80% to 20% of the width, moves one page
			// forward each time.
			swipe(pager, 0.8f, 0.5f, 0.2f, 0.5f);
			assertEquals(i, pager.getCurrentItem());
			waitBitmap(pager, i);
		}
		tap(pager);
		assertTrue(help.isFinishing());
	}

	@Test
	public void qrCodeShowsItsPictureAndBackCloses() throws Exception {
		MainActivity main = productList();
		choose(main, R.id.code);
		TwoCodeActivity code = next(main, TwoCodeActivity.class);
		assertTrue(((ImageView) code.findViewById(R.id.code_image)).getDrawable() instanceof BitmapDrawable);
		// onKeyDown is called directly with a back key-down event, without going through the
		// window.
		code.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(code.isFinishing());
	}

	@Test
	public void recommendationsFillTheGridAndOpenTheirLink() throws Exception {
		RecomandActivity rec = recommendations(DATA);
		GridView grid = (GridView) rec.findViewById(R.id.recomand_grid);
		// Two children means the recommendation data in DATA lists two products, in the order
		// checked below.
		waitFor("grid", () -> grid.getChildCount() == 2);
		assertEquals("养生茶具", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("保健枕", ((TextView) grid.getChildAt(1).findViewById(R.id.name)).getText().toString());
		for (int i = 0; i < 2; i++) {
			ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.rImage);
			// The pictures load separately from the names, so each one is awaited on its own.
			waitFor("picture", () -> image.getDrawable() instanceof BitmapDrawable);
		}
		// performItemClick takes the view, its position and its id. Position 0 is the tea set,
		// whose link is opened as an ACTION_VIEW intent.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://k.app.example/recomand/tea.html", intent.getDataString());
		// 链接为空
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// No intent is started for the second product; a toast is shown instead.
		assertNull(shadowOf(rec).getNextStartedActivity());
		assertEquals("抱歉，无法获取推荐信息！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recommendationsWithoutDataOrNetworkSaySo() throws Exception {
		File data = copyData();
		// The test writes into the directory from copyData, not into DATA. Here recomand.json gets
		// type 404 and an empty list.
		Files.write(new File(data, "recomand.json").toPath(), "{\"type\":404,\"data\":[]}".getBytes(StandardCharsets.UTF_8));
		recommendations(data);
		waitFor("toast", () -> "没有推荐产品".equals(ShadowToast.getTextOfLatestToast()));
		// 服务器无应答
		ShadowToast.reset();
		mServer.stop();
		mServer = null;
		// recommendations returned the RecomandActivity, so the product list is reached through
		// mMain.
		choose(mMain, R.id.recomand);
		next(mMain, RecomandActivity.class);
		// With the server stopped, the screen shows the same toast as for an empty answer.
		waitFor("toast", () -> "没有推荐产品".equals(ShadowToast.getTextOfLatestToast()));
		// Without a network the toast text differs, so no reset is needed before this wait.
		setNet(-1);
		choose(mMain, R.id.recomand);
		next(mMain, RecomandActivity.class);
		waitFor("toast", () -> "网络不通畅，无法获得产品推荐！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerVersionDownloadsTheApkAndAsksToInstallIt() throws Exception {
		MainActivity main = productList();
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		choose(main, R.id.update);
		AlertDialog dialog = waitDialog(main);
		assertEquals("版本更新", shadowOf(dialog).getTitle());
		assertEquals("发现新版本，是否更新？", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Accepting opens a ProgressDialog, which Robolectric also records as the latest alert
		// dialog, since it is an AlertDialog.
		ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(pd).getTitle());
		// peek leaves the intent in place, so getNextStartedActivity below can still take it.
		waitFor("install", () -> shadowOf(main).peekNextStartedActivity() != null);
		byte[] apk = Files.readAllBytes(new File(DATA, "files/health.apk").toPath());
		// Progress ends at the full byte count of files/health.apk, and the dialog is closed by
		// the time the install intent is out.
		assertEquals(apk.length, pd.getProgress());
		assertFalse(pd.isShowing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The file named by the intent's data must hold exactly the bytes served from DATA.
		assertArrayEquals(apk, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
	}

	@Test
	public void updateCheckOnMobileSameVersionAndBadAnswer() throws Exception {
		MainActivity main = productList();
		setNet(ConnectivityManager.TYPE_MOBILE);
		File data = copyData();
		startServer(data);
		choose(main, R.id.update);
		AlertDialog dialog = waitDialog(main);
		// On a mobile network the question mentions 手机网络; declining leaves the product list open
		// for the next checks.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("手机网络"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		File version = new File(data, "version.json");
		// With version 1 in the answer, the app reports that there is no newer version.
		Files.write(version.toPath(), "{\"status\":200,\"data\":{\"version\":1,\"link\":\"\"}}".getBytes(StandardCharsets.UTF_8));
		choose(main, R.id.update);
		waitFor("toast", () -> "没有发现新版本！".equals(ShadowToast.getTextOfLatestToast()));
		// Status 500 gives the same toast as a server that does not answer, which is checked after
		// stopping it below.
		Files.write(version.toPath(), "{\"status\":500,\"data\":{}}".getBytes(StandardCharsets.UTF_8));
		choose(main, R.id.update);
		waitFor("toast", () -> "服务器未响应，无法检测更新！".equals(ShadowToast.getTextOfLatestToast()));
		// Cleared because the expected text repeats.
		ShadowToast.reset();
		mServer.stop();
		mServer = null;
		choose(main, R.id.update);
		waitFor("toast", () -> "服务器未响应，无法检测更新！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Set by productList. It lets a test reopen the menu on the same MainActivity after a helper
	 * returned another activity.
	 */
	private MainActivity mMain;

	/** 无网络启动到产品列表（缓存页已解压） */
	private MainActivity productList() throws Exception {
		// Offline, the welcome screen goes straight to MainActivity, as the first test in
		// WelcomeActivityTest shows, so no download question stands in the way.
		setNet(-1);
		mMain = next(launch(), MainActivity.class);
		return mMain;
	}

	private RecomandActivity recommendations(File data) throws Exception {
		MainActivity main = productList();
		// Wi-Fi and the server come only after the product list is open, so start-up stays on the
		// offline path.
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(data);
		choose(main, R.id.recomand);
		return next(main, RecomandActivity.class);
	}

	/** 点“设置”，再点菜单项，菜单随之关闭 */
	private void choose(MainActivity main, int option) {
		main.findViewById(R.id.set).performClick();
		// The popup taken is the latest one recorded by the application's shadow, so it must be
		// the one opened by the click just before.
		PopupWindow menu = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(menu instanceof SetRightMenu && menu.isShowing());
		menu.getContentView().findViewById(option).performClick();
		assertFalse(menu.isShowing());
	}

	/** 等待第 n 页显示出位图 */
	private static void waitBitmap(ViewPager pager, int n) {
		// Page n is the child whose left edge is at n times the pager width, e.g. 2 × 480 = 960
		// for page 2 on a 480-pixel pager. If that page is not among the children yet, the check
		// returns false and waitFor tries again.
		waitFor("page " + n, () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.getLeft() == n * pager.getWidth())
					return ((ImageView) page.findViewById(R.id.image_data)).getDrawable() instanceof BitmapDrawable;
			}
			return false;
		});
	}

	/** 按比例坐标从一点滑到另一点 */
	private static void swipe(View v, float x0, float y0, float x1, float y1) {
		int w = v.getWidth(), h = v.getHeight();
		long t = SystemClock.uptimeMillis();
		// The down event is at t, ten moves follow 20 ms apart up to t + 200, and the up is at t +
		// 220. For x0 0.8, x1 0.2 and width 480, the fifth move is at (0.8 − 0.6 × 5 / 10) × 480 =
		// 240.
		touch(v, t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h);
		for (int i = 1; i <= 10; i++)
			touch(v, t, t + 20 * i, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 10) * w, (y0 + (y1 - y0) * i / 10) * h);
		touch(v, t, t + 220, MotionEvent.ACTION_UP, x1 * w, y1 * h);
		// 屏幕刷新让翻页动画走完
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			v.getRootView().draw(new Canvas());
		}
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up are 50 ms apart at the centre, short enough to count as a tap and not a long
		// press.
		touch(v, t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2, v.getHeight() / 2);
		// One second of clock time lets the posted click handling run before the test checks
		// isFinishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void touch(View v, long down, long t, int action, float x, float y) {
		// obtain takes down time, event time, action, x, y and meta state. The event goes back to
		// the pool after dispatch, so it must not be kept.
		MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
