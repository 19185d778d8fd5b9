/*
 * Downloads a package file in the background with HTTP range resumption, then unpacks it and
 * updates local records. doInBackground writes bytes into a file under KGFileUtil.PRODUCT_PATH,
 * starting at the Download's stored length, and sends progress messages to the Handler. Once
 * length equals size, it opens the archive into the application's zip map, extracts .mp3 and .txt
 * entries, deletes the download record and clears the isUpdate flag of the matching Parent or Sub
 * row. The Download object is shared with the Handler's receiver and is changed in place (length,
 * state). pause() stops the copy loop between reads, and a later task resumes from the saved
 * length.
 */
package com.zenderel.thread;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenderel.app.KGApplication;
import com.zenderel.bean.Download;
import com.zenderel.bean.Parent;
import com.zenderel.bean.Sub;
import com.zenderel.util.KGFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 下载任务 AsyncTask
 */
public class DownloadTask extends AsyncTask<Void, Void, Bundle>
{
    private static final String TAG = DownloadTask.class.getName();
    /**
     * Message what codes sent to mHandler, always with the Download as obj. DOWNLOAD_ING carries
     * both progress and, with arg1 and arg2 of 0, the moment the download completes.
     */
    public static final int DOWNLOAD_ERROR = 2;
    public static final int DOWNLOAD_ING = 3;
    public static final int DOWNLOAD_OK = 4;
    public static final int DOWNLOAD_PAUSE = 5;
    private Handler mHandler;
    private KGApplication mApp;
    private Download mDownload;
    private File file;
    /**
     * Written by pause() and by the failure paths, and read by the copy loop on the background
     * thread; volatile makes a pause visible at the loop's next check.
     */
    private volatile boolean isRunning = false;
    /**
     * Read once at construction from the application bundle under "main_list"; each Parent's name
     * is in turn the key of its Sub list in that same bundle, used after completion.
     */
    private ArrayList<Parent> mList;

    public DownloadTask(KGApplication app, Handler handler, Download download)
    {
        mHandler = handler;
        mApp = app;
        mDownload = download;
        mList = mApp.getBundle().getParcelableArrayList("main_list");
    }

