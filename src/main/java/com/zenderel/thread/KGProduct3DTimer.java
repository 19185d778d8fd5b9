/*
 * Steps through a numbered sequence of image frames on a daemon Timer, loading each frame and
 * handing it to a Handler for display. start() validates direction, row and folder and schedules
 * the task every 30 ms. Each run() builds a file name from the current column and row, takes the
 * bitmap from the shared weak-reference cache or loads it (rotated 180 degrees when scale is set),
 * posts it, sleeps a growing amount and advances the column left or right with wrap-around. After
 * more than 72 runs (96 above the speed limit) the task cancels itself and its Timer;
 * KGProduct3DAdapter state decides whether columns are used raw or remapped.
 */
package com.zenderel.thread;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenderel.adapter.KGProduct3DAdapter;
import com.zenderel.util.KGBitmapUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时截取位图，加快3D播放展示效果
 */
public class KGProduct3DTimer extends TimerTask
{
    private static final String TAG = KGProduct3DTimer.class.getName();
    private static final char SPLIT = '_';// 分隔符
    public static final int TYPE_LEFT = 0;
    public static final int TYPE_RIGHT = 1;

    private Timer timer;
    private Activity mContext;
    /**
     * Absolute fling speed, compared with limitVelocity to choose the run limit and the step size.
     */
    private float velocityValue;

    private int mType = TYPE_LEFT;// 方向

    private int mStartX = 1;// 开始x
    /**
     * Remapped column exposed through getCurrentX; the column actually used for file names and
     * message codes is nowX.
     */
    private int mCurrentX = mStartX;// 当前x
    private int mCount = 127;// 最大x(个数)
    private int mY = 1;// y
    private int nowY = 1;
    /**
     * Milliseconds of extra sleep per frame already sent; see run for how it grows.
     */
    private int mAcceleration = 50;// 加速度
    private int limitNumber = 0;
    /**
     * Above this speed run allows 96 frames instead of 72, and at or above it the column advances
     * two steps per frame.
     */
    private float limitVelocity = 5000.0f;
    private String mMkdir;// 文件夹
    /**
     * Count of frames already sent; it drives both the sleep length and the self-cancel limit.
     */
    private int mNumber = 0;
    private Handler mHandler;
    private int mYCount;// 总的Y值
    private float velocityX = 0;// x轴速度

    private String mCurrentPath;
    /**
     * Shared with the caller and keyed by folder plus file name, plus "true" when scale is set;
     * weak values let the garbage collector drop frames, which are then reloaded.
     */
    private Map<String, WeakReference<Bitmap>> mCache;

    private Matrix mMatrix;

    /** 锁--加速停止使用 */
    private boolean isCancel = true;
    private boolean scale;
    KGProduct3DAdapter adapter;

    /**
     * Passed in as nogai; when true, checkX shifts remapped columns up by mCount.
     */
    private boolean isHaveGai = false;

    /**
     * 创建启动定时器
     * 
     * @param context
     *            上下文
     * @param handler
     *            属于谁操作响应的handler
     * @param maxx
     *            最大的位图数
     * @param maxy
     *            最大的位图组数
     * @param velocityx
     *            滚动速度
     * @param matrix
     *            旋转矩阵
     * @param isScale
     *            x轴是否是在缩小
     * @param nogai
     *            x方向是否超过原图
     */
    public KGProduct3DTimer(Activity context, Handler handler, Map<String, WeakReference<Bitmap>> cache, int maxx, int maxy, float velocityx, Matrix matrix, boolean isScale, boolean nogai, KGProduct3DAdapter adapt)
    {
        // Only the magnitude, velocityValue, is read by run; velocityX keeps the sign.
        isCancel = false;
        mYCount = maxy;
        adapter = adapt;
        isHaveGai = nogai;

        System.out.println(TAG + "---" + isHaveGai);

        mHandler = handler;
        mCache = cache;
        mContext = context;
        mCount = maxx;
        velocityX = velocityx;
        velocityValue = Math.abs(velocityX);
        mMatrix = matrix;
        scale = isScale;

    }

    public int getType()
    {
        return mType;
    }

    public boolean getCancel()
    {
        return isCancel;
    }

    public int getStartX()
    {
        return mStartX;
    }

    /**
     * 获得当前X的值
     * 
     * @return
     */
    public int getCurrentX()
    {
        return mCurrentX;
    }

    public int getCount()
    {
        return mCount;
    }

    public int getY()
    {
        return mY;
    }

    public int getAcceleration()
    {
        return mAcceleration;
    }

    public String getMkdir()
    {
        return mMkdir;
    }

