package com.dalvovel.shop.bluetooth;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * 播放语音提示
 */
public class AudioUtils {

    /**
     * Plays the cue at this address: prepared asynchronously, started once prepared and released
     * when it completes.
     */
    public static void playSound(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("AudioUtils", "播放失败：" + url, e);
            mediaPlayer.release();
        }
    }
}
