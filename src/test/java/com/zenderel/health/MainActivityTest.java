package com.zenderel.health;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenderel.AppTestBase;
import com.zenderel.view.PullToRefreshListView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		Activity welcome = launch();
		press(waitDialog(welcome), DialogInterface.BUTTON_POSITIVE);
		long t = System.currentTimeMillis();
		MainActivity main = next(welcome, MainActivity.class);
		System.out.println("XX wait " + (System.currentTimeMillis() - t));
		PullToRefreshListView p = (PullToRefreshListView) main.findViewById(R.id.main_list);
		ListView lv = p.getRefreshableView();
		waitFor("x", () -> true);
		System.out.println("XX lv " + lv.getWidth() + "x" + lv.getHeight() + " children " + lv.getChildCount() + " p " + p.getHeight());
		for (int i = 0; i < lv.getChildCount(); i++) {
			View c = lv.getChildAt(i);
			System.out.println("XX row " + c.getTop() + " " + c.getBottom() + " " + ((ImageView) c).getDrawable());
		}
		System.out.println("XX count " + main.findViewById(R.id.main_count).getVisibility());
	}
}
