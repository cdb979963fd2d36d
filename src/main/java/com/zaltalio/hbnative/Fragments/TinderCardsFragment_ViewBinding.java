/*
 * Butter Knife binding: it finds the required RecyclerView by id in the source view and assigns it
 * to the fragment's mRecycler. unbind clears both the field and the held fragment.
 */
package com.zaltalio.hbnative.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hvcb.crush_quotes.R;

public class TinderCardsFragment_ViewBinding implements Unbinder {
  private TinderCardsFragment target;

  @UiThread
  public TinderCardsFragment_ViewBinding(TinderCardsFragment target, View source) {
    this.target = target;

    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.card_view_tinder_quotes, "field 'mRecycler'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TinderCardsFragment target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
  }
}
