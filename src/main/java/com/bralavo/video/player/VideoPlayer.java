/*
 * Plays one video from a URL through an Android MediaPlayer and keeps a loading view, a countdown
 * text, an optional close button and a sound toggle in step with playback. Every event goes to a
 * PlayerListener on the main thread. The usual order is: init builds the player and binds the
 * views; setDisplay attaches a surface; play stores the URL and calls prepare, which starts an
 * async prepare. onPrepared then seeks to the saved position, and the seek-complete callback
 * starts playback, sets hasPrepare and starts a repeating progress timer. The flags hasPrepare and
 * isBuffering are shared between MediaPlayer callbacks, caller threads and Timer threads. The mute
 * choice is saved in shared preferences as 0 or 1 and read back by the next init.
 */
package com.bralavo.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavo.privacy.AdConstants;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.core.util.SharedPrefs;
import com.bralavo.core.util.thread.BackgroundExecutor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance handles all five MediaPlayer callbacks for whichever player it currently owns,
 * because init registers this instance for each of them on the new player.
 */
public final class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    public static final String TAG = "VideoFeedsPlayer";

    /**
     * Period of the progress timer in milliseconds; the first run has zero delay, so one tick
     * fires as soon as playback starts.
     */
    public static final int PROGRESS_INTERVAL_MS = 1000;

    /**
     * Replaced by each init and set to null by release; most methods check it for null, so calls
     * before init or after release do nothing.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set by play and read by prepare for setDataSource; calling prepare before any play passes
     * null and ends in the data-source error path.
     */
    private String mPlayUrl;
    Context context;
    PlayerListener listener;
    /**
     * Set to true in onCompletion and exposed through isCompleted.
     */
    boolean completed = false;
    /**
     * Flag kept in step with start, pause and stop calls; the public isPlaying() method asks the
     * player instead of reading this field.
     */
    boolean isPlaying = false;
    /**
     * Becomes true only in the seek-complete callback after onPrepared; prepare, stop and onError
     * clear it. pause, stop, start and seekAndStart do nothing while it is false.
     */
    boolean hasPrepare = false;
    /**
     * Set and cleared by onInfo buffering events and read on the buffering timer's thread.
     */
    boolean isBuffering = false;
    /**
     * Seek target in milliseconds used by onPrepared; play overwrites it only with a positive
     * position, and onCompletion resets it to 0.
     */
    int currentPosition;
    /**
     * Only setMaxBufferTime turns this on, and nothing shown turns it off again.
     */
    private boolean mIsNeedBufferingTimeout = false;  //是否需要缓冲超时功能
    /**
     * When false, onPrepared skips the seek and start, so the player stays prepared but hasPrepare
     * stays false; play resets it to true.
     */
    private boolean resumeOnPrepare = true;
    /**
     * Seconds; startBufferingTimeout multiplies by 1000 for the Timer delay, so the default gives
     * 5000 ms.
     */
    private int mMaxBufferTime = 5;  //默认5s
    /**
     * Held for the whole body of init and of play.
     */
    private Object lock = new Object();

    View loadingView;
    TextView countdownView;
    ImageView adCloseView;
    ImageView soundButton;
    /**
     * Decides whether showPlayingUi and showPlayStatView reveal the close view; the hide paths
     * hide it either way.
     */
    boolean closeVisible;
    /**
     * Changed only by mute and restoreVolume, and only when a player exists.
     */
    boolean muted;


    /**
     * One-shot timer, replaced by each startBufferingTimeout call.
     */
    private Timer bufferingTimer;
    Timer progressTimer;
    private boolean unusedFlag;
    /**
     * Bound to the main looper, so each post below runs its view change or listener call on the UI
     * thread, whichever thread (caller, MediaPlayer callback or Timer) posted it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * Updates only the field; the close view changes on the next showPlayingUi or
     * showPlayStatView.
     */
    private void setCloseVisible(boolean closeVisible) {
        this.closeVisible = closeVisible;
    }


    /**
     * Returns true once the player exists, the views are bound and the callbacks are registered.
     * It returns false when loadingView is null or any Throwable is thrown; both cases also post
     * onPlayError.
     */
    public boolean init(Context context, View loadingView, TextView countdownView, ImageView adCloseView, ImageView soundButton, boolean closeVisible, boolean muted, PlayerListener listener) {
        boolean result = false;
        // Keeps the application context for the later background preference write.
        this.context = context.getApplicationContext();
        int videoSound = SharedPrefs.getInt(this.context, AdConstants.PREFS_FILE, "video_sound_type", -1);
        try {
            // A stored preference overrides the muted argument: stored 0 mutes, any other stored
            // value unmutes, and -1 (no value) keeps the argument. For example, init(...,
            // muted=false, ...) with stored 0 starts muted.
            if (videoSound != -1) {
                if (videoSound == 0) {
                    muted = true;
                } else {
                    muted = false;
                }
            }
            synchronized (lock) {
                // An earlier player is released before the new one replaces it, so calling init
                // again frees the old native player.
                if (mediaPlayer == null) {
                    this.mediaPlayer = new MediaPlayer();
                    mediaPlayer.reset();
                } else {
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.reset();
                }
                this.listener = listener;
                // This returns after the new player is created but before any callbacks are
                // registered on it.
                if (loadingView == null) {
                    Logger.i(TAG, "loadingView为空");
                    postPlayError("MediaPlayer init error");
                    return false;
                }

                this.loadingView = loadingView;
                this.countdownView = countdownView;
                this.adCloseView = adCloseView;
                this.soundButton = soundButton;

                // mute and restoreVolume act only on an existing player, which is why they come
                // after creation; each also posts onSoundStat to the listener just set.
                this.muted = muted;
                if (this.muted) {
                    mute();
                } else {
                    Logger.d(TAG, "streamVolumeLeft--1.0");
                    restoreVolume();
                }

                // sound button.
                updateSoundIcon();
                this.soundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i(TAG, "mpAdsoundclose....." + VideoPlayer.this.muted);

                        // Flips the volume from the current muted value; the write below then
                        // saves the new state off the main thread as 0 for muted and 1 for sound
                        // on.
                        toggleMute();

                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (VideoPlayer.this) {
                                    // muted is read when the background task runs, so it stores
                                    // the state at that moment.
                                    SharedPrefs.putInt(VideoPlayer.this.context, AdConstants.PREFS_FILE, "video_sound_type", VideoPlayer.this.muted ? 0 : 1);
                                }
                            }
                        });
                    }
                });

                // close button.
                if (this.adCloseView != null) {
                    this.adCloseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.i(TAG, "mpAdclose.....");
                            notifyPlayClose();
                        }
                    });
                    // A visible close view is left as it is here; showPlayingUi reveals it later
                    // only when closeVisible is true.
                    if (!closeVisible) {
                        this.adCloseView.setVisibility(View.GONE);
                    }
                }
                this.closeVisible = closeVisible;

                // The callbacks must be registered before play calls prepareAsync, otherwise
                // onPrepared never runs and playback never starts.
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                result = true;
            }
        } catch (Throwable e) {
            result = false;
            e.printStackTrace();
            postPlayError(e.toString());
        }

        return result;
    }


    private int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Attaches the surface to the current player; before init or after release it does nothing,
     * and any error is only printed.
     */
    public void setDisplay(SurfaceHolder surfaceHolder) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the volume to the requested state, then refreshes the icon from the resulting muted
     * value.
     */
    private void applyMuteState(boolean mute) {
        if (mute) {
            mute();
        } else {
            Logger.d(TAG, "streamVolumeLeft--1.0");
            restoreVolume();
        }
        updateSoundIcon();
    }

    /**
     * The icon update is posted after the volume change, and it reads muted when it runs, so it
     * shows the new state.
     */
    private void toggleMute() {
        if (muted) {
            restoreVolume();
        } else {
            mute();
        }

        updateSoundIcon();
    }


    /**
     * Starts loading a URL, resuming from position if that is positive. Playback begins later, in
     * onPrepared and its seek-complete callback, not in this call. Any exception releases the
     * player, so init is needed before playing again.
     */
    public void play(String playUrl, int position) {

        try {
            synchronized (lock) {
                Logger.e(TAG, "进来播放 currentionPosition:" + currentPosition);
                // A zero or negative position keeps the stored one: after onCompletion this is 0,
                // so play(url, 0) restarts from the beginning, while after a stop it resumes at
                // whatever currentPosition holds.
                if (position > 0) {
                    currentPosition = position;
                }
                // An empty or null URL reports an error and leaves the player and flags untouched.
                if (TextUtils.isEmpty(playUrl)) {
                    postPlayError("Play url is null");
                    return;
                }
                mPlayUrl = playUrl;
                // Resetting both flags before prepare makes the coming onPrepared seek and start
                // rather than skip.
                hasPrepare = false;
                resumeOnPrepare = true;

                showLoading();
                prepare();

                if (mediaPlayer != null && hasPrepare) {
                    final int startPosition = currentPosition;
                    // Whole seconds by integer division: a duration of 30500 ms gives 30.
                    final int durationSeconds = mediaPlayer.getDuration() / 1000; // 总时长
                    try {
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onPlayRestart(startPosition, durationSeconds);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {

                    }
                }

                Logger.i(TAG, "mPlayUrl:" + mPlayUrl);
            }
        } catch (Exception e) {
            // After release the field is null, so later play calls reach prepare with no player
            // and do nothing until init runs again.
            release();
            showPlayingUi();
            postPlayError("Mediaplayer cannot play");
        }
    }


    /**
     * A cancelled Timer cannot be scheduled again, so the old one is cancelled and a new one is
     * built; this keeps a single progress timer running after repeated starts.
     */
    private void startProgressTimer() {
        try {
            cancelProgressTimer();
            progressTimer = new Timer();
            progressTimer.schedule(new ProgressTimerTask(this), 0, PROGRESS_INTERVAL_MS);
        } catch (Exception e) {

        }
    }

    /**
     * Cancelling stops future runs; the reference stays, and cancelling again is harmless.
     */
    void cancelProgressTimer() {
        try {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
        } catch (Exception e) {

        }
    }

    private void cancelBufferingTimer() {
        try {
            if (bufferingTimer != null) {
                bufferingTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one check after mMaxBufferTime seconds. If playback is still not prepared or is
     * still buffering at that point, it posts onBufferingStart with the given message. It does
     * nothing unless setMaxBufferTime has been called. A new call cancels the previous pending
     * check.
     */
    private void startBufferingTimeout(final String message) {
        if (!mIsNeedBufferingTimeout) {
            Logger.e(TAG, "不需要缓冲超时功能");
        } else {
            cancelBufferingTimer();
            bufferingTimer = new Timer();
            bufferingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // 准备的时候,为false,播放中因为bufering为true,所以第一次都会进缓冲
                        if (!hasPrepare || isBuffering) {
                            Logger.e(TAG, "缓冲超时");
                            postBufferingStart(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, mMaxBufferTime * 1000);
        }
    }

    /**
     * A zero or negative value keeps the previous time but still enables the timeout:
     * setMaxBufferTime(0) enables it with 5 seconds.
     */
    public void setMaxBufferTime(int bufferTime) {
        if (bufferTime > 0) {
            mMaxBufferTime = bufferTime;
        }
        mIsNeedBufferingTimeout = true;
        Logger.i(TAG, "mIsNeedBufferingTimeout:" + mIsNeedBufferingTimeout + "  mMaxBufferTime:" + mMaxBufferTime);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            this.completed = true;
            this.isPlaying = false;

            this.currentPosition = 0;
            showPlayingUi();
            try {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPlayCompleted();
                            }
                        }
                    });
                }
            } catch (Exception e) {

            }
            Logger.i(TAG, "======onCompletion");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        try {
            Logger.i(TAG, "进来了 onprepar listener");
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Logger.i(TAG, "onprepare 正在播放");
            } else {

                Logger.i(TAG, "onPrepared:" + this.hasPrepare);

                if (resumeOnPrepare) {
                    // Even a seek to 0 ends in onSeekComplete, so a fresh start and a resume both
                    // go through the same start path below.
                    this.mediaPlayer.seekTo(currentPosition);
                    this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            try {
                                showPlayingUi();
                                // This is the only place hasPrepare becomes true, so start, pause,
                                // stop and seekAndStart wait for this point.
                                hasPrepare = true;
                                if (VideoPlayer.this.mediaPlayer != null) {
                                    VideoPlayer.this.mediaPlayer.start();
                                    isPlaying = true;
                                    // onPlayStarted is posted only when the position reads 0 right
                                    // after start: a fresh play reports it, while a resume from
                                    // 12000 ms does not.
                                    if (VideoPlayer.this.mediaPlayer.getCurrentPosition() == 0) {
                                        postPlayStarted(VideoPlayer.this.mediaPlayer.getDuration());
                                        Logger.i(TAG, "onPlayStarted()");
                                    }
                                }
                                // Ends the listener's loading state and starts progress ticks once
                                // playback is running.
                                postBufferingEnd();
                                startProgressTimer();
                                Logger.i(TAG, "onprepare mCurrentPosition:" + currentPosition + " onprepare 开始播放 mHasPrepare：" + hasPrepare);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    Logger.i(TAG, "此时在后台 不做处理");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts only the visibility change; the controls stay as they are.
     */
    public void showLoading() {

        Logger.i(TAG, "showLoading.................");
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the countdown and sound controls, and the close view when closeVisible is true,
     * without touching the loading view.
     */
    private void showPlayStatView() {

        Logger.i(TAG, "showPlayStatView.................");
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // display.
                        if (countdownView != null) {
                            countdownView.setVisibility(View.VISIBLE);
                        }
                        if (closeVisible && adCloseView != null) {
                            adCloseView.setVisibility(View.VISIBLE);
                        }
                        if (soundButton != null) {
                            soundButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The values are captured when called and shown later on the main thread; callers pass them in
     * the same unit.
     */
    void updateCountdown(final int position, final int duration) {

        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (countdownView != null) {
                            // Shows duration minus position, both as passed by the caller: 30 and 12
                            // show "18".
                            countdownView.setText("" + (duration - position));
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Hides all three controls, whatever closeVisible says.
     */
    private void hidePlayStatView() {

        Logger.i(TAG, "hidePlayStatView.................");
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (countdownView != null) {
                            countdownView.setVisibility(View.GONE);
                        }
                        if (adCloseView != null) {
                            adCloseView.setVisibility(View.GONE);
                        }
                        if (soundButton != null) {
                            soundButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads muted when the posted task runs, not when posted, so several quick toggles end with
     * the icon for the final state. Each icon is looked up by name in the mipmap resources.
     */
    final void updateSoundIcon() {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (soundButton != null) {
                            if (isMuted()) {
                                soundButton.setImageResource(ResourceUtil.getResourceId(soundButton.getContext(), "bralavo_video_soundclose_close", "mipmap"));
                            } else {
                                soundButton.setImageResource(ResourceUtil.getResourceId(soundButton.getContext(), "bralavo_video_soundclose_open", "mipmap"));
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the loading view and shows the controls. Error, completion, pause, stop and release
     * paths all call it, so the spinner does not stay up after a failure.
     */
    final void showPlayingUi() {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // loading.
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        // display.
                        if (countdownView != null) {
                            countdownView.setVisibility(View.VISIBLE);
                        }
                        if (closeVisible && adCloseView != null) {
                            adCloseView.setVisibility(View.VISIBLE);
                        }
                        if (soundButton != null) {
                            soundButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only notifies the listener; playback is not paused or released here.
     */
    private void notifyPlayClose() {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayClose();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each post helper below follows the same pattern. The listener is checked for null when the
     * task runs on the main thread, and any exception from posting is swallowed.
     */
    final void postBufferingEnd() {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onBufferingEnd();
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private void postCompletion() {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayCompleted();
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * The log line runs on the caller's thread; only the listener call is moved to the main
     * thread.
     */
    void postProgress(final int position, final int duration) {
        Logger.d(TAG, "postOnPlayProgressOnMainThread---" + position + ":" + duration);
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayProgress(position, duration);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }



    /**
     * The message says which phase timed out: preparing or buffering during play.
     */
    private void postBufferingStart(final String message) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onBufferingStart(message);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private void postPlayError(final String message) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayError(message);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts onPlaySetDataSourceError with the given message.
     */
    private void postSetDataSourceError(final String message) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlaySetDataSourceError(message);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }


    private void postPause(final int position) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayPause(position);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }


    private void postRestart(final int position, final int duration) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayRestart(position, duration);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Receives the duration in milliseconds as the player reports it.
     */
    private void postPlayStarted(final int duration) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPlayStarted(duration);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts false after mute and true after restoreVolume.
     */
    private void postSoundStat(final boolean isRestored) {
        try {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSoundStat(isRestored);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    public void onHostPause() {
        pause();
    }

    /**
     * Does nothing unless the player is prepared and actually playing; the position is not saved
     * into currentPosition here.
     */
    public void pause() {
        try {
            if (hasPrepare && mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                Logger.i(TAG, "pause isPalying:" + this.mediaPlayer.isPlaying() + " mIsPlaying:" + this.isPlaying);
                showPlayingUi();
                this.mediaPlayer.pause();
                this.isPlaying = false;
            }
        } catch (Exception e) {

        }
    }


    /**
     * Clears hasPrepare, so a later start or seekAndStart returns early until play or prepare runs
     * again.
     */
    public void stop() {
        try {
            if (hasPrepare && mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                showPlayingUi();
                this.mediaPlayer.stop();
                this.hasPrepare = false;
                this.isPlaying = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Resumes a prepared, paused player at its current spot; before the first seek-complete
     * callback it only logs and returns.
     */
    public void start() {

        try {
            if (!hasPrepare) {  //在onPrepare里修改为true
                Logger.i(TAG, "!mHasPrepare");
                return;
            }
            if (mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
                showPlayingUi();
                this.mediaPlayer.start();
                this.isPlaying = true;
                Logger.i(TAG, "start");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when the player is prepared and paused. A positive position seeks first and starts
     * on seek completion; zero or less starts at the current spot. Setting a new seek-complete
     * listener replaces the one from onPrepared, so later seeks no longer run that startup logic.
     */
    public void seekAndStart(final int position) {
        try {
            if (this.hasPrepare && mediaPlayer != null && !this.mediaPlayer.isPlaying()) {

                if (position > 0) {
                    mediaPlayer.seekTo(position);
                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            mediaPlayer.start();
                            isPlaying = true;
                            Logger.i(TAG, "==================start 指定进度 curposition:" + position);
                        }
                    });
                } else {
                    mediaPlayer.start();
                    isPlaying = true;

                    Logger.i(TAG, "=========start 指定进度");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * reset puts the player back in its idle state, which setDataSource requires. A failure here,
     * such as a bad URL, goes to onPlaySetDataSourceError rather than onPlayError.
     */
    public void prepare() {
        try {

            Logger.i(TAG, "setDataSource");
            if (mediaPlayer != null) {
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(this.mPlayUrl);
                this.hasPrepare = false;
                this.mediaPlayer.prepareAsync();
                // The timeout is started with the async prepare, so it fires if hasPrepare is
                // still false after the delay.
                startBufferingTimeout("Mediaplayer prepare timeout");
            }
        } catch (Exception e) {
            showPlayingUi();
            try {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPlaySetDataSourceError("Illegal video address");
                            }
                        }
                    });
                }
            } catch (Exception ex) {

            }
        }
    }

    private void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The timers are cancelled first so their tasks stop before the player goes away; stop runs
     * only if the player is playing, then reset and release free it. Nulling the field turns later
     * calls into no-ops, and every Throwable is swallowed.
     */
    public void release() {
        try {
            Logger.i(TAG, "release");
            cancelProgressTimer();
            cancelBufferingTimer();
            if (mediaPlayer != null) {
                stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                this.isPlaying = false;
            }
            this.showPlayingUi();
        } catch (Throwable e) {

        }
    }

    /**
     * Sets both channels to 0; with no player it does nothing and leaves muted unchanged.
     */
    public void mute() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0f, 0f);
                muted = true;

                postSoundStat(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unmute() {
        restoreVolume();
    }

    /**
     * Sets both channels back to full volume 1.0 and posts onSoundStat(true); with no player it
     * does nothing.
     */
    final void restoreVolume() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(1f, 1f);
                muted = false;

                postSoundStat(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the stored seek target, not the player's live position.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Asks the player directly, so this can differ from the isPlaying field; it returns false when
     * there is no player or the query throws.
     */
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            Logger.e(TAG, "onError what:" + what + " extra:" + extra);
            // -38 是无效操作的错误码，忽略
            if (what != -38) {
                this.hasPrepare = false;
                postPlayError("Unknow error");
            }
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            Logger.e(TAG, "onInfo what:" + what);
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Logger.e(TAG, "BUFFERING_START:" + what);
                    // The flag and the new timeout work together: if buffering still has not ended
                    // when the timer fires, onBufferingStart is posted.
                    this.isBuffering = true;
                    this.showLoading();
                    startBufferingTimeout("play buffering tiemout");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Logger.e(TAG, "BUFFERING_END:" + what);
                    // Once cleared, a pending timeout finds a prepared, non-buffering player and
                    // posts nothing.
                    this.isBuffering = false;
                    showPlayingUi();
                    postBufferingEnd();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
        // Returning false leaves the event unhandled.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }


    public boolean hasPrepared() {
        return this.hasPrepare;
    }

    /**
     * Affects only the next onPrepared, and play sets it back to true, so it must be called after
     * play to keep a prepared player from starting.
     */
    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        try {
            this.resumeOnPrepare = resumeOnPrepare;
        } catch (Exception e) {

        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isMuted() {
        return muted;
    }
}
