package com.selsalor.shake.ui;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Robolectric's recorder, whose prepare() fails while a test asks it to. */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
	static boolean failPrepare = false;

	@Implementation
	@Override
	protected void prepare() {
		if (failPrepare)
			throw new IllegalStateException("prepare failed");
		super.prepare();
	}
}
