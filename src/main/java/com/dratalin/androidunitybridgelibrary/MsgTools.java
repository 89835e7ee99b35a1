/*
 * Logs a message under the shared tag and, when asked, also shows it as a long toast on Unity's
 * current activity; pirntMsg writes to standard output instead.
 */
package com.dratalin.androidunitybridgelibrary;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class MsgTools {
    private static final String TAG = "BralaVoManager";
    private Activity mActivity;
    public MsgTools(){
        mActivity = BralaVoUnityPluginUtils.getActivity();
    }

    public void showMsg(String msg, boolean showToast) {
        if(showToast)
            Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
        Log.i(TAG, msg);
    }
    public void pirntMsg(String msg){
        System.out.println(msg);
    }
}
