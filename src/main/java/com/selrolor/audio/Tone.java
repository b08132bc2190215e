package com.selrolor.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Tone {
	
	private static final int SAMPLE_RATE = 8000;
	
	private final int duration;
	private final byte[] generatedSnd;
	private final double[] sample;
	private final double freqOfTone;
	/**
	 * int number of samples needed to make the on-the-fly tone
	 */
	private final int numSamples;
	
	
	private Tone(double frequency, int milliSeconds) {		
		duration = milliSeconds;
		// Samples for the duration at 8000 Hz, e.g. 500 ms gives 4000. duration * 8000 must fit in
		// an int.
		numSamples = duration * SAMPLE_RATE / 1000;
		sample = new double[numSamples];
		freqOfTone = frequency;
		generatedSnd = new byte[2 * numSamples];
		
		generateTone();
	}
	
	private void generateTone() {
        for (int i = 0; i < numSamples; ++i) {// Fill the sample array
            // One cycle spans SAMPLE_RATE / freqOfTone samples, about 18.2 at 440 Hz.
            sample[i] = Math.sin(2 * Math.PI * i / (SAMPLE_RATE/freqOfTone));
        }
        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

        }
	}
	
	public void play(){
		// the static buffer size is in bytes, two per 16 bit sample
		final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
        		SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
        		AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
		// Static mode needs the whole buffer written before play() is called.
		audioTrack.write(generatedSnd, 0, generatedSnd.length);
		// The marker sits on the last frame, so the listener releases the track once the tone
		// ends. Each play() builds its own track.
		audioTrack.setNotificationMarkerPosition(numSamples);
		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				track.release();
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
			}
		});
		audioTrack.play();
	}
	
	public static Tone Generate(double frequency, int duration){
		return new Tone(frequency, duration);
	}

}
