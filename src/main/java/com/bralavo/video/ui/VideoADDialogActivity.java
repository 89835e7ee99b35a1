/*
 * Shows a video ad in a dialog-sized activity, using the ad unit and ad data held by
 * VideoAdManager. initDialog inflates the layout and sizes the window and video box from the
 * screen. It also creates a PlayerView, a VideoAdLoader and a VideoAdDialogView overlay, with this
 * activity as the player's PlayerListener. Player callbacks update the shared PlayResult in
 * playRecord and forward events to the unit's VideoAdListener. On completion or error,
 * releasePlayerView swaps the video for the overlay's picture, and reportEvent sends the outcome
 * to StatsReporter as a query string. View and listener work from callbacks is posted to
 * mainHandler, while loader reports run on a background executor or a new thread.
 */
package com.bralavo.video.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.config.CachedAd;
import com.bralavo.privacy.SdkContext;
import com.bralavo.core.model.AdData;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.report.StatsReporter;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.video.api.VideoAdListener;
import com.bralavo.video.api.VideoAdResult.PLAYSTATUS;
import com.bralavo.video.api.VideoConfig;
import com.bralavo.video.load.S2SCallback;
import com.bralavo.video.load.VideoAdLoader;
import com.bralavo.video.player.PlayResult;
import com.bralavo.video.player.PlayState;
import com.bralavo.video.player.PlayerListener;
import com.bralavo.video.loader.VideoAdManager;
import com.bralavo.video.loader.VideoAdUnit;
import com.bralavo.video.ui.view.PlayerView;
import com.bralavo.video.ui.view.VideoAdDialogView;

import java.util.List;

public class VideoADDialogActivity extends Activity implements PlayerListener {

    private static final String TAG = "VideoADDialogActivity";
    /**
     * 视频播放器
     */
    PlayerView player;
    /**
     * 播放视频数据
     */
    AdData adData;
    /**
     * 记录视频播放情况
     */
    PlayResult playRecord;
    /**
     * 广告Id
     */
    String unitId;
    /**
     * adListener
     */
    VideoAdListener adListener;
    /**
     * 广告错误类
     */
    AdError adError;

    /**
     * Fetched from AdCacheManager on the first initDialog only and kept when the dialog is
     * rebuilt; its canClose() sets canClose.
     */
    CachedAd cachedAd;

    /**
     * False when no cached ad was found. When true, onBackPressed closes the dialog at any point
     * of playback and the overlay keeps its close control.
     */
    boolean canClose;

    RelativeLayout rootLayout;

    /**
     * Overlay drawn over the inflated root; it holds the buttons and, after releasePlayerView, the
     * big picture. It is null until initDialog reaches its end, which is why the click start and
     * end callbacks check it.
     */
    VideoAdDialogView adDialogView;

    /**
     * Current unit from VideoAdManager. When it is null, initDialog takes the data-source error
     * path and builds nothing else.
     */
    VideoAdUnit adUnit;

    /**
     * Set the first time progress enters the 80–90% window, so reportImpression runs once per
     * activity instance even though onPlayProgress fires many times in that range and rebuilds do
     * not reset it.
     */
    boolean impressionReported = false;

    VideoAdLoader videoController;

    VideoAdManager videoManager;

    /**
     * Bound to the main looper in the constructor, so player callbacks arriving on any thread can
     * post view and listener work to the main thread.
     */
    private final Handler mainHandler;

    /**
     * Size of the video box in pixels. These defaults keep a 1200:627 ratio and are replaced in
     * initDialog by a share of the screen width.
     */
    int videoWidth = 1200;
    int videoHeight = 627;

    public VideoADDialogActivity() {
        mainHandler = new MainThreadHandler(this, Looper.getMainLooper());
    }


