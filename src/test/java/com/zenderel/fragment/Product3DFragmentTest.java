/*
 * Drives the product 3D view with synthetic touches and checks which frame images it reads. The
 * app's pack zips are replaced by Pack objects, which record each entry name asked for in mAsked
 * and each opened stream in mOpened. frames() can then list the 3D frames in order, and a shown
 * bitmap can be traced back to its entry. ShadowMediaPlayer gets media info for the voice files
 * and records every player created, so assertPlays checks the latest one. Each touch helper
 * advances mTime by a second so gestures never join, except doubleTap.
 */
package com.zenderel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenderel.AppTestBase;
import com.zenderel.health.MainActivity;
import com.zenderel.health.ProductActivity;
import com.zenderel.health.R;
import com.zenderel.util.KGFileUtil;
import com.zenderel.view.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Product3DFragmentTest extends AppTestBase {
	/** 依次从资源包读取的条目 */
	private final List<String> mAsked = Collections.synchronizedList(new ArrayList<String>());
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();
	/** 打开的条目流，对应显示的位图 */
	private final Map<InputStream, String> mOpened = Collections.synchronizedMap(new HashMap<InputStream, String>());
	/**
	 * Tests that edit server data set this to a copy before their first open.
	 */
	private File mData = DATA;
	private MainActivity mMain;
	private long mTime;

	@Test
	public void dragTapAndFlingTurnTheProduct() throws Exception {
		View v = open(0).findViewById(R.id.kgproduct_3dsense);
		assertEquals(Color.WHITE, ((ColorDrawable) v.getBackground()).getColor());
		drag(v, -30, 0);
		tap(v);
		assertPlays("养生壶/养生壶");
		// 快速左滑：定时器接着逐帧转动，转过一圈回到第一帧
		long t = mTime += 1000;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 170, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 140, 200, 0));
		Set<Bitmap> shown = new HashSet<Bitmap>();
		waitFor("spin", () -> {
			shown.add(shown(v));
			// Nine reads cover one full turn of eight frames plus the return to the first.
			return frames().size() >= 9;
		});
		assertEquals(Arrays.asList("N1_01", "N1_02", "N1_03", "N1_04", "N1_05", "N1_06", "N1_07", "N1_08", "N1_01"), frames().subList(0, 9));
		assertTrue(shown.size() > 3);
		// 按下即停（已发出的一帧仍会显示）
		tap(v);
		// The pause lets a frame already sent be shown before the reference bitmap is taken.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap stopped = shown(v);
		int read = frames().size();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The same bitmap and no new reads after 300 ms mean the spin stopped.
		assertSame(stopped, shown(v));
		assertEquals(read, frames().size());
	}

	@Test
	public void framesFollowTheThreeDTypeAndConfig() throws Exception {
		// 360度（1行8列）：左右循环，上下不变
		View v = open(0).findViewById(R.id.kgproduct_3dsense);
		drag(v, 30, 0);
		Bitmap last = shown(v);
		drag(v, 0, -60);
		drag(v, 0, 60);
		assertSame(last, shown(v));
		// Dragging right from N1_01 wraps back to N1_08; the vertical drags read nothing on a
		// single row.
		assertEquals(Arrays.asList("N1_01", "N1_08"), frames());
		// 半球（3行8列）：上下到头为止，黑色背景
		mAsked.clear();
		v = open(1).findViewById(R.id.kgproduct_3dsense);
		assertEquals(Color.BLACK, ((ColorDrawable) v.getBackground()).getColor());
		drag(v, 0, -60);
		drag(v, 0, 60);
		drag(v, 0, 60);
		last = shown(v);
		drag(v, 0, 60);
		assertSame(last, shown(v));
		drag(v, -30, 0);
		drag(v, 30, 0);
		drag(v, 30, 0);
		// Up from row 1 stays at N1_01. Two drags down reach N2_01 and N3_01; a third changes
		// nothing. Left then right twice gives N3_02 then N3_08.
		assertEquals(Arrays.asList("N1_01", "N1_01", "N2_01", "N3_01", "N3_02", "N3_08"), frames());
	}

	@Test
	public void fullSphereWrapsByItsRowCount() throws Exception {
		// 全球（6行16列）：从第一排上滑，转到背面的第一排（旋转、左右对调），再下滑回来
		mData = copyData();
		// The product's type changes to full sphere, and its frame grid from 3 rows by 8 to 6 rows
		// by 16.
		editCatalogue(mData, "\"threeDType\":6", "\"threeDType\":20");
		Path frames = new File(mData, "frames.txt").toPath();
		Files.write(frames, new String(Files.readAllBytes(frames), StandardCharsets.UTF_8).replace("3,8", "6,16").getBytes(StandardCharsets.UTF_8));
		View v = open(1).findViewById(R.id.kgproduct_3dsense);
		drag(v, 0, -60);
		drag(v, 0, 60);
		// N1_09 is half of 16 columns away from N1_01.
		assertEquals(Arrays.asList("N1_01", "N1_09", "N1_01"), frames());
	}

	@Test
	public void doubleTapLiftsAndPutsBackTheLid() throws Exception {
		ProductActivity p = open(0);
		View v = p.findViewById(R.id.kgproduct_3dsense);
		ListView parts = (ListView) p.findViewById(R.id.kgproduct_list);
		parts.getChildAt(1).findViewById(R.id.kgproduct_gai2).performClick();
		assertTrue(mAsked.contains("养生杯/3D/N1_01.jpg"));
		mAsked.clear();
		// 拿掉盖：另一半的帧
		doubleTap(v);
		assertPlays("养生杯/养生杯拿掉盖");
		// 单击的语音先停下释放
		assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(mPlayers.size() - 2).getState());
		for (int i = 0; i < 4; i++)
			drag(v, -30, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals(View.VISIBLE, parts.getChildAt(1).findViewById(R.id.kgproduct_gai1).getVisibility());
		// 盖上盖
		doubleTap(v);
		assertPlays("养生杯/养生杯盖上盖");
		for (int i = 0; i < 4; i++)
			drag(v, -30, 0);
		// Each run of four left drags follows the half shown, and each double tap shows N1_01
		// again.
		assertEquals(Arrays.asList("N1_01", "N1_06", "N1_07", "N1_08", "N1_05", "N1_01", "N1_02", "N1_03", "N1_04", "N1_01"), frames());
		// 列表里的盖子按钮：换图标，重新显示子件
		doubleTap(v);
		mAsked.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		parts.getChildAt(1).findViewById(R.id.kgproduct_gai1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		waitFor("icon", () -> mAsked.contains("养生杯/wugai.png"));
		assertEquals("N1_01", frames().get(0));
		// 再按一次：显示有盖的第一张
		mAsked.clear();
		parts.getChildAt(1).findViewById(R.id.kgproduct_gai1).performClick();
		assertEquals(Arrays.asList("N1_01", "N1_05"), frames());
		// The shown bitmap is matched to its entry through the stream it was decoded from.
		assertEquals("养生杯/3D/N1_05.jpg", mOpened.get(shadowOf(shown(v)).getCreatedFromStream()));
	}

	private ProductActivity open(int row) throws Exception {
		// The first call runs first start and installs the recording packs; later calls reuse the
		// main screen.
		if (mMain == null) {
			mMain = firstStart(mData);
			Map<String, ZipFile> zips = mApp.getZipList();
			for (String name : zips.keySet())
				zips.put(name, new Pack(name));
			for (String name : new String[] { "养生壶/养生壶", "养生杯/养生杯", "养生杯/养生杯拿掉盖", "养生杯/养生杯盖上盖" })
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(KGFileUtil.PRODUCT_PATH + name + ".mp3"),
						new ShadowMediaPlayer.MediaInfo(1000, 0));
			ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
			mTime = SystemClock.uptimeMillis();
		}
		ListView lv = ((PullToRefreshListView) mMain.findViewById(R.id.main_list)).getRefreshableView();
		lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
		return next(mMain, ProductActivity.class);
	}

	/** 读取过的帧名（不含产品名和3D目录） */
	private List<String> frames() {
		List<String> names = new ArrayList<String>();
		synchronized (mAsked) {
			for (String f : mAsked)
				if (f.contains("/3D/"))
					names.add(f.substring(f.lastIndexOf('/') + 1, f.length() - 4));
		}
		return names;
	}

	private void assertPlays(String voice) {
		ShadowMediaPlayer player = mPlayers.get(mPlayers.size() - 1);
		assertEquals(DataSource.toDataSource(KGFileUtil.PRODUCT_PATH + voice + ".mp3"), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	private static Bitmap shown(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	/** 拖动后停住再抬起（不形成快速滑动） */
	private void drag(View v, int dx, int dy) {
		long t = mTime += 1000;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		// Moves at 20 and 400 ms, then releases at 500 ms from the same point, so release speed is
		// near zero.
		for (int ms : new int[] { 20, 400 })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
	}

	private void tap(View v) {
		long t = mTime += 1000;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 200, 0));
	}

	private void doubleTap(View v) {
		tap(v);
		// The second tap starts 200 ms after the first: mTime goes back 800, then tap adds 1000.
		mTime -= 800;
		tap(v);
	}

	/** 记下所读条目的资源包 */
	private class Pack extends ZipFile {
		Pack(String name) throws IOException {
			super(KGFileUtil.PRODUCT_PATH + name + ".dat", "UTF-8");
		}

		@Override
		public ZipEntry getEntry(String name) {
			mAsked.add(name);
			return super.getEntry(name);
		}

		@Override
		public InputStream getInputStream(ZipEntry entry) throws IOException {
			InputStream in = super.getInputStream(entry);
			mOpened.put(in, entry.getName());
			return in;
		}
	}
}
