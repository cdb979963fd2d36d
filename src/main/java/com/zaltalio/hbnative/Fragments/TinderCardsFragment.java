/*
 * Shows Firestore articles as horizontal cards, one per screen. drawSingleTime builds a
 * newest-first article query, filtered by the tag if one is set. It attaches a snapping horizontal
 * layout and a RecyclerTinderAdapter, starts the adapter listening, and calls
 * AdvertHelper.nextScreenShowAd each time a swipe settles on a different card. scrollCardsBy moves
 * through the cards, and getVisibleQuoteText reads the text of the fully visible one.
 * onDestroyView saves the fully visible position, raises needRestorePosition for the adapter's
 * onDataChanged, and stops listening.
 */
package com.zaltalio.hbnative.Fragments;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.google.firebase.firestore.Query;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.Advert.AdvertHelper;
import com.zaltalio.hbnative.DataContract.Tag;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerTinderAdapter;

public class TinderCardsFragment extends MainFragmentStub {
    private static final String LogTAG = "TinderCardsFragment";
    @BindView(R.id.card_view_tinder_quotes)
    protected RecyclerView mRecycler;

    @Override
    protected int getAdMobBannerMini() {
        return R.id.adView4_mini;
    }

    @Override
    protected int getAdMobBannerFull() {
        return R.id.adView4_full;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tinder_fragment;
    }

    protected Tag tag;

    /**
     * A null tag, or one whose symlink is empty, leaves the query unfiltered, so every article is
     * listed.
     */
    public static TinderCardsFragment newInstance(final Tag tag) {
        final TinderCardsFragment fragment = new TinderCardsFragment();
        fragment.tag = tag;
        return fragment;
    }

    protected PagerSnapHelper snapHelper;

    @Override // MainFragmentStub
    @SuppressLint("ClickableViewAccessibility")
    protected void drawSingleTime() {
        super.drawEveryTime();
        Log.d(LogTAG, "draw: " + this.toString());
        if (_toolbar != null)
            _toolbar.setNavigationIcon(defaultNavigationBurgerIcon);

        Query mQuery = mFirestore
                .collection("/applications/crush-quotes-2/articles")
                .orderBy("time", Query.Direction.DESCENDING);
        // With a non-empty symlink, only articles whose tags array contains that symlink are
        // listed.
        if (this.tag != null && !this.tag.getSymlink().equals("")) {
            mQuery = mQuery.whereArrayContains("tags", this.tag.getSymlink());
        }

        final AppCompatActivity act = (AppCompatActivity) getActivity();
        final LinearLayoutManager mLayoutManager
                = new LinearLayoutManager(act, LinearLayoutManager.HORIZONTAL, false);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setHasFixedSize(true);

        // The snap helper settles each swipe on a single card, so when the list is idle the first
        // visible position is the current card.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecycler);

        RecyclerTinderAdapter adapter = new RecyclerTinderAdapter(mQuery) {
            @Override
            protected void onDataChanged() {
                // onDestroyView sets the flag, so this body runs once, on the first data change
                // after the view is recreated; it clears the flag and, after 200 ms, only logs the
                // saved position.
                if (!needRestorePosition) return;
                needRestorePosition = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("HBNative:onDataChaA", "" + lastOnDestroyPosition);
                    }
                }, 200);
            }
        };
        mRecycler.setAdapter(adapter);
        /**
         * Check on scroll
         */
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starts at 0, the card shown at first, so an idle state there calls no ad; settling
            // on card 1 and then back on card 0 calls the ad helper twice.
            int lastScrollState = -1;
            int lastPosition = 0;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                lastScrollState = newState;
                // The ad check runs only once a swipe has fully settled, not while dragging or
                // flinging.
                boolean isScrollEnd = (newState == RecyclerView.SCROLL_STATE_IDLE);
                if (!isScrollEnd) return;

                int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                // Only a settle on another card than the last one counts as a new screen.
                if (lastPosition == firstItemPosition) return;
                lastPosition = firstItemPosition;
                AdvertHelper.nextScreenShowAd(act);
            }
        });

        // Listening starts only once the adapter is attached; onDestroyView stops it.
        adapter.startListening();
    }

    @Override // MainFragmentStub
    @SuppressLint("ClickableViewAccessibility")
    protected void drawEveryTime() {
        fixRecyclerViewAfterDraw(mRecycler);
    }

    /**
     * Moves offset cards from the first visible one, clamped to the list. At card 3 of 10, offset
     * -5 aims at 0 and offset +10 aims at 9. Nothing scrolls when the target equals the current
     * card.
     */
    public void scrollCardsBy(int offset) {
        LinearLayoutManager llm = (LinearLayoutManager) mRecycler.getLayoutManager();
        if (llm == null) return;
        int firstPos = llm.findFirstVisibleItemPosition();
        int targetPos = firstPos + offset;
        if (targetPos < 0) targetPos = 0;
        else {
            int maxPos = mRecycler.getAdapter().getItemCount() - 1;
            if (targetPos > maxPos) targetPos = maxPos;
        }
        if (firstPos != targetPos) mRecycler.smoothScrollToPosition(targetPos);
    }

    /**
     * Saved by onDestroyView and read, together with needRestorePosition, by the adapter's
     * onDataChanged.
     */
    protected int lastOnDestroyPosition = 0;
    protected boolean needRestorePosition = false;

    @Override // Lifecycle
    public void onDestroyView() {
        LinearLayoutManager layManager = (LinearLayoutManager) mRecycler.getLayoutManager();
        // This is RecyclerView.NO_POSITION (-1) when no card is fully on screen, such as
        // mid-swipe.
        lastOnDestroyPosition = layManager.findFirstCompletelyVisibleItemPosition();
        needRestorePosition = true;
        // The cards are replaced, never brought back, so their listening ends with the view.
        ((RecyclerTinderAdapter) mRecycler.getAdapter()).stopListening();

        super.onDestroyView();
    }

    /**
     * Returns the text of the card at firstPos, the one fully on the screen. Returns null if no
     * such card is attached or it lacks the text view.
     */
    public String getVisibleQuoteText() {
        LinearLayoutManager llm = (LinearLayoutManager) mRecycler.getLayoutManager();
        // Mid-swipe no card may be fully visible; the position is then NO_POSITION,
        // findViewByPosition gives null, and the method returns null.
        int firstPos = llm.findFirstCompletelyVisibleItemPosition();
        View childView = llm.findViewByPosition(firstPos);
        if (childView == null) {
            Log.e(LogTAG, "mRecycler child #" + firstPos + " is null");
            return null;
        }
        TextView textView = childView.findViewById(R.id.recycle_tinder__item_text);
        if (textView == null) {
            Log.e(LogTAG, "mRecycler child #" + firstPos + " has recycle_tinder__item_text is null");
            return null;
        }
        return textView.getText().toString();
    }
}
