package com.selsalor.shake.common;

import com.googlecode.mp4parser.authoring.Movie;

import java.io.IOException;

/**
 * Adds the song to a movie: writes outputDir + outName with the video of videoFile and the audio
 * of audioFile.
 */
public class TestMuxer {

	public static void addAudioTrack(String outputDir, String videoFile, String audioFile, String outName)
			throws IOException {
		Movie result = new Movie();
		result.addTrack(DavidAppend.getTrack(DavidAppend.build(videoFile), "vide", videoFile));
		result.addTrack(DavidAppend.getTrack(DavidAppend.build(audioFile), "soun", audioFile));
		DavidAppend.write(result, outputDir + outName);
	}
}
