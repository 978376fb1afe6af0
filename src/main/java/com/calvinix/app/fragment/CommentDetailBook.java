/*
 * Shows a book's rating summary and its ten newest ratings from Firestore in a dialog, and lets a
 * signed-in user add or replace a rating. onCreateView reads the book id and name from the
 * arguments, points a reference at books/{id}, listens to that document through onEvent and binds
 * a RatingAdapter to its ratings subcollection. A missing book document is created with zero
 * ratings once the server confirms it is absent. Submitted ratings reach onRating, which runs
 * addRating as a transaction that keeps the book's count and average in step with the user's
 * rating document. onStop detaches both listeners and dismisses the dialog.
 */
package com.calvinix.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RatingAdapter;
import com.calvinix.app.adapter.RatingListener;
import com.calvinix.app.model.AudioBooks;
import com.calvinix.app.model.Rating;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.jetbrains.annotations.NotNull;

public class CommentDetailBook extends DialogFragment implements RatingListener, EventListener<DocumentSnapshot> {
    private FirebaseFirestore mFirestore;
    /**
     * Stays null when the arguments carry no book id, Firestore could not be obtained or building
     * the reference threw; onRating then refuses to write.
     */
    private DocumentReference mAudioBooksRef;
    /**
     * Kept so onStop can detach the book listener; it is set to null after removal so a later
     * onStop does not remove it twice.
     */
    private ListenerRegistration mBookRegistration;

    private RecyclerView mRatingsRecycler;
    private TextView mNumRatingsView;
    private ViewGroup mEmptyView;
    private MaterialRatingBar mRatingIndicator;

    private RatingDialogFragment mRatingDialog;

    /**
     * Hosting activity captured in onCreateView and reused for toasts, the layout manager, the
     * fragment manager and scoping the task listeners.
     */
    private FragmentActivity content;
    private RatingAdapter mRatingAdapter;
    private RelativeLayout loading;
    private String booksid;
    private String bookname;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
View rootView = inflater.inflate(R.layout.activity_coomment_detail, container, false);
        // Get views
        mRatingIndicator = rootView.findViewById(R.id.restaurantRating);
        mNumRatingsView = rootView.findViewById(R.id.restaurantNumRatings);
        mEmptyView = rootView.findViewById(R.id.viewEmptyRatings);
        mRatingsRecycler = rootView.findViewById(R.id.recyclerRatings);
        loading =  rootView.findViewById(R.id.loadingcom);
        FloatingActionButton mAddRatingButton = rootView.findViewById(R.id.fabShowRatingDialog);
        // Create rating dialog
        mRatingDialog = new RatingDialogFragment();
        content = getActivity();
        // Click listeners
        mAddRatingButton.setOnClickListener(view -> {
            if (content != null) {
                // The dialog opens only when SignIn returns true, and this fragment is registered
                // as its listener so that a submitted rating can reach onRating.
                if (((MainActivity)content).SignIn()) {
                    mRatingDialog.setmRatingListener(CommentDetailBook.this);
                    mRatingDialog.show(content.getSupportFragmentManager(), "RatingAdd");
                }
            }
        });

