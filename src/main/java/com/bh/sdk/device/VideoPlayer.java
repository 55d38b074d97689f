/*
 * Plays an ad video on a TextureView through a MediaPlayer and sends the ad's tracking URLs at
 * playback events. bindSurface must run first so a Surface exists; play then schedules a
 * PlaybackTask whose Handler, 100 ms later, builds and prepares a new player, seeks to the saved
 * position and starts playback once the seek completes. A one-second timer then posts progress
 * ticks that fire the quartile trackers, completion fires the complete trackers, and destroying
 * the surface saves the position so a later play resumes from it. The config field must hold the
 * ad data before playback, pause or resume, since their trackers are read from it.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import com.bh.sdk.model.AdData;
import com.bh.sdk.net.TrackingReporter;

import java.util.Timer;
import java.util.TimerTask;

public final class VideoPlayer {
    public MediaPlayer player;
    public AdData config;
    public boolean surfaceReady = false;
    public boolean volumeOn = true;
    Surface surface;
    Context context;
    Timer progressTimer;
    /**
     * Playback position in milliseconds, used as the seek target on the next play; reset to 0 on
     * completion.
     */
    int savedPosition = 0;
    /**
     * Video length in whole seconds, read lazily on the first progress tick while it is still 0.
     */
    int totalDuration = 0;
    /**
     * Each report flag is only ever set to true, so each tracker list is sent at most once per
     * VideoPlayer instance, even across replays.
     */
    boolean startReported = false;
    boolean quarterReported = false;
    boolean halfReported = false;
    boolean threeQuarterReported = false;
    boolean completeReported = false;
    PlayerCallback callback;

    public VideoPlayer(Context ctx) {
        this.context = ctx;
    }

    public final void bindSurface(TextureView mTextureView, PlayerCallback callback) {
        this.callback = callback;
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                LogUtil.debug("zhazha", "onSurfaceTextureAvailable");
                // onReady is called only after this wrapper exists, so a play issued from onReady
                // has a surface to attach.
                VideoPlayer.this.surface = new Surface(surface);

                if (callback != null) {
                    callback.onReady();
                }
                if (!VideoPlayer.this.surfaceReady) {
                    VideoPlayer.this.surfaceReady = true;
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                LogUtil.debug("zhazha", "onSurfaceTextureSizeChanged");
                // The previous Surface wrapper is released before a new one is made over the same
                // texture.
                if (VideoPlayer.this.surface != null) VideoPlayer.this.surface.release();
                VideoPlayer.this.surface = new Surface(surface);
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                LogUtil.debug("zhazha", "onSurfaceTextureDestroyed");
                if (VideoPlayer.this.surface != null) VideoPlayer.this.surface.release();
                VideoPlayer.this.surface = null;
                // The current position is saved before the player is released, so the next play
                // seeks back to it.
                if (VideoPlayer.this.player != null) {
                    VideoPlayer.this.savedPosition = VideoPlayer.this.player.getCurrentPosition();
                    LogUtil.debug("zhazha", "结束播放位置：" + VideoPlayer.this.savedPosition);

                    VideoPlayer.this.player.stop();
                    VideoPlayer.this.player.release();
                    VideoPlayer.this.player = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public final void play(String url) {
        PlaybackTask task = new PlaybackTask();
        task.url = url;
        task.schedule();
    }

    /**
     * Acts only when both player and surface exist; the saved position lets a later play continue
     * from here.
     */
    public final void pause() {
        if (this.player != null && this.surface != null) {
            this.player.pause();
            this.savedPosition = this.player.getCurrentPosition();
            TrackingReporter.sendAll(this.config.pauseTrackers);
        }
    }

    public final void stop() {
        if (this.player != null && this.surface != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    /**
     * Returns true only when it actually restarted a paused player; the resume trackers are sent
     * on every such restart.
     */
    public final boolean resume() {
        if (this.player != null && this.surface != null && !this.player.isPlaying()) {
            this.player.start();
            TrackingReporter.sendAll(this.config.resumeTrackers);
            return true;
        }
        return false;
    }

    public final void unmute() {
        this.volumeOn = true;
        if (this.player != null) this.player.setVolume(1.0F, 1.0F);
    }

    public final void mute() {
        this.volumeOn = false;
        if (this.player != null) this.player.setVolume(0.0F, 0.0F);
    }


    public interface PlayerCallback {
        void onReady();

        void onStart();

        void onComplete();
    }
    public final class PlaybackTask {

        String url = "";

        /**
         * The no-argument Handler binds to the looper of the thread that creates the PlaybackTask,
         * i.e. the thread calling play, so that thread needs a Looper. what 1 sets up playback, -1
         * is a progress tick, and any other value is ignored.
         */
        Handler handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                int val = msg.what;
                if (val != -1) {
                    if (val == 1) {
                         try {
                            // stop releases any earlier player and cancels its progress timer
                            // before a new player is created.
                            VideoPlayer.this.stop();
                            if (VideoPlayer.this.player == null) {
                                VideoPlayer.this.player = new MediaPlayer();
                            }
                            VideoPlayer.this.player.setSurface(VideoPlayer.this.surface);
                            // The uri field, parsed with the context, is the source only when url
                            // is empty.
                            if (!TextUtils.isEmpty(PlaybackTask.this.url)) {
                                VideoPlayer.this.player.setDataSource(PlaybackTask.this.url);
                            } else {
                                VideoPlayer.this.player.setDataSource(VideoPlayer.this.context, Uri.parse(PlaybackTask.this.uri));
                            }

                            VideoPlayer.this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Both branches end with a seek to the saved position; playback itself
                            // starts from the seek-complete listener below, not here. The
                            // listeners are attached in this same message pass, before the
                            // player's callbacks, which are delivered on this looper, can run.
                            if (PlaybackTask.this.url.startsWith("http")) {//网络视频异步准备，不阻塞主线程
                                VideoPlayer.this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public final void onPrepared(MediaPlayer mp) {
                                        mp.seekTo(VideoPlayer.this.savedPosition);
                                    }
                                });
                                VideoPlayer.this.player.prepareAsync();
                            } else {
                                VideoPlayer.this.player.prepare();
                                VideoPlayer.this.player.seekTo(VideoPlayer.this.savedPosition);
                            }
                            LogUtil.debug("zhazha", "开始播放位置：" + VideoPlayer.this.savedPosition);
                            VideoPlayer.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public final void onCompletion(MediaPlayer mp) {
                                    LogUtil.debug("zhazha", "播放结束");
                                    if (VideoPlayer.this.player != null) {
                                        VideoPlayer.this.player.release();
                                        VideoPlayer.this.player = null;
                                    }
                                    // Resetting the position makes the next play start from the
                                    // beginning.
                                    VideoPlayer.this.savedPosition = 0;
                                    if (!VideoPlayer.this.completeReported) {
                                        VideoPlayer.this.completeReported = true;
                                        TrackingReporter.sendAll(VideoPlayer.this.config.completeTrackers);
                                    }
                                    if (VideoPlayer.this.callback != null) {
                                        VideoPlayer.this.callback.onComplete();
                                    }
                                    if (VideoPlayer.this.progressTimer != null) {
                                        VideoPlayer.this.progressTimer.cancel();
                                        VideoPlayer.this.progressTimer = null;
                                    }
                                }
                            });
                            VideoPlayer.this.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public final void onSeekComplete(MediaPlayer mp) {
                                    LogUtil.debug("zhazha", "开始播放");
                                    VideoPlayer.this.player.start();
                                    if (VideoPlayer.this.callback != null) {
                                        VideoPlayer.this.callback.onStart();
                                    }
                                    if (!VideoPlayer.this.startReported) {
                                        VideoPlayer.this.startReported = true;
                                        TrackingReporter.sendAll(VideoPlayer.this.config.startTrackers);
                                    }
                                    // The first tick comes after one second and then every second;
                                    // the timer thread only posts -1, so the checks run on the
                                    // handler's thread.
                                    VideoPlayer.this.progressTimer = new Timer();
                                    TimerTask progressTask = new TimerTask() {
                                        @Override
                                        public final void run() {
                                            PlaybackTask.this.handler.sendEmptyMessage(-1);
                                        }
                                    };
                                    VideoPlayer.this.progressTimer.schedule(progressTask, 1000, 1000);
                                }
                            });
                            // Reapplies the stored mute state to the freshly created player.
                            if (VideoPlayer.this.volumeOn) {
                                VideoPlayer.this.unmute();
                            } else {
                                VideoPlayer.this.mute();
                            }
                        } catch (Exception ex) {
                            LogUtil.error(ex);
                        }
                        return;
                    }
                } else {
                    LogUtil.debug("zhazha", "mMediaPlayer = " + VideoPlayer.this.player);
                    if (VideoPlayer.this.player != null) {
                        // getCurrentPosition is in milliseconds; integer division gives whole
                        // seconds, e.g. 7450 ms becomes 7.
                        int curPosition = VideoPlayer.this.player.getCurrentPosition() / 1000;
                        LogUtil.debug("zhazha", "curPosition = " + curPosition);

                        if (VideoPlayer.this.totalDuration == 0) {
                            VideoPlayer.this.totalDuration = VideoPlayer.this.player.getDuration() / 1000;
                            LogUtil.debug("zhazha", "totalPos*0.25 = " + (int) (VideoPlayer.this.totalDuration * 0.25));
                            LogUtil.debug("zhazha", "totalPos*0.5 = " + (int) (VideoPlayer.this.totalDuration * 0.5));
                            LogUtil.debug("zhazha", "totalPos*0.75 = " + (int) (VideoPlayer.this.totalDuration * 0.75));
                        }

                        // The else-if chain sends at most one milestone per tick. For a 20 s video
                        // the thresholds are 5, 10 and 15 s; if playback is already at 16 s, the
                        // three lists go out on three consecutive ticks.
                        if ((int) (VideoPlayer.this.totalDuration * 0.25) <= curPosition && !VideoPlayer.this.quarterReported) {
                            VideoPlayer.this.quarterReported = true;
                            TrackingReporter.sendAll(VideoPlayer.this.config.firstQuartileTrackers);
                        } else if ((int) (VideoPlayer.this.totalDuration * 0.5) <= curPosition && !VideoPlayer.this.halfReported) {
                            VideoPlayer.this.halfReported = true;
                            TrackingReporter.sendAll(VideoPlayer.this.config.midpointTrackers);
                        } else if ((int) (VideoPlayer.this.totalDuration * 0.75) <= curPosition && !VideoPlayer.this.threeQuarterReported) {
                            VideoPlayer.this.threeQuarterReported = true;
                            TrackingReporter.sendAll(VideoPlayer.this.config.thirdQuartileTrackers);
                        }
                    }
                }
            }
        };
        public String uri = "";

        /**
         * A one-shot timer fires after 100 ms, posts message 1 to the handler and then cancels
         * itself so its thread ends.
         */
        public final void schedule() {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public final void run() {
                    PlaybackTask.this.handler.sendEmptyMessage(1);
                    timer.cancel();
                }
            };
            timer.schedule(task,100);
        }
    }

}
