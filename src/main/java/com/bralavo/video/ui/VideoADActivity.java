/*
 * Full-screen activity that plays a video ad and then replaces the player with an end card.
 * onCreate builds a player view with a bottom call-to-action overlay. It reads the ad data and
 * unit from the VideoAdManager singleton and hands them to the player, which reports back through
 * the PlayerListener methods below. Progress ticks update a shared PlayResult, and inside the
 * 80–90% window they send one impression and one server-to-server request. Completion, failure and
 * the close button show or tear down the end card, notify the unit's VideoAdListener, and send a
 * play-result stat built by reportPlayResult.
 */
package com.bralavo.video.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bralavo.api.Ad;
import com.bralavo.api.AdError;
import com.bralavo.api.AdListener;
import com.bralavo.core.model.AdData;
import com.bralavo.core.config.AdCacheManager;
import com.bralavo.core.config.CachedAd;
import com.bralavo.privacy.SdkContext;
import com.bralavo.core.util.Logger;
import com.bralavo.core.util.ResourceUtil;
import com.bralavo.core.util.StringUtils;
import com.bralavo.core.util.report.StatsReporter;
import com.bralavo.core.util.thread.BackgroundExecutor;
import com.bralavo.video.api.VideoAdListener;
import com.bralavo.video.api.VideoAdResult;
import com.bralavo.video.api.VideoConfig;
import com.bralavo.video.loader.VideoAdManager;
import com.bralavo.video.loader.VideoAdUnit;
import com.bralavo.video.load.S2SCallback;
import com.bralavo.video.load.VideoAdLoader;
import com.bralavo.video.player.PlayResult;
import com.bralavo.video.player.PlayState;
import com.bralavo.video.player.PlayerListener;
import com.bralavo.video.ui.view.PlayerView;
import com.bralavo.video.ui.view.PlayingCTAView;
import com.bralavo.video.ui.view.VideoAdView;

import java.util.List;

public class VideoADActivity extends Activity implements PlayerListener {
	private static final String TAG = "VideoADActivity";

	RelativeLayout rootLayout;// 主布局
	PlayerView playerView;// 播放器View
	PlayingCTAView ctaView;// 播放过程中的引导界面
	VideoAdView adView;// 播放结束时的广告View

	VideoAdUnit adInfo;// 广告基本信息
	String unitId;
	VideoAdListener adListener;
	AdData adData;// 广告数据
	VideoAdManager adManager;
	CachedAd cacheInfo;// 缓存的广告数据

	/**
	 * Shared by every callback: status, position and close flags written here are what
	 * reportPlayResult encodes and what onAdClose receives.
	 */
	PlayResult adResult;// 用于返回播放结果的类
	AdError adError;
	/**
	 * Set from the cached ad in onCreate; while false, onBackPressed ignores back presses as long
	 * as the player is still visible.
	 */
	boolean isCached;// 视频是否已经缓存完成
	VideoAdLoader videoPresenter;
	/**
	 * Keeps reportImpression to one call per activity instance, even though many progress ticks
	 * fall inside the 80–90% window.
	 */
	boolean impressionReported = false;
	/**
	 * Bound to the main looper, so onPlayCompleted, onPlayError, onPlayClose and closeADView run
	 * their view work on the main thread whichever thread the player calls back on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public final void handleMessage(Message message) {
			super.handleMessage(message);
		}
	};

	/**
	 * Parsed from the ad's size string; 0 means unknown, and updateLayoutForOrientation then sizes
	 * the player from the screen alone.
	 */
	int videoWidth = 0;// video width
	int videoHeight = 0;// video height
	int buttonBgColor = 0;// 按钮颜色设置
	/**
	 * Cleared by onPlayClose, closeADView and onBackPressed before the activity finishes; onPause
	 * and onPlayPause then skip the player and listener.
	 */
	boolean isActive = true;// activity是否存活
	/**
	 * Time in milliseconds of the last accepted CTA click; starting at 0 lets the first click pass
	 * the 500 ms debounce.
	 */
	long lastClickTime = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// init layout
		setContentView(ResourceUtil.getResId(this, "bralavo_video_activity_player",
				"layout"));

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// get root layout
		rootLayout = findViewById(ResourceUtil.getResId(this,
				"bralavo_video_layout", "id"));
		// add player view
		playerView = new PlayerView(this);
		// The player is added before the overlay, so in the RelativeLayout the overlay draws on
		// top of it.
		rootLayout.addView(playerView);

