package com.selsalor.shake.common;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins two clips into one MP4: the video of the first, then that of the second.
 */
public class DavidAppend {

	public static void append(String file1, String file2, String out) throws IOException {
		List<Track> videoTracks = new ArrayList<Track>();
		for (String file : new String[] { file1, file2 }) {
			videoTracks.add(getTrack(build(file), "vide", file));
		}
		Movie result = new Movie();
		result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
		write(result, out);
	}

	/**
	 * Reads an MP4 (or 3GP) file. mp4parser never returns on a file that isn't one, so the file
	 * must start with its "ftyp" box.
	 */
	static Movie build(String file) throws IOException {
		byte[] head = new byte[8];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(head);
		} catch (EOFException e) {
			// too short: no ftyp box
		} finally {
			in.close();
		}
		if (!"ftyp".equals(new String(head, 4, 4, "US-ASCII")))
			throw new IOException("Not an MP4 file: " + file);
		return MovieCreator.build(file);
	}

	/** The movie's first track of the handler type ("vide" or "soun"); throws if it has none. */
	static Track getTrack(Movie movie, String handler, String file) throws IOException {
		for (Track track : movie.getTracks()) {
			if (handler.equals(track.getHandler()))
				return track;
		}
		throw new IOException("No " + handler + " track in " + file);
	}

	/**
	 * Writes the movie without its tracks' edit lists: mp4parser writes their lengths in another
	 * timescale than the movie header's, which cuts each track to microseconds in other players.
	 */
	static void write(Movie movie, String out) throws IOException {
		for (Track track : movie.getTracks())
			track.getEdits().clear();
		Container container = new DefaultMp4Builder().build(movie);
		FileOutputStream fos = new FileOutputStream(out);
		try {
			container.writeContainer(fos.getChannel());
		} finally {
			fos.close();
		}
	}
}
