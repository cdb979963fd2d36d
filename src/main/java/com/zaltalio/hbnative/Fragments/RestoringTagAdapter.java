/*
 * Scrolls the tag grid back to the item TagListFragment saved when its view was last destroyed.
 * The fragment owns both the saved position and the needRestorePosition flag. This adapter reads
 * them and clears the flag on the first data change, so later updates from the query leave the
 * scroll alone.
 */
package com.zaltalio.hbnative.Fragments;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;

import com.google.firebase.firestore.Query;
import com.zaltalio.hbnative.MainContentRenderType;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerTagAdapter;

class RestoringTagAdapter extends RecyclerTagAdapter {
    final TagListFragment fragment;
    final GridLayoutManager layoutManager;

    RestoringTagAdapter(TagListFragment tagListFragment, Query query, RecyclerTagAdapter.OnTagSelectedListener listener, MainContentRenderType renderType, GridLayoutManager layoutManager) {
        super(query, listener, renderType);
        this.fragment = tagListFragment;
        this.layoutManager = layoutManager;
    }

    /**
     * The scroll is posted 200 ms later rather than run inline, and offset 0 puts the saved item
     * at the top edge of the grid.
     */
    @Override protected void onDataChanged() {
        if (!fragment.needRestorePosition){
            return;
        }

        fragment.needRestorePosition = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("HBNative:onDataChaA", ""+fragment.lastOnDestroyPosition);
                layoutManager.scrollToPositionWithOffset(fragment.lastOnDestroyPosition,0);
            }
        },
        200);
    }
}
