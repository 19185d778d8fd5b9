/*
 * Common base for the app's activities. It forces portrait with no title bar, registers each
 * instance with the shared ActivityManager, and gives KGApplication the current activity on every
 * resume. It also maps the hardware volume keys to the music stream. Subclasses override
 * onReceive, the ThreadCallBack hook, to react to messages from background tasks.
 */
package com.zenderel.health;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.zenderel.app.KGApplication;
import com.zenderel.iface.ThreadCallBack;

public class BaseActivity extends FragmentActivity implements ThreadCallBack{
	private static final String TAG = BaseActivity.class.getName();
	private AudioManager audio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Orientation and the no-title feature are set before super.onCreate, and so before any
        // setContentView; requestWindowFeature throws if it is called after content has been
        // added.
        set_screen();
		super.onCreate(savedInstanceState);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		addActivity(this);
	}
	
	@Override
	protected void onResume() {
        Application app = getApplication();
        // Runs on each resume before super.onResume, so the application always holds the most
        // recently resumed activity.
        if(app != null) {
            ((KGApplication) app).setCurReq(this);
        }
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public KGApplication getApp() {
		return (KGApplication) getApplication();
	}
	@Override
    public void onReceive(int msg, int code, Object obj) {
	}
	
    public com.zenderel.app.ActivityManager getActivityManager(){
    	return com.zenderel.app.ActivityManager.getActivityManager();
    }

    public void addActivity(Activity a){
    	getActivityManager().addActivity(a);
    }

    public void finishActivity(Activity a){
		getActivityManager().finishActivity(a);
	}

    public void exit(){
		getActivityManager().exit(this);
	}

    /**
     * 
     * <p>Title: set_screen</p>
     * <p>Description:初始化屏幕设置</p> void
     *
     */
    public void set_screen(){
    	//强制为竖屏
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
	}
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys adjust STREAM_MUSIC, showing the volume UI and playing a feedback sound.
		// They return true so the default handling does not also act on them; every other key goes
		// to super.
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_PLAY_SOUND);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