    /**
     * Source video size parsed from the ad's size string, for example "1280x720". updateVideoSize
     * then overwrites both with the fitted on-screen size.
     */
    int xSize=0;
    int ySize=0;
    /**
     * Copied from the unit config in initDialog.
     */
    int buttonBgColor = 0;
    /**
     * Cleared by the close paths just before finish(). While it is false, onPause leaves the
     * player alone and onPlayPause stops notifying the listener.
     */
    boolean isActive=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any setContentView, which initDialog performs; the platform rejects
        // window features requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //默认处理横屏
        Display display = getWindowManager().getDefaultDisplay();
        boolean isPort = false;
        // Portrait when the display is narrower than tall; a square or wide display gets sensor
        // landscape. initDialog uses this value only when the unit config names no orientation.
        if(display.getWidth() < display.getHeight()){
            isPort=true;
        }
        initDialog(isPort?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The platform finishes an activity on a tap outside its window when this is set; the
        // onTouchEvent override below catches that tap first so the close is reported and the
        // loader released.
        this.setFinishOnTouchOutside(true); 
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { 
        // A down event beyond the decor view's bounds plus the window touch slop is a tap outside
        // the dialog. For example, with slop 8 and a 600-wide decor, x = 610 counts as outside and
        // x = 605 does not.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
            final View decor = getWindow().getDecorView();
            if ((x < -slop) || (y < -slop) || (x > (decor.getWidth() + slop)) || (y > (decor.getHeight() + slop))) {
                // onPlayClose only posts its work, so the listener's close callback and the report
                // run after finish() here has been requested.
                onPlayClose();
                if (videoController != null) {
                    videoController.release();
                }
                finish();
                return true;
            }
        } 
        // Inside taps, and other actions, go to the default handling.
        return super.onTouchEvent(event); 
    }

