/*
 * Links ArticleListFragment's mRecycler field to the view with id card_view_titles, and clears it
 * again on unbind. ButterKnife.bind in MainFragmentStub.onCreateView creates this binding.
 */
package com.zaltalio.hbnative.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hvcb.crush_quotes.R;

public class ArticleListFragment_ViewBinding implements Unbinder {
  private ArticleListFragment target;

  @UiThread
  public ArticleListFragment_ViewBinding(ArticleListFragment target, View source) {
    this.target = target;

    // Throws IllegalStateException if the layout has no view with that id and type.
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.card_view_titles, "field 'mRecycler'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ArticleListFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
  }
}
