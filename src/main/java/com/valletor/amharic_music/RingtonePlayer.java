/*
 * Drives one MediaPlayer through a small player view made of a seek bar, a scrolling title, a
 * play/pause button, an image and a loading indicator. play() releases any earlier player, builds
 * a new one and prepares it asynchronously. Once it is prepared, the player starts, the controls
 * are enabled and a one-second CountDownTimer copies the position onto the seek bar. The button
 * and seek bar listeners, the timer and the completion listener all work through the shared
 * mediaplayer, countDownTimer, isCompleted and isMediaPlayerDestroyed fields. destroyMediaPlayer
 * cancels the timer and releases the native player.
 */
package com.valletor.amharic_music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;

public class RingtonePlayer {
    private Context context;
    private View view;
    private SeekBar seekBar;
    private TextView textViewPlayerTitle;
    private ImageView imageViewPlayerButton;
    private AVLoadingIndicatorView avLoadingIndicatorView;
    private ImageView imageViewProfileImg;
    MediaPlayer mediaplayer;
    Toast toast;
    CountDownTimer countDownTimer;
    /**
     * Set by the completion listener and cleared by play and startPlaying; it sends the next
     * button click down the restart path instead of the pause/resume toggle.
     */
    private boolean isCompleted = false;
    /**
     * Set by destroyMediaPlayer and cleared when play builds a new player; onPrepared checks it
     * before starting playback.
     */
    boolean isMediaPlayerDestroyed = false;

    public RingtonePlayer(Context context, View view) {
        this.context = context;
        this.view = view;
        loadView();
    }

