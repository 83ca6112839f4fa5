/*
 * Abstract activity base that receives Playlist.CurrentListener and
 * StreamerClient.StreamerListener callbacks and makes subclasses supply the audio player, a UI
 * refresh and a per-item update.
 */
package org.galrovia.ui;

import androidx.annotation.Nullable;

import app.core.BaseActivity;
import app.core.Playlist;
import app.util.Vrl;

import org.galrovia.streamer.StreamerClient;

public abstract class MediaActivityBase extends BaseActivity implements Playlist.CurrentListener,
        StreamerClient.StreamerListener {

    public abstract StreamerClient getAudioPlayer();
    public abstract void refreshUi();
    public abstract void updateItem(@Nullable Vrl vrl, boolean isOpening, int position);
}
