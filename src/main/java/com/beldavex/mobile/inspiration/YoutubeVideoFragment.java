package com.beldavex.mobile.inspiration;

import android.os.Bundle;

import com.beldavex.mobile.BaseActivity;

/**
 * Fragment that plays one video and reports its video id and hashtag to a hosting activity that
 * implements VideoActionListener.
 */
public class YoutubeVideoFragment extends com.google.android.a.a.d {

    public interface VideoActionListener {
        void onVideoAndHashtag(String videoId, String hashtag);
    }

    private com.google.android.a.a.c youtubePlayer;

    /**
     * Both values are kept in the arguments bundle under "VideoId" and "Hashtag", which the player
     * callbacks read back.
     */
    public static YoutubeVideoFragment newInstance(final String videoId, final String hashtag) {
        YoutubeVideoFragment videoFragment = new YoutubeVideoFragment();

        Bundle arguments = new Bundle();
        arguments.putString("VideoId", videoId);
        arguments.putString("Hashtag", hashtag);

        videoFragment.setArguments(arguments);
        // The player is set up before the fragment is attached, so the callbacks below read the
        // arguments set just above.
        videoFragment.initPlayer();

        return videoFragment;
    }

    private void initPlayer() {
        a("YOUR_YOUTUBE_API_KEY", new com.google.android.a.a.c.b_2() {
            @Override
            public void a(com.google.android.a.a.c.e provider, com.google.android.a.a.c youTubePlayer, boolean wasRestored) {

                youtubePlayer = youTubePlayer;
                youtubePlayer.a(com.google.android.a.a.c.d.DEFAULT);

                // On a restored player the video is not requested again, so a restore does not
                // restart it.
                if (!wasRestored) {
                    youtubePlayer.a(getArguments().getString("VideoId"));
                }

                youtubePlayer.a(new com.google.android.a.a.c.c_2() {
                    @Override
                    public void a() {
                    }

                    @Override
                    public void b() {
                    }

                    @Override
                    public void c() {
                        // The cast to BaseActivity runs before the instanceof check, so a host
                        // that is not a BaseActivity throws here rather than being skipped.
                        final BaseActivity activity = (BaseActivity) getActivity();
                        if (activity instanceof VideoActionListener) {
                            ((VideoActionListener) activity).onVideoAndHashtag(
                                getArguments().getString("VideoId"), getArguments().getString("Hashtag"));
                        }
                    }

                    @Override
                    public void d() {
                    }

                    @Override
                    public void a(String videoId) {

                    }

                    @Override
                    public void a(com.google.android.a.a.c.a_2 errorReason) {

                    }
                });
            }

            @Override
            public void a(com.google.android.a.a.c.e provider, com.google.android.a.a.b_2 youTubeInitializationResult) {

            }
        });
    }
}
