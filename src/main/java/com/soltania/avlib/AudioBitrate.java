/*
 * Fixed audio bitrates in bits per second, passed as ints to the RTMP codec.
 */
package com.soltania.avlib;

public enum AudioBitrate {

    B32K(32000),
    B64K(64000),
    B128K(128000),
    B256K(256000);

    private AudioBitrate(int bitrate) { mBitrate = bitrate; }

    /**
     * An int that matches no constant, such as 48000, falls back to B64K.
     */
    public static AudioBitrate fromInt(int audioBitrate) {

        for (AudioBitrate bitrate: AudioBitrate.values()) {

            if (bitrate.get() == audioBitrate)
                return bitrate;
        }

        return B64K;
    }

    private int mBitrate;

    public int get() {

        return mBitrate;
    }

    @Override
    public String toString() {

        return String.valueOf(mBitrate);
    }
}
