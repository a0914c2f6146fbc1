/*
 * Plays one YouTube video in a support fragment and reports when playback starts. newInstance
 * stores the video id and a hashtag in the arguments and starts player initialization at once.
 * When initialization succeeds, the player is kept in a field, the video is cued unless the player
 * state was restored, and a state listener is attached. When the video starts, the hosting
 * activity receives the video id and hashtag if it implements VideoActionListener.
 */
package com.beldavex.mobile.inspiration;

import android.os.Bundle;

import com.beldavex.mobile.BaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YoutubeVideoFragment extends YouTubePlayerSupportFragment {

    /**
     * Implemented by a hosting activity that wants to hear when this fragment's video begins
     * playing.
     */
    public interface VideoActionListener {
        void onVideoAndHashtag(String videoId, String hashtag);
    }

    private YouTubePlayer youtubePlayer;

    public static YoutubeVideoFragment newInstance(final String videoId, final String hashtag) {
        YoutubeVideoFragment videoFragment = new YoutubeVideoFragment();

        Bundle arguments = new Bundle();
        arguments.putString("VideoId", videoId);
        arguments.putString("Hashtag", hashtag);

        videoFragment.setArguments(arguments);
        videoFragment.initPlayer();

        return videoFragment;
    }

    private void initPlayer() {
        initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

                youtubePlayer = youTubePlayer;
                youtubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                // A restored player already carries its earlier video, so the video is cued only
                // on first initialization.
                if (!wasRestored) {
                    youtubePlayer.cueVideo(getArguments().getString("VideoId"));
                }

                // Of all the callbacks, only onVideoStarted acts; the rest are left empty.
                youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onAdStarted() {
                    }

                    @Override
                    public void onVideoStarted() {
                        final BaseActivity activity = (BaseActivity) getActivity();
                        // The instanceof check lets this fragment sit in any BaseActivity; hosts
                        // without the interface are not told.
                        if (activity instanceof VideoActionListener) {
                            ((VideoActionListener) activity).onVideoAndHashtag(
                                getArguments().getString("VideoId"), getArguments().getString("Hashtag"));
                        }
                    }

                    @Override
                    public void onVideoEnded() {
                    }

                    @Override
                    public void onLoaded(String videoId) {

                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {

                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        });
    }
}
