/*
 * Plays a raw sound resource, releasing the previous player first so only one plays at a time.
 */
package com.base.util;

import android.media.MediaPlayer;

import com.base.main.sys.BaseApplication;

/**
 * 播放raw里的提示音，新的播放会停止上一个
 */
public class MyMedia {
    private static MediaPlayer player;

    public static synchronized void play(int rawId) {
        if (player != null) player.release();
        // create returns null if the resource cannot be prepared; then nothing plays and player
        // stays null.
        player = MediaPlayer.create(BaseApplication.applicationContext, rawId);
        if (player != null) player.start();
    }
}
