/*
 * Stand-in for the YouTube Android Player API, written for this project: the activity a
 * YouTubePlayerView is shown in. It adds nothing, since no player runs here.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
