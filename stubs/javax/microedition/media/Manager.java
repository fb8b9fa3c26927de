/*
 * Stand-in for the phone's media player (the Mobile Media API's Manager), for MicroEmulator only:
 * it plays a stream through the emulator's own SampledAudioPlayer and hands out the VolumeControl
 * that a phone's player has and the emulator's lacks. It stands ahead of the emulator's jar on the
 * classpath of the tests and of the start command, and never goes into the app jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager
{
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        SpeakerPlayer player = new SpeakerPlayer();
        if (!player.open(stream, type))
        {
            throw new MediaException("Cannot play " + type);
        }
        return player;
    }

    private static final class SpeakerPlayer extends SampledAudioPlayer implements VolumeControl
    {
        private int level = 100;
        private boolean muted = false;

        public Control getControl(String controlType)
        {
            return "VolumeControl".equals(controlType) ? this : null;
        }

        /**
         * Level and mute are only kept here; unlike a phone's VolumeControl, the sound is
         * unchanged.
         */
        public void setMute(boolean mute)
        {
            muted = mute;
        }

        public boolean isMuted()
        {
            return muted;
        }

        public int setLevel(int level)
        {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel()
        {
            return level;
        }
    }
}
