/*
 * Wraps an app wall ad for one unit id. The constructor creates it against Unity's current
 * activity, preloadWall fills it and openWall shows it, and both of these are posted to the UI
 * thread. Without an activity nothing is created, and both methods return early.
 */
package com.dratalin.androidunitybridgelibrary;

import android.app.Activity;
import android.util.Log;

import com.bralavo.ad.appwall.api.AppwallAd;

public class MPAppWall {
    private static final String TAG = "BralaVoManager";
    private Activity mActivity;
    AppwallAd mAppwallad;
    public MPAppWall(String unitId){
        mActivity = BralaVoUnityPluginUtils.getActivity();
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        mAppwallad = new AppwallAd(mActivity,unitId);

    }
    public void preloadWall(){
        Log.d(TAG,"preloadWall..............");
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"fill..............");
                mAppwallad.fill();
            }
        });
    }
    public void openWall(){
        Log.d(TAG,"openWall..............");
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAppwallad.show();
                }catch (Exception e){
                    Log.d("MVActivity",String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