		// add cta view
		ctaView = new PlayingCTAView(this);
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(ctaView, params);
		ctaView.setVisibility(View.GONE);
		// Taps anywhere on the root toggle the CTA overlay; showEndCard removes this listener once
		// the end card is up.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (playerView != null) {
					if (ctaView.getVisibility() == View.VISIBLE) {
						ctaView.setVisibility(View.GONE);
					} else {
						ctaView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// With no ad unit in the manager, the activity goes straight to the set-data-source error
		// path, which builds the end card.
		adData = VideoAdManager.getInstance(getApplicationContext()).getAdData();
		// The PlayResult is created before any error path can run, so the failure handlers always
		// have somewhere to record status.
		adResult = new PlayResult();
		adManager = VideoAdManager.getInstance(getApplicationContext());
		adInfo = adManager.getAdUnit();
		if (adInfo == null) {
			onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
		} else {
			VideoConfig config = adInfo.getVideoConfig();
			String adSize = adData.getVideoSize();
			if (adSize != null) {
				try {
					// Example: "1280X720" becomes 1280 and 720; "1280x720x30" splits into three
					// parts and leaves both at 0; "1280xabc" sets width 1280 then throws, so
					// height stays 0 and the size counts as unknown.
					adSize = adSize.toLowerCase();
					String[] sizeData = adSize.split("x");
					if (sizeData.length == 2) {
						videoWidth = Integer.parseInt(sizeData[0]);
						videoHeight = Integer.parseInt(sizeData[1]);
					}
				} catch (Exception e) {
					// ignore malformed size
				}
			}
			unitId = adInfo.getUnitId();
			adListener = adInfo.getListener();
			if (playerView == null) {
				onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
			} else {
				// With no cached entry, the video counts as not cached, which blocks back presses
				// during playback.
				if (cacheInfo == null) {
					cacheInfo = AdCacheManager.getInstance(SdkContext.getInstance().getContext())
							.getCachedAd(unitId, 94);
				}
				isCached = cacheInfo != null ? cacheInfo.isVideoCached() : false;

				boolean isSilent = false;
				if (config != null) {
					// An orientation value of 2 locks the screen to sensor landscape and 1 to
					// sensor portrait; any other value leaves rotation free.
					if (config.getmOrientation() == 2) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
					if (config.getmOrientation() == 1) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					isSilent = adInfo.getVideoConfig().isSilent();
					buttonBgColor = adInfo.getVideoConfig().getButtonBgColor();
				}
				//用以监听点击事件
				videoPresenter = new VideoAdLoader(unitId, this, adData);
				// Click start unmutes the presenter and tells the end card and overlay; click end
				// mutes again. Either view can be null, depending on whether playback or the end
				// card is showing.
				videoPresenter.setAdListener(new AdListener(){
					  public void onAdfilled() {
					  }

					  public void onLoadError(AdError error) {
					  }

					  public void onAdLoaded(List<Ad> list) {
					  }

					  public void onAdClicked(Ad ad) {
					  }

					  public void onAdClickStart(Ad ad) {
					      videoPresenter.setMute(false);
					      if (adView != null){
					          adView.startClickButton();
					      }
					      if(ctaView != null){
						     ctaView.clickStart();
					      }
					  }

					  public void onAdClickEnd(Ad ad) {
					      videoPresenter.setMute(true);
					      if (adView != null){
					    	  adView.endClickButton();
					      }
						  if(ctaView != null){
						     ctaView.clickEnd();
						  }
					  }
				});
				// The player calls back into this activity; onInitCallBack then starts playback
				// with playVideo on success or takes the error path on failure.
				playerView.initVFPData(adData, adData.getVideoSize(), isCached, isSilent,
						VideoADActivity.this);
				ctaView.initData(adData, config, this);
			}

		}
		// Sizes the player for the orientation in effect now; later rotations go through
		// onConfigurationChanged.
		updateLayoutForOrientation(getResources().getConfiguration().orientation);

	}

