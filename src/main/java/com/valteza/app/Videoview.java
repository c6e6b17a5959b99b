/*
 * Plays one video full screen: it reads the "video" extra, checks that a local file exists, fixes
 * the orientation from the "sfhp" flag, then builds a black layout holding a video view with a
 * media controller and starts playback. Missing extras or a missing local file end the activity
 * before any view is set.
 */
package com.valteza.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.h.y.tool.Aid_Diskoperation;
import com.h.y.tool.Aid_PermissionManage;
import com.h.y.tool.Aid_String;
import com.valteza.app.ui.CustomerVideoView;

import java.io.File;

public class Videoview extends Activity {

	private String video = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are set before the content view exists, so playback starts without the
		// status bar and keeps the screen on.
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();  

		video = b == null ? null : b.getString("video");
		if(video == null){
			this.finish();
			return;
		}

		// Lowercasing is only for the http check; local paths keep their case and are resolved to
		// a file path first.
		if(!Aid_String.isHttpUri(video.toLowerCase())){
			video = Aid_Diskoperation.getPath(this,video);
			if(!(new File(video).exists())){
				Toast.makeText(this, "视频文件不存在!"  ,  Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
		}
		/*横屏或全屏播放*/
		if(b.getBoolean("sfhp")){
			//横屏  
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {  
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
			}

		}else{
			//竖屏  
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {  
				// Also reached when sfhp is absent, since getBoolean then returns false.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
			}  
		}

		LinearLayout ll = new LinearLayout(this);  
		ll.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,   ViewGroup.LayoutParams.MATCH_PARENT  ));
		ll.setGravity(Gravity.CENTER);
		ll.setBackgroundColor(Color.parseColor("#000000"));

		// The controller below is anchored to this view, and its URI is built from the resolved
		// path or the http address.
		CustomerVideoView cv = new CustomerVideoView(this);  
		cv.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,   ViewGroup.LayoutParams.MATCH_PARENT  ));
		ll.addView(cv);

		setContentView(ll); 

		// 创建一个控制条
		MediaController mediacontroller = new MediaController(Videoview.this);
		// 设置该MediaController所显示的多媒体播放器
		mediacontroller.setAnchorView(cv);
		// 为cv设置Controller
		cv.setMediaController(mediacontroller);
		// 设置显示视频的URI
		cv.setVideoURI(Aid_PermissionManage.getUri(this,video));
		// 启动播放
		cv.start();
		cv.requestFocus();


	}  
}
