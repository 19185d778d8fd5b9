/*
 * Runs one start-up of the app inside a Robolectric test and prints what the user would see at
 * each stage. It sets a Wi-Fi connection, starts a server double with DATA and launches the start
 * screen. It then answers that screen's download dialog with the positive button and follows it
 * into MainActivity. Each inherited helper works on the activity or dialog that the step before it
 * returned, so the steps only make sense in this order.
 */
package com.zenderel.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zenderel.AppTestBase;
import com.zenderel.bean.Parent;
import com.zenderel.health.MainActivity;
import com.zenderel.health.R;
import com.zenderel.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动示例：Robolectric 充当手机，按清单启动 WelcomeActivity，连接厂家服务器替身，
 * 在“下载”对话框中选“是”，等资源包下载完，打印到达的产品列表。
 * 运行：mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		setNet(ConnectivityManager.TYPE_WIFI);
		startServer(DATA);
		Activity welcome = launch();
		System.out.println("启动界面: " + welcome.getClass().getSimpleName());
		AlertDialog dialog = waitDialog(welcome);
		System.out.println("对话框: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		System.out.println("选择: 是 -> " + ((TextView) welcome.findViewById(R.id.wel_msg)).getText());
		MainActivity main = next(welcome, MainActivity.class);
		// The list sits inside the pull-to-refresh wrapper, so the ListView comes from
		// getRefreshableView. Its rows map one to one to adapter positions, because the wrapper
		// puts its header and footer beside the ListView, not inside it.
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_list)).getRefreshableView();
		System.out.println("产品列表 (" + main.getClass().getSimpleName() + "), 资源包 " + mApp.getZipList().size() + " 个已打开:");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + (i + 1) + ". " + ((Parent) list.getAdapter().getItem(i)).name);
		TextView count = (TextView) main.findViewById(R.id.main_count);
		// The badge text is printed only while the view is shown; otherwise the word for hidden is
		// printed.
		System.out.println("待下载角标: " + (count.isShown() ? count.getText() : "隐藏"));
		// Clears the dialogs Robolectric has recorded, so a later test cannot pick up this one.
		ShadowAlertDialog.reset();
	}
}
