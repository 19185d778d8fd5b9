/*
 * Shows a product as a grid of frame images read from the product's zip, changing the frame as the
 * user drags on the image view. getMessage resets state and reads the highest row and column
 * indices from the zip. getinitStation then turns these into the wrap ranges mXCount and mYCount,
 * based on threeDType and the isGai flags. A scroll moves mX/mY, and CheckXY maps them to an
 * "N<row>_<col>.jpg" name through checkY/getY/checkX/getX, which also set the shared static
 * isScale flag (frame drawn rotated 180 degrees). Flings hand off to a KGProduct3DTimer that posts
 * bitmaps back through mTimerHandler, short taps play an mp3, and double taps switch state through
 * the adapter.
 */
package com.zenderel.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zenderel.adapter.KGProduct3DAdapter;
import com.zenderel.bean.Sub;
import com.zenderel.health.R;
import com.zenderel.thread.DownloadTask;
import com.zenderel.thread.KGProduct3DTimer;
import com.zenderel.util.KGBitmapUtil;
import com.zenderel.util.KGFileUtil;
import com.zenderel.view.ImageViewTouchBase;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.tools.zip.ZipFile;

@SuppressLint("HandlerLeak") 
public class Product3DFragment extends BaseFragment{
	 private static final String TAG = Product3DFragment.class.getName();
	 private static final int THREEDTYPE_BANQIU = 6 ; //半球
	 private static final int THREEDTYPE_QUANQIU = 20; //全球
	 private static final int THREEDTYPE_360 = 1; //360度
	
	/**
	 * 1-based column (mX) and row (mY) of the frame currently shown; CheckXY derives the file
	 * indices from them.
	 */
	private int mX = 1 , mY = 1; //位图序号
	
	private View mView;
	private ImageViewTouchBase m3DView;
	private Sub mProduct; //产品信息
	private Bitmap mBitmap;
	private KGProduct3DAdapter mAdapter;
	/**
	 * Keys are subName + "/" + file name, with "true" appended while isScale is set, so rotated
	 * and unrotated copies never share an entry; weak references let the GC reclaim bitmaps, and
	 * getBitmapByPath then returns null.
	 */
	private HashMap<String, WeakReference<Bitmap>> imageCache;
	private GestureDetector mDetector; //手势监听
	private ListView mListView; //产品列表
	/**
	 * maXCount/maYCount are the indices read from the zip; mXCount/mYCount are the wrap ranges
	 * used by scrolling.
	 */
	private int mXCount = 0, maXCount = 0,maYCount = 0,mYCount = 0; //总行数，总列数
	private MediaPlayer mediaPlayer;
	/**
	 * When true, checkX shifts the column into the second half by adding maXCount/2.
	 */
	private boolean noHaveGai = false;
	
	private int positions = 0;
	