        // Either key may be absent: a null booksid leads to the empty state below, and a null
        // bookname would be stored as the document name by createBookDocument.
        Bundle extras = getArguments();
        if (extras != null) {
            // Get book ID from extras
            booksid = extras.getString("key_book_id");
            bookname = extras.getString("book_name");

        }
        // If getInstance throws, mFirestore stays null and the code falls through to the empty
        // state.
        try{
            mFirestore = FirebaseFirestore.getInstance();
        }
        catch (Exception e){
            Crashlytics.logException(e);
        }
        if (booksid != null && !booksid.isEmpty() && mFirestore != null) {

            try{
                mAudioBooksRef = mFirestore.collection("books").document(booksid);
            }
            catch (Exception e){
                Crashlytics.logException(e);
            }

            if (mAudioBooksRef != null) {
                // Get ratings
                Query ratingsQuery = mAudioBooksRef
                        .collection("ratings")
                        .orderBy("timestamp", Query.Direction.DESCENDING)
                        .limit(10);

                // This listener drives the summary views. For a missing or empty document, it
                // creates the document through createBookDocument.
                mBookRegistration = mAudioBooksRef.addSnapshotListener(this);

                // RecyclerView
                mRatingsRecycler.setLayoutManager(new LinearLayoutManager(content));
                // The adapter runs the newest-first query, limited to ten; onDataChanged fires on
                // each result set, hides the spinner and toggles between list and empty view, so a
                // book with zero ratings shows only the empty view.
                mRatingAdapter = new RatingAdapter(ratingsQuery) {
                    @Override
                    public void onDataChanged() {
                        loading.setVisibility(View.GONE);
                        // Show/hide content if the query returns empty.
                        if (getItemCount() == 0) {
                            mRatingsRecycler.setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            mRatingsRecycler.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.GONE);
                        }
                    }
                };
                // Listening starts here and stops in onStop, giving the adapter the same lifetime
                // as the book listener.
                mRatingAdapter.startListening();
                mRatingsRecycler.setAdapter(mRatingAdapter);
            }
            else{
                loading.setVisibility(View.GONE);
                mRatingsRecycler.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }

        }
        else{
            // With no book id or no Firestore instance, no query is made and the empty state is
            // shown at once.
            loading.setVisibility(View.GONE);
            mRatingsRecycler.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        return rootView;
    }



    @Override
    public void onRating(Rating rating) {
        // All three are needed to write; if any is missing, nothing is written and only the red
        // failure toast shows.
        if (mAudioBooksRef != null && content != null && mFirestore != null) {
            // In a transaction, add the new rating and update the aggregate totals
            addRating(mAudioBooksRef, rating)
                    .addOnSuccessListener(content, aVoid -> {
                        try {
                            Toast toast = Toast.makeText(content, "Отзыв добавлен!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            try {
                                // getView is deprecated and can yield null, so the inner try lets
                                // a failed lookup only skip the green colouring, while the outer
                                // try keeps a toast error from stopping the rest of the handler.
                                @SuppressWarnings("deprecation") TextView txt = toast.getView().findViewById(android.R.id.message);
                                if (txt != null)
                                    txt.setTextColor(Color.GREEN);
                            }
                            catch (Exception ignored){}
                            toast.show();
                        } catch (Exception ignored) {
                        }
                        // The list scrolls to position 0, where the descending timestamp order
                        // puts the newest rating.
                        hideKeyboard();
                        try {
                            mRatingsRecycler.smoothScrollToPosition(0);
                        }
                        catch (Exception ignored){}
                    })
                    .addOnFailureListener(content, e -> {
                        // When the exception has no localized message, the fixed failure text is
                        // used; the NOT_FOUND thrown by addRating carries that same text anyway.
                        String error = "";
                        if (e.getLocalizedMessage()!= null) {
                            try {
                                error = e.getLocalizedMessage();
                            } catch (Exception ignored) {
                            }
                        }
                        Crashlytics.logException(e);
                        hideKeyboard();
                        final String message = (TextUtils.isEmpty(error) ? "Не удалось добавить отзыв!" : error);
                        try {
                            Toast toast = Toast.makeText(content, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            try {
                                @SuppressWarnings("deprecation") TextView txt = toast.getView().findViewById(android.R.id.message);
                                if (txt != null)
                                    txt.setTextColor(Color.RED);
                            }
                            catch (Exception ignored){}
                            toast.show();
                        } catch (Exception ignored) {
                        }
                    });
        }
        else{

            if (content != null) {
                try {
                    Toast toast = Toast.makeText(content, "Не удалось добавить отзыв!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        @SuppressWarnings("deprecation") TextView txt = toast.getView().findViewById(android.R.id.message);
                        if (txt != null)
                            txt.setTextColor(Color.RED);
                    }
                    catch (Exception ignored){}
                    toast.show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The rating document id is the user id, so each user has at most one rating per book and
     * resubmitting overwrites it; the transaction reads the book and that document before writing
     * both, and Firestore reruns it if they change meanwhile.
     */
    private Task<Void> addRating(@NotNull final DocumentReference bookRef,
                                 @NotNull final  Rating rating) {
        DocumentReference ratingRef = bookRef.collection("ratings").document(rating.getUserId());
        // Read average rating within transaction
        return mFirestore.runTransaction(transaction -> {

            // If the book document does not exist, book is null and nothing is written. The
            // transaction then fails, so the failure toast shows.
            AudioBooks book = transaction.get(bookRef).toObject(AudioBooks.class);
            if (book == null) {
                throw new FirebaseFirestoreException("Не удалось добавить отзыв!", FirebaseFirestoreException.Code.NOT_FOUND);
            }

            // Compute new number of ratings
            if (book != null) {


                // Firestore transactions require every read before any write, so both gets happen
                // before either set.
                DocumentSnapshot ratingSnapshot = transaction.get(ratingRef);
                final boolean newRating = !ratingSnapshot.exists();
                if (newRating) {
                    // New rating example: count 3 with average 4.0 gives total 12; adding 5 makes
                    // count 4 and average (12 + 5) / 4 = 4.25.
                    final int newNumRatings = book.getNumRatings() + 1;

                    // Compute new average rating
                    final double oldRatingTotal = book.getAvgRating() * book.getNumRatings();
                    final double newAvgRating = (oldRatingTotal + rating.getRating()) / newNumRatings;

                    // Set new book info
                    book.setNumRatings(newNumRatings);
                    book.setAvgRating(newAvgRating);
                    transaction.set(bookRef, book);
                    transaction.set(ratingRef, rating);
                }
                else
                {
                    // For an existing rating the count stays the same; when it is 1, the average
                    // simply becomes the new value.
                    final int newNumRatings = book.getNumRatings();
                    if(newNumRatings==1){
                        book.setAvgRating(rating.getRating());
                    }
                    else{
                        // Replace the user's previous rating in the total
                        Rating oldRating = ratingSnapshot.toObject(Rating.class);
                        final double oldValue = oldRating != null ? oldRating.getRating() : 0;
                        // Replacement example: count 3, average 4.0, old value 2 and new value 5
                        // give total 12 - 2 = 10 and average (10 + 5) / 3 = 5.0; a missing old
                        // rating object counts as 0.
                        final double oldRatingTotal = book.getAvgRating() * newNumRatings - oldValue;
                        final double newAvgRating = (oldRatingTotal + rating.getRating()) / newNumRatings;
                        book.setAvgRating(newAvgRating);
                    }
                    transaction.set(bookRef, book);
                    transaction.set(ratingRef, rating);
                }
            }
            // The result is Void; success and failure are reported through the listeners attached
            // in onRating.
            return null;
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Width matches the parent and height wraps the content; this is done in onResume, when
        // the dialog window already exists.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both real-time listeners are detached here so no callbacks reach the views after the
        // fragment stops.
        if (mRatingAdapter != null)
            mRatingAdapter.stopListening();
        if (mBookRegistration != null) {
            mBookRegistration.remove();
            mBookRegistration = null;
        }

        try {
            // dismissAllowingStateLoss is used because onStop can run after state is saved, when a
            // plain dismiss would throw; the dialog therefore closes whenever the fragment stops.
            dismissAllowingStateLoss();
        }
        catch (Exception ignored){}
    }

    @Override
    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {

        // Listener errors are only logged, and the summary views keep their last values.
        if (e != null) {
            Crashlytics.logException(e);
            return;
        }

        // Render book ratings. A missing document is created only when the server says so, not
        // when an offline cache does.
        if (snapshot != null && snapshot.exists() && snapshot.getData() != null && snapshot.getData().size() > 0) {
            // A document that exists but has no fields is treated like a missing one; conversion
            // errors are swallowed, leaving the summary unchanged.
            try{
            onBookLoaded(snapshot.toObject(AudioBooks.class));
            }
            catch (Exception ignored){}

        }
        else if (snapshot == null || !snapshot.getMetadata().isFromCache())
        {
            // Also reached for a null snapshot. The write makes this listener fire again, so the
            // new zero-count document is then rendered through onBookLoaded.
            createBookDocument();
        }
    }

    private void onBookLoaded(@NotNull AudioBooks book) {
        // The average is shown on the star bar as a float, and the count is formatted through the
        // fmt_num_ratings string resource.
        mRatingIndicator.setRating((float) book.getAvgRating());
        mNumRatingsView.setText(getString(R.string.fmt_num_ratings, book.getNumRatings()));

    }
    private void createBookDocument() {
        // Create the book document with no ratings yet
        AudioBooks books = new AudioBooks();
        books.setName(bookname);
        books.setNumRatings(0);
        books.setAvgRating(0);
        mFirestore.collection("books").document(booksid).set(books).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    // On success the reference is rebuilt for the same books/{id} path.
                    mAudioBooksRef = mFirestore.collection("books").document(booksid);
                }
                catch(Exception ignored){
                }

            }
        });
    }

    private void hideKeyboard() {
        // This does nothing once the view or activity is gone, such as when a task callback
        // arrives late.
        View view = getView();
        if (view != null && content != null) {
            ((InputMethodManager) content.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }
    }
