// Stand-in for the YouTube player's YouTubePlayerSupportFragment (video renderer; a plain fragment whose player records the cued video).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private final Player player = new Player();

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // This succeeds at once for any key, while the real player may report failure.
        listener.onInitializationSuccess(this, player, false);
    }

    /** A tap on the plain view stands for the user pressing play on the cued video. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.play();
            }
        });
        return view;
    }

    private static class Player implements YouTubePlayer {
        private PlayerStyle style = PlayerStyle.DEFAULT;
        private String cuedVideoId;
        private PlayerStateChangeListener listener;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void cueVideo(String videoId) {
            // This only records the id, and no onLoading or onLoaded follows, unlike the real
            // player.
            cuedVideoId = videoId;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        void play() {
            if (cuedVideoId != null && listener != null) {
                listener.onVideoStarted();
            }
        }
    }
}
