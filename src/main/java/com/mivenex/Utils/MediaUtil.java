package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Sounds and vibration. Sounds are asset files of the distribution ("<name>.mp3" when the name
 * has no extension), played only while the sound setting is on; the app configuration maps a
 * transaction or return code to a sound under "application.sound.<code>".
 */
public class MediaUtil {
    private static MediaUtil _inst;
    private final Context _ctx;
    private MediaPlayer _player;

    public MediaUtil(Context context) {
        _ctx = context;
        _inst = this;
    }

    /** Plays the named sound the given number of times. */
    public static void onMP(String name, Context context, int times) {
        if (name == null || name.isEmpty() || UtilsField.sound() <= 0)
            return;
        play(context, name.contains(".") ? name : name + ".mp3", times);
    }

    /** Plays a sound file named by an action, regardless of the codes' sound map. */
    public static void audio(String file) {
        play(MyApplication.getInstance(), file, 1);
    }

    private static synchronized void play(Context context, String file, final int times) {
        if (_inst == null)
            return;
        onCalcel();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(Distribute.distribute() + "/" + file);
            final MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                int left = times;

                @Override
                public void onCompletion(MediaPlayer player) {
                    if (--left > 0) {
                        player.start();
                    } else {
                        player.release();
                        synchronized (MediaUtil.class) {
                            if (_inst._player == player)
                                _inst._player = null;
                        }
                    }
                }
            });
            mp.prepare();
            mp.start();
            _inst._player = mp;
        } catch (Exception e) {
            // no such sound in this distribution
        }
    }

    /** Stops the sound that is playing. */
    public static synchronized void onCalcel() {
        if (_inst != null && _inst._player != null) {
            try {
                _inst._player.stop();
            } catch (IllegalStateException e) {
            }
            _inst._player.release();
            _inst._player = null;
        }
    }

    private static void codeSound(String code) {
        if (code == null || code.isEmpty())
            return;
        onMP(UtilsApp.gsAppCfg().get("application.sound." + code), MyApplication.getInstance(), 1);
    }

    public static void onSuccess(String code) {
        codeSound(code);
    }

    public static void onError(String code) {
        codeSound(code);
    }

    public static void onCommand(String code) {
        codeSound(code);
    }

    /** Vibrates for the vibration setting: 300 ms a step. */
    public static void vibrate(int level) {
        vibrateMs(300L * level);
    }

    /** The short vibration of a Bluetooth connect. */
    public static void onVibrate() {
        vibrateMs(300);
    }

    private static void vibrateMs(long ms) {
        if (ms <= 0)
            return;
        Vibrator v = (Vibrator) MyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            v.vibrate(ms);
    }
}
