/*
 * Shows one native ad as an image that is replaced by a video on a TextureView when the ad carries
 * a video url and the device is on Wi-Fi. setupAd reads the ad's fields, sizes the video area and
 * wires the sound toggle, the click that opens WebActivity and a scroll check. If there is a video
 * url, it then calls playVideo, which binds the player's surface, starts the cached download and
 * plays the file once it is cached. A single Handler serializes two kinds of work on its looper
 * thread: countdown ticks posted from a Timer, and on-screen checks posted on every scroll. The
 * visible flag, set by window visibility and activity lifecycle events, decides whether those
 * scroll checks may pause or resume playback.
 */
package com.bh.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.activity.WebActivity;
import com.bh.sdk.model.AdData;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.model.AdTracker;
import com.bh.sdk.model.VisibilityListener;
import com.bh.sdk.device.DeviceUtils;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.VideoPlayer;
import com.bh.sdk.callBack.NativeAdCallBack;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeTextureView extends LinearLayout{

    /**
     * Kept for resource lookups and for starting WebActivity; both constructors set it.
     */
    Context context;
    JSONArray adArray;
    /**
     * First entry of adArray; setupAd, openWebPage and startCountDown read their fields from it.
     */
    public JSONObject adJson;
    AdData adData;
    public String slotId;

    /**
     * voiceSwitch 1 means sound on, any other value muted; the toggle and onStart both follow it,
     * so a user's choice survives a replay.
     */
    int adId, voiceSwitch, isGdt, countDown;
    int videoHeight, videoWidth;
    String title,name, webUrl, clickUrl, videoUrl, packageName;
    int adType;

    VideoCache videoLoader;
    VideoPlayer videoPlayer;
    NativeAdCallBack callBack;

    TextureView textureView;
    ImageView imgNative, playIcon, soundIcon;
    TextView timeText;
    Timer countDownTimer;
    ProgressBar waitProgress;     //进度条
    RelativeLayout videoLayout;
    View.OnClickListener clickListener;
    AdTracker adTracker;
    /**
     * visible gates the scroll check in the handler: while it is false, scrolling never pauses or
     * resumes the video.
     */
    boolean visible = false, initialized = false;

    public NativeTextureView(Context context) {
        super(context);
        this.context = context;
        adTracker = new AdTracker();
        LayoutInflater.from(this.context).inflate(ResourceUtil.getLayoutId(context, "main_native_textureview"),this);
    }

    public NativeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        adTracker = new AdTracker();
        LayoutInflater.from(this.context).inflate(ResourceUtil.getLayoutId(context, "main_native_textureview"),this);
    }

    /**
     * Reads all fields from the first ad; a missing key reads as empty or 0, so an image-only ad
     * without a video url still finds its views.
     */
    void setupAd(String slotId, JSONArray adArray, NativeAdCallBack callBack, Bitmap bitmap, int width){
        this.slotId = slotId;
        this.adArray = adArray;
        adJson = adArray.optJSONObject(0);
        adData = new AdData(adJson);
        this.callBack = callBack;
        try {
            adId = adJson.optInt("adID");
            packageName = adJson.optString("package");
            clickUrl = adJson.optString("clickUrl");
            webUrl = adJson.optString("webUrl");
            videoUrl = adJson.optString("videoUrl");
            adType = adJson.optInt("type");
            voiceSwitch = adJson.optInt("voiceSwitch");
            isGdt = adJson.optInt("isGdt");
            videoWidth = adJson.optInt("videoWidth");
            videoHeight = adJson.optInt("videoHeight");
            title = adJson.optString("title");
            name = adJson.optString("name");
            imgNative = findViewById(ResourceUtil.getViewId(context, "main_img_native"));
            imgNative.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            textureView = findViewById(ResourceUtil.getViewId(context, "main_textureview_video"));
            videoPlayer = new VideoPlayer(context);
            playIcon = findViewById(ResourceUtil.getViewId(context, "main_img_ico_play"));
            soundIcon = findViewById(ResourceUtil.getViewId(context, "main_img_native_sound"));
            timeText = findViewById(ResourceUtil.getViewId(context, "main_txt_native_time"));
            waitProgress = findViewById(ResourceUtil.getViewId(context, "main_img_ico_wait"));
            videoLayout = findViewById(ResourceUtil.getViewId(context, "main_layout_video"));
            // keep the video area at the video's aspect ratio for the given width
            ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
            params.width = width;
            // Worked example: width 720 with a 1280x720 video gives 720 * 720 / 1280 = 405; a
            // missing videoWidth reads as 0, the division throws and the catch leaves the inflated
            // size.
            params.height = params.width * videoHeight / videoWidth;
            LogUtil.debug("zhazha", "params.height = " + params.height);
            videoLayout.setLayoutParams(params);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(voiceSwitch == 1){
                    voiceSwitch = 0;
                    soundIcon.setImageResource(ResourceUtil.getDrawableId(context,"main_native_sound_close"));
                    videoPlayer.mute();
                }else{
                    voiceSwitch = 1;
                    soundIcon.setImageResource(ResourceUtil.getDrawableId(context,"main_native_sound_open"));
                    videoPlayer.unmute();
                }
            }
        });
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole view is clickable, and a click stores the ad's AdInfo before opening
                // webUrl.
                openWebPage(webUrl);
            }
        };
        setOnClickListener(clickListener);
        // the video area is checked whenever the window scrolls
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Message 2 is posted rather than checked inline, so the check runs on the
                // handler's looper and never inside the scroll callback itself.
                handler.sendEmptyMessage(2);
            }
        });
        // Image-only ads skip the cache and player setup entirely; resumeVideo, pauseVideo and
        // onWindowVisibilityChanged check videoUrl for the same reason.
        if(!TextUtils.isEmpty(videoUrl)){
            videoLoader = AdConfig.getAdCache(videoUrl);
            videoLoader.setCacheCallback(new VideoCache.CacheCallback() {
                @Override
                public void onCached(String path) {
                    // Playback always starts from the cached file path handed back by the cache,
                    // not from the url.
                    videoPlayer.play(path);
                }
            });
            playVideo();
        }
    }

    final void openWebPage(String url){
        Intent intent = new Intent(context, WebActivity.class);
        // The AdInfo is put into the static map under adId before the activity starts, because the
        // intent carries only the id and the url.
        AdInfo info = new AdInfo(adJson,slotId,4,1);
        AdConfig.adInfoById.put(adId,info);
        intent.putExtra("adID",adId);
        intent.putExtra("url",url);
        // The new-task flag lets startActivity work when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public final void playVideo(){
        // Off Wi-Fi nothing changes: the image stays shown and no download starts.
        if(!DeviceUtils.getNetworkType(context).equals("WIFI")) {
            return;
        }

        imgNative.setVisibility(GONE);
        playIcon.setVisibility(GONE);
        textureView.setVisibility(VISIBLE);
        waitProgress.setVisibility(VISIBLE);

        // The first call binds the TextureView and defers the download to onReady; later calls,
        // such as the replay from onComplete, download straight away.
        if(!videoPlayer.surfaceReady){
            videoPlayer.volumeOn = true;
            videoPlayer.bindSurface(textureView, new VideoPlayer.PlayerCallback(){

                @Override
                public void onReady() {
                    // The ad data is assigned to the player before the download, so it is in place
                    // when onCached starts playback.
                    videoPlayer.config = adData;
                    videoLoader.download(context,adId);
                }

                @Override
                public void onStart() {
                    // Applies the current sound choice at every start, so the icon and the player
                    // agree from the first frame.
                    if(voiceSwitch == 1){
                        soundIcon.setImageResource(ResourceUtil.getDrawableId(context,"main_native_sound_open"));
                        videoPlayer.unmute();
                    }else{
                        soundIcon.setImageResource(ResourceUtil.getDrawableId(context,"main_native_sound_close"));
                        videoPlayer.mute();
                    }
                    reportEvent(6);
                    if(callBack != null) callBack.onAdVideoStartPlay();
                    // Each start restarts the countdown from countDownTime, cancelling any timer
                    // still running.
                    startCountDown();
                }

                @Override
                public void onComplete() {
                    reportEvent(1);
                    if(callBack != null) callBack.onAdVideoComplete();
                    // Reports completion and then runs playVideo again, so on Wi-Fi the video goes
                    // back through download and play.
                    playVideo();
                }
            });
        }else{
            videoLoader.download(context,adId);
        }
    }
    final void resumeVideo(){
        if(TextUtils.isEmpty(videoUrl)) return;
        playIcon.setVisibility(GONE);
        // The image is hidden only when the player reports that it resumed; otherwise it stays
        // shown with the play icon now gone.
        boolean isResume = videoPlayer.resume();
        if(isResume){
            imgNative.setVisibility(GONE);
            if(callBack != null) callBack.onAdVideoStartPlay();
        }
    }

    public final void pauseVideo(){
        if(TextUtils.isEmpty(videoUrl)) return;
        // Pausing brings back the image and play icon and hides the spinner, so a paused view
        // looks like the image ad.
        imgNative.setVisibility(VISIBLE);
        playIcon.setVisibility(VISIBLE);
        waitProgress.setVisibility(GONE);
        videoPlayer.pause();
        if(callBack != null) callBack.onAdVideoPaused();
    }

    // what 1: countdown tick; what 2: check whether the video area is on screen
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // When the count is already 0, a tick only cancels the timer; the text stays
                    // at 00:00.
                    if(countDown <= 0){
                        if(countDownTimer != null){
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                    }else{
                        // Example with countDownTime 3: the start shows 00:03, then ticks show
                        // 00:02, 00:01 and 00:00, and the fourth tick cancels the timer.
                        countDown--;
                        timeText.setText(formatTime(countDown));
                    }
                    break;
                case 2:
                    // Scroll checks are ignored while the window or activity is hidden, so
                    // scrolling cannot resume a video the lifecycle paused.
                    if(!visible) return;
                    Rect rect = new Rect();
                    // getGlobalVisibleRect returns false once no part of the video area is on
                    // screen; any visible part counts as on screen.
                    if(videoLayout.getGlobalVisibleRect(rect)){
                        LogUtil.verbose("zhazha","可见View");
                        resumeVideo();
                    }else{
                        LogUtil.verbose("zhazha","不可见View");
                        pauseVideo();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private static String formatTime(int time){
        StringBuilder builder = new StringBuilder();
        // The first part is minutes (time / 60) and the second is seconds (time % 60), each padded
        // to two digits; for example 75 gives 01:15 and 0 gives 00:00.
        int h = time / 60;
        if(h > 0){
            // Minutes of 100 or more are written in full, so 6000 seconds gives 100:00.
            if(h >= 10){
                builder.append(h);
            }else{
                builder.append("0" + h);
            }
        }else{
            builder.append("00");
        }
        builder.append(":");
        h = time % 60;
        if(h > 0){
            if(h >= 10){
                builder.append(h);
            }else{
                builder.append("0" + h);
            }
        }else{
            builder.append("00");
        }
        return builder.toString();
    }
    final void reportEvent(int state){
        MainSDK.getInstance().reportEvent( slotId, 4, adId, state);
    }
    /**
     * Stops the player and the countdown timer; NativeLoader calls this before dropping a view and
     * on destroy.
     */
    public final void releaseVideo(){
        videoPlayer.stop();
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(TextUtils.isEmpty(videoUrl)) return;
        // Window visibility and the lifecycle listener both drive the same visible flag and the
        // same resume or pause calls.
        if (visibility == View.VISIBLE) {
            LogUtil.verbose("zhazha","可见");
            visible = true;
            resumeVideo();
        } else if(visibility == View.INVISIBLE || visibility == View.GONE){
            LogUtil.verbose("zhazha","不可见");
            visible = false;
            pauseVideo();
        }
    }

    /**
     * Lifecycle events of the given activity pause and resume the video in the same way as window
     * visibility changes do.
     */
    void setLifeListener(Activity activity){
        AdConfig.registerLifeListener(activity,new VisibilityListener(){
            @Override
            public void onVisible() {
                visible = true;
                resumeVideo();
            }

            @Override
            public void onInvisible() {
                visible = false;
                pauseVideo();
            }
        });
    }

    private void startCountDown(){
        try {
            // A missing countDownTime is logged and countDown keeps its previous value, which is 0
            // on the first start.
            countDown = adJson.getInt("countDownTime");
        } catch (Exception e) {
            LogUtil.error(e);
        }
        timeText.setText(formatTime(countDown));
        timeText.setVisibility(VISIBLE);

        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // A new Timer is created on every start; its TimerTask runs off the main thread, so it
        // only posts message 1 and the handler changes the text.
        countDownTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        // The first tick comes after 1000 ms and then every 1000 ms, so the count drops by 1 each
        // second.
        countDownTimer.schedule(timerTask,1000,1000);
    }
}
