/*
 * Bridges native ads from the ad SDK to Unity. The constructor creates a NativeAds loader for one
 * unit and turns each listener callback into a UnitySendMessage to the shared callback object,
 * with ad data sent as JSON. Loaded ads are kept in adList in arrival order, and Unity refers back
 * to one by the string "index" attached to its JSON entry. registerView places a transparent
 * overlay at Unity-supplied coordinates and binds it to that ad through the SDK, and
 * unRegisterView removes the overlay again. SDK calls and view changes are posted to the UI
 * thread, which is also where adList and mapRegisteredView are read.
 */
package com.dratalin.androidunitybridgelibrary;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.nativeads.api.NativeAds;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BralaVoNaitve {
    private static final String TAG = "BralaVoManager";
    private Activity mActivity;
    /**
     * Replaced by a new list at the start of every onAdLoaded call, so indexes from an earlier
     * load refer to positions in the latest list only.
     */
    private List<Ad> adList = new ArrayList<>();
    /**
     * Key is the ad index and value is the overlay currently registered for it, so there is at
     * most one overlay per index.
     */
    private Map<Integer,View> mapRegisteredView = new HashMap<>();
    NativeAds nativeAds;
    /**
     * Without an activity the constructor returns before nativeAds is created, and fillAd, loadAd
     * and registerView then return early on the same mActivity check.
     */
    public BralaVoNaitve(String unitId,int number){
        mActivity = BralaVoUnityPluginUtils.getActivity();
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
       final String finalUnitId = unitId;

        nativeAds = new NativeAds(mActivity, unitId,number);
        nativeAds.setListener(new AdListener() {
            @Override
            public void onLoadError(AdError error) {
                // Errors reach Unity as the plain message text, not as JSON like the ad callbacks.
                UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onNativeLoadError",error.getMessage());
                Log.d(TAG,"native load error"+error.getMessage());

            }

            @Override
            public void onAdfilled() {
                UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onNativeAdfilled",finalUnitId);
                Log.d(TAG,"native load error! "+finalUnitId);
            }

            @Override
            public void onAdLoaded(List<Ad> list) {
                // The reset runs before the size check, so a null or empty result still clears the
                // previous ads, and Unity gets no message in that case.
                adList = new ArrayList<>();
                if(list != null && list.size() > 0){
                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    for(int i = 0; i < list.size(); i ++){
                        JSONObject object = null;
                        Ad  ad = list.get(i);
                        try {
                            object= processCampaignToJsonObject(ad);
                            // Each ad is added to adList in the same step as its JSON entry, so
                            // the index string matches its position: three ads carry "0", "1" and
                            // "2", and registerView("1") later picks list.get(1).
                            object.put("index", i+"");
                            adList.add(ad);
                            jsonArray.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        jsonObject.put("objects",jsonArray);
                    } catch (JSONException e) {

                    }
                    // Unity receives a payload of the form {"objects":[{...,"index":"0"},...]}.
                    String adlistjson = jsonObject.toString();

                    UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onNativeAdLoaded",adlistjson);
                    Log.d(TAG,"native load success ! "+list.size());
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

                    // Click callbacks send a single ad's JSON, which has no "index" field.
                    String adjson = processCampaignToJsonObject(ad).toString();
                    UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onNativeAdClicked",adjson);
                    Log.d(TAG,"native onAdClicked ! "+adjson);

            }

            @Override
            public void onAdClickStart(Ad ad) {

                String adjson = processCampaignToJsonObject(ad).toString();
                UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onNativeAdClickStart",adjson);
                Log.d(TAG,"native onAdClickStart ! "+adjson);
            }

            @Override
            public void onAdClickEnd(Ad ad) {
                String adjson = processCampaignToJsonObject(ad).toString();
                UnityPlayer.UnitySendMessage(BralaVoUnityPluginUtils.unityCallBackClassName,"onNativeAdClickEnd",adjson);
                Log.d(TAG,"native onAdClickEnd ! "+adjson);
            }
        });
    }
    public void fillAd(){
        Log.d(TAG,"native fillAd ! ");
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        // Posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeAds.fill();
            }
        });
    }
    public void loadAd(){
        Log.d(TAG,"native loadAd ! ");
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeAds.loadAd();
            }
        });
    }

    /**
     * A put that throws is logged and the fields after it are skipped, so the returned object may
     * be partial but is never null.
     */
    private JSONObject processCampaignToJsonObject(Ad campaign) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adId", campaign.getId());
            jsonObject.put("packageName", campaign.getPackageName());
            jsonObject.put("appName", campaign.getPackageName());
            jsonObject.put("appDesc", campaign.getBody());
            jsonObject.put("appSize", campaign.getAppSize());
            jsonObject.put("iconUrl", campaign.getIconUrl());
            jsonObject.put("imageUrl", campaign.getImageUrl());
            jsonObject.put("adCall", campaign.getCta());
            jsonObject.put("type", campaign.getNativeType());
            jsonObject.put("ratin", campaign.getRating());
            jsonObject.put("choiceIconUrl", campaign.getAdChoiceIconUrl());
            jsonObject.put("title", campaign.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * The four ints become pixel size and margins inside the activity's content frame. index is
     * parsed on the caller's thread, so a non-numeric string throws NumberFormatException before
     * anything is posted.
     */
    public void registerView(int x,int y,int width,int height,String index){
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        Log.d(TAG,"registerView...."+index+"......"+adList.size());
        final int finalAdIndex = Integer.parseInt(index);
        final int finalX = x;
        final int finalY = y;
        final int finalWidth = width;
        final int finalHeight = height;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An index outside the current list, from an older load or before any load,
                // takes the failed branch.
                if(finalAdIndex >= 0 && finalAdIndex < adList.size() && adList.get(finalAdIndex) != null){

                    // Transparent overlay placed over the Unity-drawn ad to receive clicks
                    final View subView =new View(mActivity.getApplicationContext());
                    // Example: x=100, y=200, width=300, height=150 gives a 300x150 box whose
                    // top-left corner sits 100 px from the left and 200 px from the top.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(finalWidth,finalHeight);
                    layoutParams.leftMargin = finalX;
                    layoutParams.topMargin = finalY;
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    subView.setLayoutParams(layoutParams);

                    // Alpha 00 makes the overlay fully transparent, so the Unity content under it
                    // stays visible while the overlay still takes touches.
                    subView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                    mActivity.addContentView(subView,layoutParams);

                    // Registering the same index again replaces the map entry with the new view,
                    // and the older overlay is removed.
                    View oldView = mapRegisteredView.put(finalAdIndex,subView);
                    if (oldView != null && oldView.getParent() != null) {
                        ((ViewGroup) oldView.getParent()).removeView(oldView);
                    }
                    nativeAds.registerView(adList.get(finalAdIndex),subView);
                    Log.d(TAG,"registerView....success......"+finalAdIndex);
                }else {
                    Log.d(TAG,"registerView....failed......");
                }
            }
        });

    }
    /**
     * As in registerView, the index is parsed before posting, so a bad string throws on the
     * caller's thread.
     */
    public void unRegisterView(String index){
        Log.d(TAG,"unRegisterView.........."+index);
        if (mActivity == null) {
            Log.e(TAG, " mActivity is null");
            return;
        }
        final int adIndex = Integer.parseInt(index);
        Log.d(TAG,"unRegisterView.........."+adIndex);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"unRegisterView....start......");
                // This runs before the map lookup and takes no ad or view, so the SDK unregister
                // happens even when the index has no overlay.
                nativeAds.unRegisterView();
                Log.d(TAG,"unRegisterView....start2...... nativeAds.unRegisterView()");
                Set<Integer> keys = mapRegisteredView.keySet();
                for (Iterator<Integer> iterator = keys.iterator(); iterator.hasNext();) {
                    int key = iterator.next();
                    Log.d(TAG,"mapRegisteredView....key["+key+"]......");
                }
                if(mapRegisteredView.get(adIndex) != null){
                    Log.d(TAG,"unRegisterView....1......");
                    View subView = mapRegisteredView.get(adIndex);
                    Log.d(TAG,"unRegisterView....2......");
                    // Removes the overlay from the container that addContentView put it in, then
                    // drops the map entry so a repeated call with this index takes the failed
                    // branch.
                    View parentView =(View) subView.getParent();
                    Log.d(TAG,"unRegisterView....3......");
                    ViewGroup parentGroup =(ViewGroup) parentView;
                    Log.d(TAG,"unRegisterView....41......");
                    parentGroup.removeView(mapRegisteredView.get(adIndex));
                    Log.d(TAG,"unRegisterView....success......");
                    mapRegisteredView.remove(adIndex);
                }else {
                    Log.d(TAG,"unRegisterView....failed......");
                }
            }
        });
    }

}