    @Override
    protected Bundle doInBackground(Void... params)
    {
        isRunning = true;

        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        RandomAccessFile randomAccessFile = null;

        // A Download whose length already equals size skips the network and goes straight to
        // extraction; if length exceeds size, neither block runs and nothing is sent.
        try
        {
            // 如果 下载的数据长度 小于 所需要的下载的长度
            if (mDownload.length < mDownload.size)
            {
                // 资源地址
                URL url = new URL(mDownload.url);

                // 得到资源 安装目录下的文件
                file = new File(KGFileUtil.PRODUCT_PATH, mDownload.name);
                // 得到 最大的结束位置
                int endPos = mDownload.size - 1;

                // 如果 = 0 -- 现在刚下载就删除之前下载的文件
                if (mDownload.length == 0)
                {
                    // A zero length means a fresh start: any leftover file is replaced by an empty
                    // one and a new record is stored, so later tasks can resume from the saved
                    // length.
                    file.delete();// 删除文件
                    file.createNewFile();// 创建文件

                    // 重新下载记录
                    boolean flag = mApp.getDB().add(mDownload, mDownload.getClass());
                    Log.i(TAG, "资源第一次下载  - 存储记录：" + flag);
                }

                // 打开连接
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // 设置超时连接
                httpURLConnection.setConnectTimeout(5000);
                // 请求
                httpURLConnection.setRequestMethod("GET");

                // Fixed browser-style headers; Referer is set to the resource URL itself.
                httpURLConnection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                httpURLConnection.setRequestProperty("Accept-Language", "zh-CN");
                httpURLConnection.setRequestProperty("Referer", mDownload.url);
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                // 断点续传：请求从已下载的位置到结束位置的数据
                httpURLConnection.setRequestProperty("Range", "bytes=" + mDownload.length + "-" + endPos);

                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                // 获得连接
                httpURLConnection.connect();
                // 得到文件输入流，以便开始保存文件
                is = httpURLConnection.getInputStream();

                final int BUFFER_SIZE = 16384;// 每次缓冲区缓冲的字节数--16KB
                byte[] buffer = new byte[BUFFER_SIZE];// 字节缓冲数组，用以缓存从输入流中得到的字节

                // 计算机当前的时间
                long time = System.currentTimeMillis();

                // Seeking to length matches the Range start: with length 1000 and size 5000 the
                // request asked for bytes=1000-4999, so the first byte received lands at offset
                // 1000. Mode "rwd" makes each write reach storage synchronously.
                randomAccessFile = new RandomAccessFile(file, "rwd");

                // 定位到已下载的位置
                randomAccessFile.seek(mDownload.length);

                int len = 0;

                // The loop ends at end of stream, on pause, or once length reaches size. read runs
                // before isRunning is checked, so the chunk read at the moment of a pause is
                // dropped; length was not advanced for it, so a resume requests those bytes again.
                while ((len = is.read(buffer, 0, BUFFER_SIZE)) != -1
                        && isRunning && mDownload.length < mDownload.size)
                {
                    randomAccessFile.write(buffer, 0, len);
                    mDownload.length += len;// 记录增加

                    // State 1 is set on every chunk while copying.
                    mDownload.state = 1;
                    long temp = System.currentTimeMillis();
                    // Progress goes out at most about every 600 ms rather than per 16 KB chunk;
                    // arg1 is bytes so far and arg2 is endPos (size - 1), so a finished count is
                    // one above arg2.
                    if (temp - time >= 600)
                    {
                        // 发送一条 Message 给主线程 -- 更新进度
                        mHandler.obtainMessage(DOWNLOAD_ING, mDownload.length, endPos, mDownload).sendToTarget();
                        time = temp;
                    }
                }

            }

            // When the copy stopped early, by pause or by a stream ending short, length stays
            // below size and the task ends with no message.
            if (mDownload.length == mDownload.size)
            {
                // State 4 marks completion before extraction; an extraction failure later
                // overwrites it with 5.
                mDownload.state = 4;
                // 发送一条 Message 给主线程 -- 下载完成
                mHandler.obtainMessage(DOWNLOAD_ING, 0, 0, mDownload).sendToTarget();

                /**
                 * 加载压缩文件
                 */
                FileOutputStream fos = null;
                InputStream instream = null;
                try
                {
                    // The map key is the download name without its final extension, e.g.
                    // "pack.zip" gives "pack"; a name with no '.' makes substring throw
                    // StringIndexOutOfBoundsException, which the catch blocks here do not handle.
                    Log.e(TAG, mDownload.name.substring(0, mDownload.name.lastIndexOf('.')));
                    // The archive is opened with UTF-8 entry names and stored in the application's
                    // zip map, replacing any earlier value under the same key; it is not closed
                    // here.
                    mApp.getZipList().put(mDownload.name.substring(0, mDownload.name.lastIndexOf('.')), new ZipFile(KGFileUtil.PRODUCT_PATH + mDownload.name, "UTF-8"));

                    ZipFile zipFile = mApp.getZipList().get(mDownload.name.substring(0, mDownload.name.lastIndexOf('.')));

                    if (zipFile != null)
                    {
                        byte[] bytes = new byte[1024];
                        // 读取压缩包中的文件
                        Enumeration<?> entries = zipFile.getEntries();
                        while (entries.hasMoreElements())
                        {
                            ZipEntry entry = (ZipEntry) entries.nextElement();
                            String name = entry.getName();
                            // Entries whose canonical path would fall outside PRODUCT_PATH, such
                            // as "../x.mp3", are logged and skipped without extracting.
                            if (!isInsideDirectory(new File(KGFileUtil.PRODUCT_PATH), new File(KGFileUtil.PRODUCT_PATH + name)))
                            {
                                Log.e(TAG, "压缩文件条目路径无效 - " + name);
                                continue;
                            }
                            // mp3
                            if (name.contains(".") && name.substring(name.lastIndexOf('.')).equals(".mp3"))
                            {
                                // Entries with a case-sensitive ".mp3" or ".txt" extension are
                                // copied in 1 KB blocks; every other entry, including directories
                                // and ".MP3", stays in the archive. Missing parent folders are
                                // created and an existing file is overwritten.
                                File tempFile = new File(KGFileUtil.PRODUCT_PATH + name);
                                File parent = tempFile.getParentFile();
                                if (parent != null && (!parent.exists()))
                                {
                                    parent.mkdirs();
                                }

                                instream = zipFile.getInputStream(entry);
                                fos = new FileOutputStream(tempFile);
                                int index = 0;
                                while ((index = instream.read(bytes)) > 0)
                                {
                                    fos.write(bytes, 0, index);
                                }
                                // Streams are closed per entry; the finally below closes them
                                // again only as a fallback when a copy throws midway.
                                fos.close();
                                instream.close();
                            }
                            // txt
                            if (name.contains(".") && name.substring(name.lastIndexOf('.')).equals(".txt"))
                            {
                                File tempFile = new File(KGFileUtil.PRODUCT_PATH + name);
                                File parent = tempFile.getParentFile();
                                if (parent != null && (!parent.exists()))
                                {
                                    parent.mkdirs();
                                }

                                instream = zipFile.getInputStream(entry);
                                fos = new FileOutputStream(tempFile);
                                int index = 0;
                                while ((index = instream.read(bytes)) > 0)
                                {
                                    fos.write(bytes, 0, index);
                                }
                                fos.close();
                                instream.close();
                            }

                        }
                    }
                }
                catch (IOException ex)
                {
                    // Rethrowing hands the failure to the outer IOException handler, which sets
                    // state 5 and sends DOWNLOAD_ERROR; the flag updates below are skipped as
                    // well.
                    ex.printStackTrace();
                    Log.e(TAG, "加载压缩文件错误 - " + ex.toString());
                    // 交给外层报告下载错误，不删除记录
                    throw ex;
                }
                finally
                {
                    try
                    {
                        if (fos != null)
                        {
                            fos.close();
                        }
                        if (instream != null)
                        {
                            instream.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // 数据库中删除该条记录
                boolean flag = mApp.getDB().delete(mDownload, "name", "Download");
                Log.i(TAG, "删除记录 - " + flag);

                // 下载完成，修改数据库中的状态信息
                String subNameWhere = null;
                // isUpdate is set to "0" for every Sub whose subName equals the download name
                // without extension. A Sub whose subName equals its parentName is updated in the
                // Parent table by name, any other in the Sub table. Single quotes are doubled for
                // the SQL literal, so a'b becomes 'a''b'.
                String value = "0";
                for (int i = 0; i < mList.size(); i++)
                {
                    ArrayList<Sub> lists = mApp.getBundle().getParcelableArrayList(mList.get(i).name);
                    for (Sub sub : lists)
                    {
                        if (mDownload.name.substring(0, mDownload.name.lastIndexOf('.')).equals(sub.subName))
                        {
                            subNameWhere = "subName = '" + sub.subName.replace("'", "''") + "'";
                            if (sub.subName.equals(sub.parentName))
                            {
                                flag = mApp.getDB().update("isUpdate", value, "name = '" + sub.subName.replace("'", "''") + "'", "Parent");
                                Log.i(TAG, "下载完成，修改信息 - " + sub.subName + " - " + flag);
                            }
                            else
                            {
                                flag = mApp.getDB().update("isUpdate", value, subNameWhere, "Sub");
                                Log.i(TAG, "下载完成，修改信息 - " + sub.subName + " - " + flag);
                            }
                        }

                    }
                }

                // Sent only after extraction, record removal and flag updates have all run.
                mHandler.obtainMessage(DOWNLOAD_OK, 0, 0, mDownload).sendToTarget();
            }

        }
        catch (MalformedURLException e)
        {
            // Both failures end the same way, with state 5 and a DOWNLOAD_ERROR message; the
            // Download keeps its length, so a later task resumes from there.
            isRunning = false;
            e.printStackTrace();

            mDownload.state = 5;
            mHandler.obtainMessage(DOWNLOAD_ERROR, 0, 0, mDownload).sendToTarget();
        }
        catch (IOException e)
        {
            isRunning = false;
            e.printStackTrace();

            mDownload.state = 5;
            mHandler.obtainMessage(DOWNLOAD_ERROR, 0, 0, mDownload).sendToTarget();
        }
        finally
        {
            // Clears the running flag and releases the connection, file and stream whether the
            // copy finished, paused or failed.
            isRunning = false;
            try
            {
                if (httpURLConnection != null)
                {
                    httpURLConnection.disconnect();
                }
                if (randomAccessFile != null)
                {
                    randomAccessFile.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The result Bundle is always null; outcomes reach the caller only through Handler
        // messages.
        return null;
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so with base /data/p a
     * sibling such as /data/pq/x is rejected while /data/p/x passes. getCanonicalPath resolves
     * ".." and its IOException propagates to the caller.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Only lowers the flag; the copy loop exits at its next check and doInBackground returns
     * without a pause message, leaving length for a resume.
     */
    public void pause()
    {
        isRunning = false;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        // Runs on the main thread after the task is cancelled and reports state 2 with
        // DOWNLOAD_PAUSE; it does not change isRunning, so the copy loop's flag is only lowered by
        // pause() or the background method itself.
        mDownload.state = 2;
        mHandler.obtainMessage(DOWNLOAD_PAUSE, 0, 0, mDownload).sendToTarget();
    }
}
