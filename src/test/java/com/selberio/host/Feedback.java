package com.selberio.host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's speaker and vibrator: notes each sound that a SoundPool plays (registered as the
 * SoundPool shadow in robolectric.properties) and reads the last vibration, so the host can say
 * what the device did.
 */
@Implements(SoundPool.class)
public class Feedback extends ShadowSoundPool {
	/**
	 * Static so sounds from any SoundPool are collected; report() empties it.
	 */
	private static final List<String> sPlayed = new ArrayList<String>();

	@Override
	@Implementation(minSdk = 34)
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
		sPlayed.add("sound played, volume " + left);
		// The shadow's own handling of the play still runs.
		return super._play(soundId, left, right, priority, loop, rate, playerId);
	}

	/** What the device did since the last report: sounds played, a vibration and its length. */
	public static List<String> report(Context context) {
		List<String> out = new ArrayList<String>(sPlayed);
		sPlayed.clear();
		ShadowVibrator vibrator = Shadows.shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		// A vibration is reported only when its length is above zero; the reset keeps it from
		// being reported again.
		if (vibrator.getMilliseconds() > 0) {
			out.add("vibration " + vibrator.getMilliseconds() + " ms");
			ShadowVibrator.reset();
		}
		return out;
	}
}