	/**
	 * 初始化播放器
	 */
	private void initPlayerViews() {

        // Builds the same player and bottom-aligned, hidden CTA overlay as onCreate, with the same
        // tap-to-toggle listener on the root.
        playerView = new PlayerView(this);
        rootLayout.addView(playerView);

        ctaView = new PlayingCTAView(this);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(ctaView, params);
        ctaView.setVisibility(View.GONE);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (playerView != null) {
                    if (ctaView.getVisibility() == View.VISIBLE) {
                        ctaView.setVisibility(View.GONE);
                    } else {
                        ctaView.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

	/**
	 * 切换到结束视图
	 */
	private void switchToAdView() {

		// 设置成功后清理掉之前的数据
		if (playerView != null) {
			// Swaps the player and overlay for an empty VideoAdView; unlike showEndCard, it
			// neither releases the player nor calls initData on the new view.
			rootLayout.removeView(playerView);
		}
		if (ctaView != null) {
			rootLayout.removeView(ctaView);
		}
		playerView = null;
		ctaView = null;
		adView = new VideoAdView(this);
		rootLayout.addView(adView);
	}

	/**
	 * load video data
	 */
	private void loadAdData() {
		// Repeats onCreate's data setup and expects playerView and ctaView to exist already; with
		// no player, it takes the set-data-source error path.
		adData = VideoAdManager.getInstance(getApplicationContext()).getAdData();
		adResult = new PlayResult();
		adManager = VideoAdManager.getInstance(getApplicationContext());
		adInfo = adManager.getAdUnit();
		if (adInfo == null) {
			onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
		} else {
			VideoConfig config = adInfo.getVideoConfig();
			String adSize = adData.getVideoSize();
			if (adSize != null) {
				try {
					adSize = adSize.toLowerCase();
					String[] sizeData = adSize.split("x");
					if (sizeData.length == 2) {
						videoWidth = Integer.parseInt(sizeData[0]);
						videoHeight = Integer.parseInt(sizeData[1]);
					}
				} catch (Exception e) {
					// ignore malformed size
				}
			}
			unitId = adInfo.getUnitId();
			adListener = adInfo.getListener();
			if (playerView == null) {
				onPlaySetDataSourceError("MediaPlayer init error by AD info is null");
			} else {
				if (cacheInfo == null) {
					cacheInfo = AdCacheManager.getInstance(SdkContext.getInstance().getContext())
							.getCachedAd(unitId, 94);
				}
				isCached = cacheInfo != null ? cacheInfo.isVideoCached() : false;
				boolean isSilent = false;
				if (config != null) {
					if (config.getmOrientation() == 2) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
					if (config.getmOrientation() == 1) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					isSilent = adInfo.getVideoConfig().isSilent();
					buttonBgColor = adInfo.getVideoConfig().getButtonBgColor();
				}
				//用以监听点击事件
				videoPresenter = new VideoAdLoader(unitId, this, adData);
				videoPresenter.setAdListener(new AdListener(){
					  public void onAdfilled() {
					  }

					  public void onLoadError(AdError error) {
					  }

					  public void onAdLoaded(List<Ad> list) {
					  }

					  public void onAdClicked(Ad ad) {
					  }

					  public void onAdClickStart(Ad ad) {
					      videoPresenter.setMute(false);
					      if (adView != null){
					          adView.startClickButton();
					      }
					      if(ctaView != null){
						     ctaView.clickStart();
					      }
					  }

					  public void onAdClickEnd(Ad ad) {
					      videoPresenter.setMute(true);
					      if (adView != null){
					    	  adView.endClickButton();
					      }
						  if(ctaView != null){
						     ctaView.clickEnd();
						  }
					  }
				});
				playerView.initVFPData(adData, adData.getVideoSize(), isCached, isSilent,
						this);
				ctaView.initData(adData, config, this);
			}
		}
	}



	/**
	 * 显示结束卡片
	 */
	final void showEndCard() {
		// The player is released and hidden before it is detached, and the root click listener is
		// cleared so taps no longer toggle the overlay.
		if (playerView != null) {
			playerView.setVisibility(View.GONE);
			playerView.release();
		}
		if (ctaView != null) {
			ctaView.setVisibility(View.GONE);
		}
		rootLayout.setOnClickListener(null);

		// 设置成功后清理掉之前的数据
		if (playerView != null) {
			rootLayout.removeView(playerView);
		}
		if (ctaView != null) {
			rootLayout.removeView(ctaView);
		}
		// A null playerView is how onConfigurationChanged and onBackPressed tell that the end card
		// is showing.
		playerView = null;
		ctaView = null;
		adView = new VideoAdView(this);
		rootLayout.addView(adView);

		if (adView != null) {
			// Without an ad unit, the end card is still built, with an empty unit id and no
			// config.
			String unitId = "";
			VideoConfig config = null;
			if (adInfo != null) {
				config = adInfo.getVideoConfig();
				unitId = adInfo.getUnitId();
			}
			adView.initData(adData, unitId, config, this);
			adView.setVisibility(View.VISIBLE);
		}
	}

	// 判断屏幕旋转方向，调整播放布局大小
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		Logger.debug(TAG,
				"-------------onConfigurationChanged-------------------");
		updateLayoutForOrientation(configuration.orientation);

		// With the end card showing, the old VideoAdView is removed and showEndCard builds a fresh
		// one for the new configuration.
		if (playerView == null) {
			if (adView != null) {
				rootLayout.removeView(adView);
			}
			showEndCard();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (playerView != null) {
			// Skipped after a close path has cleared isActive, since by then the player has been
			// released.
			if (isActive) {
				Logger.debug(TAG,
						"-------------onPause-------------------");
				playerView.onPause();
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes only a video that has started and not finished; at first launch the position is
		// 0, so starting is left to onInitCallBack.
		if (playerView != null && playerView.getVisibility() == View.VISIBLE
				&& playerView.getCurPosition() > 0 && !playerView.isComplete()) {
			playerView.onResume();
		}

	}

	private void updateLayoutForOrientation(int orientation) {
		Logger.debug(TAG, "xSize---" + videoWidth + "------ySize-------" + videoHeight);
		if (playerView != null) {
			try {
				// Landscape fits the video inside the screen, keeping its aspect ratio, and
				// centres it.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
					int width_curr = getResources().getDisplayMetrics().widthPixels;
					int height_curr = getResources().getDisplayMetrics().heightPixels;

					double widthToHeight = (double) (width_curr) / (double) (height_curr);
					if (videoWidth > 0 && videoHeight > 0) {
						double xyRatio = (double) (videoWidth) / (double) (videoHeight);

						// Example on a 1920x1080 screen (ratio 1.78): a 640x480 video (1.33) is
						// narrower, so width becomes 640*1080/480 = 1440 at full height 1080. A
						// 2400x1000 video (2.4) is wider, so height becomes 1000*1920/2400 = 800.
						// Equal ratios keep the full screen.
						if (xyRatio < widthToHeight) {
							width_curr = videoWidth * height_curr / videoHeight;
						} else if (xyRatio != widthToHeight) {
							height_curr = videoHeight * width_curr
									/ videoWidth;

						}
					} else {
						// Unknown video size: the player fills the whole screen.
						width_curr = getResources().getDisplayMetrics().widthPixels;
						height_curr = getResources().getDisplayMetrics().heightPixels;
					}
					Logger.debug(TAG, "width_curr---" + width_curr + "------width_curr-------" + height_curr);

					params.width = width_curr;
					params.height = height_curr;
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					playerView.setLayoutParams(params);
				} else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Portrait uses a 16:9 band across the full width: a 1080-pixel-wide screen
					// gives 1080*9/16 = 607 (integer division).
					params.height = metrics.widthPixels * 9 / 16;
					// A video taller than it is wide, such as 720x1280, fills the height instead
					// of the 16:9 band.
					if (videoWidth > 0 && videoHeight > 0
							&& videoWidth < videoHeight) {
						params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
					}
					params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					Logger.debug(TAG,
							"width_curr 22---" + params.width
									+ "------width_curr-------" + params.height);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					playerView.setLayoutParams(params);
				}
			} catch (Exception e) {
				// ignore layout errors
			}
		}
	}

	public boolean isLandScape() {
		// Starts as true, so undefined or square orientations and any lookup failure count as
		// landscape.
		boolean isLandScape = true;
		try {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isLandScape = true;
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				isLandScape = false;
			}
		} catch (Exception e) {
			// fall back to landscape
		}
		return isLandScape;
	}

	/**
	 * 播放开始
	 */
	@Override
	public void onPlayStarted(int duration) {
		Logger.debug(TAG, "-------------onPlayStarted-------------------");
		if (adResult != null) {
			adResult.autoPlay = true;
			adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYING;
		}
		if (adListener != null) {
			adListener.onAdVideoStart();
		}
		// Posting to the main thread and then handing off to BackgroundExecutor keeps
		// reportPlayStart off the main thread.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				BackgroundExecutor.getInstance().execute(new Runnable() {
					@Override
					public final void run() {
						if (videoPresenter != null) {
							videoPresenter.reportPlayStart();
						}
					}
				});
			}
		});
	}

	/**
	 * 播放完成
	 */
	@Override
	public void onPlayCompleted() {
		Logger.debug(TAG, "-------------onPlayCompleted-------------------");
		// PLAYED is set at once, so the reportPlayResult run later on the main thread sends type 1
		// unless the user has closed.
		if (adResult != null) {
			adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYED;
		}
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// The end card is built before the listener hears of completion, and the stat goes
				// out last.
				showEndCard();
				if (adListener != null) {
					adListener.onAdVideoComplete();
				}
				reportPlayResult();
			}
		});
	}

	/**
	 * 播放错误
	 */
	@Override
	public void onPlayError(String errorMessage) {
		try {
			// Removes the cached entry for this ad and unit; with adInfo null, the call throws and
			// is caught.
			VideoAdManager.getInstance(getApplicationContext()).removeCache(adData, adInfo.getUnitId());
		} catch (Exception e) {
			// ad info may be missing
		}
		Logger.debug(TAG, "-------------onPlayError-------------------" + errorMessage);
		if (adResult != null) {
			// FILE_ERROR makes reportPlayResult send type 2 with msg2=2.
			adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_ERROR;
			adResult.message = errorMessage;
			adResult.autoPlay = false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				showEndCard();
				// A plain thread keeps this presenter call off the main thread that the runnable
				// runs on.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (videoPresenter != null) {
							videoPresenter.reportPlayStart();
						}

					}

				}).start();
				if (adListener != null) {
					adError = new AdError();
					// Both failure paths send the listener code 304 with the message stored in
					// adResult.
					adError.setCode(304);
					adError.setMessage(adResult.message);
					adListener.onAdError(adError);
				}
                if (adInfo != null && adData != null) {
                    adInfo.setPackageName(adData.getPackageName());
                }
				// Runs after the unit's package name is set, because reportPlayResult reads it.
				reportPlayResult();
			}
		});
	}

	/**
	 * 播放过程报告
	 */
	@Override
	public void onPlayProgress(int position, int duration) {
		Logger.debug(TAG, "-------------onPlayProgress-------------------" + position + ":" + duration);
		if (adResult != null) {
			// Each tick records the position, which reportPlayResult sends as msg3, and resets the
			// status to PLAYING.
			adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYING;
			adResult.currentPosition = position;
		}

		// Fires only while position is at least 80% and below 90% of duration. For example, with
		// duration 30000 this is from 24000 up to but not including 27000. Reaching this window
		// marks the result PLAYED, and a later progress tick sets it back to PLAYING.
		if (position >= 0.8 * duration && position < 0.9 * duration) {
			Logger.debug(TAG, "-------------onPlayProgress----:");
			if (adResult != null) {
				adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYED;
			}
			if (videoPresenter != null) {
				if (!impressionReported) {
					impressionReported = true;
					// The impression is sent on the first tick inside the window and never again
					// for this instance.
					videoPresenter.reportImpression();
				}
			}

			// s2s
			if (adManager != null && adInfo != null
					&& adInfo.getPackageName() != null
					&& adResult.playState == PlayState.STATE_UNPLAY
					&& videoPresenter != null && adResult != null) {
				// Marking the state PLAYING before the request makes later ticks in the window
				// fail the STATE_UNPLAY check, so only one S2S request is sent. The callbacks then
				// set PLAYED or FAILED, never UNPLAY.
				adResult.playState = PlayState.STATE_PLAYING;
				videoPresenter.requestS2S(adInfo.getUnitId(), adInfo.getPackageName(),
						new S2SCallback() {
							@Override
							public void success() {
								if (adResult != null) {
									adResult.playState = PlayState.STATE_PLAYED;
								}
								if (adListener != null) {
									Logger.debug(TAG,
											"---onADS2SCallback---success");
									// The listener learns the S2S outcome as true here and false
									// in failed, with the failure reason kept in adResult.
									adListener.onADS2SCallback(true);
								}
							}

							@Override
							public void failed(String reason) {
								if (adResult != null) {
									adResult.playState = PlayState.STATE_FAILED;
									adResult.message = reason;
								}
								if (adListener != null) {
									Logger.debug(TAG,
											"---onADS2SCallback---failed---"
													+ reason);
									adListener.onADS2SCallback(false);
								}
							}
						});

			}
		}
	}

	/**
	 * 开始缓冲
	 */
	@Override
	public void onBufferingStart(String errorMessage) {
		// Buffering events are only logged; the result and the views are left alone.
		Logger.debug(TAG, "-------------OnBufferingStart-------------------" + errorMessage);
	}

	/**
	 * 缓冲结束
	 */
	@Override
	public void onBufferingEnd() {
		Logger.debug(TAG, "-------------OnBufferingEnd-------------------");
	}

	/**
	 * 初始化播放器失败
	 */
	@Override
	public void onPlaySetDataSourceError(String errorMessage) {
		try {
			// Removes the cached entry just as onPlayError does; the try also covers onCreate's
			// path where adInfo is null.
			VideoAdManager.getInstance(getApplicationContext()).removeCache(adData, adInfo.getUnitId());
		} catch (Exception e) {
			// ad info may be missing
		}
		if (adResult != null) {
			adResult.autoPlay = false;
			adResult.message = errorMessage;
			// FILE_NOT_EXSITS makes reportPlayResult send type 2 with msg2=1.
			adResult.playStatus = VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS;
		}
		// Only the listener call is posted; when called on the main thread, the end card and stat
		// below finish before the listener hears of the error.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (adListener != null) {
					adError = new AdError();
					adError.setCode(304);
					adError.setMessage(adResult.message);
					adListener.onAdError(adError);
				}

			}

		});
        if (adInfo != null && adData != null) {
            adInfo.setPackageName(adData.getPackageName());
        }
		showEndCard();
		// Returns at once when adInfo is null, so onCreate's missing-unit path sends no stat.
		reportPlayResult();
	}

	/**
	 * 重放
	 */
	@Override
	public void onPlayRestart(int position, int duration) {
		Logger.debug(TAG,
				"-------------onPalyRestart-------------------" + position + ":" + duration);
	}

	/**
	 * 播放中暂停
	 */
	@Override
	public void onPlayPause(int position) {
		if (adListener != null) {
			// Once a close path has cleared isActive, pauses caused by teardown are not passed to
			// the listener.
			if (isActive) {
				Logger.debug(TAG,
						"-------------onPalyPause-------------------");
				adListener.onVideoPause();
			}
		}
	}

	/**
	 * 用户点击播放
	 */
	@Override
	public void onPlayResume(int position) {
		Logger.debug(TAG,
				"-------------onPalyResume-------------------");
		if (adListener != null) {
			adListener.onVideoResume();
		}
	}

	/**
	 * 修改声音状态
	 */
	@Override
	public void onSoundStat(boolean isRestored) {
		Logger.debug(TAG, "-------------onSoundStat-------------------" + isRestored);
	}

	//// CTA view
	/**
	 * 关闭按钮点击
	 */
	@Override
	public void onPlayClose() {
		Logger.debug(TAG,
				"-------------onPlayClose-------------------");
		handler.post(new Runnable() {
			@Override
			public final void run() {
				if (adResult != null) {
					// isClosedByUser outranks any play status in reportPlayResult, so this path
					// reports type 3.
					adResult.isClosedByUser = true;
					adResult.message = "closed by user";
				}
				if (playerView != null) {
					playerView.release();
					playerView.setVisibility(View.GONE);
				}
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
				if (adListener != null) {
					adListener.onAdClose(adResult);
				}
				// Cleared before finish(), so the onPause that finishing triggers skips the
				// released player.
				isActive = false;
				finish();
				// finish() only schedules teardown, so the fields read by reportPlayResult are
				// still set here.
				reportPlayResult();
			}
		});
	}

	// CTAView
	/**
	 * 点后button事件
	 */
	@Override
	public void onAdClicked() {
		long clickTime = System.currentTimeMillis();
		// Example: clicks at 1000 and 1300 ms are 300 ms apart, so the second is dropped; a third
		// at 1600 is 600 ms after the last accepted click and passes.
		if ((clickTime - lastClickTime) >= 500) {
			Logger.debug(TAG, "-------------onAdClicked-------------------");
			lastClickTime = clickTime;
			if (adResult != null) {
				adResult.isSkipped = true;
				// These values travel in the PlayResult handed to onAdClose.
				adResult.duration = lastClickTime;
			}
			if (videoPresenter != null) {
			    videoPresenter.startDownload();
			}
			if (adListener != null) {
				adListener.onAdClicked();
			}
		}
	}

	//// end view
	@Override
	public void closeADView() {
		Logger.debug(TAG, "-------------closeADView-------------------");

		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Same teardown as onPlayClose, but the result is not marked as closed by the user
				// and no play-result stat is sent.
				if (playerView != null) {
					playerView.release();
					playerView.setVisibility(View.GONE);
				}
				if (adView != null) {
				    adView.setVisibility(View.GONE);
                }
				if (adListener != null) {
					adListener.onAdClose(adResult);
				}
				isActive = false;
				finish();
			}
		});
	}

	@Override
	public void onInitCallBack(boolean success) {
		// This is where playback actually begins; failure reuses the set-data-source error path,
		// which shows the end card.
		if (success) {
			if (playerView != null) {
				playerView.playVideo();
			}
		} else {
			onPlaySetDataSourceError("MediaPlayer init error");
		}
	}

	@Override
	public void onBackPressed() {
		Logger.debug(TAG,
				"-------------closeADView_back-------------------");
		// While the video is not cached and the player is visible, back is swallowed and the
		// activity stays open.
		if (!isCached
				&& (playerView != null && playerView.getVisibility() == View.VISIBLE)) {
			return;
		}
		if (adListener != null) {
			adListener.onAdClose(adResult);
		}
		// The player is released only if it is still attached; after showEndCard it is null and
		// only the listener and finish run.
		if (playerView != null) {
			playerView.release();
			playerView.setVisibility(View.GONE);
		    if (videoPresenter != null) {
                videoPresenter.setMute(true);
            }
			if (adView != null) {
			    adView.endClickButton();
			}
		}
		isActive = false;
		// The superclass call finishes the activity after the listener and player have been
		// handled.
		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the presenter is released here; the player is released by the close paths and by
		// showEndCard.
		if (videoPresenter != null) {
			videoPresenter.release();
		}
	}

	/**
	 * 播放结束后上报
	 */
	final void reportPlayResult() {
		// 1004707 视频播放结果
		if (adResult == null || adInfo == null) {
			// With no result or no unit there is nothing to report.
			return;
		}
		// msg1 carries the encoded S2S params, or the ad's package name after a failed play.
		String msg1 = StringUtils.encode(adInfo.getPackageName());
		String position = adResult.currentPosition + "";

		StringBuffer sb = new StringBuffer();
		// type is 3 when closed by the user, 1 when PLAYED, otherwise 2 with msg2: 1 when the file
		// is missing, 2 on a file error, 3 for any other status.
		String type = "2";
		if (adResult.isClosedByUser) {
			type = "3";
		} else if (adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYED) {
			type = "1";
		} else {
			String msg2 = "3";
			if (adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_NOT_EXSITS) {
				msg2 = "1";
			} else if (adResult.playStatus == VideoAdResult.PLAYSTATUS.PLAYFAILED_FILE_ERROR) {
				msg2 = "2";
			}
			sb.append("&msg2=" + msg2);
		}
		// Example: a close at 12000 ms gives "type=3&msg1=...&msg3=12000"; a missing file at
		// position 0 gives "&msg2=1&type=2&msg1=...&msg3=0".
		if (sb.length() > 0) {
			sb.append("&");
		}
		sb.append("type=" + type + "&msg1=" + msg1 + "&msg3=" + position);
		Logger.debug(TAG, "even：" + "1004707" + sb.toString());
		StatsReporter.report(1004707, sb.toString());
	}

}
