/*
 * Lists articles newest first in a one-column RecyclerView fed live from Firestore. With a tag it
 * shows that tag's articles, and without one it shows only articles that have no tags. Each
 * onStart calls drawEveryTime, which builds a new query and adapter, stops the old adapter and
 * starts the new one. onDestroyView saves the first fully visible row. When the fragment comes
 * back from the back stack, the new adapter's first data change scrolls back to that row.
 */
package com.zaltalio.hbnative.Fragments;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import butterknife.BindView;

import com.google.firebase.firestore.Query;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.Const.AppConst;
import com.zaltalio.hbnative.DataContract.Tag;
import com.zaltalio.hbnative.MainContentRenderType;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerArticlesAdapter;

public class ArticleListFragment extends MainFragmentStub {

    @BindView(R.id.card_view_titles)
    protected RecyclerView mRecycler;
    protected Tag tag;
    protected int lastOnDestroyPosition = 0;
    protected boolean needRestorePosition = false;

    /**
     * The fields are set directly on the new instance rather than through an arguments Bundle. A
     * null tag means the list of untagged articles.
     */
    public static ArticleListFragment newInstance(MainContentRenderType type, Toolbar toolbar, Tag tag) {
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.renderType = type;
        fragment._toolbar = toolbar;
        fragment.tag = tag;
        return fragment;
    }

    @Override
    protected void drawEveryTime() {
        super.drawEveryTime();

        // The titles-with-images and preview modes both fall back to titles, so the adapter here
        // never receives either of those two values.
        if (renderType == MainContentRenderType.AsTitlesAndImages)
            renderType = MainContentRenderType.AsTitles;
        if (renderType == MainContentRenderType.AsPreview)
            renderType = MainContentRenderType.AsTitles;


        _toolbar.setNavigationIcon(defaultNavigationBurgerIcon);

        Query query = mFirestore.collection("/applications/" + AppConst.FireStoreAppPrefix + "/articles")
                .orderBy("time", Query.Direction.DESCENDING);
        // A null tag or an empty symlink selects articles whose containTags field is false.
        // Otherwise the query selects articles whose tags array holds the symlink.
        if (tag == null  || tag.getSymlink().equals(""))
            query = query.whereEqualTo("containTags", false);
        else
            query = query.whereArrayContains("tags", tag.getSymlink());

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
        mRecycler.setLayoutManager(mLayoutManager);
        RecyclerArticlesAdapter mAdapter = new RecyclerArticlesAdapter(query, this, renderType) {
            @Override
            protected void onDataChanged() {
                // Restore the scroll position saved in onDestroyView once
                if (!needRestorePosition) return;
                // The flag is cleared before scrolling, so later live updates from the same
                // listener leave the user's scroll position alone.
                needRestorePosition = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("HBNative:onDataChaA", "" + lastOnDestroyPosition);
                        mLayoutManager.scrollToPositionWithOffset(lastOnDestroyPosition, 0);
                    }
                }, 200);
            }

        };

        // A view kept through a stop, or a redraw, still holds the last draw's adapter: it stops
        // listening before this one takes its place.
        if (mRecycler.getAdapter() != null) ((RecyclerArticlesAdapter) mRecycler.getAdapter()).stopListening();
        mRecycler.setAdapter(mAdapter);
        mAdapter.startListening();

        fixRecyclerViewAfterDraw(mRecycler);

        activity.getSupportActionBar().setTitle(tag != null ? tag.getTitleDefault() : getResources().getString(R.string.menu_categories));
    }


    /**
     * This runs before super while mRecycler and its adapter are still in place. The saved row
     * survives because the fragment instance stays on the back stack while only its view is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        //Save scroll position:
        lastOnDestroyPosition = ((GridLayoutManager) mRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        needRestorePosition = true;
        ((RecyclerArticlesAdapter) mRecycler.getAdapter()).stopListening();

        super.onDestroyView();
    }

}
