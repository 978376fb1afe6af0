/*
 * Tests the comments dialog of a book's player against Firestore and the local site. It covers the
 * summary header with the ten newest ratings, the empty view and new document for a book without
 * ratings, and the failure toast for a rating sent before that document exists. It also covers
 * sign-in, followed by ratings that update the count and average. openComments starts the app,
 * opens a found book, waits for its playlist to fill, then taps the comment button. Dialogs are
 * fetched as Robolectric's latest dialog, so whatever opens one must run before the lookup.
 */
package com.calvinix.app;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.fragment.CommentDetailBook;
import com.calvinix.app.model.Rating;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import standin.device.Device;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * This is set by openComments or by a test itself, and is read by reopenComments and rate, so
     * one of those must run first.
     */
    private Device device;

    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    /** Opens the book's player and its comments. */
    private Dialog openComments(String title) throws Exception {
        device = AppTestSupport.startApp();
        AppTestSupport.tapFoundBook(device, title);
        // A spinner count above zero means the book's tracks have loaded, and only then is the
        // comment button tapped.
        waitUntil(device, "the book", () -> shown(device) instanceof AudioPlayerTestNew
                && ((android.widget.Spinner) device.current().findViewById(R.id.spinnerPlaylist)).getCount() > 0);
        return reopenComments();
    }

    private Dialog reopenComments() throws Exception {
        device.current().findViewById(R.id.imageButtonComment).performClick();
        // The half-second wait lets the dialog show, so getLatestDialog returns it rather than an
        // earlier one.
        device.waitFor(Duration.ofMillis(500));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * This reads a dialog view's text by id; it fails with a cast error if the id is not a
     * TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryAndLastTenRatingsNewestFirst() throws Exception {
        // Writes a summary of 11 ratings averaging 4.0, then 11 rating documents stamped 1000 ms
        // apart, so user11's rating, at 11000 ms, is the newest.
        DocumentReference book = FirebaseFirestore.getInstance().collection("books").document("book125");
        Map<String, Object> summary = new HashMap<>();
        summary.put("name", "Мост старого маяка");
        summary.put("numRatings", 11);
        summary.put("avgRating", 4.0);
        book.set(summary);
        for (int i = 1; i <= 11; i++) {
            Rating rating = new Rating("user" + i, "user" + i + "@example.org", 4, "Отзыв " + i);
            rating.setTimestamp(new Date(1000L * i));
            book.collection("ratings").document("user" + i).set(rating);
        }
        Dialog comments = openComments("Мост старого маяка");
        RecyclerView ratings = comments.findViewById(R.id.recyclerRatings);
        // Only 10 of the 11 stored ratings are expected in the list.
        waitUntil(device, "the ratings", () -> ratings.getAdapter() != null && ratings.getAdapter().getItemCount() == 10);
        assertEquals("Отзывов: 11", text(comments, R.id.restaurantNumRatings));
        assertEquals(4.0f, ((RatingBar) comments.findViewById(R.id.restaurantRating)).getRating(), 0.01f);
        // findViewById returns the first matching row, which must hold rating 11, the newest, so
        // the list runs newest first.
        assertEquals("Отзыв 11", text(comments, R.id.rating_item_text));
    }

    @Test
    public void bookWithoutRatingsShowsEmptyViewAndGetsItsDocument() throws Exception {
        Dialog comments = openComments("Зеркало белой птицы");
        // The book has no stored ratings, so the empty view must show once loading ends. The count
        // label then reads zero only after the app creates the book's document.
        waitUntil(device, "the empty view", () -> comments.findViewById(R.id.viewEmptyRatings).getVisibility() == View.VISIBLE
                && comments.findViewById(R.id.loadingcom).getVisibility() == View.GONE);
        waitUntil(device, "the new document", () -> "Отзывов: 0".equals(text(comments, R.id.restaurantNumRatings)));
    }

    @Test
    public void ratingBeforeTheBookHasItsDocumentIsNotReportedAdded() throws Exception {
        device = AppTestSupport.startApp();
        // Opening the book and tapping the comment button, then executing pending transactions,
        // attaches the comments fragment so it can be found by its tag.
        AppTestSupport.openBook(device, "Остров белой птицы", 4);
        device.current().findViewById(R.id.imageButtonComment).performClick();
        ((MainActivity) device.current()).getSupportFragmentManager().executePendingTransactions();
        // The listener that creates the book's document has not run yet.
        ((CommentDetailBook) ((MainActivity) device.current()).getSupportFragmentManager()
                .findFragmentByTag("dialogNote")).onRating(new Rating("early", "early@example.org", 5, "Рано"));
        // A rating sent straight to onRating before the document exists must end in the failure
        // toast rather than the success one.
        waitUntil(device, "the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалось добавить отзыв!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the rating form from the button, sets the stars and text, submits, and waits for the
     * success toast. The toast is reset so the next call's wait cannot match this one, and the
     * pause lets the header refresh.
     */
    private Dialog rate(Dialog comments, float stars) throws Exception {
        comments.findViewById(R.id.fabShowRatingDialog).performClick();
        device.waitFor(Duration.ofMillis(500));
        Dialog form = ShadowDialog.getLatestDialog();
        ((RatingBar) form.findViewById(R.id.rating_form_bar)).setRating(stars);
        ((EditText) form.findViewById(R.id.rating_form_text)).setText("Оценка " + stars);
        form.findViewById(R.id.rating_form_button).performClick();
        waitUntil(device, "the rating added", () -> "Отзыв добавлен!".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        device.waitFor(Duration.ofMillis(500));
        return comments;
    }

    @Test
    public void signInThenRatingsUpdateCountAndAverage() throws Exception {
        Dialog comments = openComments("Свет белой птицы");
        comments.findViewById(R.id.fabShowRatingDialog).performClick();
        // Without a signed-in user, the rating button leads to the sign-in screen. Backing out of
        // it returns to the app with an error dialog asking the user to sign in.
        waitUntil(device, "the sign-in screen", () -> device.current() instanceof SignInActivity);
        device.current().onBackPressed();
        waitUntil(device, "the error dialog", () -> device.current() instanceof MainActivity
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("Чтобы оставить отзыв, нужно войти.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissing the error dialog stops it from being taken for the comments dialog later.
        ShadowDialog.getLatestDialog().dismiss();

        reopenComments().findViewById(R.id.fabShowRatingDialog).performClick();
        waitUntil(device, "the sign-in screen", () -> device.current() instanceof SignInActivity);
        ((EditText) device.current().findViewById(android.R.id.input)).setText("first@example.org");
        device.current().findViewById(android.R.id.button1).performClick();
        waitUntil(device, "back in the app", () -> device.current() instanceof MainActivity);
        assertNotNull(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());

        // One user's rating of 4 gives a count of 1 and an average of 4. When the same user rates
        // 2, the count stays 1 and the average becomes 2, so the rating is replaced, not added.
        comments = rate(reopenComments(), 4);
        assertEquals("Отзывов: 1", text(comments, R.id.restaurantNumRatings));
        assertEquals(4.0f, ((RatingBar) comments.findViewById(R.id.restaurantRating)).getRating(), 0.01f);
        rate(comments, 2);
        assertEquals("Отзывов: 1", text(comments, R.id.restaurantNumRatings));
        assertEquals(2.0f, ((RatingBar) comments.findViewById(R.id.restaurantRating)).getRating(), 0.01f);
        // A second user's 5 beside the first user's 2 gives a count of 2 and an average of (2 + 5)
        // / 2 = 3.5.
        com.google.firebase.auth.FirebaseAuth.getInstance().signInLocally("second@example.org");
        rate(comments, 5);
        assertEquals("Отзывов: 2", text(comments, R.id.restaurantNumRatings));
        assertEquals(3.5f, ((RatingBar) comments.findViewById(R.id.restaurantRating)).getRating(), 0.01f);
    }
}