	private boolean isVisible = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires a "bean" Parcelable argument.
		mProduct = getArguments().getParcelable("bean");
		imageCache = new HashMap<String, WeakReference<Bitmap>>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.kgproduct_3d_view, container, false);
		initData();
		setupView();
		return mView;
	}
	
	private void initData() {
		m3DView = (ImageViewTouchBase) mView.findViewById(R.id.kgproduct_3dsense);
		mListView = (ListView) mView.findViewById(R.id.kgproduct_list);
	}
	
	private void setupView() {
		ArrayList<Sub> list = getApp().getBundle().getParcelableArrayList(mProduct.parentName);
		m3DView.setLongClickable(true);
		mAdapter = new KGProduct3DAdapter(getActivity());
		// getMessage must run first: getinitStation reads maXCount/maYCount and may replace the
		// first frame it loaded.
		getMessage();
		getinitStation();
		mAdapter.setOnSubClick(onSubClick);// 回调事件
		mAdapter.setList(list);// 数据
		// The product list is only attached when there is more than one product to choose from.
		if (list != null && list.size() > 1) {
			mListView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Only DOWNLOAD_OK is handled, by redrawing the list; other messages are ignored.
	 */
	public void onReceive(int msg, int code, Object obj) {
		switch (msg) {
		case DownloadTask.DOWNLOAD_OK: // 图片准备成功
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	
	/**
	 * 获取开始确定的信息
	 */
	private void getMessage() {//初始化所有的数值
		mY = 1;
		mX = 1;
		mXCount = 1;
		mYCount = 1;
		maXCount = 1;
		maYCount = 1;
		changeX = 1;
		changeY = 1;
		mBitmap = null;
		// isScale is static, so this reset also affects any other instance.
		isScale = false;
		//判定背景色
		if(mProduct.isBlack == 0) {
			m3DView.setBackgroundColor(Color.WHITE);
		} else {
			m3DView.setBackgroundColor(Color.BLACK);
		}
		//获得所有的序号
		ZipFile zip = getApp().getZipList().get(mProduct.subName);
		// Without a zip the counts stay 1 and no gesture detector is installed, so swipes and taps
		// do nothing.
		if(zip != null) {
			int x[] = KGFileUtil.getXY(zip, mProduct.subName);//获得zip里面所有的3D序号
			maYCount = x[0]; //向上向下滑动的数量
			maXCount = x[1]; //向左向右滑动的总数
			
			Log.e(TAG,"X - " + maXCount + "  Y - " + maYCount);
			mDetector = new GestureDetector(
					getActivity(), new KGProduct3DGestureListener()); // 手势监听器
			m3DView.setGestureDetector(mDetector);
		} else {
			Toast.makeText(getActivity(), "没有所需的资源文件", Toast.LENGTH_SHORT).show();
		}
		// Every product starts on row 1, column 01.
		mBitmap = KGBitmapUtil.getBitmap(getApp().getZipList().get(mProduct.subName), mProduct.subName, "3D/N1_01.jpg");//加载第一张图片
		m3DView.setImageBitmap(mBitmap);
		
	}
	
	/**
	 * 获取初始化的XY坐标
	 */
	private void getinitStation() {
		//全景的360度才可以
		if(mProduct.threeDType == THREEDTYPE_QUANQIU && mProduct.isGai == 1 && !mAdapter.isVisible()) {
			// Full sphere with isGai == 1 and the adapter not visible: half the columns and
			// (maYCount - 1) * 2 rows, e.g. maXCount 24, maYCount 7 gives 12 and 12.
			mXCount = maXCount/2; //向左向右滑动的总数
			mYCount = (maYCount - 1)*2; //向上向下滑动的数量
		}
		if(mProduct.threeDType == THREEDTYPE_QUANQIU && mProduct.isGai != 1) {
			// Rows are doubled because getY folds the index back onto real rows; maYCount 7 gives
			// mYCount 14.
			mXCount = maXCount; //向左向右滑动的总数
			mYCount = maYCount*2; //向上向下滑动的数量
		}
		
		if(mProduct.isGai == 1 && mAdapter.isGai() && mAdapter.isVisible()) { //带有盖子的第一展现出来是盖子的图像
			mXCount = maXCount/2; //向左向右滑动的总数
			mYCount = (maYCount - 1)*2; //向上向下滑动的数量
			// Starts in the second half of the columns: mX 1 and maXCount 24 give "N1_13.jpg";
			// values below 10 get a leading zero.
			mBitmap = KGBitmapUtil.getBitmap(getApp().getZipList().get(mProduct.subName), mProduct.subName, "3D/N1_" + (mX + maXCount/2 < 10 ? "0" : "") + (mX + maXCount/2) + ".jpg");
			m3DView.setImageBitmap(mBitmap);
		}
		
		if(mProduct.isGai == 1 && !mAdapter.isGai() && mAdapter.isVisible()) { //第一展现出来的是没有盖子的
			// Starts on the last row; the name always inserts "_0", so it fits mX, which is 1
			// here.
			mY = maYCount;
			mXCount = maXCount/2; //向左向右滑动的总数
			mBitmap = KGBitmapUtil.getBitmap(getApp().getZipList().get(mProduct.subName), mProduct.subName, "3D/N" + mY + "_0" + mX + ".jpg");//加载第一张图片
			m3DView.setImageBitmap(mBitmap);
		}
		
		if(mProduct.threeDType == THREEDTYPE_360 || mProduct.threeDType == THREEDTYPE_BANQIU) { //如果是360度或者半球的话，设置起始排
			mXCount = maXCount; //向左向右滑动的总数
			mYCount = maYCount; //向上向下滑动的数量
			// A 360 product starts on the bottom row maYCount; a half sphere starts on row 1.
			if(mProduct.threeDType == THREEDTYPE_360) {
				mY = maYCount;
			} else {
				mY = 1;
			}
		}
		
		if(mProduct.threeDType != THREEDTYPE_360 && mProduct.threeDType != THREEDTYPE_BANQIU && mProduct.threeDType != THREEDTYPE_QUANQIU ) { //描述文件里面的类型不同设置不同的XY
			mXCount = maXCount; //向左向右滑动的总数
			mYCount = maYCount; //向上向下滑动的数量
		}
	}
	
	/**
	 * 手势监听，处理点击播放语音和滑动切换图片
	 */
	private class KGProduct3DGestureListener implements GestureDetector.OnGestureListener { // 手势监听
		
		/**
		 * Event times in ms; a tap counts only if down to up took between 0 and 140 ms.
		 */
		private float startTime;
		
		private float endTime;
		
		@Override
		public boolean onDown(MotionEvent e) {  //必须要重写的一点
			// Any new touch cancels a running fling so the finger takes over.
			stopTimer();
			startTime = e.getEventTime();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			// The audio is played from the file system under PRODUCT_PATH, after
			// KGFileUtil.getMusic returns true for the zip.
			String voicePath = KGFileUtil.PRODUCT_PATH + mProduct.subName + "/";
			String voiceTxt = mProduct.subName + ".mp3";
			
			endTime = e.getEventTime();
			float time = endTime - startTime;
			if(!mAdapter.isGai() && mAdapter.isVisible()) {
				voiceTxt = mProduct.subName + "盖" + ".mp3";
			}
			if(time > 0 && time < 140) {
				if(!m3DView.getDouble()) {
					if(KGFileUtil.getMusic(getApp().getZipList().get(mProduct.subName), mProduct.subName, voiceTxt)) {
						// The previous player is stopped and released first so only one clip
						// plays.
						if(mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
						}
						mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// The player releases itself when done and clears the field so
									// later checks see null.
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
								}
							});
							mediaPlayer.setDataSource( voicePath + voiceTxt);
							mediaPlayer.prepare(); // 准备音乐
							mediaPlayer.start();  // 播放音乐
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			
			//双击了
			if((mAdapter.isGai() || !mAdapter.isVisible()) && m3DView.getDouble()) {
				// Only for isGai == 1: with the adapter hidden, isVisible and noHaveGai are set;
				// with it visible and isGai, both are cleared; with it visible and not isGai, the
				// tap is consumed with no change. Then the adapter, the frame and the voice are
				// updated.
				if(mProduct.isGai == 1) {
					m3DView.setClick(2);
					if(!mAdapter.isVisible()) { //拿掉盖子
						isVisible = true;
						noHaveGai = true;
						voiceTxt = mProduct.subName + "拿掉盖" + ".mp3";
					} else if(mAdapter.isVisible() && mAdapter.isGai() ) { //盖上盖子
						isVisible = false;
						noHaveGai = false;
						voiceTxt = mProduct.subName + "盖上盖" + ".mp3";
					} else if(mAdapter.isVisible() && !mAdapter.isGai() ){
						return true;
					}
					mAdapter.setDouble(isVisible , positions);
					doubleInitStation();
					if(KGFileUtil.getMusic(getApp().getZipList().get(mProduct.subName), mProduct.subName, voiceTxt)) {
						if(mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
						}
						mediaPlayer = new MediaPlayer();
						if(!mediaPlayer.isPlaying()) {
							try {
								mediaPlayer.setDataSource( voicePath + voiceTxt);
								mediaPlayer.prepare(); // 准备音乐
								mediaPlayer.start();  // 播放音乐
							} catch (IllegalStateException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						} else {
							mediaPlayer.stop();
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}
			
			return true;
		}

		/**
		 * @param e1
		 *            - 按下
		 * @param e2
		 *            - 移动中
		 * @param distanceX
		 *            - 上次回调以来x轴的滚动距离（左滑为正）
		 * @param distanceY
		 *            - 上次回调以来y轴的滚动距离（上滑为正）
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
			// Steps are measured from e1, and e1 is moved to e2 after each step, so a long drag
			// moves several frames: one per 20 px horizontally, one per 50 px vertically.
			if (e2 != null && e1 != null) {
				float x = e2.getX() - e1.getX();
				float y = e2.getY() - e1.getY();
				
				// Columns wrap: past mXCount back to 1, below 1 to mXCount.
				if (x < -20) { // 左滑
					mX++;
					if(mX > mXCount) {
						mX = 1;
					}
					isBitmapInCache(CheckXY());
					e1.setLocation(e2.getX(), e2.getY());
				} else if (x > 20) { //右滑
					mX--;
					if(mX < 1) {
						mX = mXCount;
					}
					isBitmapInCache(CheckXY());
					e1.setLocation(e2.getX(), e2.getY());
				}
				
				//全景的逻辑
				if(mProduct.threeDType == THREEDTYPE_QUANQIU && mAdapter.isGai() && mAdapter.isVisible() || 
						mProduct.threeDType == THREEDTYPE_QUANQIU && !mAdapter.isGai() && !mAdapter.isVisible()) {
					// Full sphere when adapter isGai equals isVisible: rows wrap between 1 and
					// mYCount.
					if (y < -50) { //上滑
						mY--;
						if(mY < 1) {
							mY = mYCount;
						}
						isBitmapInCache(CheckXY());
						e1.setLocation(e2.getX(), e2.getY());
					} else if(y > 50){  //下滑
						mY++;
						if(mY > mYCount) {
							mY = 1;
						}
						isBitmapInCache(CheckXY());
						e1.setLocation(e2.getX(), e2.getY());
					}
				}
				
				//半球及其他类型判断Y轴改变
				if(mProduct.threeDType == THREEDTYPE_BANQIU || mProduct.threeDType != THREEDTYPE_360 && mProduct.threeDType != THREEDTYPE_QUANQIU)  {
					// Half sphere and unknown types clamp rows to 1..mYCount; 360 products never
					// move vertically.
					if (y < -50) { //上滑
						mY--;
						if(mY < 1) {
							mY = 1;
						}
						isBitmapInCache(CheckXY());
						e1.setLocation(e2.getX(), e2.getY());
					} else if(y > 50){  //下滑
						mY++;
						if(mY > mYCount) {
							mY = mYCount;
						}
						isBitmapInCache(CheckXY());
						e1.setLocation(e2.getX(), e2.getY());
					}
				}
				
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			//惯性旋转：由定时器逐张发送位图
			stopTimer();
			// A negative velocityX, a leftward fling, picks TYPE_LEFT; the timer posts frames to
			// mTimerHandler.
			mTimer = new KGProduct3DTimer(getActivity(), mTimerHandler, imageCache, mXCount, mYCount,
					velocityX, null, isScale, noHaveGai, mAdapter);
			mTimer.start(velocityX < 0 ? KGProduct3DTimer.TYPE_LEFT : KGProduct3DTimer.TYPE_RIGHT,
					mX, changeY, 1, mProduct.subName + "/", mY, mX);
			return true;
		}

		/**
		 * 缓存进入
		 */
		public void addBitmapToCache(String key, Bitmap bitmap) {
			WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(bitmap);
			imageCache.put(key, weakBitmap);
		}

		/**
		 * 读取缓存
		 */
		public Bitmap getBitmapByPath(String url) {
			WeakReference<Bitmap> weakBitmap = imageCache.get(url);
			if (weakBitmap == null) {
				return null;
			}
			return weakBitmap.get();
		}

		/**
		 * 判断图片是否在缓存中
		 * 
		 * @param key
		 *            - 图片地址
		 */
		private void isBitmapInCache(String key) {
			System.out.println("isBitmapInCache-----" + key);
			try {
				String keyName = "";
				// CheckXY has already run and updated isScale, so the key matches the frame being
				// requested.
				if(isScale) {
					keyName = mProduct.subName + "/" + key + isScale;
				} else {
					keyName = mProduct.subName + "/" + key;
				}
				mBitmap = getBitmapByPath(keyName);
				// On a miss, the file is read from the zip under "3D/". It is rotated when isScale
				// is set, except when the adapter is not isGai but visible. It is then cached
				// under the same key.
				if (mBitmap == null) { 
					mBitmap = KGBitmapUtil.getBitmap(getApp().getZipList().get(mProduct.subName), mProduct.subName, "3D/" + key);
					if(mBitmap != null) {
						if(!mAdapter.isGai() && mAdapter.isVisible()) {
							
						}else {
							if(isScale) {
								mBitmap = isScale(mBitmap);
							}
						}
						addBitmapToCache(keyName, mBitmap);
					}
				}
				m3DView.setImageBitmap(mBitmap);
				mBitmap = null;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "获取位图错误 - " + e);
				System.gc();
			}
		}
	}
	
	/**
	 * The last file indices built by CheckXY; doubleInitStation and onFling reuse changeY.
	 */
	private int changeX = 1, changeY = 1;
	/**
	 * Only the column is zero-padded: changeY 7 with changeX 6 gives "N7_06.jpg", with changeX 11
	 * gives "N7_11.jpg".
	 */
	private String CheckXY() {
		
		String xy = "";
		// checkY must come first: getY sets isScale and noHaveGai, which checkX and getX read.
		changeY = checkY();
		changeX = checkX();
		
		if(this.changeX < 10) { //N7_06.jpg
			xy = "N"+changeY+"_0"+changeX+".jpg";
		}else {					//N7_11.jpg
			xy = "N"+changeY+"_"+changeX+".jpg";
		}
		
		System.out.println("CheckXY()-----"+xy);
		return xy;
	}
	
	private int checkY() {
		int fy = mY;
		// Only full-sphere products fold the row; others use mY as is.
		if(mProduct.threeDType == THREEDTYPE_QUANQIU) {
			if(mProduct.isGai == 1 && !mAdapter.isGai() && mAdapter.isVisible()) { //没有盖子
				fy = mY;
			} else {
				fy = getY(mY , mYCount/2);
				
				System.out.println("getY----"+isScale);
			}
		}
		return fy;
	}

	public int checkX() {
		int cx = mX;
		if(!mAdapter.isGai() && mAdapter.isVisible()) { 
			cx = mX;
		} else {
			cx = getX(mX);
			if(noHaveGai) {
				cx = cx + maXCount/2;
			}
		}
		return cx;
	}
	
	private static boolean isScale = false;
	
	/**
	 * Mirrors the column while isScale is set, e.g. mXCount 12: 1 becomes 7, 7 becomes 1, 8
	 * becomes 12, 12 becomes 8.
	 */
	private int getX(int y) {
		int x = y;
		if(isScale) {
			if(y <= mXCount/2 + 1 ) {
				x = mXCount/2 + 2 - y;
			} else {
				x = (mXCount/2 + 1)*2 - y + mXCount/2;
			}
		}
		return x;
	}

	int lastY = 0;

	/**
	 * Folds a doubled row index onto real rows. With realityCount 7: rows 1-3 stay, 4-5 become 3-2
	 * rotated, 6-9 become 4-7 upright, and 10 becomes 5 rotated. Row 11 resets mY to 1, returns 1
	 * upright and sets noHaveGai.
	 */
	public int getY(int y , int realityCount) {
		System.out.println("y "+y);
		if (mAdapter.isVisible() && mAdapter.isGai()) {
			// In the first half noHaveGai mirrors the adapter; the second half clears it.
			noHaveGai = true;
		} else {
			noHaveGai = false;
		}
		if (y < (realityCount - 1)) {
			if (y <= realityCount / 2) {
				isScale = false;
			} else {
				isScale = true;
				lastY = (realityCount) - y;
				if (lastY == 1) {
					isScale = false;
					lastY = realityCount / 2 + 1;
				}
				y = lastY;
			}
		} else {
			noHaveGai = false;
			if (y <= 2*(realityCount - 1) - realityCount / 2) {
				isScale = false;
				y = y - (realityCount - 1) + realityCount / 2 + 1;
			} else {
				isScale = true;
				lastY = 2 * (realityCount - 1) - y + realityCount / 2;
				if (lastY == realityCount / 2 + 1) {
					isScale = false;
					lastY = 1;
					mY = 1;
					noHaveGai = true;
				}
				y = lastY;
			}
		}

		return y;
	}

	/**
	 * Rotates 180 degrees about the centre into a new bitmap only while isScale is set; otherwise
	 * it returns the input. The identity matrix leaves the rect unchanged.
	 */
	public Bitmap isScale(Bitmap bm) {
		if (isScale) {
			Matrix matrix = new Matrix();
			RectF bmDstRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
			matrix.mapRect(bmDstRect);
			matrix.preRotate(180, bmDstRect.centerX(),
					bmDstRect.centerY());
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		}
		return bm;
	}
	
	/** 选择的哪一个 */
	private KGProduct3DAdapter.OnSubClick onSubClick = new KGProduct3DAdapter.OnSubClick() {
		@Override
		public void onSubClick(Sub p, int position) {
			//停止语音播放
			if(mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mProduct = p;
			mAdapter.setButton(position);
			positions = position;
			mAdapter.notifyDataSetChanged();
			getMessage();
			getinitStation();
			noHaveGai = false;
			m3DView.setClick(1);
		}
		
		@Override
		public void onSubGai(Sub p, int position , boolean isGai) { //默认情况下是有盖子的
			if(mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// The flag passed in is inverted before it is stored in the adapter; noHaveGai ends
			// true unless the adapter is not isGai but visible.
			isGai = !isGai;
			mAdapter.setIsGai(isGai);
			mProduct = p;
			positions = position;
			getMessage();
			getinitStation();
			if(!mAdapter.isGai() && mAdapter.isVisible()) {
				noHaveGai = false;
			} else {
				noHaveGai = true;
			}
			mAdapter.notifyDataSetChanged();
			m3DView.setClick(1);
		}
	};
	
	int x = 0;
	
	/**
	 * Moves the column into the other half, e.g. maXCount 24: checkX 5 becomes 17, and 17 goes
	 * back to 5. The row is the changeY last built by CheckXY.
	 */
	private void doubleInitStation() {
		if(checkX() > maXCount/2) {
			x = checkX();
		}else {
			x = checkX() + maXCount/2;
		}
		
		if(noHaveGai) { //显示出来的是没有盖子的
			// Showing without a lid, rows above mYCount/2 - 2 cancel the shift, and the column
			// range is halved.
			if(mY > mYCount/2 - 2 ) {
				x = x - maXCount/2;
			} 
			mXCount = maXCount/2;
		} else {
			x = x - maXCount/2;
			System.out.println(mX);
		}
		
		String xy = "";
		if(x < 10) { //N7_06.jpg
			xy = "N"+changeY+"_0"+x+".jpg";
		}else {					//N7_11.jpg
			xy = "N"+changeY+"_"+x+".jpg";
		}

		mBitmap = KGBitmapUtil.getBitmap(getApp().getZipList().get(mProduct.subName), mProduct.subName, "3D/" + xy);
		if(isScale) {
			mBitmap = isScale(mBitmap);
		}
		System.out.println(xy);
		m3DView.setImageBitmap(mBitmap);
	}
	
	private KGProduct3DTimer mTimer;
	/** 定时器发来的位图 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the column, so a later scroll continues from where the fling
			// stopped; mY is not changed.
			mX = msg.what;
			m3DView.setImageBitmap((Bitmap) msg.getData().getParcelable("bitmap"));
		}
	};

	private void stopTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onPause() {
		// Stopping the timer and releasing the player here keeps frames and audio from running
		// while the fragment is not shown.
		stopTimer();
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Drops all cached frame references before destruction.
		imageCache.clear();
		System.gc();
		super.onDestroy();
	}
}
