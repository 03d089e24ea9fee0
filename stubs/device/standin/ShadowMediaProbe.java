/*
 * Stand-in for the device's media framework behind MediaMetadataRetriever, which Robolectric
 * answers with null unless told: on setDataSource, ffprobe (Debian's ffmpeg package) reads the
 * file's video width and height and whether it has an audio track.
 */
package standin;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaProbe extends ShadowMediaMetadataRetriever {
	@Implementation
	@Override
	protected void setDataSource(String path) {
		try {
			Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
					"stream=codec_type,width,height", "-of", "csv=p=0", path).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()));
			String line;
			while ((line = out.readLine()) != null) {
				String[] fields = line.split(",");
				if (fields[0].equals("video") && fields.length >= 3) {
					addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, fields[1]);
					addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, fields[2]);
				} else if (fields[0].equals("audio")) {
					addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
				}
			}
			probe.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new IllegalArgumentException("cannot probe " + path, e);
		}
		super.setDataSource(path);
	}
}
