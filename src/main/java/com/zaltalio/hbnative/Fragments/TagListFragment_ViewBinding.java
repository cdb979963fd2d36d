/*
 * Butter Knife binding that fills TagListFragment's recycler field from the view with id
 * card_view_titles and clears it again on unbind. A second unbind throws IllegalStateException.
 */
package com.zaltalio.hbnative.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hvcb.crush_quotes.R;

public class TagListFragment_ViewBinding implements Unbinder {
  private TagListFragment target;

  @UiThread
  public TagListFragment_ViewBinding(TagListFragment target, View source) {
    this.target = target;

    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.card_view_titles, "field 'mRecycler'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TagListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
  }
}