    private void loadView() {
        seekBar = view.findViewById(R.id.seekBar2);
        textViewPlayerTitle = view.findViewById(R.id.textViewPlayerTitle);
        // A TextView must be selected for a marquee ellipsize to scroll, if the layout sets one.
        textViewPlayerTitle.setSelected(true);
        imageViewPlayerButton = view.findViewById(R.id.imageViewPlayerBtn);
        imageViewProfileImg = view.findViewById(R.id.imageViewProfileImg);
        avLoadingIndicatorView = view.findViewById(R.id.playerAvLoadingIndicator);

        // The controls stay off until a track is prepared, because the listeners below call into
        // mediaplayer.
        disableViews();

        imageViewPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Completion cancelled the timer, so a restart also builds a new one; on Android,
                // start() after completion plays from the beginning.
                if (isCompleted) {
                    if (mediaplayer != null) {
                        startPlaying();
                        loadTimer();
                    }
                } else {
                    if (mediaplayer.isPlaying()) {
                        pause();
                    } else {
                        startPlaying();
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress set by the timer would otherwise be fed back into
                // seekTo every second.
                if (mediaplayer.isPlaying() && fromUser) {
                    mediaplayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setProfileImage(String imagePath) {
        try {

            // The bundled placeholder shows at once. Volley may first deliver a container with a
            // null bitmap, hence the null check; on error the placeholder stays.
            imageViewProfileImg.setImageResource(R.drawable.ring);
            AppSingleton.getInstance(context).getImageLoader().get(Config.DOMAIN_URL + imagePath, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                imageViewProfileImg.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    private void setLocalIcon(String iconName) {
        try {
            File dir = Environment.getExternalStorageDirectory();
            // For example, a title of "abc" gives external storage + RINGTONE_PATH + "/icons/abc"
            // + ICON_EXTENSION; a missing file falls back to the placeholder.
            File file = new File(dir, Config.RINGTONE_PATH + "/icons/" + iconName + Config.ICON_EXTENSION);

            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageViewProfileImg.setImageBitmap(myBitmap);
            } else {
                imageViewProfileImg.setImageResource(R.drawable.ring);
            }
        } catch (Exception e) {

        }
    }

    private void showLoading(boolean show) {
        if (show) {
            avLoadingIndicatorView.setVisibility(View.VISIBLE);
        } else {
            avLoadingIndicatorView.setVisibility(View.GONE);
        }
    }


    public void play(String path, String title, String url) {
        isCompleted = false;

        imageViewPlayerButton.setImageResource(R.drawable.player_play_btn);
        textViewPlayerTitle.setText(title);

        // When path and url are the same string, the icon is looked up locally by title; otherwise
        // url is appended to DOMAIN_URL and loaded over the network.
        if (path.equals(url)) {
            setLocalIcon(title);
        } else {
            setProfileImage(url);
        }

        showLoading(true);

        // The previous player and its timer are released before the new player is built.
        destroyMediaPlayer();
        // destroyMediaPlayer has just set the flag to true; it is cleared here so that onPrepared
        // of the new player will start it.
        isMediaPlayerDestroyed = false;

        disableViews();
        mediaplayer = new MediaPlayer();
        mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaplayer.setDataSource(path);
            // prepareAsync returns at once; onPrepared below finishes the setup on the player's
            // callback thread.
            mediaplayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            errorDetect(e.getMessage());
        } catch (SecurityException e) {
            errorDetect(e.getMessage());
        } catch (IllegalStateException e) {
            errorDetect(e.getMessage());
        } catch (IOException e) {
            errorDetect(e.getMessage());
        } catch (Exception e) {
            errorDetect(e.getMessage());
        }

        mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                enableViews();

                if (!isMediaPlayerDestroyed) {
                    mediaPlayer.start();
                }

                imageViewPlayerButton.setImageResource(R.drawable.pause_btn);

                // The seek bar range is the duration in milliseconds, so its progress values can
                // be passed straight to seekTo.
                seekBar.setMax(mediaPlayer.getDuration());
                loadTimer();

                showLoading(false);
            }
        });

        mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                showLoading(false);
                // Returning false makes MediaPlayer also call the completion listener, if one is
                // set.
                return false;
            }
        });

    }

    /**
     * Errors from setDataSource or prepareAsync hide the loader and toast the exception text.
     */
    private void errorDetect(String message) {
        showLoading(false);
        showToastMessage(message);
    }


    private void loadTimer() {
        // The timer lasts one track duration and ticks every 1000 ms; for example, a 30000 ms
        // track gives about 30 seek bar updates.
        countDownTimer = new CountDownTimer(mediaplayer.getDuration(), 1000) {
            @Override
            public void onTick(long l) {
                seekBar.setProgress(mediaplayer.getCurrentPosition());
            }

            @Override
            public void onFinish() {
                // Pausing does not stop the timer, so its total can run out before the track ends.
                // If the player is playing, or is paused past position 1 ms, the timer is
                // restarted with the full duration. For example, paused at 12000 ms gives isStill
                // true and a restart.
                Boolean isStill = (!mediaplayer.isPlaying() && (mediaplayer.getCurrentPosition() > 1));

                if (mediaplayer.isPlaying() || isStill) {
                    countDownTimer.start();
                }
            }
        };
        countDownTimer.start();
        // Each loadTimer call replaces the completion listener; it resets the bar and cancels the
        // timer so onTick stops reading the position.
        mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                seekBar.setProgress(0);
                isCompleted = true;
                imageViewPlayerButton.setImageResource(R.drawable.player_play_btn);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
    }

    public void stop() {
        try {
            if (mediaplayer != null) {
                // A playing track is stopped here, and its controls stay off until a track is
                // prepared again. A player that is not playing goes through destroyMediaPlayer,
                // which also sets the destroyed flag. Any exception is ignored.
                if (mediaplayer.isPlaying()) {
                    mediaplayer.stop();
                    // The stopped player keeps its instance; only a new play() enables the
                    // controls again.
                    disableViews();
                } else {
                    destroyMediaPlayer();
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Pause leaves the timer running; onFinish keeps restarting it while the position is past 1
     * ms.
     */
    public void pause() {
        try {
            if (mediaplayer != null) {
                if (mediaplayer.isPlaying()) {
                    mediaplayer.pause();
                    imageViewPlayerButton.setImageResource(R.drawable.player_play_btn);
                }
            }
        } catch (Exception e) {

        }

    }


    /**
     * Needs a prepared, unreleased mediaplayer; the button click is its only caller, and the
     * button is enabled only after onPrepared.
     */
    private void startPlaying() {
        enableViews();
        mediaplayer.start();
        imageViewPlayerButton.setImageResource(R.drawable.pause_btn);
        isCompleted = false;
    }

    private void disableViews() {
        seekBar.setEnabled(false);
        imageViewPlayerButton.setEnabled(false);
    }

    private void enableViews() {
        seekBar.setEnabled(true);
        imageViewPlayerButton.setEnabled(true);
    }

    /**
     * Cancelling the earlier toast keeps messages from queueing behind each other.
     */
    private void showToastMessage(String t) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, t, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void destroyMediaPlayer() {
        // The timer is cancelled first because onTick and onFinish read mediaplayer, which becomes
        // null below.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mediaplayer != null) {
            if (mediaplayer.isPlaying()) {
                mediaplayer.stop();
            }
            // Each step is null-checked, so repeated calls are harmless; the flag is still set
            // when no player exists.
            mediaplayer.release();
            mediaplayer = null;
            disableViews();
        }

        isMediaPlayerDestroyed = true;
    }
}
