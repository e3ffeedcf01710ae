/*
 * Stand-in for the phone's Nokia tone player, a device that is not rebuilt here. It has just the
 * members the game calls, keeps the state that they set and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    /** The phone takes a gain from 0 to 255. */
    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        stop();
        data = null;
    }
}
