/*
 * Plays a video from a file path inside an inflated layout, with a child video view and an image
 * overlay that takes its place while idle. A click on the layout toggles playback. Starting and
 * stopping work through the video view's surface. Showing the view creates the surface, and
 * surfaceCreated then prepares and starts a fresh MediaPlayer. Hiding it destroys the surface, and
 * surfaceDestroyed then stops and releases the player. The finished callback runs when playback is
 * stopped this way or reaches its end.
 */
package com.selsalor.shake.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selsalor.shake.R;
import com.selsalor.shake.common.Build;
import com.selsalor.shake.common.GenericCallback;

import java.io.IOException;

public class CustomVideoView extends RelativeLayout implements SurfaceHolder.Callback {
	
	private static final String TAG = "CustomVideoView";
	private String mPath;
	private MediaPlayer mMediaPlayer;
	private VideoView mVideoView;
	private View mImageOverlay;
	/**
	 * Set true in surfaceCreated once start() is called, and cleared on stop or completion.
	 * surfaceDestroyed reads it to decide whether a stop is still needed.
	 */
	private boolean isPlaying = false;
	private GenericCallback onVideoFinishedCallback;
	
	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context) {
		super(context);
	}

	public void registerOnVideoFinishedCallback(GenericCallback cb) {
		onVideoFinishedCallback = cb;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}
	
	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Runs from onFinishInflate so the children with ids video and overlay already exist.
	 * Registers this object for surface events and starts with the video view invisible.
	 */
	public void init() {
		mVideoView = (VideoView) findViewById(R.id.video);
		if (mVideoView != null) {
			SurfaceHolder sh = mVideoView.getHolder();
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			sh.addCallback(this);
			mVideoView.setVisibility(INVISIBLE);
		}

		mImageOverlay = findViewById(R.id.overlay);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying) {
					stopPlaybackDelayed();
				} else {
					startPlaybackDelayed(mPath);
				}
			}
		});
	}

	/**
	 * Both the player reference and the flag must agree, so the player having been created alone
	 * does not count as playing.
	 */
	public boolean isPlaying() {
		try {
			return mMediaPlayer != null && isPlaying;
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			Build.Log.i(TAG, "Exception in isPlaying " + ise);
		}

		return false;
	}

	/**
	 * Normally reached from surfaceDestroyed. It releases the player, restores the overlay, clears
	 * the flag and notifies the callback.
	 */
	public void stopPlayback() {
		Build.Log.i(TAG, "stopPlayback()");

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}

		setOverlayVisible(true);
		isPlaying = false;
		
		if (onVideoFinishedCallback != null) {
			onVideoFinishedCallback.callback();
		}
	}

	/**
	 * Stops only indirectly: GONE tears down the video surface, and surfaceDestroyed performs the
	 * actual stop.
	 */
	public void stopPlaybackDelayed() {
		setVideoVisible(false);
	}
	
	public void startPlaybackDelayed(String path) {
		Build.Log.i(TAG, "startPlaybackDelayed()");
		setOverlayVisible(false);
		if (mMediaPlayer != null) {
			tryToResetMediaPlayer();
		}
		// Must exist before the view is made visible, because surfaceCreated uses mMediaPlayer as
		// soon as the surface appears.
		mMediaPlayer = new MediaPlayer();
		setVideoVisible(true);
	}
	
 	/**
 	 * Each call has its own try so that a failing stop() or reset() still lets release() run.
 	 */
 	public void tryToResetMediaPlayer() {
		if (mMediaPlayer != null) {
			try { mMediaPlayer.stop(); } catch (Exception e) {}
			try { mMediaPlayer.reset(); } catch (Exception e) {}
			try { mMediaPlayer.release(); } catch (Exception e) {}
		}
	 }
	
	public void setImageOverlay(int resId) {
		mImageOverlay = findViewById(R.id.overlay);
		((ImageView) mImageOverlay).setImageResource(resId);
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Build.Log.i(TAG, "surfaceChanged " + holder);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Build.Log.i(TAG, "surfaceCreated " + holder);
		mMediaPlayer.setDisplay(mVideoView.getHolder());
		try {
			mMediaPlayer.setDataSource(mPath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Synchronous prepare, so start() below runs only after this call returns.
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaPlayer.start();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.release();
				setOverlayVisible(true);
				// Cleared before the view is hidden so the resulting surfaceDestroyed skips
				// stopPlayback. The player is then not released twice and the callback fires once.
				isPlaying = false;
				setVideoVisible(false);
				if (onVideoFinishedCallback != null) {
					onVideoFinishedCallback.callback();
				}
			}
		});
		isPlaying = true;
	}
	
	public void setVideoVisible(boolean visible) {
		if (visible) {
			// The child view is looked up again on each call, so this works even if init has not
			// set the field.
			mVideoView = (VideoView) findViewById(R.id.video);
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.bringToFront();
		}
		else {
			mVideoView = (VideoView) findViewById(R.id.video);
			mVideoView.setVisibility(View.GONE);
		}
	}
	
	public void setOverlayVisible(boolean visible) {
		if (visible) {
			mImageOverlay = findViewById(R.id.overlay);
			mImageOverlay.setVisibility(View.VISIBLE);
			mImageOverlay.bringToFront();
		}
		else {
			mImageOverlay = findViewById(R.id.overlay);
			mImageOverlay.setVisibility(View.GONE);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Build.Log.i(TAG, "surfaceDestroyed " + holder);
		// When playback ended by completion, the flag is already false, so nothing is released
		// here.
		if (isPlaying) {
			stopPlayback();
		}
	}
}
