/*
 * A dialog that attaches an Equalizer and a BassBoost to the audio session id passed in its
 * arguments under "session", shows up to five band sliders, a bass slider and a preset spinner,
 * and stores user choices in the default shared preferences. onCreateView creates both effects,
 * restores the saved preset index and bass strength, wires the listeners and calls updateUI, which
 * copies the effect state back into the widgets. Dragging applies levels at once through
 * onProgressChanged, while onStopTrackingTouch persists them when the drag ends. min_level,
 * max_level and num_sliders are shared by both directions of the slider mapping and are set before
 * any band slider gets its listener.
 */
package com.calvinix.app.fragment;

import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvinix.app.R;
import com.calvinix.app.adapter.SpinAdaptereq;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class EqualizerFragment extends DialogFragment
        implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    /**
     * Matches the five slider and label pairs bound in onCreateView; bands beyond this count get
     * no row.
     */
    private static final int MAX_SLIDERS = 5;
    private static final int EFFECT_PRIORITY = 0;
    private SharedPreferences sharedPreferences;

    private SeekBar bass_boost = null;
    private TextView bass_boost_label = null;
    private CheckBox enabled = null;
    private Button flat = null;
    /**
     * Last enable state requested; onDestroyView turns the equalizer back on when it is true.
     */
    private Boolean save = false;

    private Equalizer eq = null;
    private BassBoost bb = null;

    /**
     * Band level range in millibels from getBandLevelRange; these defaults apply only until
     * onCreateView reads the real range.
     */
    private int min_level = 0;
    private int max_level = 100;

    private final SeekBar[] sliders = new SeekBar[MAX_SLIDERS];
    private final TextView[] slider_labels = new TextView[MAX_SLIDERS];
    /**
     * Band count reported by the equalizer; it stays 0 without an equalizer, so every band loop
     * does nothing.
     */
    private int num_sliders = 0;
    private int mAudioSession = 0;
    /**
     * Spinner index last applied, restored from "position_present"; 0 also means no preset is
     * claimed.
     */
    private int presetPosition = 0;
    /**
     * 0 means the next saved band change also resets the stored preset index.
     */
    private int presetCleared = 0;
    /**
     * Restored from "bass_eq" and applied in onCreateView only when it is above 0.
     */
    private int bassStrength = 0;

    /**
     * Does nothing without an equalizer; save is set before setEnabled, so it holds the request
     * even when the call throws.
     */
    private void enableEqualisingEffect(boolean val) {
        if (eq != null) {
            save = val;
            try {
                eq.setEnabled(val);
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * band is the {low, high} pair from getBandFreqRange in milliHz; {30000, 120000} gives
     * "30Hz-120Hz".
     */
    private String formatBandLabel(int[] band) {
        return milliHzToString(band[0]) + "-" + milliHzToString(band[1]);
    }

    /**
     * If construction throws, eq stays null and onCreateView shows the error layout instead of the
     * controls.
     */
    private void initEqualizer(int audioSession) {
        try {
            eq = new Equalizer(EFFECT_PRIORITY, audioSession);
            if (!eq.getEnabled()) {
                enableEqualisingEffect(true);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Integer division truncates, so 1500000 gives "1kHz", and values under 1000 give an empty
     * string, so {0, 60000} is labelled "-60Hz".
     */
    private String milliHzToString(int milliHz) {
        if (milliHz < 1000) {
            return "";
        }
        if (milliHz < 1000000) {
            return (milliHz / 1000) + "Hz";
        }
        return (milliHz / 1000000) + "kHz";
    }

    /**
     * Level 0 is the slider midpoint in a symmetric range. Bass boost is reset only when strength
     * is supported. Nothing is written to preferences here, since that happens only in
     * onStopTrackingTouch.
     */
    private void setFlat() {
        if (eq != null) {
            for (short band = 0; band < num_sliders; band++) {
                try {
                    eq.setBandLevel(band, (short) 0);
                } catch (Exception ignore) {

                }

            }
        }
        if (bb != null) {
            if (bb.getStrengthSupported()) {
                try {
                    bb.setEnabled(false);
                } catch (Exception ignore) {

                }
                try {
                    bb.setStrength((short) 0);
                } catch (Exception ignore) {

                }
            }
        }
        updateUI();
    }

    /**
     * The index is saved only after usePreset succeeds; the UI is refreshed either way so the
     * sliders show the preset's band levels.
     */
    private void setPreset(int value) {
        if (eq != null) {
            try {
                eq.usePreset((short) value);
                if (sharedPreferences != null)
                    sharedPreferences.edit().putInt("position_present", value).apply();
            } catch (Exception ignore) {

            }
            updateUI();
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    /**
     * Any exception, including one from a null bass_boost, is swallowed and leaves the slider as
     * it was.
     */
    private void updateBassBoost() {
        try {
            if (bb != null) {
                bass_boost.setProgress(bb.getRoundedStrength());
            } else {
                bass_boost.setProgress(0);
            }
        } catch (Exception ignore) {

        }
    }


    /**
     * A band whose level cannot be read is shown at level 0, the midpoint.
     */
    private void updateSliders() {
        for (short band = 0; band < num_sliders; band++) {
            short level = 0;
            if (eq != null) {
                try {
                    level = eq.getBandLevel(band);
                } catch (Exception ignore) {
                }

            }
            // Maps a band level onto the 0..100 slider with 0 at the midpoint. For a range of
            // -1500..1500, level 750 gives 750*100/3000+50 = 75. It is the inverse of the formula
            // in onProgressChanged only when min_level equals -max_level. An empty range leaves the
            // slider at the midpoint.
            int pos = max_level > min_level ? level * 100 / (max_level - min_level) + 50 : 50;
            try {
                sliders[band].setProgress(pos);
            } catch (Exception ignore) {
            }

        }
    }

    /**
     * setProgress reports to onProgressChanged even when not from the user, so refreshing the
     * sliders also writes the rounded levels and bass strength back into the effects. Without an
     * equalizer the checkbox update throws and is skipped.
     */
    private void updateUI() {
        updateSliders();
        updateBassBoost();
        try {
            enabled.setChecked(eq.getEnabled());
        } catch (Exception ignore) {

        }
    }

    /**
     * Unlike enableEqualisingEffect, this records the checkbox state even when there is no
     * equalizer.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == enabled) {
            save = isChecked;
            enableEqualisingEffect(isChecked);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == flat) {
            setFlat();
        }
    }

    /**
     * Arguments and preferences are read first, then views are bound, then the effects are
     * created, and ranges are set before updateUI so the slider mapping uses the real range.
     * Without an equalizer or activity, the sliders and buttons are replaced by the error layout.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.equliserfrag, container, false);
        FragmentActivity activity = getActivity();
        Bundle extras = getArguments();
        if (extras != null) {
            try {
                mAudioSession = extras.getInt("session");
            } catch (Exception ignore) {
            }

        }
        if (activity != null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sharedPreferences != null && sharedPreferences.contains("position_present")) {
            presetPosition = sharedPreferences.getInt("position_present", 0);
        }
        if (sharedPreferences != null && sharedPreferences.contains("bass_eq")) {
            bassStrength = sharedPreferences.getInt("bass_eq", 0);
        }
        Spinner spinner = view.findViewById(R.id.preset2);
        enabled = view.findViewById(R.id.enabled);
        enabled.setOnCheckedChangeListener(this);
        flat = view.findViewById(R.id.flat);
        LinearLayout buttonsLayout = view.findViewById(R.id.linerbuttondialog);
        LinearLayout slidersLayout = view.findViewById(R.id.linerssibar);
        RelativeLayout errorLayout = view.findViewById(R.id.relavitiveerro);
        flat.setOnClickListener(this);
        bass_boost = view.findViewById(R.id.bass_boost);
        bass_boost_label = view.findViewById(R.id.bass_boost_label);
        bass_boost.setOnSeekBarChangeListener(this);
        sliders[0] = view.findViewById(R.id.slider_1);
        slider_labels[0] = view.findViewById(R.id.slider_label_1);
        sliders[1] = view.findViewById(R.id.slider_2);
        slider_labels[1] = view.findViewById(R.id.slider_label_2);
        sliders[2] = view.findViewById(R.id.slider_3);
        slider_labels[2] = view.findViewById(R.id.slider_label_3);
        sliders[3] = view.findViewById(R.id.slider_4);
        slider_labels[3] = view.findViewById(R.id.slider_label_4);
        sliders[4] = view.findViewById(R.id.slider_5);
        slider_labels[4] = view.findViewById(R.id.slider_label_5);

        initEqualizer(mAudioSession);
        try {
            bb = new BassBoost(EFFECT_PRIORITY, mAudioSession);
        } catch (Exception ignore) {
        }

        // Bass controls are hidden when the effect could not be created or cannot change strength.
        if (bb == null) {
            bass_boost.setVisibility(View.GONE);
            bass_boost_label.setVisibility(View.GONE);
        } else if (!bb.getStrengthSupported()) {
            bass_boost.setVisibility(View.GONE);
            bass_boost_label.setVisibility(View.GONE);
        } else {
            // The bass listener is already attached, so updateBassBoost's setProgress also passes
            // the rounded strength back through onProgressChanged.
            if (bb != null && bassStrength > 0) {
                try {
                    bb.setStrength((short) bassStrength);
                    if (sharedPreferences != null)
                        sharedPreferences.edit().putInt("bass_eq", bassStrength).apply();
                } catch (Exception ignore) {
                }

                try {
                    bb.setEnabled(bassStrength > 0);
                } catch (Exception ignore) {
                }

                updateBassBoost();
            }
        }
        // The activity is needed as the context for the spinner adapter.
        if (eq != null && activity != null) {
            short presetCount = 0;
            try {
                presetCount = eq.getNumberOfPresets();
            } catch (Exception ignore) {
            }

            if (presetCount != 0) {
                ArrayList<String> presetNames = new ArrayList<String>();
                for (short i = 0; i < presetCount; i++) {
                    try {
                        presetNames.add(eq.getPresetName(i));
                    } catch (Exception ignore) {
                    }

                }
                try {
                    if (presetNames.size() > 0) {
                        spinner.setAdapter(new SpinAdaptereq(activity, presetNames));
                        // Index 0 is the spinner's first entry, so it needs no explicit selection.
                        if (presetPosition != 0) {
                            spinner.setSelection(presetPosition);
                        }
                        // The listener is attached after setSelection. When the spinner reports
                        // the restored entry, it equals presetPosition and is ignored, so reopening
                        // the dialog does not reapply the preset over the saved band levels.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // Reselecting the current index, including the restored one,
                                // leaves the bands untouched.
                                if (presetPosition != position) {
                                    // A new preset makes the next saved band change clear the
                                    // stored preset again.
                                    presetCleared = 0;
                                    presetPosition = position;
                                    try {
                                        setPreset(position);
                                    } catch (Exception ignore) {
                                    }

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    } else {
                        spinner.setVisibility(View.GONE);
                    }
                } catch (Exception ignore) {
                }

            } else {
                spinner.setVisibility(View.GONE);
            }
            // The band count may exceed five; the setup loop below stops at MAX_SLIDERS.
            num_sliders = eq.getNumberOfBands();
            short[] bandLevelRange = eq.getBandLevelRange();
            min_level = bandLevelRange[0];
            max_level = bandLevelRange[1];
            for (short band = 0; band < num_sliders && band < MAX_SLIDERS; band++) {
                try {
                    int[] freqRange = eq.getBandFreqRange(band);
                    sliders[band].setOnSeekBarChangeListener(this);
                    slider_labels[band].setText(formatBandLabel(freqRange));
                } catch (Exception ignore) {
                }

            }
            // Rows past the band count are hidden; with five or more bands this loop does not run.
            for (int band = num_sliders; band < MAX_SLIDERS; ++band) {
                try {
                    try {
                        sliders[band].setVisibility(View.GONE);
                    } catch (Exception ignore) {
                    }

                    slider_labels[band].setVisibility(View.GONE);
                } catch (Exception ignore) {
                }

            }
            updateUI();
        } else {
            slidersLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }


    /**
     * The effects are not released here, so re-enabling keeps the equalizer running after the
     * dialog closes when it was last switched on.
     */
    @Override
    public void onDestroyView() {
        if (enabled != null && save) {
            enableEqualisingEffect(true);
        }
        super.onDestroyView();
    }

    /**
     * fromUser is ignored, so programmatic setProgress calls from updateUI also change the
     * effects. Bass boost is enabled only while progress is above 0.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar,
                                  int progress, boolean fromUser) {
        if (seekBar == bass_boost && bb != null) {
            try {
                bb.setStrength((short) progress);
            } catch (Exception ignore) {
            }

            try {
                bb.setEnabled(progress > 0);
            } catch (Exception ignore) {
            }

        } else if (eq != null) {
            // Maps 0..100 linearly onto the band range: with -1500..1500, progress 75 gives -1500
            // + 3000*75/100 = 750, and progress 0 gives min_level.
            int level = min_level + (max_level - min_level) * progress / 100;
            for (short band = 0; band < num_sliders; band++) {
                try {
                    // The band is found by matching the slider instance; the bass slider was
                    // handled above.
                    if (sliders[band] == seekBar) {
                        try {
                            eq.setBandLevel(band, (short) level);
                            break;
                        } catch (Exception ignore) {
                        }

                    }
                } catch (Exception ignore) {

                }

            }
        }
    }

    /**
     * Values are persisted only when a drag ends, not on each progress step; the level uses the
     * same formula as onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar != bass_boost) {
            int level = min_level + (max_level - min_level) * seekBar.getProgress() / 100;
            for (int band = 0; band < num_sliders; band++) {
                try {
                    if (sliders[band] == seekBar) {
                        try {
                            if (sharedPreferences != null) {
                                // Each band level is stored under its own key, "seek_0" to
                                // "seek_4".
                                sharedPreferences.edit().putInt("seek_" + band, level).apply();
                                // Only the first band change after a preset pick writes preset
                                // index 0, so the stored preset no longer claims to describe the
                                // bands. presetCleared starts at 0, so the first edit in a session
                                // also does this.
                                if (presetCleared == 0) {
                                    Log.d("JHKJHKJHK", "SAVE");
                                    sharedPreferences.edit().putInt("position_present", 0).apply();
                                    presetCleared = 1;
                                    break;
                                }
                            }
                            break;
                        } catch (Exception ignore) {
                        }

                    }
                } catch (Exception ignore) {

                }

            }
        } else {
            // The raw slider progress is stored, and onCreateView passes it straight to
            // setStrength.
            try {
                if (sharedPreferences != null)
                    sharedPreferences.edit().putInt("bass_eq", seekBar.getProgress()).apply();
            } catch (Exception ignore) {
            }


        }
    }
}
