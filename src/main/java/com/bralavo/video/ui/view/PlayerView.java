/*
 * Hosts a video surface and its overlay controls, inflated from a layout found by name, and drives
 * a VideoPlayer for an ad. initVFPData runs on a background executor: it looks up the cached video
 * for the ad's package, checks the path, initializes the player with the overlay views, sets
 * vfpReady, and posts the outcome to the listener on the main thread. playVideo plays only after
 * vfpReady is set. onPause and onResume forward the host's lifecycle to the player and report the
 * current position to the listener. onResume restarts playback only while idle, hidden and
 * destroyed are all false.
 */
package com.bralavo.video.ui.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralavo.privacy.SdkContext;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.video.loader.VideoAdManager;
import com.bralavo.video.loader.cache.CacheEntry;
import com.bralavo.video.player.PlayerListener;
import com.bralavo.video.player.VideoPlayer;

import java.io.File;

/**
 * 播放器View
 *
 */
public class PlayerView extends LinearLayout {

	public static final String TAG = "PlayerView";

	/**
	 * Assigned in addSurfaceView. While it is null, setVideoLayout does nothing.
	 */
	SurfaceHolder surfaceHolder;
	private LinearLayout surfaceContainer;
	ProgressBar progressBar;
	ImageView closeButton;
	ImageView soundButton;
	TextView countdownText;

	VideoPlayer player;
	PlayerListener adListener;
	String playUrl;

