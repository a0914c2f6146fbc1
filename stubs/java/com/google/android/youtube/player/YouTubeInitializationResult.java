// Stand-in for the YouTube player's YouTubeInitializationResult (video renderer; not available here).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
