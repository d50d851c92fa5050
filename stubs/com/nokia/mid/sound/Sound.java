/*
 * Stand-in for the handset's Nokia UI API, which no registry serves. There is no speaker here, so
 * play prints one line saying what the handset would play. As on the phone, the listener hears
 * SOUND_STOPPED from another thread when the tune is stopped or its time has run out; the time is
 * reckoned from the tune's length, 40 ms a byte.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private SoundListener listener;
    /** Counts the tunes played, so that the end of an earlier one is not reported. */
    private int playCount;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public synchronized void play(int loops) {
        playing = true;
        System.out.println("sound: the handset would play a tune of " + data.length + " bytes");
        reportStop(++playCount, data.length * 40L * loops);
    }

    public synchronized void stop() {
        if (playing) {
            reportStop(playCount, 0);
        }
    }

    private void reportStop(final int play, final long delay) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                synchronized (Sound.this) {
                    if (play != playCount || !playing) {
                        return;
                    }
                    playing = false;
                }
                if (listener != null) {
                    listener.soundStateChanged(Sound.this, SOUND_STOPPED);
                }
            }
        }.start();
    }
}