    /**
     * Performs the same outside-the-window test as onTouchEvent, as a static helper for any
     * activity.
     */
    private static boolean isTouchOutside(Activity activity , MotionEvent event){
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        final View decor = activity.getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decor.getWidth() + slop)) || (y > (decor.getHeight() + slop));
    }

    /**
     * Builds the whole dialog: content view, player, loader and overlay. Each call releases the
     * previous PlayerView and VideoAdLoader and makes new ones; canClose and the cached ad are kept
     * from the first call.
     */
    private void initDialog(int screenOrientation){


        videoManager = VideoAdManager.getInstance(getApplicationContext());
        adUnit = videoManager.getAdUnit();
        // Without a unit there is no config or ad data, so the error path runs and nothing is
        // inflated.
        if (adUnit == null) {
            onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
            return;
        }

        VideoConfig videoConfig = adUnit.getConfig();

        // Orientation 1 requests portrait and 2 sensor landscape; any other value keeps the
        // orientation passed in by the caller.
        if (videoConfig.getmOrientation() == 1) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Window window = this.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                // This width is replaced further down by the percentage-of-display width set on
                // the same window attributes.
                wlp.width = 1200;
                window.setAttributes(wlp);
        	
        } else if (videoConfig.getmOrientation() == 2) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
        	setRequestedOrientation(screenOrientation);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // The new content view discards views from any earlier call, so rootLayout, the player and
        // the overlay are all looked up or created again below.
        View root = inflater.inflate(ResourceUtil.getResourceId(this, "bralavo_video_dialog", "layout"), null);
        setContentView(root);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        Logger.debug(TAG, "widthPixels: "+widthPixels+"  heightPixels: "+heightPixels+" dpi:"+(float) metrics.densityDpi+" density:"+metrics.density);

        // The box takes 60% of the screen width in landscape and 85% in portrait, and its height
        // is 627/1200 of its width. For example, a 1080x2340 portrait screen gives 918 by 479.
        int expectWidthPercent = 0;
        if(widthPixels>heightPixels){
            expectWidthPercent = 60;
        }else{
            expectWidthPercent = 85;
        }
        widthPixels = widthPixels*expectWidthPercent /100;
        videoWidth = widthPixels;
        videoHeight = widthPixels*627/1200;
        Logger.debug(TAG, "widthPixels2: "+widthPixels+"  heightPixels2: "+videoHeight);

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is narrowed to the same percentage of the display width, so the dialog is
        // about as wide as the video box.
        params.width = expectWidthPercent *display.getWidth()/100;
        getWindow().setAttributes(params);


        rootLayout = findViewById(ResourceUtil.getResourceId(this, "bralavo_video_layout", "id"));
        // Any tap on the video area counts as an ad click; releasePlayerView removes this listener
        // when the picture takes over.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked();
            }
        });

        // Releasing the old player before replacing it frees its media resources when initDialog
        // runs again on a configuration change.
        if (player != null) {
            player.release();
        }
        player = new PlayerView(this);
        rootLayout.addView(player);
        //设置pl层的位置和大小
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rllp.width = this.videoWidth;
        rllp.height = this.videoHeight;
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(rllp);

        adData = VideoAdManager.getInstance(getApplicationContext()).getAdData();
        // A fresh PlayResult on each call means a rebuild after rotation starts the play record
        // over.
        playRecord = new PlayResult();
        // The string is split on "x" after lower-casing, so "1280X720" also works. A string
        // without exactly two parts, or with a non-numeric part, leaves xSize and ySize unchanged
        // and the exception is swallowed.
        String size = adData.getVideoSize();
        if(size!=null){
            try {
                size = size.toLowerCase();
                String[] sizeAry = size.split("x");
                if(sizeAry.length==2){
                    xSize = Integer.parseInt(sizeAry[0]);
                    ySize = Integer.parseInt(sizeAry[1]);
                    Logger.debug(TAG, "init-xSize---"+xSize+"------ySize-------"+ySize);
                }
            } catch (Exception e) {
            }
        }
        // Fits the new player into the box and returns the fitted "WxH" string that is handed to
        // the player below.
        size = updateVideoSize();

        unitId = adUnit.getUnitId();
        adListener = adUnit.getListener();

        if (player == null) {
            onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
            return;
        }

        boolean isSilent = false;

        // Looked up only while still null, so later rebuilds keep the first cache entry.
        if (cachedAd == null) {
            cachedAd = AdCacheManager.getInstance(SdkContext.getInstance().getContext()).getCachedAd(unitId, 94);
        }

        canClose = cachedAd != null ? cachedAd.canClose() : false;

        // These requests follow the ones at the top, so for value 1 the last request made is
        // sensor portrait rather than fixed portrait.
        if (videoConfig != null) {
            if (videoConfig.getmOrientation() == 2) {
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            if (videoConfig.getmOrientation() == 1) {
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }


            isSilent = adUnit.getConfig().isSilent();
            buttonBgColor = adUnit.getConfig().getButtonBgColor();

        }

        // The previous loader is released before a new one is bound to the same unit and ad data.
        if (videoController != null) {
            videoController.release();
        }
        videoController = new VideoAdLoader(unitId,this, adData);
        // Only the click start and end callbacks act. The loader is unmuted while a click runs and
        // muted again when it ends, and the overlay button follows. videoController is read from
        // the field at call time, so it targets whichever loader is current.
        videoController.setAdListener(new AdListener() {

            @Override
            public void onLoadError(AdError error) {
            }

            @Override
            public void onAdfilled() {
            }

            @Override
            public void onAdLoaded(List<Ad> ads) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdClickStart(Ad ad) {
                videoController.setMute(false);
                if (adDialogView != null) {
                    adDialogView.startClickButton();
                }
            }

            @Override
            public void onAdClickEnd(Ad ad) {
                videoController.setMute(true);
                if (adDialogView != null) {
                    adDialogView.endClickButton();
                }
            }
        });

        // Registers this activity as the player's listener; playback starts from onInitCallBack
        // when it reports success.
        player.initVFPData(adData, size, false, isSilent, this);


        adDialogView = new VideoAdDialogView(this);

        adDialogView.initView(root);
        Logger.debug(TAG, "initView");
        // This local shadows the unitId field; it stays empty only when adUnit is null.
        String unitId = "";
        if (adUnit != null) {
            videoConfig = adUnit.getConfig();
            unitId = adUnit.getUnitId();
        }
        Logger.debug(TAG, "initData.....");
        adDialogView.initData(adData, unitId, videoConfig, videoWidth, videoHeight, this);

        // The overlay's close control is hidden when the cached ad does not allow closing; the
        // player's own close button is hidden in every case.
        if (!canClose) {
            adDialogView.setGoneClose();
        }
        player.setGoneCloseButton();
    }

    /**
     * Builds the same dialog from a supplied config. It requests no orientation before inflating
     * and does not release an earlier player or loader before replacing them. It reads adUnit from
     * the field, so adUnit must already be set.
     */
    private void initDialog(VideoConfig videoConfig){

        LayoutInflater inflater = LayoutInflater.from(this);
        View root = inflater.inflate(ResourceUtil.getResourceId(this, "bralavo_video_dialog", "layout"), null);
        setContentView(root);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        Logger.debug(TAG, "widthPixels: "+widthPixels+"  heightPixels: "+heightPixels+" dpi:"+(float) metrics.densityDpi+" density:"+metrics.density);

        int expectWidthPercent = 0;
        if(widthPixels>heightPixels){
            expectWidthPercent = 60;
        }else{
            expectWidthPercent = 85;
        }
        widthPixels = widthPixels*expectWidthPercent /100;
        videoWidth = widthPixels;
        videoHeight = widthPixels*627/1200;
        Logger.debug(TAG, "widthPixels2: "+widthPixels+"  heightPixels2: "+videoHeight);


        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = expectWidthPercent *display.getWidth()/100;
        getWindow().setAttributes(params);


        rootLayout = findViewById(ResourceUtil.getResourceId(this, "bralavo_video_layout", "id"));
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked();
            }
        });

        // No release of an existing player happens here, unlike in initDialog(int).
        player = new PlayerView(this);
        rootLayout.addView(player);
        //设置pl层的位置和大小
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rllp.width = this.videoWidth;
        rllp.height = this.videoHeight;
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(rllp);

        adData = VideoAdManager.getInstance(getApplicationContext()).getAdData();
        playRecord = new PlayResult();
        String size = adData.getVideoSize();
        if(size!=null){
            try {
                size = size.toLowerCase();
                String[] sizeAry = size.split("x");
                if(sizeAry.length==2){
                    xSize = Integer.parseInt(sizeAry[0]);
                    ySize = Integer.parseInt(sizeAry[1]);
                    Logger.debug(TAG, "init-xSize---"+xSize+"------ySize-------"+ySize);
                }
            } catch (Exception e) {
            }
        }
        size = updateVideoSize();

        // adUnit comes from the field; this overload never fetches it from VideoAdManager.
        unitId = adUnit.getUnitId();
        adListener = adUnit.getListener();

        if (player == null) {
            onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
            return;
        }

        boolean isSilent = false;

        if (cachedAd == null) {
            cachedAd = AdCacheManager.getInstance(SdkContext.getInstance().getContext()).getCachedAd(unitId, 94);
        }

        canClose = cachedAd != null ? cachedAd.canClose() : false;

        // A null config skips the orientation requests and leaves isSilent false; the overlay
        // still gets the unit's own config further down.
        if (videoConfig != null) {
            if (videoConfig.getmOrientation() == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            if (videoConfig.getmOrientation() == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }


            isSilent = adUnit.getConfig().isSilent();
            buttonBgColor = adUnit.getConfig().getButtonBgColor();

        }

        videoController = new VideoAdLoader(unitId,this, adData);
        videoController.setAdListener(new AdListener() {

            @Override
            public void onLoadError(AdError error) {
            }

            @Override
            public void onAdfilled() {
            }

            @Override
            public void onAdLoaded(List<Ad> ads) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdClickStart(Ad ad) {
                videoController.setMute(false);
                if (adDialogView != null) {
                    adDialogView.startClickButton();
                }
            }

            @Override
            public void onAdClickEnd(Ad ad) {
                videoController.setMute(true);
                if (adDialogView != null) {
                    adDialogView.endClickButton();
                }
            }
        });

        player.initVFPData(adData, size, false, isSilent, this);


        adDialogView = new VideoAdDialogView(this);

        adDialogView.initView(root);
        Logger.debug(TAG, "initView");
        String unitId = "";
        // The parameter is replaced here by the unit's config before it reaches the overlay.
        if (adUnit != null) {
            videoConfig = adUnit.getConfig();
            unitId = adUnit.getUnitId();
        }
        Logger.debug(TAG, "initData.....");
        adDialogView.initData(adData, unitId, videoConfig, videoWidth, videoHeight, this);

        if (!canClose) {
            adDialogView.setGoneClose();
        }
        player.setGoneCloseButton();

    }


    /**
     * 构造VideoPlayer
     */
    private void addPlayerView() {
        player = new PlayerView(this);
        rootLayout.addView(player);
        //设置pl层的位置和大小
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rllp.width = this.videoWidth;
        rllp.height = this.videoHeight;
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(rllp);
    }

    /**
     * 移除VideoPlayer
     */
    private void removePlayerView() {
        if (player != null) {
            rootLayout.removeView(player);
        }
        player = null;
    }

    /**
     * Repeats the data, cache, config and loader steps of initDialog for an existing player,
     * without building views or the overlay. player must already be set, or it takes the
     * data-source error path and returns.
     */
    private void initPlayer(VideoConfig videoConfig){

        adData = VideoAdManager.getInstance(getApplicationContext()).getAdData();
        playRecord = new PlayResult();
        String size = adData.getVideoSize();
        if(size!=null){
            try {
                size = size.toLowerCase();
                String[] sizeAry = size.split("x");
                if(sizeAry.length==2){
                    xSize = Integer.parseInt(sizeAry[0]);
                    ySize = Integer.parseInt(sizeAry[1]);
                    Logger.debug(TAG, "init-xSize---"+xSize+"------ySize-------"+ySize);
                }
            } catch (Exception e) {
            }
        }
        size = updateVideoSize();

        unitId = adUnit.getUnitId();
        adListener = adUnit.getListener();

        if (player == null) {
            onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
            return;
        }

        boolean isSilent = false;

        if (cachedAd == null) {
            cachedAd = AdCacheManager.getInstance(SdkContext.getInstance().getContext()).getCachedAd(unitId, 94);
        }

        canClose = cachedAd != null ? cachedAd.canClose() : false;

        if (videoConfig != null) {
            if (videoConfig.getmOrientation() == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            if (videoConfig.getmOrientation() == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }


            isSilent = adUnit.getConfig().isSilent();
            buttonBgColor = adUnit.getConfig().getButtonBgColor();

        }

        videoController = new VideoAdLoader(unitId,this, adData);
        videoController.setAdListener(new AdListener() {

            @Override
            public void onLoadError(AdError error) {
            }

            @Override
            public void onAdfilled() {
            }

            @Override
            public void onAdLoaded(List<Ad> ads) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdClickStart(Ad ad) {
                videoController.setMute(false);
                if (adDialogView != null) {
                    adDialogView.startClickButton();
                }
            }

            @Override
            public void onAdClickEnd(Ad ad) {
                videoController.setMute(true);
                if (adDialogView != null) {
                    adDialogView.endClickButton();
                }
            }
        });

        player.initVFPData(adData, size, false, isSilent, this);

    }

    /**
     * Needs rootLayout set whenever player is. Clearing the click listener stops taps on the empty
     * area from opening the ad once the picture replaces the video.
     */
    final void releasePlayerView() {
        // A second call finds player null, so it only clears the click listener and shows the
        // picture again.
        if (player != null){
            player.setVisibility(View.GONE);
            player.release();
        }
        if (rootLayout != null) rootLayout.setOnClickListener(null);
        if (player != null) rootLayout.removeView(player);
        player = null;
        if( adDialogView != null)adDialogView.showBigPic();
    }


    /**
     * Runs when the activity handles configuration changes itself; the whole dialog is then
     * rebuilt in place for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        Logger.debug(TAG, "-------------onConfigurationChanged-------------------"+orientation);
        initDialog(orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Fits the player again using xSize and ySize, which already hold the fitted size from
        // initDialog, so the ratio stays the same.
        updateVideoSize();

        // When initDialog ended without a player, releasePlayerView makes the overlay show its
        // picture instead of video.
        if(player == null){
            releasePlayerView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a close, isActive is false and the released player is not paused again.
        if(player!=null && isActive){
            Logger.debug(TAG, "-------------onPause-------------------");
            player.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a visible player that has advanced past zero and not finished. The first
        // start is left to onInitCallBack, and a completed video is not restarted.
        if(player!=null && player.getVisibility()==View.VISIBLE && player.getCurPosition()>0 && !player.isComplete()){
            player.onResume();
        }
    }

    /**
     * 更新视频播放区域大小
     */
    private String updateVideoSize(){
        String size = "";
        Logger.debug(TAG, "xSize---"+xSize+"------ySize-------"+ySize);
        // With no player, the parsed size is returned unchanged, for example "1280x720", or "0x0"
        // when nothing was parsed.
        if (player == null) {
            return xSize+"x"+ySize;
        }
        try {
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) player.getLayoutParams();
            int width_curr = this.videoWidth;
            int height_curr = this.videoHeight;
            // Fits the video inside the box, keeping its ratio. A video narrower than the box
            // keeps the box height and scales its width; a wider one keeps the box width. For
            // example, a 918x479 box and a 720x1280 video give 269x479.
            double boxRatio=(double) width_curr/height_curr;
            Logger.debug(TAG, "width__rootLayoutcurr---"+width_curr+"------height_rootLayout_curr-------"+height_curr);
            // Without a parsed size, the player fills the whole box.
            if(xSize>0 && ySize>0){
                double videoRatio=(double) xSize/ySize;
                if(videoRatio<boxRatio) {
                    width_curr = xSize*this.videoHeight/ySize;
                    height_curr = this.videoHeight;
                }else if(videoRatio==boxRatio){
                    width_curr = this.videoWidth;
                    height_curr = this.videoHeight;
                }else{
                    width_curr = this.videoWidth;
                    height_curr =  ySize*this.videoWidth/xSize;
                }
            }

            Logger.debug(TAG, "width_curr---"+width_curr+"------height_curr-------"+height_curr);
            // Overwriting xSize and ySize with the fitted size means a later call fits this size
            // again, not the source size.
            xSize=width_curr;
            rllp.width = width_curr;
            ySize=height_curr;
            rllp.height = height_curr;
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
            player.setLayoutParams(rllp);


            size = width_curr+"x"+height_curr;
        } catch (Exception e) {

            // On any failure, such as player params that are not RelativeLayout params, the
            // current xSize/ySize are returned and the player is not resized.
            size = xSize+"x"+ySize;

        }


        return size;
    }

    public boolean isLandScape(){
        try {
            int orientation = getResources().getConfiguration().orientation;//获取屏幕方向
            // An undefined orientation, or any exception, counts as landscape.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                return true;
            }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onPlayStarted(int duration) {
        Logger.debug(TAG, "-------------onPlayStarted-------------------");
        if (playRecord != null) {
            // Marks the record as playing before the listener hears of the start.
            playRecord.autoPlay = true;
            playRecord.playStatus = PLAYSTATUS.PLAYING;
        }
        if (adListener != null) {
            adListener.onAdVideoStart();

        }
        // The main-thread post then hands off to the background executor, which keeps
        // reportPlayStart off the main thread; videoController is read when the task runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (videoController != null) {
                            videoController.reportPlayStart();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPlayCompleted() {
        Logger.debug(TAG, "-------------onPlayCompleted-------------------");
        if (playRecord != null) {
            playRecord.playStatus = PLAYSTATUS.PLAYED;
        }
        // Teardown and the listener call run on the main thread. playStatus is already PLAYED
        // here, so reportEvent sends type 1 unless the user closed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                releasePlayerView();
                if(adListener != null) {
                    adListener.onAdVideoComplete();
                }
                reportEvent();
            }
        });
    }

    @Override
    public void onPlayError(final String errorMsg) {

            // Drops this ad from the cache first; a null adUnit or any failure is swallowed.
            try {
                VideoAdManager.getInstance(getApplicationContext()).removeCache(adData,adUnit.getUnitId());
            } catch (Exception e) {
            }
        Logger.debug(TAG, "-------------onPlayError-------------------" + errorMsg);

        if (playRecord != null) {
            playRecord.playStatus = PLAYSTATUS.PLAYFAILED_FILE_ERROR;
            playRecord.message = errorMsg;
            playRecord.autoPlay = false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                releasePlayerView();
                new Thread(new Runnable() {
                    @Override
                    public void run(){
                        if (videoController != null) {
                            videoController.reportPlayStart();
                        }
                    }
                }).start();
                // Error code 304 carries the message stored in playRecord above. reportEvent then
                // sends type 2 with msg2=2.
                if (adListener != null) {
                    adError = new AdError();
                    adError.setCode(304);
                    adError.setMessage(playRecord.message);
                    adListener.onAdError(adError);
                }
                // Copies the ad's package name onto the unit so reportEvent can send it as msg1.
                if(adUnit != null && adData != null)adUnit.setPackageName(adData.getPackageName());
                reportEvent();
            }
        });
    }

    @Override
    public void onPlayProgress(final int position, final int duration) {

        Logger.debug(TAG, "-------------onPlayProgress-------------------" + position + ":" + duration);
        if (playRecord != null) {
            playRecord.playStatus = PLAYSTATUS.PLAYING;
            playRecord.currentPosition = position;
        }

        // Fires while the position is at least 80% and under 90% of the duration: with 100,
        // values 80 to 89. Playback counts as played from here.
        if (position >= duration * 0.8 && position < duration * 0.9) {
            // Every tick in this window sets PLAYED, but a later tick outside it sets PLAYING
            // again.
            Logger.debug(TAG, "-------------onPlayProgress----:");
            if (playRecord != null) {
                playRecord.playStatus = PLAYSTATUS.PLAYED;
            }
            //上报impression 数据
            if (videoController != null && !impressionReported) {
                impressionReported = true;
                videoController.reportImpression();
            }

            // requestS2S needs the unit's package name, so with any of these missing the method
            // stops after the impression.
            if (videoManager == null || adUnit == null || adUnit.getPackageName() == null) {

                return;
            }
        	// playState moves from STATE_UNPLAY to STATE_PLAYING before the request, so later
        	// ticks in the window return here and the request goes out at most once per record.
        	if(playRecord.playState != PlayState.STATE_UNPLAY) return;
            if(videoController != null && playRecord != null){
            	playRecord.playState = PlayState.STATE_PLAYING;
            	// Success marks the record STATE_PLAYED and passes true to the listener; failure
            	// stores the error, marks STATE_FAILED and passes false.
            	videoController.requestS2S(adUnit.getUnitId(), adUnit.getPackageName(), new S2SCallback() {
					
					@Override
					public void success() {
						if(playRecord != null){
			            	playRecord.playState = PlayState.STATE_PLAYED;
			            	
			            }
						if(adListener != null) {
							Logger.debug(TAG, "---onADS2SCallback---success");
			            	adListener.onADS2SCallback(true);
			            }
					}
					
					@Override
					public void failed(String error) {

						if(playRecord != null){
			            	playRecord.playState = PlayState.STATE_FAILED;
			            	playRecord.message = error;
			            }
			            if(adListener != null) {
			            	Logger.debug(TAG, "---onADS2SCallback---failed---"+error);
			            	adListener.onADS2SCallback(false);
			            }
					}
				});
            }

        }
    }

    @Override
    public void onBufferingStart(final String message) {

    	Logger.debug(TAG, "-------------OnBufferingStart-------------------"+message);
    }

    @Override
    public void onBufferingEnd() {

    	 Logger.debug(TAG, "-------------OnBufferingEnd-------------------");
    }

    /**
     * Also reached from initDialog when there is no unit. Then removeCache throws and is
     * swallowed, and reportEvent sends nothing because adUnit is null.
     */
    @Override
    public void onPlaySetDataSourceError(String errorMsg) {


        try {
            VideoAdManager.getInstance(getApplicationContext()).removeCache(adData,adUnit.getUnitId());
        } catch (Exception e) {
        }
        if (playRecord != null) {
            playRecord.autoPlay = false;
            playRecord.message = errorMsg;
            playRecord.playStatus = PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS;
        }

        // Only the listener notification is posted. The teardown and report below run at once on
        // the calling thread, so the report may go out before the listener hears of the error.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(adListener != null) {
                    adError = new AdError();
                    adError.setCode(304);
                    adError.setMessage(playRecord.message);
                    adListener.onAdError(adError);
                }
            }
        });

        if(adUnit != null && adData != null)adUnit.setPackageName(adData.getPackageName());
        
        releasePlayerView();
        // playStatus is PLAYFAILED_FILE_NOT_EXSITS here, so the report carries type 2 with msg2=1.
        reportEvent();

    }

    @Override
    public void onPlayRestart(int position, int duration) {
    	Logger.debug(TAG, "-------------onPalyRestart-------------------" + position + ":" + duration);
    }

    @Override
    public void onPlayPause(int position) {
        // Skipped once isActive is false, so pauses after a close do not reach the listener.
        if(adListener != null && isActive) {
        	Logger.debug(TAG, "-------------onPalyPause-------------------");
        	adListener.onVideoPause();
        }
    }

    @Override
    public void onPlayResume(int position) {
    	Logger.debug(TAG, "-------------onPalyResume-------------------");
    	if(adListener != null) {
        	adListener.onVideoResume();
        }

    }

	@Override
	public void onSoundStat(boolean isRestored) {

		Logger.debug(TAG, "-------------onSoundStat-------------------"+isRestored);
	}


    /**
     * All work is posted to the main thread. isClosedByUser makes reportEvent send type 3 whatever
     * the play status.
     */
    @Override
    public void onPlayClose() {

    	Logger.debug(TAG, "-------------onPlayClose-------------------");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playRecord != null) {
                    playRecord.isClosedByUser = true;
                    playRecord.message = "closed by user";
                }
                if (player != null) {
                    player.release();
                    player.setVisibility(View.GONE);
                }
                if (adListener != null) {
                    adListener.onAdClose(playRecord);
                }
                // Cleared before finish(), so the onPause and onPlayPause that follow finishing
                // skip the player and listener.
                isActive=false;
                VideoADDialogActivity.this.finish();

                reportEvent();
            }
        });
    }

    /**
     * Clicks less than 500 ms after the last accepted one are dropped. For example, taps at 1000
     * and 1300 ms give one click, and a third at 1600 ms is accepted, because lastClickTime
     * changes only on accepted clicks.
     */
    long lastClickTime = 0;
    @Override
    public void onAdClicked() {

        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 500) return;

        Logger.debug(TAG, "-------------onAdClicked-------------------");
        lastClickTime = clickTime;

        if (playRecord != null) {
            playRecord.isSkipped = true;
            // duration receives the click's wall-clock time in milliseconds.
            playRecord.duration = lastClickTime;

        }
        if (videoController != null) {
            // Each accepted click starts the loader's download and then notifies the listener.
            videoController.startDownload();
        }
        if (adListener != null) {
            adListener.onAdClicked();
        }

    }

    /**
     * Same teardown as onPlayClose, but it neither marks the record as closed by the user nor
     * calls reportEvent.
     */
    @Override
    public void closeADView() {

        Logger.debug(TAG, "-------------closeADView-------------------");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                    player.setVisibility(View.GONE);
                }
                if (adListener != null) {
                    adListener.onAdClose(playRecord);
                }
                isActive=false;
                VideoADDialogActivity.this.finish();
            }
        });
    }

    @Override
    public void onInitCallBack(boolean success) {

        // Success starts playback on the current player; failure goes through the data-source
        // error path, which reports and shows the picture.
        if (success) {
            if(player!=null){
                player.playVideo();
            }
        } else {
            onPlaySetDataSourceError("MediaPlayer init error");
        }
    }

    @Override
    public void onBackPressed() {

        Logger.debug(TAG, "-------------closeADView_back-------------------");
        // Parsed as canClose || (playRecord != null && PLAYED). Otherwise back is ignored, and
        // since super is not called, back never finishes the dialog.
        if (canClose || playRecord != null && playRecord.playStatus == PLAYSTATUS.PLAYED) {
            onPlayClose();
            if (videoController != null) {
                videoController.release();
            }
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers loader release for exits that do not pass through onTouchEvent or onBackPressed.
        if (videoController != null) {
            videoController.release();
        }
    }

    /**
     * 上报视频播放结果
     */
    final void reportEvent() {
        if (playRecord != null && adUnit != null) {
            String msg1 = StringUtils.encode(adUnit.getPackageName());
            String position = "" + playRecord.currentPosition;
            String type = "";
            StringBuffer sBuff = new StringBuffer();
            if (playRecord.isClosedByUser) {
                type = "3";
            } else {
                if (playRecord.playStatus == PLAYSTATUS.PLAYED) {
                    type = "1";
                } else {
                    type = "2";
                    String msg2 = "3";
                    if (playRecord.playStatus == PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS) {
                        msg2 = "1";
                    }
                    if (playRecord.playStatus == PLAYSTATUS.PLAYFAILED_FILE_ERROR) msg2 = "2";
                    sBuff.append("&msg2=" + msg2);
                }
            }
            if (sBuff.length() > 0) sBuff.append("&");
            sBuff.append("type=" + type + "&msg1=" + msg1 + "&msg3=" + position);
            Logger.debug(TAG, "even：1004707" + sBuff.toString());
            StatsReporter.report(1004707, sBuff.toString());

        }
    }
}
