// Stand-in for the Nokia UI API (served by no registry): the phone's speaker is a device, so this plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
