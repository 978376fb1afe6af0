/*
 * Shows a star bar and a text box. Submit builds a Rating from the signed-in Firebase user and
 * passes it to the listener set through setmRatingListener; cancel only closes the dialog.
 */
package com.calvinix.app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvinix.app.R;
import com.calvinix.app.adapter.RatingListener;
import com.calvinix.app.model.Rating;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Asks the signed-in user for a rating and a text, and hands them to the listener as a Rating.
 */
public class RatingDialogFragment extends DialogFragment {
    /**
     * Must be set before the user submits; if it is null, the rating is dropped.
     */
    private RatingListener mRatingListener;
    private MaterialRatingBar mRatingBar;
    private EditText mRatingText;

    public void setmRatingListener(RatingListener ratingListener) {
        mRatingListener = ratingListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rating, container, false);
        mRatingBar = view.findViewById(R.id.rating_form_bar);
        mRatingText = view.findViewById(R.id.rating_form_text);
        view.findViewById(R.id.rating_form_button).setOnClickListener(v -> onSubmit());
        view.findViewById(R.id.rating_form_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * The user's email is stored as the rating's user name, and the Rating constructor stamps the
     * current time. Without a user or a listener nothing is sent, yet the text is still cleared
     * and the dialog still closes.
     */
    private void onSubmit() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && mRatingListener != null) {
            mRatingListener.onRating(new Rating(user.getUid(), user.getEmail(), mRatingBar.getRating(),
                    mRatingText.getText().toString()));
        }
        mRatingText.setText("");
        dismiss();
    }
}
