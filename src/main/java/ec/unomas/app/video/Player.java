/*
 * A VideoView subclass that registers itself as its own prepared, completion and error listener
 * and adds mute and unmute on a MediaPlayer supplied from outside. setMediaPlayer must be called
 * before mute or unmute, because both go through setVolume, which calls that player directly.
 */
package ec.unomas.app.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class Player extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mediaPlayer;

    /**
     * Reflects only the last mute or unmute call, and starts true before any volume has been set.
     */
    private boolean is_volume_up = true;

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Returning false reports the error as not handled here, so the framework's default error
     * handling still runs.
     */
    @Override
    public boolean onError(MediaPlayer mp, int i, int i1) {
        return false;
    }
    
    public void mute(){
        this.setVolume(0);
        is_volume_up = false;
    }
    
    public void unmute(){
        this.setVolume(100);
        is_volume_up = true;
    }
    
    public boolean isVolumeUp(){
        return is_volume_up;
    }

    // Maps a linear 0..100 volume onto a logarithmic gain
    private void setVolume(int curVolume) {
        // The input is inverted before the log. For 100: volume 0, log1 0, gain 1. For 0:
        // ln100/ln100, gain 0. For 50: about 1 - 3.91/4.61, a gain near 0.15.
        final int maxVolume = 100 ;
        final int volume = maxVolume - curVolume;
        final double log1 = (volume > 0 ? Math.log(volume) : 0.0);
        final double log2 = Math.log(maxVolume);
        final float logVolume = (float) (1 - (log1 / log2));
        mediaPlayer.setVolume(logVolume, logVolume);
    }
}