    public String getCurrentPath()
    {
        return mCurrentPath;
    }

    /**
     * Column used for the file name and the Message what code; set by start and advanced at the
     * end of every run.
     */
    private int nowX;

    @Override
    public void run()
    {
        isCancel = false;
        // The limit is chosen again on every run, though velocityValue does not change after
        // construction.
        if (velocityValue > limitVelocity)
        {
            limitNumber = 96;
        }
        else
        {
            limitNumber = 72;
        }
        Bitmap bitmap = null;
        long time = System.currentTimeMillis();
        String numberName = CheckXY();
        String fileName = numberName;
        mCurrentPath = mMkdir + numberName;
        Log.i(TAG, "CurrentPath - " + mCurrentPath);
        // With scale set, the text "true" is appended to the key, so rotated and unrotated copies
        // of a frame sit in separate entries, e.g. "dirN1_05.jpg" and "dirN1_05.jpgtrue"; the
        // logged path lacks this suffix.
        if (scale)
        {
            mCurrentPath += scale;
        }
        // A cache hit can still yield null when the weak reference was cleared, which falls
        // through to a reload.
        if (mCache.get(mCurrentPath) != null)
        {
            bitmap = mCache.get(mCurrentPath).get();
        }
        if (bitmap == null)
        {
            bitmap = KGBitmapUtil.getBitmap(mContext, mMkdir, numberName);// 获取位图
            if (bitmap != null)
            {
                if (scale)
                {
                    // The fresh identity Matrix leaves the rectangle unchanged in mapRect, so the
                    // result is a 180-degree rotation about the bitmap's centre.
                    Matrix matrix = new Matrix();
                    RectF drawRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    matrix.mapRect(drawRect);
                    matrix.preRotate(180, drawRect.centerX(), drawRect.centerY());
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

                }
                WeakReference<Bitmap> weak_bitmap = new WeakReference<Bitmap>(bitmap);
                if (scale)
                {
                    mCache.put(mCurrentPath, weak_bitmap);
                }
                else
                {
                    mCache.put(mCurrentPath, weak_bitmap);
                }
            }
        }

        // The column travels as what, the row as arg1 and nowY as arg2; the bitmap, which is null
        // if loading failed, goes in the data bundle with the cache path and plain file name.
        Message msg = mHandler.obtainMessage(nowX, mY, nowY);
        Bundle bundle = null;

        if (msg.getData() == null)
        {
            bundle = new Bundle();
        }
        else
        {
            bundle = msg.getData();
        }
        bundle.putParcelable("bitmap", bitmap);// 位图
        bundle.putString("path", mCurrentPath);// 路径
        bundle.putString("name", fileName);// 文件名称
        msg.setData(bundle);
        time = System.currentTimeMillis() - time;

        Log.i(TAG, " 加载一张位图所需时间  - " + time);
        // 如果加载所需时间大于该值,不进行睡眠处理
        if (time < 30)
        {
            try
            {
                // Sleep grows linearly with frames already sent: with acceleration 50 the fourth
                // run (mNumber 3) sleeps 150 ms, and negative acceleration gives 0. It blocks the
                // Timer thread, and fixed-rate scheduling then runs late executions in quick
                // succession.
                Thread.sleep(Math.max(0, mAcceleration * mNumber));// sleep
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        mNumber = mNumber + 1;
        msg.sendToTarget();// 发送
        time = System.currentTimeMillis();

        // mNumber is already incremented, so the task cancels during run 73 (or 97); the column
        // still advances below after cancellation.
        if (mNumber > limitNumber)
        {// 当第n次时
            this.cancel();
        }

        // Left steps forward and right steps backward through columns 1..mCount; mCurrentX then
        // holds the remapped value for getCurrentX.
        switch (mType)
        {
        case TYPE_LEFT: // 方向为左
            nowX = getleftvalue(nowX);// 左边   
            mCurrentX = getX(nowX);// 当前x
            break;
        case TYPE_RIGHT:// 方向为右
            nowX = getrightvalue(nowX);
            mCurrentX = getX(nowX);// 当前x
            break;

        }

    }

    /**
     * 获取从左边移动的下一个位图
     * @param x
     * @return
     */
    private int getleftvalue(int x)
    {
        // Step of 1, or 2 at speeds of at least limitVelocity, wrapping past mCount to 1: with
        // mCount 127, 127 steps to 1, and 126 with a step of 2 also gives 1.
        int nx = 1;
        if (velocityValue < this.limitVelocity)
        {
            x = x + 1;
            nx = x > mCount ? 1 : x;
        }
        else
        {
            x = x + 2;
            nx = x > mCount ? 1 : x;
        }
        return nx;
    }

    /**
     * 获取从右边移动的下一个位图
     * @param x
     * @return
     */
    private int getrightvalue(int x)
    {
        // Mirror of getleftvalue: anything below 1 wraps to mCount, so 1 with a step of 2 gives
        // mCount rather than mCount - 1.
        int nx = 1;
        if (velocityValue < this.limitVelocity)
        {
            x = x - 1;
            nx = x < 1 ? mCount : x;
        }
        else
        {
            x = x - 2;
            nx = x < 1 ? mCount : x;
        }
        return nx;
    }

    /**
     * 检查X和Y值是否正确
     * 
     * @return
     */
    private String CheckXY()
    {
        // Columns under 10 get a leading zero: row 2, column 5 gives "N2_05.jpg" and column 12
        // gives "N2_12.jpg"; longer numbers are written as they are.
        String fileName = "";
        int changeX = 0;
        changeX = checkX();
        if (changeX < 10)
        {
            fileName = "N" + mY + "_0" + changeX + ".jpg";
        }
        else
        {
            fileName = "N" + mY + "_" + changeX + ".jpg";
        }

        return fileName;
    }

    public int checkX()
    {
        int changeX = 0;
        // Only when the adapter is visible and not isGai is the raw column used; otherwise it goes
        // through getX and, if isHaveGai, is offset by mCount, e.g. mCount 26 and remapped 5 give
        // 31.
        if (!adapter.isGai() && adapter.isVisible())
        {//如果不超过原始图片
            changeX = nowX;
        }
        else
        {
            changeX = getX(nowX);
            if (isHaveGai)
            {
                System.out.println(TAG + "checkx" + isHaveGai);
                changeX = changeX + mCount;
            }
        }
        return changeX;
    }

    /**
     * x转换
     * 缩小时：当前x<=13时执行 x = 14-nowX;否则执行x = 26 - nowX + 12;
     * @param x
     * @return
     */
    private int getX(int x)
    {
        // With scale set, columns 1..13 mirror to 13..1 via 14 - x and higher columns map via 38 -
        // x, so 14 gives 24 and 26 gives 12; without scale the column is returned unchanged.
        int changeX = x;
        if (this.scale)
        {
            if (x <= 13)
            {
                changeX = 14 - x;
            }
            else
            {
                changeX = 26 - x + 12;
            }
        }
        return changeX;
    }

    /**
     * 关闭定时器
     */
    @Override
    public boolean cancel()
    {
        // Cancelling the whole Timer also ends its thread; isCancel is raised only when start had
        // created a Timer, and super.cancel reports whether a pending run was prevented.
        if (this.timer != null)
        {
            timer.cancel();
            isCancel = true;
        }
        return super.cancel();
    }

    /**
     * 启动定时器(任务)
     * 
     * @param type
     *            方向
     * @param startX
     *            开始X
     * @param y
     *            Y
     * @param acceleration
     *            加速度
     * @param mkdir
     *            文件夹
     * @param currentY
     *            conY
     * @param nowX
     *            nowX
     */
    public void start(int type, int startX, int y, int acceleration, String mkdir, int currentY, int nowX)
    {

        // Validation runs before any field changes. A TimerTask can be scheduled only once, so
        // scheduleAtFixedRate throws IllegalStateException if this instance is started again or
        // after cancel.
        if (type != TYPE_RIGHT && type != TYPE_LEFT)
        {
            throw new RuntimeException("The type value must be KGProduct3DTimer.TYPE_RIGHT or KGProduct3DTimer.TYPE_Left !");
        }

        if (startX < 1)
        {
            throw new RuntimeException("The startX value must be >= 1 !");
        }

        if (y < 1)
        {
            throw new RuntimeException("The y value must be >= 1 !");
        }

        if (acceleration > 100 || acceleration < -100)
        {
            throw new RuntimeException("The acceleration value must be >= -100 or <= 100 !");
        }

        // A null or empty folder is reported as NullPointerException rather than RuntimeException.
        if (mkdir == null || mkdir.equals(""))
        {
            throw new NullPointerException("The mkdir value is Null !");
        }
        isCancel = false;
        this.nowX = nowX;
        this.nowY = currentY;
        mType = type;
        mStartX = startX;
        mCurrentX = mStartX;
        mY = y;
        mAcceleration = acceleration;
        mMkdir = mkdir;
        // A daemon Timer named after the class runs the first frame immediately, then every 30 ms.
        timer = new Timer(TAG, true);
        timer.scheduleAtFixedRate(this, 0, 30);

    }

}
