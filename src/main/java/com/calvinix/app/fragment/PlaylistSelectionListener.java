/*
 * Reacts to selections in a playlist AdapterView for an AudioPlayerTestNew, reading and writing
 * its fields directly. Playback is only triggered when the player's playlistClicked flag is set
 * and the position differs from selectedPosition; afterwards the flag is always cleared and the
 * position recorded, so selections that arrive without a preceding click do nothing. Any exception
 * on the playback path is logged to Crashlytics.
 */
package com.calvinix.app.fragment;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

class PlaylistSelectionListener implements AdapterView.OnItemSelectedListener {
        final AudioPlayerTestNew player;

        PlaylistSelectionListener(AudioPlayerTestNew player) {
            this.player = player;
        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (this.player.playlistClicked && this.player.selectedPosition != position) {
                if (this.player.playlistManager != null) {
                    try {
                        this.player.selectedPosition = position;
                        // Nothing plays unless oldTitle equals newTitle. With a current item,
                        // startPlayback(true) is called; with none, a non-empty songList first
                        // goes through setupPlaylistManager, and its result is passed to
                        // startPlayback.
                        if (this.player.oldTitle.equals(this.player.newTitle)) {
                            if (this.player.playlistManager != null && this.player.playlistManager.getCurrentItem() != null) {
                                this.player.startPlayback(true);
                            } else if (this.player.playlistManager.getCurrentItem() == null) {
                                if (this.player.songList.size() > 0) {
                                    this.player.startPlayback(this.player.setupPlaylistManager());
                                } else {
                                    // An empty songList only shows a red toast.
                                    Toast toast = Toast.makeText(this.player.content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    try {
                                        @SuppressWarnings("deprecation") TextView txt = toast.getView().findViewById(android.R.id.message);
                                        if (txt != null)
                                            txt.setTextColor(Color.RED);
                                    } catch (Exception ignored) {
                                    }
                                    toast.show();
                                }
                            }
                        }

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
            // This runs for every selection, including ignored ones, so the next selection sees a
            // cleared flag and the current position.
            this.player.playlistClicked = false;
            this.player.selectedPosition = position;
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
