/*
 * Lists the app's tags from Firestore in a one-column grid and restores the scroll position when
 * the view is recreated. drawEveryTime attaches a fresh RestoringTagAdapter on each draw.
 * onDestroyView saves the first fully visible item and raises needRestorePosition, and the adapter
 * consumes that flag on its next data change.
 */
package com.zaltalio.hbnative.Fragments;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import butterknife.BindView;

import com.google.firebase.firestore.Query;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.Const.AppConst;
import com.zaltalio.hbnative.MainContentRenderType;

public class TagListFragment extends MainFragmentStub {
    @BindView(R.id.card_view_titles)
    protected RecyclerView mRecycler;

    /**
     * Factory that sets the render type and the toolbar whose navigation icon drawEveryTime
     * replaces.
     */
    static public TagListFragment TagListSet(MainContentRenderType renderType, Toolbar _toolbar) {
        TagListFragment tagListFragment = new TagListFragment();
        tagListFragment.renderType = renderType;
        tagListFragment._toolbar = _toolbar;
        return tagListFragment;
    }

    @Override
    protected void drawEveryTime() {
        super.drawEveryTime();
        Log.d("HBNative:FS", "TagListFragment::drawEveryTime");

        _toolbar.setNavigationIcon(defaultNavigationBurgerIcon);

        // Reads the tags collection under this app's prefix in /applications.
        Query query = mFirestore.collection("/applications/" + AppConst.FireStoreAppPrefix + "/tags");

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // A span count of 1 gives a single column.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
        mRecycler.setLayoutManager(mLayoutManager);
        RestoringTagAdapter mAdapter = new RestoringTagAdapter(this, query, this, renderType, mLayoutManager);

        // As in ArticleListFragment, the last draw's adapter stops listening first.
        if (mRecycler.getAdapter() != null) ((RestoringTagAdapter) mRecycler.getAdapter()).stopListening();
        mRecycler.setAdapter(mAdapter);
        mAdapter.startListening();

        fixRecyclerViewAfterDraw(mRecycler);

        activity.getSupportActionBar().setTitle(R.string.menu_categories);
    }

    /**
     * Written in onDestroyView and read by RestoringTagAdapter.
     * findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible.
     */
    protected int lastOnDestroyPosition = 0;
    protected boolean needRestorePosition = false;

    @Override
    public void onDestroyView() {
        lastOnDestroyPosition = ((GridLayoutManager)this.mRecycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        needRestorePosition = true;
        ((RestoringTagAdapter) mRecycler.getAdapter()).stopListening();
        super.onDestroyView();
    }
}
