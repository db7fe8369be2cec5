package com.example.ferrolieheat.player;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a short raw sound; a new play stops the one before.
 */
public class Player {
	private Context mContext;
	private MediaPlayer mMediaPlayer = null;

	public Player(Context context) {
		mContext = context;
	}

	public void play(int rawId) {
		destory();
		// create returns null when the sound cannot be opened.
		mMediaPlayer = MediaPlayer.create(mContext, rawId);
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	public void destory() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
