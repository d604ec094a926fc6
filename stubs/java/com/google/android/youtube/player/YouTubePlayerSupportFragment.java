// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: its view is a TextView naming the
// video it was asked to load; nothing is played.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private String shown = "YouTube player";
    private TextView view;

    public static YouTubePlayerSupportFragment newInstance() { return new YouTubePlayerSupportFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setText(shown);
        return view;
    }

    /**
     * The developer key is ignored and success is always posted on the main thread with
     * wasRestored false; the real fragment can report failure, and its player plays the video
     * instead of naming it.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayer player = videoId -> show("YouTube video: " + videoId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, player, false));
    }

    private void show(String text) {
        shown = text;
        if (view != null) view.setText(text);
    }
}
