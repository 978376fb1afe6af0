/*
 * Shows a dialog for per-book text notes, each tied to a playback spot. onCreateView gets the
 * playlist manager from the application. Only when that manager has a current item does it set up
 * the list adapter, reload saved notes for that item's book folder from default shared
 * preferences, and wire the add button. Each note is kept in one preference string under the book
 * folder plus "_newnotes", one note per line. Adding a note appends it to the list, the adapter
 * and the stored string.
 */
package com.calvinix.app.helper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calvinix.app.MainApp;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerAdapterNotes;
import com.calvinix.app.adapter.RecyclerItemNote;
import com.calvinix.app.manager.PlaylistManager;
import com.calvinix.app.playlistcore.data.MediaProgress;

import java.util.ArrayList;
import java.util.List;

public class DialoNote  extends DialogFragment {
    private  RecyclerAdapterNotes adapter;
    /**
     * Backing list shared with the adapter. Items are appended first in stored order, then in add
     * order, and the adapter is told of each insert at the end of the list.
     */
    private final List<RecyclerItemNote> list = new ArrayList<RecyclerItemNote>();
    private SharedPreferences sharedPreferences;
    /**
     * Captured once when the view is built, so later adds go to this folder's key even if the
     * current item changes while the dialog is open.
     */
    private String bookfolder;
    PlaylistManager playlistManager;
    EditText editText;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notelayouadd, container, false);
        final FragmentActivity context = getActivity();
        try {
            // Any failure here, such as a missing activity or an application that is not MainApp,
            // leaves playlistManager null, which skips all note setup below.
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        }catch (Exception e){
        }
        RecyclerView recyclerView = v.findViewById(R.id.listnotesplayer);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        editText = v.findViewById(R.id.editTextnoteplaye);
        Button button = v.findViewById(R.id.buttonnoteplaye);
        if (context!=null ) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Without a current item there is no book folder to key notes by, so the list gets no
        // adapter and the button gets no listener.
        if (playlistManager != null && playlistManager.getCurrentItem()!=null ) {

            bookfolder = playlistManager.getCurrentItem().getBookFolder();

            adapter =  new RecyclerAdapterNotes(playlistManager,list, bookfolder,sharedPreferences);
            recyclerView.setAdapter(adapter);
            if (sharedPreferences!=null && bookfolder!= null && !bookfolder.isEmpty() &&  sharedPreferences.contains(bookfolder+"_newnotes")) {
                String storedNotes = sharedPreferences.getString(bookfolder+"_newnotes","");
                if (!storedNotes.isEmpty()){

                    // Each line has the form text_****_position_*****_fileIndex. For
                    // "Intro_****_125000_*****_3" the three substrings below give "Intro",
                    // "125000" and "3". The offsets 6 and 7 are the lengths of the two markers.
                    String[] lines = storedNotes.split("\n");
                    if (lines!=null && lines.length>0) {
                        for (String line : lines) {
                            String text ="";
                            try {
                                // A missing marker makes indexOf return -1 and substring throw,
                                // leaving that field empty, so the check below drops only that
                                // line instead of aborting the whole load.
                                text = line.substring(0, line.indexOf("_****_"));
                            }catch (Exception e){}
                            String progress ="";
                            try {
                                progress = line.substring(line.indexOf("_****_") + 6, line.indexOf("_*****_")).trim();
                            }catch (Exception e){}
                            String fileIndex ="";
                            try {
                                fileIndex = line.substring(line.indexOf("_*****_") + 7, line.length()).trim();
                            }catch (Exception e){}
                            if (!text.isEmpty() && !progress.isEmpty()&&  !fileIndex.isEmpty()) {
                                try {

                                    // A non-numeric position or index throws here and just skips
                                    // that note.
                                    Long position = Long.valueOf(progress);
                                    int fileIndexValue = Integer.valueOf(fileIndex);
                                    list.add(new RecyclerItemNote(text, position, fileIndexValue));
                                    adapter.notifyItemInserted(list.size()-1);
                                }catch (Exception e){}
                            }
                        }
                    }
                }
            }






            button.setOnClickListener(view -> {
                // Empty input or a missing book folder makes the click do nothing.
                if (bookfolder!= null && !bookfolder.isEmpty() &&  editText.getText() != null && !editText.getText().toString().isEmpty()) {
                    // Position and file index fall back to 0 when the playlist manager cannot
                    // supply them, so the note is still saved.
                    long currentPosition = 0L;
                    try {
                        MediaProgress currentProgress = playlistManager.getCurrentProgress();
                        currentPosition = currentProgress.getPosition();
                    } catch (Exception e) {

                    }
                    int currentFileIndex = 0;
                    try {
                        currentFileIndex = playlistManager.getCurrentPosition()  ;
                    } catch (Exception e) {

                    }
                    try {
                        list.add(new RecyclerItemNote(editText.getText().toString(), currentPosition,currentFileIndex));
                        try {
                            // Newlines in the note become spaces so the note stays on one stored
                            // line, and the split on load gives back one entry per note.
                            String txt = editText.getText().toString().replaceAll("\n", " ") + "_****_" + currentPosition +  "_*****_" + currentFileIndex;
                            String currentnotes = txt ;
                            // The stored string already ends in a newline from the previous add,
                            // so appending and then adding "\n" keeps one note per line.
                            if (sharedPreferences.contains(bookfolder+"_newnotes")) {
                                currentnotes = sharedPreferences.getString(bookfolder+"_newnotes", "");
                                currentnotes = currentnotes+txt ;
                            }
                            sharedPreferences.edit().putString(bookfolder+"_newnotes", currentnotes+"\n").apply();
                        }catch (Exception e){}
                        // The list item was added before the preference write, so the adapter is
                        // notified even if saving fails.
                        adapter.notifyItemInserted(list.size() - 1);
                    }catch (Exception e){}
                }

            });
        }
        return v;
    }
}
