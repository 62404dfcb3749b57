// Stand-in for the Vitamio player (io.vov.vitamio.MediaPlayer). It plays nothing: prepareAsync() reports, on the main
// looper, that the stream is prepared with a 640x480 size, so the caller's listeners (set after prepareAsync) run.
// Like a real player, it refuses a missing path. The options given with the path (e.g. rtsp_transport=tcp) are kept.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.Map;

public class MediaPlayer {
	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnPreparedListener preparedListener;
	private OnVideoSizeChangedListener sizeListener;
	private Map<String, String> options;
	private final Runnable prepared = new Runnable() {
		@Override
		public void run() {
			if (preparedListener != null)
				preparedListener.onPrepared(MediaPlayer.this);
			if (sizeListener != null)
				sizeListener.onVideoSizeChanged(MediaPlayer.this, 640, 480);
		}
	};

	public MediaPlayer(Context context) {
	}

	public void setDataSource(String path) {
		if (path == null || path.isEmpty())
			throw new IllegalArgumentException("no path");
	}

	public void setDataSource(String path, Map<String, String> options) {
		setDataSource(path);
		this.options = options;
	}

	public void setDisplay(SurfaceHolder holder) {
	}

	public void prepareAsync() {
		handler.post(prepared);
	}

	public void start() {
	}

	/** Drops a pending prepared report, so no callback reaches a released player. */
	public void release() {
		handler.removeCallbacks(prepared);
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		sizeListener = listener;
	}
}