	/**
	 * Set only after player.init succeeds in initVFPData; playVideo refuses to play until it is
	 * true.
	 */
	boolean vfpReady = false;
	boolean idle = true;
	boolean hidden = false;
	boolean destroyed = false;

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public PlayerView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * The single catch covers inflation and player creation together. A failure while inflating
	 * therefore also skips createPlayer, leaving player null, which the null checks in the other
	 * methods handle.
	 */
	private void initViews() {
		try {
			int res = ResourceUtil.getResId(getContext(), "bralavo_video_common_player_view", "layout");
			View v = LayoutInflater.from(getContext()).inflate(res,null);
			if(v != null){
				surfaceContainer = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_playercommon_ll_sur_container", "id"));
				progressBar = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_progressBar", "id"));
				countdownText = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_adcountDwon", "id"));
				closeButton = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_adclose", "id"));
				soundButton = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_adsoundclose", "id"));
				// Runs after surfaceContainer is looked up, because the SurfaceView is added into
				// that container. A missing container throws inside addSurfaceView and is
				// swallowed there.
				addSurfaceView();
				addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			createPlayer();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createPlayer() {
		player = new VideoPlayer();
	}
	
	
	public void addSurfaceView() {
		try{
			Logger.d(TAG,"addSurfaceView");
	        SurfaceView sv = new SurfaceView(getContext());  
	        surfaceHolder = sv.getHolder();
	        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
	        // Keeps the display awake while this surface is shown.
	        surfaceHolder.setKeepScreenOn(true);
	        surfaceHolder.addCallback(new SurfaceCallback(this));  
			surfaceContainer.addView(sv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}catch(Exception e){}
	}
	
	
	/**
	 * Repeats the inflation in initViews but creates no player, and any exception propagates to
	 * the caller.
	 */
	private void inflateViews() {
		int res = ResourceUtil.getResId(getContext(), "bralavo_video_common_player_view", "layout");
		View v = LayoutInflater.from(getContext()).inflate(res,null);
		if(v != null){
			surfaceContainer = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_playercommon_ll_sur_container", "id"));
			progressBar = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_progressBar", "id"));
			countdownText = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_adcountDwon", "id"));
			closeButton = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_adclose", "id"));
			soundButton = v.findViewById(ResourceUtil.getResId(getContext(), "bralavo_video_adsoundclose", "id"));
			addSurfaceView();
			addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}
	
	
	public void setGoneCloseButton(){
		closeButton.setVisibility(View.GONE);
	}
	
	/**
	 * initVFPData calls this from a background thread, so the callback is posted to the main
	 * thread. adListener is read when the post runs, not when it is queued.
	 */
	private void notifyInitResult(final boolean success) {
		SdkContext.getInstance().runOnMainThread(new Runnable() {
			public final void run() {
				if(adListener != null) {
					adListener.onInitCallBack(success);
				}
			}
		});
	}
	
	private void notifyDataError() {
		SdkContext.getInstance().runOnMainThread(new Runnable() {
			public final void run() {
				if(adListener != null) {
					adListener.onPlaySetDataSourceError("Video not exists");
				}
			}
		});
	}
	
	/**
	 * Outcomes: a null appInfo or an empty cached path reports init failure; no cache entry or a
	 * missing local file reports a data-source error; otherwise the player is initialized and init
	 * success is reported.
	 */
	public void initVFPData(final AdData appInfo, final String videoSize, final boolean autoPlay, final boolean mute, final PlayerListener listener) {
		this.adListener = listener;
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public final void run() {
				if(appInfo ==null){
					notifyInitResult(false);
					return;
				}
				
				// Cached videos are looked up by the ad's package name.
				CacheEntry cacheEntry = VideoAdManager.getInstance(getContext()).getCacheEntry(appInfo.getPackageName());
				if(cacheEntry == null){
					notifyDataError();
				}else{
					String filePath = cacheEntry.getFilePath();
					if(TextUtils.isEmpty(cacheEntry.getFilePath())) {
						Logger.d(TAG,"playUrl==null");
						notifyInitResult(false);
					}else{
						// a non-http path must point to an existing local file
						if(filePath.toLowerCase().indexOf("http") < 0 && !new File(filePath).exists()){
							notifyDataError();
							return;
						}
						
						// playUrl is stored before vfpReady becomes true, so playVideo never sees
						// the flag set without a URL.
						playUrl = filePath;
						player.init(getContext(), progressBar, countdownText, closeButton, soundButton, autoPlay, mute, listener);
						vfpReady = true;
						// videoSize is read as "WIDTHxHEIGHT" in either case, so "1280X720" gives a
						// fixed surface of 1280 by 720. Any other form or a non-numeric part is
						// ignored, and init still reports success.
						if(videoSize != null) {
							try {
								String[] sizes = videoSize.toLowerCase().split("x");
								if(sizes.length == 2) {
									final int width = Integer.parseInt(sizes[0]);
									final int height = Integer.parseInt(sizes[1]);
									// The size is applied on the main thread, since this runnable
									// executes on the background executor.
									SdkContext.getInstance().runOnMainThread(new Runnable() {
										public final void run() {
											setVideoLayout(width, height);
										}
									});
								}
							} catch(Exception e) {
								//nothing to do
							}
						}
						notifyInitResult(true);								
					}
				}
			}
		});
	}
	/** 
	 * Sets the fixed size of the surface.
	 */
	public void setVideoLayout(int videoWidth,int videoHeight){
        Logger.i(TAG,"----" + videoWidth + "x" + videoHeight);
        if(surfaceHolder != null) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
	}
	
	public void playVideo() {
		playVideo(0);
	}
	
	/**
	 * position is handed to player.play as the start offset; playVideo() passes 0. Any Throwable
	 * is logged rather than thrown.
	 */
	public void playVideo(int position) {
		try {
			if(player == null) {
				Logger.d(TAG,"player init error 播放失败");
				return;
			}
			
			if(!vfpReady) {
				Logger.d(TAG,"vfp init failed 播放失败");
				return;
			}
			player.play(playUrl, position);
		} catch(Throwable e) {
			Logger.e(TAG,e.getMessage(), e);
		}
	}
	
	/**
	 * Pausing and reporting sit in separate try blocks, so a failure while pausing still lets the
	 * listener hear about the pause. The method returns early only if printing the first error
	 * itself throws.
	 */
	public void onPause() {
		try{
			
			if(player != null) {
				pausePlayer();
			}
		}catch(Exception e){
			try{
				e.printStackTrace();
			}catch(Exception e2){
				e2.printStackTrace();
				return;
			}
		}
		
		try{
			if(player != null) {
				// Clears the resume-on-prepare flag that onResume sets to true.
				player.setResumeOnPrepare(false);
				if(adListener != null) {
					adListener.onPlayPause(player.getCurrentPosition());
				 }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void pausePlayer(){
		try{
			if(player != null  ) {
				player.onHostPause();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * On API 24 (N) and later, resuming shows the loading state, prepares the player again and
	 * makes the progress bar visible. Earlier versions call start directly. resumePlayerSdk24
	 * repeats the API 24 branch.
	 */
	final void resumePlayer(){
		try{
			//   "7.0"  
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
				try{
					if(player != null ) {
						player.showLoading();
						player.prepare();
						progressBar.setVisibility(VISIBLE);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}else{
				try{
					if(player != null ) {
						player.start();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void resumePlayerSdk24(){
		try{
				if(player != null ) {
					player.showLoading();
					player.prepare();
					progressBar.setVisibility(VISIBLE);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	private void startPlayer(){
		try{
			if(player != null) {
				player.start();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void seekAndStart(int position){
		try{
			if(player != null ) {
				player.seekAndStart(position);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void stopPlayer(){
		try{
			if(player != null) {
				player.stop();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void openSound() {
		if(player != null) {
			player.unmute();
		}
	}
	
	public void closeSound() {
		if(player != null) {
			player.mute();
		}
	}
	
	public void onResume() {
		try {
			player.setResumeOnPrepare(true);
			if(adListener != null) {
				adListener.onPlayResume(player.getCurrentPosition());
			 }
			if(player != null && !idle && !hidden && !destroyed) {
				Logger.d(TAG,"onresume========");
				// An already prepared player goes through resumePlayer. Otherwise playVideo starts
				// from position 0, which does nothing until vfpReady is set.
				if(player.hasPrepared()) {
					resumePlayer();
				} else {
					playVideo();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any Throwable from releasing is swallowed.
	 */
	public void release() {
		try {
			if(player != null) {
				player.release();
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Reports 0 when no player was created.
	 */
	public int getCurPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}
	
	private void setMaxBufferTime(int bufferTime) {
		if(player != null) {
			player.setMaxBufferTime(bufferTime);
		}
	}
	
	public boolean isPlaying() {
		try {
			if(player != null) {
				return player.isPlaying();
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isComplete() {
		return player != null ? player.isCompleted() : false;
	}
}
