import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public class SoundManager implements SoundListener {

    private volatile int idle = 1;  //assume we start idle
    private Sound player = null;
    private volatile int currentPriority = 0;
    static int SOUND_COUNT = 8;
    /**
     * Shared by all instances; every constructor reloads it.
     */
    static byte soundData[][] = new byte[SOUND_COUNT][]; //8 sounds
    int[] soundSizes = {53, 55, 54, 17, 16, 50, 17, 16};  //data file layout
    byte[] soundPriorities = {4, 4, 4, 3, 3, 4, 3, 3};

    //**************************************************************************
    //SOUND LISTENER METHOD - LISTENS FOR WHEN A SOUND IS COMPLETELY PLAYED AND THUS
    //CAN BE INTERRUPTED                                                       
    //**************************************************************************
    public void soundStateChanged(Sound s, int event) {
        // Only the current player's stop event sets idle and clears priority, letting any sound
        // start next.
        if (s == player && event == Sound.SOUND_STOPPED) {
            setIdle(1);
            currentPriority = 0;
        }
    }

    //**************************************************************************
    //IDLE HANDLER
    //**************************************************************************
    private synchronized void setIdle(int newIdle) {
        idle = newIdle;
    }

    //**************************************************************************
    //STOPS CURRENTLY PLAYING SOUND (if any)
    //**************************************************************************
    public void stop() {
        // Idle is not set here; only the listener sets it.
        player.stop();
        currentPriority = 0;
    }

    //**************************************************************************
    //PLAYS A SOUND FROM THE CACHED SOUND ARRAY IF:
    //-the sounds are enabled, AND
    //-it either has higher priority than the current sound, 
    //        *OR* finished playing
    //**************************************************************************
    public void play(int soundNumber) {
        if (!SnatchCanvas.optionFlags[0]) {
            return;
        }

        // Equal priority never interrupts: a 3 cannot cut off a playing 3, but a 4 can.
        if (soundPriorities[soundNumber] <= currentPriority) {
            return;
        }

        try {
            //stop current sound if still playing
            if (idle == 0) {
                // The single Sound object is reused, so it is stopped before init loads new data.
                player.stop();
            }

            //load in the new sound
            player.init(soundData[soundNumber], Sound.FORMAT_TONE);

            //full volume
            player.setGain(255);
            //play once
            player.play(1);

            //note that we're currently playing a sound
            setIdle(0);
            // Any exception skips this, leaving idle and priority as they were.
            currentPriority = soundPriorities[soundNumber];
        } catch (Exception e) {
        }
    }

    void vibrate(int strength, long length) {
        if (!SnatchCanvas.optionFlags[1]) {
            return;
        }

        try {
            DeviceControl.startVibra(strength, length);
        } catch (Exception e) {
        }
    }

    //**************************************************************************
    //READS THE ENTIRE SOUND FILE AND DIVIDES SOUNDS UP BETWEEN INDIVIDUAL ARRAYS
    //FOR STORAGE
    //**************************************************************************
    public void loadSounds() {
        try {
            // Ott.dat holds the eight tunes back to back in soundSizes order, 278 bytes in all; a
            // changed size shifts every later sound.
            DataInputStream rawBytes = new DataInputStream(
                    getClass().getResourceAsStream("Ott.dat"));

            for (int i = 0; i < SOUND_COUNT; ++i) {
                soundData[i] = new byte[soundSizes[i]];
                rawBytes.readFully(soundData[i]);
            }

            rawBytes.close();
            rawBytes = null;
            //run gc again
            System.gc();

        } catch (Exception e) {
        }
    }

    //**************************************************************************
    //TAKE THE FIRST SOUND FROM THE FILE AND ASSIGN THE PLAYER TO IT
    //**************************************************************************
    public SoundManager() {
        //dig the sound file out of the jar archive
        loadSounds();
        //take the first sound and create a player for it
        player = new Sound(soundData[0], Sound.FORMAT_TONE);
        // Without the listener, idle and currentPriority would never reset after a sound ends by
        // itself.
        player.setSoundListener(this);
        currentPriority = 0;
    }
}
