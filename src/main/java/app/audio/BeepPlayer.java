/*
 * Plays system-stream tones through one ToneGenerator. setLevel sounds a two-second tone only when
 * the level crosses 4, and beepForLevel plays a short tone picked by level band, at most about
 * once a second. Both methods store the level in lastLevel.
 */
package app.audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class BeepPlayer {
    public final ToneGenerator tone;
    public int lastLevel;
    public long lastBeepTime;
    public boolean enabled;

    public BeepPlayer() {
        super();
        this.tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        this.lastLevel = 0;
        this.lastBeepTime = 0;
    }

    public final void setLevel(int level) {
        // Stopping first ends any running tone even when no new tone starts.
        this.tone.stopTone();
        // The constructor leaves enabled false, so setLevel stays silent until a caller sets it.
        if(this.enabled) {
            if(lastLevel < 4) {
                if(level == 4) {
                    this.tone.startTone(ToneGenerator.TONE_PROP_ACK, 2000);
                }
            }
            else if(lastLevel == 4) {
                if(level < 4) {
                    this.tone.startTone(ToneGenerator.TONE_CDMA_INTERCEPT, 2000);
                }
            }
        }

        lastLevel = level;
    }

    public final void beepForLevel(int level) {
        long time = System.currentTimeMillis();
        // lastBeepTime starts at 0, so the first call always sounds. With calls at 0, 500 and 1000
        // ms, only the first and last sound.
        if(time - lastBeepTime > 990L) {
            lastBeepTime = time;
            // Bands are up to 30, 31 to 250, 251 to 500, and above 500, which only stops the tone.
            if(level <= 30) {
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 900);
            }
            else if(level <= 250) {
                tone.startTone(ToneGenerator.TONE_CDMA_PIP, 900);
            }
            else if(level > 500) {
                if(level > 500) {
                    tone.stopTone();
                }
            }
            else {
                tone.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 900);
            }

            lastLevel = level;
        }
    }
}
