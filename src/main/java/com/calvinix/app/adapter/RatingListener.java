/*
 * Callback interface that hands a single Rating object to a listener.
 */
package com.calvinix.app.adapter;

import com.calvinix.app.model.Rating;

public interface RatingListener {
    void onRating(Rating rating);
}
