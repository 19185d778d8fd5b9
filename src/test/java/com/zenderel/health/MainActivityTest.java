/*
 * Tests the product list screen against the local test server. It covers list pictures and opening
 * a product, and a product that cannot open while a pack awaits download. It also checks that
 * product tabs and paging stay in step, and that pulling up loads more from the server or, failing
 * that, the database. Tests that change server data work on copyData copies. startWithOne trims
 * the catalogue to one product so the list is short enough to pull up.
 */
package com.zenderel.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenderel.AppTestBase;
import com.zenderel.adapter.ContentAdapter;
import com.zenderel.bean.Parent;
import com.zenderel.fragment.Product3DFragment;
import com.zenderel.view.PullToRefreshListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Test
	public void listShowsEachPackPictureAndOpensAProduct() throws Exception {
		MainActivity main = firstStart(DATA);
		ListView lv = list(main).getRefreshableView();
		// 各行为资源包里的 220x100 列表图
		waitFor("pictures", () -> picture(lv, 0) == 220 && picture(lv, 1) == 220);
		assertEquals(View.GONE, main.findViewById(R.id.main_count).getVisibility());
		tap(lv, 0);
		ProductActivity product = next(main, ProductActivity.class);
		assertEquals("养生壶", ((TextView) product.findViewById(R.id.kgproduct_title)).getText().toString());
	}

	@Test
	public void productWithAPackStillToDownloadDoesNotOpen() throws Exception {
		File data = copyData();
		firstStart(data);
		// 服务器上子件养生杯和按摩球有更新，“更新”对话框选“否”进入列表
		editCatalogue(data, "2014-05-01 10:00:00\",\"sublink", "2014-06-01 10:00:00\",\"sublink");
		editCatalogue(data, "2014-05-02", "2014-06-02");
		Activity welcome = launch();
		AlertDialog dialog = waitDialog(welcome);
		assertEquals("更新", shadowOf(dialog).getTitle());
		assertEquals(1, count("Parent WHERE name = '按摩球' AND isUpdate = 1"));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		MainActivity main = next(welcome, MainActivity.class);
		// The badge counts the two products with updates.
		assertEquals("2", ((TextView) main.findViewById(R.id.main_count)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_count).getVisibility());
		ListView lv = list(main).getRefreshableView();
		// The first two rows are the updated products and must not open.
		for (int i = 0; i < 2; i++) {
			tap(lv, i);
			assertEquals("相关资源未下载完成，请等待...", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		tap(lv, 2);
		assertEquals("足浴盆", ((Parent) next(main, ProductActivity.class).getIntent().getParcelableExtra("bean")).name);
	}

	@Test
	public void productScreenTabsAndSwipesMoveTogether() throws Exception {
		MainActivity main = firstStart(DATA);
		tap(list(main).getRefreshableView(), 0);
		ProductActivity product = next(main, ProductActivity.class);
		product.findViewById(R.id.product_design).performClick();
		// The pager exists only after the design tab builds it, and it must hold all eight pages.
		waitFor("pages", () -> product.findViewById(R.id.middle_viewpager) != null
				&& ((ViewPager) product.findViewById(R.id.middle_viewpager)).getAdapter().getCount() == 8);
		ViewPager vp = (ViewPager) product.findViewById(R.id.middle_viewpager);
		assertEquals("设计1", page(vp));
		assertTrue(product.findViewById(R.id.product_design).isSelected());
		// 向左滑到下一页
		long t = SystemClock.uptimeMillis();
		// Five moves of 40 px take the touch from 300 to 100 within 60 ms, a fast left swipe.
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int i = 1; i <= 5; i++)
			vp.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 40, 200, 0));
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 200, 0));
		assertEquals("工艺1", page(vp));
		assertTrue(product.findViewById(R.id.product_craft).isSelected());
		product.findViewById(R.id.product_pack).performClick();
		assertEquals("包装1", page(vp));
		assertTrue(product.findViewById(R.id.product_pack).isSelected());
		product.findViewById(R.id.product_3d).performClick();
		waitFor("3D", () -> product.getSupportFragmentManager().findFragmentById(R.id.kgproduct_frame) instanceof Product3DFragment);
		product.findViewById(R.id.back).performClick();
		assertTrue(product.isFinishing());
	}

	@Test
	public void pullingUpPastTheEndLoadsTheNextProduct() throws Exception {
		File data = copyData();
		// The full catalogue is kept so it can be restored after startWithOne trims it, giving
		// pull-up more to fetch.
		byte[] all = Files.readAllBytes(new File(data, "products.json").toPath());
		MainActivity main = startWithOne(data);
		Files.write(new File(data, "products.json").toPath(), all);
		PullToRefreshListView p = list(main);
		// 按摩球没有子件（subList 为 ""），足浴盆有子件
		pullUp(p);
		assertEquals("按摩球", ((Parent) p.getRefreshableView().getItemAtPosition(1)).name);
		assertEquals(1, count("Parent WHERE name = '按摩球'"));
		assertEquals(0, count("Sub WHERE parentName = '按摩球'"));
		assertEquals(1, mApp.getBundle().getParcelableArrayList("按摩球").size());
		pullUp(p);
		assertEquals(3, p.getRefreshableView().getCount());
		assertEquals("足浴盆", ((Parent) p.getRefreshableView().getItemAtPosition(2)).name);
		assertEquals(1, count("Sub WHERE subName = '足浴垫' AND parentName = '足浴盆'"));
	}

	@Test
	public void loadMoreFallsBackOnTheDatabase() throws Exception {
		PullToRefreshListView p = list(startWithOne(copyData()));
		// 服务器没有更多，数据库也没有
		pullUp(p);
		// The count stays 1, so an empty answer adds no rows.
		assertEquals(1, p.getRefreshableView().getCount());
		// 服务器不响应
		mServer.stop();
		mServer = null;
		pullUp(p);
		assertEquals(1, p.getRefreshableView().getCount());
		// 无网络，数据库多一个
		Parent extra = new Parent();
		extra.name = "足浴盆";
		mApp.getDB().add(extra, Parent.class);
		setNet(-1);
		pullUp(p);
		assertEquals("足浴盆", ((Parent) p.getRefreshableView().getItemAtPosition(1)).name);
		// 没有设置的文字字段存为 NULL，不是文字 "null"
		assertEquals(1, count("Parent WHERE name = '足浴盆' AND selfLink IS NULL"));
	}


	/** 服务器目录先只有第一个产品（列表放得下，可以上拉） */
	private MainActivity startWithOne(File data) throws Exception {
		Path json = new File(data, "products.json").toPath();
		String s = new String(Files.readAllBytes(json), StandardCharsets.UTF_8);
		// Keeps everything before the comma that starts the second product and closes the array;
		// this relies on that exact layout of products.json.
		Files.write(json, (s.substring(0, s.indexOf(",\n{\"name\":\"按摩球\"")) + "]").getBytes(StandardCharsets.UTF_8));
		MainActivity main = firstStart(data);
		assertEquals(1, list(main).getRefreshableView().getCount());
		return main;
	}

	private static PullToRefreshListView list(Activity main) {
		return (PullToRefreshListView) main.findViewById(R.id.main_list);
	}

	private static int picture(ListView lv, int i) {
		ImageView row = (ImageView) lv.getChildAt(i);
		return row.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth() : 0;
	}

	private static void tap(ListView lv, int position) {
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
	}

	private static String page(ViewPager vp) {
		return ((ContentAdapter) vp.getAdapter()).getList().get(vp.getCurrentItem());
	}

	/** 在列表底部按下，上拉过界后松开；松开后底部显示加载中，等它加载完 */
	private static void pullUp(PullToRefreshListView p) {
		long t = SystemClock.uptimeMillis();
		// Presses 20 px above the bottom and drags up 150 px, past the end of the short list.
		float x = p.getWidth() / 2, y = p.getHeight() - 20;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 150, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 150, 0));
		// The third child of the pull view is visible while loading and hidden when done.
		assertEquals(View.VISIBLE, p.getChildAt(2).getVisibility());
		waitFor("load", () -> p.getChildAt(2).getVisibility() == View.GONE);
	}

}
