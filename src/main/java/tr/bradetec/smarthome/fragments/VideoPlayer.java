/*
 * Plays a network video stream from url on a given SurfaceView with the Vitamio MediaPlayer. start
 * builds a player, sets its data source and display, and begins asynchronous preparation. Playback
 * starts in startPlayback only after both onPrepared and a non-zero onVideoSizeChanged have been
 * reported, whichever of the two comes second. startPlayback sizes the surface to the video's
 * aspect ratio before starting. stop releases the player and clears the readiness flags, so a
 * later start begins from scratch.
 */
package tr.bradetec.smarthome.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import io.vov.vitamio.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

import tr.bradetec.smarthome.PrefixedLogger;
import tr.bradetec.smarthome.R;

public class VideoPlayer {
    private static final PrefixedLogger logger = new PrefixedLogger("ViewSingleCamera");

    private MediaPlayer player;
    private String url;
    private Context context;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    private int videoWidth;
    private int videoHeight;
    /**
     * videoSizeKnown and prepared are the two conditions that gate startPlayback; resetState
     * clears both before each new player.
     */
    private boolean videoSizeKnown = false;
    private boolean prepared = false;
    private boolean playing = false;

    private void setupSurface() {

        holder = surfaceView.getHolder();

        // These callbacks only log; the player draws on the holder captured here.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                logger.debug("surfaceChanged called");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                logger.debug("surfaceCreated called");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                logger.debug("surfaceDestroyed called");
            }
        });

        holder.setFormat(PixelFormat.RGBA_8888);
    }

    public VideoPlayer(Context context, SurfaceView surfaceView, String url) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.url = url;
        setupSurface();
    }

    private void startPlayer() {
        resetState();
        try {
            player = new MediaPlayer(context);

            Map<String, String> bundle = new HashMap<String, String>();
            // This option map asks the player to carry RTSP over TCP.
            bundle.put("rtsp_transport", "tcp");
            player.setDataSource(url, bundle);
            player.setDisplay(holder);
            player.prepareAsync();

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    logger.debug("onCompletion called");
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    logger.debug("onPrepared called");
                    prepared = true;
                    if (prepared && videoSizeKnown) {
                        startPlayback();
                    }
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    logger.warn("onVideoSizeChanged called(" + width + ") or height(" + height + ")");
                    // A zero dimension is ignored, so videoWidth and videoHeight are non-zero
                    // whenever startPlayback runs; startPlayback divides by both.
                    if (width == 0 || height == 0) {
                        logger.error("invalid video width(" + width + ") or height(" + height + ")");
                        return;
                    }
                    videoSizeKnown = true;
                    videoWidth = width;
                    videoHeight = height;
                    if (prepared && videoSizeKnown) {
                        startPlayback();
                    }
                }
            });

            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.msgErrorVideoStreaming) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void resetState() {
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        videoSizeKnown = false;
    }

    private void startPlayback() {
        logger.warn("startVideoPlayback");
        int h = holder.getSurfaceFrame().height();
        int w = holder.getSurfaceFrame().width();

        // Surface dimensions are made positive before scaling.
        if (h < 0) {
            h *= -1;
        }
        if (w < 0)
            w *= -1;
        logger.debug("w:" + w + ",h:" + h);
        logger.debug("mVideoWidth:" + videoWidth + ",mVideoHeight:" + videoHeight);

        // The video is fitted inside the surface using integer division. A 1080x1920 surface and a
        // 1280x720 video give a height of 720*1080/1280 = 607, which fits, so the size becomes
        // 1080x607. A 1920x1080 surface and a 640x480 video would need a height of 1440, so the
        // width becomes 640*1080/480 = 1440 at height 1080.
        if ((videoHeight * w) / videoWidth > h) {
            holder.setFixedSize((videoWidth * h) / videoHeight, h);
            logger.debug("real dim: " + (videoWidth * h) / videoHeight + " , " + h);
        } else {
            holder.setFixedSize(w, (videoHeight * w) / videoWidth);
            logger.debug("real dim: " + w + " , " + (w * videoHeight) / videoWidth);
        }
        player.start();
    }

    public boolean isPlaying() {
        // Reflects only the last call to start or stop, not whether the player is actually
        // rendering.
        return playing;
    }

    public void start() {
        playing = true;
        startPlayer();
    }

    public void stop() {
        playing = false;
        releasePlayer();
        resetState();
    }
}
