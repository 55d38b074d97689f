/*
 * Shows one draw-style native ad: a cover image, a name and summary shown twice (in a click strip
 * and a detail panel) and a looping video played on a TextureView once the shared VideoCache has
 * the file. setData must follow the constructor; it parses the first ad, wires the click,
 * video-toggle and cache listeners, schedules the strip and panel animations and starts the video.
 * Play and pause come from three sources: the user tapping the video, window visibility changes
 * and activity lifecycle callbacks, with the play icon's visibility marking a user pause that
 * automatic resumes respect. Clicks and video events go to the DrawNativeCallBack and are reported
 * through reportAction.
 */
package com.bh.sdk.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.activity.AppDetailActivity;
import com.bh.sdk.activity.WebActivity;
import com.bh.sdk.callBack.DrawNativeCallBack;
import com.bh.sdk.device.AlarmScheduler;
import com.bh.sdk.device.ApkInstaller;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.device.VideoPlayer;
import com.bh.sdk.model.AdData;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.model.VisibilityListener;
import com.bh.sdk.service.MainService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawNativeView extends LinearLayout {
    public String codePosition;
    public DrawNativeCallBack callBack;
    public JSONObject adObject;
    Activity activity;
    JSONArray adArray;
    VideoCache videoLoader;
    /**
     * Created in setData; the visibility and lifecycle handlers call into it, so setData has to
     * run before the view reaches a window.
     */
    VideoPlayer videoPlayer;
    /**
     * Registered in setData, then taken off and put back on the application in
     * onDetachedFromWindow and onAttachedToWindow.
     */
    Application.ActivityLifecycleCallbacks lifeCallbacks;
    //view
    ImageView background;
    TextView nameText;
    TextView summaryText;
    Button downloadButton;
    TextureView textureView;
    ImageView playIcon;
    ProgressBar progressBar;
    LinearLayout clickLayout;
    RelativeLayout detailLayout;
    TextView nameTextBottom;
    TextView summaryTextBottom;
    //data
    int adId;
    /**
     * Chooses the click branch: 0 opens clickUrl in WebActivity, 1 treats clickUrl as an APK link,
     * 2 opens clickUrl through AlarmScheduler when the package is installed and webUrl otherwise.
     */
    int adType;
    String packageName;
    String clickUrl;
    String webUrl;
    String videoUrl;

    public DrawNativeView(Activity activity) {
        super(activity);
        this.activity = activity;
        int id = ResourceUtil.getLayoutId(activity, "main_layout_draw_native");
        LayoutInflater.from(activity).inflate(id, this);

        background = findViewByName("main_img_native");
        nameText = findViewByName("main_txt_native_name");
        summaryText = findViewByName("main_txt_native_summary");
        downloadButton = findViewByName("main_btn_native_download");
        textureView = findViewByName("main_textureview_video");
        playIcon = findViewByName("main_img_ico_play");
        progressBar = findViewByName("main_img_ico_wait");
        clickLayout = findViewByName("main_layout_click");
        detailLayout = findViewByName("main_layout_detail");
        nameTextBottom = findViewByName("main_txt_name");
        summaryTextBottom = findViewByName("main_txt_summary");

    }

    public void setData(String codePosition, JSONArray adData, final DrawNativeCallBack callBack, Bitmap bitmap) {
        this.codePosition = codePosition;
        this.adArray = adData;
        this.adObject = adData.optJSONObject(0);
        this.callBack = callBack;
        this.videoPlayer = new VideoPlayer(activity);
        this.videoPlayer.config = new AdData(adObject);

        // Fields are read in order, so a missing key stops parsing there: later fields keep their
        // defaults (null or 0) and the texts after it stay unset, while the listeners below are
        // still installed.
        try {
            adId = adObject.getInt("adID");
            packageName = adObject.getString("package");
            clickUrl = adObject.getString("clickUrl");
            webUrl = adObject.getString("webUrl");
            videoUrl = adObject.getString("videoUrl");
            adType = adObject.getInt("type");
            background.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            String name = adObject.getString("name");
            //标题文本
            nameText.setText(name);
            nameTextBottom.setText(name);
            //内容文本
            String summary = adObject.getString("summary");
            summaryText.setText(summary);
            summaryTextBottom.setText(summary);
        } catch (Exception e) {
            LogUtil.error(e);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            // Playback is paused before any branch runs; the play icon stays as it was, so a later
            // visibility or lifecycle resume restarts the video unless the user had paused it.
            @Override
            public void onClick(View v) {
                //暂停视频播放
                pauseVideo();

                switch (adType) {
                    case 0:
                        openWebPage(clickUrl);
                        break;
                    // An earlier download of this APK would sit at the cache path derived from
                    // clickUrl; the checks go installed app first, then the cached file, then the
                    // detail screen.
                    case 1:
                        //app文件路径
                        String savePath = VideoCache.getCachePath(activity, clickUrl);
                        //已经下载安装apk
                        if (AlarmScheduler.isInstalled(activity, packageName)) {
                            AlarmScheduler.launchApp(activity, packageName);
                        } else if (new File(savePath).exists()) {
                            //存在apk，未安装
                            ApkInstaller.install(activity, savePath);
                        } else {
                            Intent intent = new Intent(activity, AppDetailActivity.class);
                            // The detail activity gets only the id, URL and coming type as extras;
                            // the full ad info is left in AdConfig.adInfoById under the same id.
                            AdInfo info = new AdInfo(adObject, DrawNativeView.this.codePosition, 4, 1);
                            AdConfig.adInfoById.put(adId, info);
                            intent.putExtra("adID", adId);
                            intent.putExtra("apkUrl", clickUrl);
                            intent.putExtra("comingType", 2);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                        break;
                    case 2:
                        //已安装apk
                        if (AlarmScheduler.isInstalled(activity, packageName))
                            AlarmScheduler.openUrl(activity, clickUrl);
                        else
                            openWebPage(webUrl);
                        break;
                }

                // Runs for every adType, including values outside 0 to 2 that open nothing, so the
                // click is still passed on and reported.
                if (DrawNativeView.this.callBack != null) {
                    DrawNativeView.this.callBack.onAdClick();
                }
                reportAction(2);
            }
        };
        clickLayout.setOnClickListener(clickListener);
        detailLayout.setOnClickListener(clickListener);

        //视频点击，播放&暂停
        textureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play icon doubles as the user-pause flag: visible means the user paused,
                // which resumeVideo honors by returning early.
                if (playIcon.getVisibility() == View.GONE) {
                    playIcon.setVisibility(View.VISIBLE);
                    pauseVideo();
                } else {
                    playIcon.setVisibility(View.GONE);
                    resumeVideo();
                }
            }
        });

        // The cache is shared by video URL; setting the callback here replaces another holder's
        // for later calls, but a holder waiting on a running download still hears when it ends.
        videoLoader = AdConfig.getAdCache(videoUrl);
        videoLoader.setCacheCallback(new VideoCache.CacheCallback() {
            @Override
            public void onCached(String filePath) {
                // A path whose file does not exist is treated as a failed download and reported
                // through onAdFail rather than played.
                File file = new File(filePath);
                if (file.exists()) {
                    playIcon.setVisibility(View.GONE);
                    background.setVisibility(GONE);
                    progressBar.setVisibility(View.GONE);
                    videoPlayer.play(filePath);

                    reportAction(6);
                    if (DrawNativeView.this.callBack != null)
                        DrawNativeView.this.callBack.onAdVideoStartPlay();
                    MainService.cacheAds(activity, adArray);

                } else {
                    if (DrawNativeView.this.callBack != null) {
                        DrawNativeView.this.callBack.onAdFail(ResourceUtil.getString(activity, "main_load_data_fail"));
                    }
                    reportAction(4);
                }
            }
        });
        //5s后点击消失
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //点击部分动画
                final int distance = AlarmScheduler.dp2px(activity, 60.0f);
                TranslateAnimation animation = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, -distance
                );
                animation.setFillAfter(true);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clearing first drops the held animation offset so it is not added on top
                        // of the new margin.
                        clickLayout.clearAnimation();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clickLayout.getLayoutParams();
                        params.bottomMargin = AlarmScheduler.dp2px(activity, 28.0f);
                        clickLayout.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                clickLayout.startAnimation(animation);

                //5S 后点击区域消失 并 展示详情
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Second step, 10 s after setData: message 1 hides the click strip while
                        // the detail panel slides right by the dp2px value for 320 over 1000 ms,
                        // after which its left margin is set to the value for 10.
                        handler.sendEmptyMessage(1);
                        TranslateAnimation animation1 = new TranslateAnimation(
                                TranslateAnimation.ABSOLUTE, 0,
                                TranslateAnimation.ABSOLUTE, AlarmScheduler.dp2px(activity, 320.0f),
                                TranslateAnimation.ABSOLUTE, 0,
                                TranslateAnimation.ABSOLUTE, 0
                        );
                        animation1.setFillAfter(true);
                        animation1.setDuration(1000);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                detailLayout.clearAnimation();
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailLayout.getLayoutParams();
                                params.leftMargin = AlarmScheduler.dp2px(activity, 10.0f);
                                detailLayout.setLayoutParams(params);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        detailLayout.startAnimation(animation1);
                    }
                }, 5000);
            }
        }, 5000);

        startVideo();
        lifeCallbacks = AdConfig.registerLifeListener(activity, new VisibilityListener() {
            @Override
            public void onVisible() {
                resumeVideo();
            }

            @Override
            public void onInvisible() {
                pauseVideo();
            }
        });
    }

    /**
     * Used by adType 0 with clickUrl and by adType 2 with webUrl when the package is missing; the
     * activity gets only the id and URL as extras, with the ad info left in the shared map under
     * that id.
     */
    void openWebPage(String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        AdInfo info = new AdInfo(adObject, codePosition, 4, 1);
        AdConfig.adInfoById.put(adId, info);

        intent.putExtra("adID", adId);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Also the loop point: onComplete calls startVideo again, which goes straight to download
     * because the surface is already bound, and the cache callback then plays the file again and
     * reports the start.
     */
    public void startVideo() {
        playIcon.setVisibility(View.GONE);
        textureView.setVisibility(VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Binding happens once, with volume on; the download, and with it onCached, waits for
        // onReady on that first call.
        if (!videoPlayer.surfaceReady) {
            videoPlayer.volumeOn = true;
            videoPlayer.bindSurface(textureView, new VideoPlayer.PlayerCallback() {
                @Override
                public void onReady() {
                    videoLoader.download(activity, adId);
                }

                @Override
                public void onComplete() {
                    reportAction(1);
                    if (callBack != null)
                        callBack.onAdVideoComplete();
                    startVideo();
                }

                @Override
                public void onStart() {

                }
            });
        } else {
            videoLoader.download(activity, adId);
        }
    }

    void resumeVideo() {
        if (playIcon.getVisibility() == View.VISIBLE)
            return;

        // onAdVideoStartPlay fires only when videoPlayer.resume returns true.
        if (videoPlayer.resume() && callBack != null)
            callBack.onAdVideoStartPlay();
    }

    public void pauseVideo() {
        videoPlayer.pause();
        if (callBack != null) {
            callBack.onAdVideoPaused();
        }
    }

    void reportAction(int actionType) {
        // Each action goes out with the view's position and ad id; the action codes used here are
        // 2 on click, 6 on video start, 1 on completion and 4 when the cached file is missing.
        MainSDK.getInstance().reportEvent(codePosition, 4, adId, actionType);
    }

    /**
     * Looks up the id by resource name at run time; the generic return is cast to the type of the
     * field it is assigned to, so a name pointing at another widget type fails with a
     * ClassCastException at the assignment.
     */
    private <E extends View> E findViewByName(String viewName) {
        int viewId = ResourceUtil.getViewId(activity, viewName);
        return findViewById(viewId);
    }

    // A view taken off the screen while its activity lives lets go of the activity's lifecycle,
    // and follows it again once it is put back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lifeCallbacks != null) {
            // Unregistering first keeps a repeated attach from registering the same callbacks
            // twice.
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifeCallbacks);
            activity.getApplication().registerActivityLifecycleCallbacks(lifeCallbacks);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifeCallbacks);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only VISIBLE resumes; INVISIBLE and GONE pause, and any other value does nothing.
        if (visibility == View.VISIBLE) {
            LogUtil.info("zhazha", "可见");
            resumeVideo();
        } else if (visibility == INVISIBLE || visibility == GONE) {
            LogUtil.info("zhazha", "不可见");
            pauseVideo();
        }
    }

    /**
     * Bound to the main looper so the delayed animation steps and the hide message run on the UI
     * thread; message 1 is the only one handled.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                clickLayout.setVisibility(GONE);
            }
        }
    };
}
