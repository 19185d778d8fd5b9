/*
 * Shows one product's detail screen: a row of eight tabs above a fragment area, with the tab and
 * fragment choice driven by the Parent passed in the intent. The first tab shows a
 * Product3DFragment built from a Sub copied out of that Parent. The other seven tabs share one
 * ProductContentFragment, which receives tab clicks through mTabClick and reports its own page
 * changes back through onTabChange. changeFragment swaps the fragment only when the class differs.
 * setBtnBackground keeps exactly one tab highlighted.
 */
package com.zenderel.health;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenderel.bean.Parent;
import com.zenderel.bean.Sub;
import com.zenderel.fragment.BaseFragment;
import com.zenderel.fragment.Product3DFragment;
import com.zenderel.fragment.ProductContentFragment;
import com.zenderel.iface.OnTabChangeListener;
import com.zenderel.iface.OnTabClickListener;

/**
 * @desc 三维量计主界面
 */
public class ProductActivity extends BaseActivity implements View.OnClickListener,
		OnTabChangeListener {
	private FragmentManager mManager;
	private TextView mName;
	// 指定布局菜单Id
	private int[] mIds = { R.id.product_3d, R.id.product_use, R.id.product_design,
			R.id.product_craft, R.id.product_pack, R.id.product_carf,
			R.id.product_care, R.id.product_specification };
	/**
	 * Parallel to mIds: entry i is the underline shown under tab i, so both arrays must keep the
	 * same length and order.
	 */
	private int[] mLineIds = { R.id.line_product_3d, R.id.line_product_use,
			R.id.line_product_design, R.id.line_product_craft,
			R.id.line_product_pack, R.id.line_product_carf, R.id.line_product_care,
			R.id.line_product_specification };
	private TextView[] mIndicator;
	private View[] mLines;
	// 当前显示的Fragment类
	private BaseFragment mCurrentFragment;
	// 父目录类
	private Parent mParent;
	private Button back;

	/**
	 * The intent must carry a Parent under "bean"; without it the call to mParent.name below
	 * throws a NullPointerException.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kgproduct_activity);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishActivity(ProductActivity.this);
			}
		});
		// 获取传过来的数据，其中包含父目录类信息
		mParent = getIntent().getParcelableExtra("bean");
		// 获取支持的Fragment管理器
		mManager = getSupportFragmentManager();
		mName = (TextView) findViewById(R.id.kgproduct_title);
		mName.setText(mParent.name);
		mIndicator = new TextView[mIds.length];
		mLines = new View[mLineIds.length];
		// mLines is filled with the same index, which relies on mIds and mLineIds having equal
		// length.
		for (int i = 0; i < mIndicator.length; i++) {
			mIndicator[i] = (TextView) findViewById(mIds[i]);
			mIndicator[i].setOnClickListener(this);
			mLines[i] = findViewById(mLineIds[i]);
		}
		setBtnBackground(0);

		// 默认加载第一个fragment
		BaseFragment curFragment = new Product3DFragment();
		// Parent转为Sub类，作为Product3DFragment的参数
		Sub sub = new Sub();
		// Both the sub name and the parent name take the Parent's name, and the link comes from
		// selfLink, so the 3D fragment sees the product itself as its only sub item.
		sub.subName = mParent.name;
		sub.parentName = mParent.name;
		sub.isGai = mParent.isGai;
		sub.isUpdate = mParent.isUpdate;
		sub.sublink = mParent.selfLink;
		sub.threeDType = mParent.threeDType;
		sub.updatetime = mParent.updatetime;
		sub.isBlack = mParent.isBlack;
		sub.isCycle = mParent.isCycle;
		sub.message=mParent.message;
		Bundle curObj = new Bundle();
		curObj.putParcelable("bean", sub);
		curFragment.setArguments(curObj);
		// mCurrentFragment is still null here, so this first call always commits.
		changeFragment(curFragment);
	}

	// 指定的接口，用于在Fragment界面改变所选定布局菜单颜色
	private OnTabClickListener mTabClick;

	/**
	 * 设置Tab页被点击时回调的方法
	 */
	public void setOnTabClickListener(OnTabClickListener listener) {
		mTabClick = listener;
	}

	@Override
	public void onTabChange(int index) {
		// The content fragment counts its pages from 0 while tab 0 is the 3D tab, hence the +1;
		// for example, onTabChange(2) highlights mIndicator[3], product_craft.
		setBtnBackground(index + 1);
	}

	public void onResume() {
		super.onResume();
		getApp().getFetcher().setExitTasksEarly(false);
	}

	public void onPause() {
		super.onPause();
		// Stops the fetcher's pending tasks and flushes its cache while the screen is hidden;
		// onResume re-enables the tasks.
		getApp().getFetcher().setExitTasksEarly(true);
		getApp().getFetcher().flushCache();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.product_3d:
			// If the 3D fragment is already shown, changeFragment discards this new one and only
			// the highlight below changes.
			BaseFragment curFragment = new Product3DFragment();
			// Parent转为Sub类，作为Product3DFragment的参数
			Sub sub = new Sub();
			sub.subName = mParent.name;
			sub.parentName = mParent.name;
			sub.isGai = mParent.isGai;
			sub.isUpdate = mParent.isUpdate;
			sub.sublink = mParent.selfLink;
			sub.threeDType = mParent.threeDType;
			sub.updatetime = mParent.updatetime;
			sub.isBlack = mParent.isBlack;
			sub.isCycle = mParent.isCycle;
			sub.message=mParent.message;
			Bundle curObj = new Bundle();
			curObj.putParcelable("bean", sub);
			curFragment.setArguments(curObj);
			changeFragment(curFragment);
			// 设置按钮背景色
			setBtnBackground(Integer.parseInt(v.getTag().toString()));
			break;
		case R.id.product_use:
		case R.id.product_design:
		case R.id.product_craft:
		case R.id.product_pack:
		case R.id.product_carf:
		case R.id.product_care:
		case R.id.product_specification:
			// 判断需要切换的Fragment类是否与当前显示的类为同一个，为同一个类不改变Fragment，
			// 仅改变布局中的图片、菜单
			if (mCurrentFragment.getClass().getSimpleName()
					.equals(ProductContentFragment.class.getSimpleName())) {
				// 调用类中的方法，具体由Fragment类自行改变
				if (mTabClick != null) {
					// The content fragment is already showing, so it is not recreated; it switches
					// its own page for the clicked tab index.
					mTabClick.onTabClick(Integer.parseInt(v.getTag().toString()), v); // 进行tab切换
				}
				// 设置按钮背景色
				setBtnBackground(Integer.parseInt(v.getTag().toString()));
				// 不是同一个类跳转到下一Fragment
			} else {
				// 将接口转为对应Fragment类型，用于回调方法
				BaseFragment frag = new ProductContentFragment();
				// Registered before the commit, so the next click on a content tab reaches this
				// fragment through mTabClick.
				setOnTabClickListener((ProductContentFragment) frag);
				// The clicked tab's text becomes the fragment's title.
				String title = ((TextView) v).getText().toString();
				Bundle objs = new Bundle();
				objs.putString("title", title);
				// Unlike the 3D tab, the content fragment receives the whole Parent rather than a
				// Sub.
				objs.putParcelable("bean", mParent);
				frag.setArguments(objs);
				changeFragment(frag);
				setBtnBackground(Integer.parseInt(v.getTag().toString()));
			}
			break;
		}
	}

	/**
	 * 切换Fragment
	 */
	public void changeFragment(BaseFragment changeFragment) {
		// A null argument is ignored.
		if (changeFragment == null) {
			return;
		}
		// 判断即将切换Fragment参数与显示的Fragment是否为同一个类，防止点击后再次创建同一个类
		if (mCurrentFragment == null
				|| !mCurrentFragment.getClass().getName()
						.equals(changeFragment.getClass().getName())) {
			// Reached only when nothing is shown yet or the class differs, which stops a second
			// tap on the same kind of tab from recreating its fragment.
			FragmentTransaction trans = mManager.beginTransaction();
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// The simple class name is used as the fragment tag.
			trans.replace(R.id.kgproduct_frame, changeFragment, changeFragment
					.getClass().getSimpleName());
			trans.commit();
			mCurrentFragment = changeFragment;
		}
	}

	/**
	 * Greys out every tab and clears every underline, then highlights one; indicator must be 0 to
	 * 7, or the array access throws.
	 */
	private void setBtnBackground(int indicator) {
		for (int i = 0; i < mIndicator.length; i++) {
			mIndicator[i].setTextColor(Color.parseColor("#a0a0a0"));
			mIndicator[i].setSelected(false);
			mLines[i].setBackgroundColor(Color.TRANSPARENT);
		}
		mIndicator[indicator].setTextColor(Color.parseColor("#FFFFFF"));
		mIndicator[indicator].setSelected(true);
		mLines[indicator].setBackgroundColor(Color.parseColor("#FFFFFF"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
