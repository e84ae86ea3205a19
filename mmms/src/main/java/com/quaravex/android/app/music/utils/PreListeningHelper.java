package com.quaravex.android.app.music.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quaravex.android.app.music.utils.log.Logger;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Plays one URI at a time through a single MediaPlayer. Calling play while a playback is requested
 * or running does nothing.
 */
public class PreListeningHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

  private final MediaPlayer mediaPlayer;

  private SoftReference<OnStopListener> stopListener;

  /**
   * Set from play until stop. It covers the asynchronous prepare, when MediaPlayer.isPlaying is
   * still false, so a second play during preparation is ignored.
   */
  private boolean playRequested;

  public PreListeningHelper() {

    mediaPlayer = new MediaPlayer();
  }

  public void play(String uri) {

    if (isPlaying()) {

      return;
    }

    playRequested = true;
    mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
    mediaPlayer.setOnPreparedListener( this );
    mediaPlayer.setOnCompletionListener( this );
    try {
      mediaPlayer.setDataSource( uri );
      mediaPlayer.prepareAsync();
    } catch (IllegalArgumentException e) {
      Logger.error( "PreListeningTask", e );
      // playRequested is already true here, so stop resets the player and notifies the listener. A
      // later play can then set a new data source.
      stop();
    } catch (SecurityException e) {
      Logger.error("PreListeningTask", e);
      stop();
    } catch (IllegalStateException e) {
      Logger.error("PreListeningTask", e);
      stop();
    } catch (IOException e) {
      Logger.error("PreListeningTask", e);
      stop();
    }
  }

  public void stop() {

    if (isPlaying()) {

      playRequested = false;

      try {
        mediaPlayer.stop();
      } catch (IllegalStateException e) {
        Logger.error("PreListeningTask", e);
      }
      // Returns the player to idle, which setDataSource requires on the next play.
      mediaPlayer.reset();
      if (stopListener != null && stopListener.get() != null) {
        stopListener.get().onStop();
      }
    }
  }

  /**
   * Stops any playback and frees the MediaPlayer. The helper must not be used afterwards.
   */
  public void release() {

    stop();
    mediaPlayer.release();
  }

  public boolean isPlaying() {

    try {
      // A player in a state where isPlaying is not allowed counts as not playing.
      return playRequested || mediaPlayer.isPlaying();
    } catch (IllegalStateException e) {
      return false;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mediaPlayer.start();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {

    // Ends through stop so the player is reset and the listener is notified.
    stop();
  }

  /**
   * Interface for receiving callbacks when the pre-listening playback is stopping.
   * @see #setOnStopListener(com.quaravex.android.app.music.utils.PreListeningHelper.OnStopListener)
   */
  public interface OnStopListener {

    public void onStop();
  }

  /**
   * Sets the listener to be called back when the pre-listening playback is stopping.
   * @param stopListener the {@link com.quaravex.android.app.music.utils.PreListeningHelper.OnStopListener} instance.
   * To remove the current listener, use {@code null} as {@code stopListener} argument.
   * @see com.quaravex.android.app.music.utils.PreListeningHelper.OnStopListener
   */
  public void setOnStopListener(OnStopListener stopListener) {

    // A null listener is wrapped too, so get() yields null and no callback fires. Being
    // soft-referenced, a listener can also be collected under memory pressure and then is silently
    // skipped.
    this.stopListener = new SoftReference<>(stopListener);
  }
}
