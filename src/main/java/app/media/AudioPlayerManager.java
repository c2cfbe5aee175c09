/*
 * Plays chat audio messages and recorded call audio through one shared instance that keeps a
 * MediaPlayer per item, keyed by a string. playTrack and playCall toggle play and pause for an
 * item, create and prepare a player on first use, pause the other players, and wire the seek bar
 * and time label. updateIcon then reads that player's state through getPlayerState to pick the
 * play or pause drawable. Audio focus is requested before starting, and any loss of focus pauses
 * all players. currentTrack, currentCall and playIcon record the last item started and drive the
 * icon.
 */
package app.media;

import app.helpers.ChatUtils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milatro.stringeex.R;

import model.TicketNote;

import app.message.Message;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayerManager implements AudioManager.OnAudioFocusChangeListener {

    private static AudioPlayerManager instance;
    private Message currentTrack;
    private TicketNote currentCall;
    private ImageView playIcon;
    /**
     * Keys are a message path, a message id for messages of type 1, or a call id; updateIcon and
     * the play methods must build the same key to find a player.
     */
    Map<String, MediaPlayer> players = new HashMap<>();
    /**
     * Cap on cached players; creating one more first evicts and releases an existing entry.
     */
    int maxPlayers = 5;
    Context context;
    AudioManager audioManager;

    private AudioPlayerManager(Context context) {
        this.context = context;
        // Focus is requested once here and the result is ignored; each later start asks again
        // through requestFocus.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Request audio focus for playback
            audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public static AudioPlayerManager getInstance(Context c) {
        if (instance == null) {
            // Keeping the application context lets the long-lived singleton avoid holding on to an
            // Activity.
            instance = new AudioPlayerManager(c.getApplicationContext());
        }
        return instance;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // All three kinds of focus loss pause every player and refresh the icon. A focus gain
        // matches no case, so playback is never resumed automatically.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                pauseAllPlayers();
                updateIcon();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                pauseAllPlayers();
                updateIcon();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                pauseAllPlayers();
                updateIcon();
                break;
            }
        }
    }

    private void pauseAllPlayers() {
        for (Map.Entry<String, MediaPlayer> entry : players.entrySet()) {
            MediaPlayer player = entry.getValue();
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    private boolean requestFocus() {
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void updateIcon() {
        // Same key rule as playTrack and playCall: a type 1 message uses its message id, other
        // messages their path, and otherwise the current call's id.
        String keyPlaying = currentTrack != null ? currentTrack.getPath() : currentCall != null ? currentCall.getCallId() : "";
        if (currentTrack != null && currentTrack.getType() == 1)
            keyPlaying = currentTrack.getMessageId();
        int state = getInstance(context).getPlayerState(keyPlaying);
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
            // Only state 1 shows a pause drawable; a paused player (0) or no player (-1) shows
            // play. Whether track or call drawables are used depends on which of currentTrack and
            // currentCall is set.
            if (state == 1) {//playing
                if (currentTrack != null)
                    playIcon.setImageResource(R.drawable.ic_pause_circle_outline);
                else if (currentCall != null)
                    playIcon.setImageResource(R.drawable.ic_call_pause);
                else return;
            } else {
                if (currentTrack != null)
                    playIcon.setImageResource(R.drawable.ic_play_circle_outline);
                else if (currentCall != null)
                    playIcon.setImageResource(R.drawable.ic_play_call);
                else return;
            }
        }
    }

    /**
     * Stops and releases every player and empties the map, so the next play call creates fresh
     * players.
     */
    public void releaseAll() {
        if (players != null) {
            for (Map.Entry<String, MediaPlayer> entry : players.entrySet()) {
                MediaPlayer player = entry.getValue();
                player.stop();
                player.release();
            }
            players.clear();
        }
    }

    /**
     * 1 means playing, 0 means a player exists but is paused or stopped, and -1 means no player is
     * cached for the key.
     */
    public int getPlayerState(String key) {
        MediaPlayer player = players.get(key);
        if (player != null) {
            if (player.isPlaying())
                return 1;
            return 0;
        } else {
            return -1;
        }
    }

    public MediaPlayer getPlayer(String key) {
        if (key == null)
            return null;
        else {
            return players.get(key);
        }
    }

    public void pauseAllPlaying() {
        for (Map.Entry<String, MediaPlayer> entry : players.entrySet()) {
            MediaPlayer player = entry.getValue();
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    public void playTrack(Uri uri, final Message track, final ImageView icon, final SeekBar seekBar, final TextView timeView) {
        this.playIcon = icon;
        currentTrack = track;
        // The key must match updateIcon's rule, or the icon would look up a different entry.
        String playerKey = currentTrack.getPath();
        if (currentTrack.getType() == 1)
            playerKey = currentTrack.getMessageId();
        MediaPlayer player = players.get(playerKey);
        boolean newPlayer = player == null;
        boolean prepared = false;
        if (player != null) {//a player already exists for this track
            // A tap on the item that is playing pauses it and returns early; the icon is not
            // refreshed on this path.
            if (player.isPlaying()) {
                player.pause();
                return;
            } else {
                // Resumes from where it paused, but only if audio focus is granted.
                player.seekTo(player.getCurrentPosition());
                if (requestFocus()) {
                    player.start();
                }
            }
        } else {//no player yet for this track
            player = new MediaPlayer();
            if (players.size() >= maxPlayers) {
                // HashMap order is unspecified, so the evicted entry is arbitrary, not the oldest.
                // With five entries, a sixth item removes and releases one of them, leaving five.
                Map.Entry<String, MediaPlayer> entry = players.entrySet().iterator().next();
                String key = entry.getKey();
                MediaPlayer evicted = players.remove(key);
                // release the evicted player so it cannot keep playing unreachable
                if (evicted != null) {
                    evicted.release();
                }
            }
            players.put(playerKey, player);
        }
        // This also pauses a player just resumed above; the start call further down starts the
        // chosen player again.
        pauseAllPlaying();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(context, R.string.cannot_play_audio_file, Toast.LENGTH_LONG).show();
                // Returning false makes MediaPlayer call the completion listener next, which
                // releases the player and removes it from the map.
                return false;
            }
        });

        try {
            if (context != null) {
                player.setDataSource(context, uri);
                if (requestFocus()) {
                    // prepare is synchronous, so the calling thread waits until the source is
                    // ready; it runs only when focus is granted.
                    player.prepare();
                    prepared = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A new player that did not prepare (null context, focus denied, or an exception) is
        // released and removed, and the icon falls back to play.
        if (newPlayer && !prepared) {
            player.release();
            players.remove(playerKey);
            updateIcon();
            return;
        }
        player.start();
        updateIcon();
        final String finalPlayerKey = playerKey;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A finished player is released and dropped, so the next tap builds a new one and
                // plays from the start; the seek bar resets and the label shows the full duration.
                mediaPlayer.release();
                players.remove(finalPlayerKey);
                updateIcon();
                seekBar.setProgress(0);
                timeView.setText(ChatUtils.formatDuration(track.getDuration()));
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds: 75500 gives dur 75, so 1 minute 15 seconds, shown
                // as "01:15". Below 1000 both parts are 0 and the label is left unchanged.
                final int dur = progress / 1000;
                int min = dur / 60;
                int sec = dur % 60;

                if (timeView != null && (min > 0 || sec > 0)) {
                    timeView.setText(String.format("%02d:%02d", min, sec));
                }
                // Only user drags seek. The player is looked up again each time because completion
                // may have released and removed it.
                if (fromUser && getPlayer(finalPlayerKey) != null) {
                    getPlayer(finalPlayerKey).seekTo(progress);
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

    /**
     * Same flow as playTrack, keyed by the call id. The data source is a plain path string, and
     * currentTrack is cleared so updateIcon picks the call drawables.
     */
    public void playCall(String uri, final TicketNote call, final ImageView icon, final SeekBar seekBar, final TextView timeView) {
        this.playIcon = icon;
        currentCall = call;
        currentTrack = null;
        String playerKey = currentCall.getCallId();
        MediaPlayer player = players.get(playerKey);
        boolean newPlayer = player == null;
        boolean prepared = false;
        if (player != null) {//a player already exists for this call
            if (player.isPlaying()) {
                player.pause();
                return;
            } else {
                player.seekTo(player.getCurrentPosition());
                if (requestFocus()) {
                    player.start();
                }
            }
        } else {//no player yet for this call
            player = new MediaPlayer();
            if (players.size() >= maxPlayers) {
                Map.Entry<String, MediaPlayer> entry = players.entrySet().iterator().next();
                String key = entry.getKey();
                MediaPlayer evicted = players.remove(key);
                // release the evicted player so it cannot keep playing unreachable
                if (evicted != null) {
                    evicted.release();
                }
            }
            players.put(playerKey, player);
        }
        pauseAllPlaying();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(context, R.string.cannot_play_audio_file, Toast.LENGTH_LONG).show();
                return false;
            }
        });

        try {
            if (context != null) {
                player.setDataSource(uri);
                if (requestFocus()) {
                    player.prepare();
                    prepared = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (newPlayer && !prepared) {
            player.release();
            players.remove(playerKey);
            updateIcon();
            return;
        }
        player.start();
        updateIcon();
        final String finalPlayerKey = playerKey;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Unlike track completion, the seek bar is not reset here; only the label returns
                // to the call's full duration.
                mediaPlayer.release();
                players.remove(finalPlayerKey);
                updateIcon();
                timeView.setText(ChatUtils.formatDuration(call.getCallDuration()));
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int dur = progress / 1000;
                int min = dur / 60;
                int sec = dur % 60;

                if (timeView != null && (min > 0 || sec > 0)) {
                    timeView.setText(String.format("%02d:%02d", min, sec));
                }
                if (fromUser && getPlayer(finalPlayerKey) != null) {
                    getPlayer(finalPlayerKey).seekTo(progress);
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

}
