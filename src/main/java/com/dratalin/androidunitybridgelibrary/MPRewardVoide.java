/*
 * Exposes one rewarded video unit to Unity. The constructor builds a VideoConfig from the integer
 * arguments and posts the VideoAd creation to the UI thread. Each listener callback is forwarded
 * as an onRewardedVideo message carrying the unit id, except the error and ADS2S callbacks.
 * loadRewardView and showRewardView post their work to the same UI thread, so it runs after the
 * creation runnable, while isReady reads the ad directly from whatever thread calls it.
 */
package com.dratalin.androidunitybridgelibrary;

import android.app.Activity;
import android.util.Log;

import com.bralavo.api.AdError;
import com.bralavo.video.api.VideoAd;
import com.bralavo.video.api.VideoAdListener;
import com.bralavo.video.api.VideoAdResult;
import com.bralavo.video.api.VideoConfig;
import com.unity3d.player.UnityPlayer;

public class MPRewardVoide {
    private static final String TAG = "BralaVoManager";
    /**
     * Written on the UI thread by the constructor's runnable; volatile makes that write visible to
     * isReady when it is called from another thread.
     */
    volatile VideoAd videoAd;
    private Activity mActivity;
    /**
     * If no activity exists, videoAd is never created, and the later methods return early on the
     * mActivity check, or on the videoAd check in isReady.
     */
    public MPRewardVoide(String unitid, int orientation, int isFullScreen, int isSilent){
        mActivity = BralaVoUnityPluginUtils.getActivity();
        Log.d(TAG,"MPRewardVoide.............."+unitid);
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        final String finalUnitId = unitid;
        // orientation and isFullScreen are passed to the config unchanged.
        final VideoConfig finalVideoConfig = new VideoConfig();
        finalVideoConfig.setmOrientation(orientation);
        finalVideoConfig.setShowMode(isFullScreen);
        // isSilent 0 keeps the sound on, and any other value mutes the video.
        finalVideoConfig.setSilent(isSilent!=0);
        // Creation is posted rather than done inline, so videoAd stays null until the UI thread
        // runs this runnable.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAd = new VideoAd(mActivity,finalUnitId);
                videoAd.setConfig(finalVideoConfig);
                videoAd.setListener(new VideoAdListener() {
                    @Override
                    public void onAdLoaded() {
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoLoaded",finalUnitId);
                        Log.i(TAG, "video load success, video is ready");
                    }
                    @Override
                    public void onAdVideoStart() {
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoStart",finalUnitId);
                        Log.i(TAG, "video onAdVideoStart");
                    }

                    @Override
                    public void onAdVideoComplete() {
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoComplete",finalUnitId);
                        Log.i(TAG, "video onAdVideoComplete");
                    }

                    @Override
                    public void onAdClose(VideoAdResult result) {
                        // The VideoAdResult is not forwarded; Unity only gets the unit id.
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoClose",finalUnitId);
                        Log.i(TAG, "video onAdClose");
                    }

                    @Override
                    public void onAdError(AdError error) {
                        // Here the payload is the error text instead of the unit id.
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoFailed",error.getMessage());
                        Log.i(TAG, "video onAdError:" + error.getMessage());
                    }

                    @Override
                    public void onAdClicked() {
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoClicked",finalUnitId);
                        Log.i(TAG, "video onAdClicked");
                    }

                    @Override
                    public void onADS2SCallback(boolean success) {
                        // The boolean reaches Unity as "1" for true and "0" for false.
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoADS2SCallback",success?"1":"0");
                        Log.i(TAG, "video onADS2SCallback");
                    }
                    @Override
                    public void onVideoResume() {

                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoResume",finalUnitId);
                        Log.i(TAG, "video onVideoResume");
                    }
                    @Override
                    public void onVideoPause() {
                        UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onRewardedVideoPause",finalUnitId);
                        Log.i(TAG, "video onVideoPause");
                    }
                });
            }
        });
    }
    public void loadRewardView(){
        Log.d(TAG,"loadRewardView..............");
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        // Load results come back only through the listener callbacks set in the constructor.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAd.loadAd();
            }
        });
    }
    public void showRewardView(String rewardid,String user_id){
        Log.d(TAG,"showRewardView..............");
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        final String finalUserId = user_id;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread, queued behind the runnable that creates videoAd.
                videoAd.setUserId(finalUserId);
                // When the ad is not ready nothing plays, and this call sends Unity no message.
                if (videoAd.isVideoAdReady()) {
                    videoAd.playVideoAd();
                }
            }
        });
    }
    /**
     * Reads readiness directly on the calling thread, not through the UI thread. False while
     * videoAd has not been created.
     */
    public boolean isReady(){
        Log.d(TAG,"isReady..............");
        return  videoAd != null && videoAd.isVideoAdReady();
    }
}
