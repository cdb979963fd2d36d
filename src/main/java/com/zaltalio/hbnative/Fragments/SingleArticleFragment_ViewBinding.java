/*
 * Butter Knife binding for SingleArticleFragment. The constructor looks up the nested scroll view
 * and the content container in the inflated view and stores them in the fragment's fields. unbind
 * sets those fields back to null. A second unbind throws IllegalStateException, because the first
 * call clears the target.
 */
package com.zaltalio.hbnative.Fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hvcb.crush_quotes.R;

public class SingleArticleFragment_ViewBinding implements Unbinder {
  private SingleArticleFragment target;

  @UiThread
  public SingleArticleFragment_ViewBinding(SingleArticleFragment target, View source) {
    this.target = target;

    target.mNestedScroll = Utils.findRequiredViewAsType(source, R.id.main_view_nested_scroll, "field 'mNestedScroll'", NestedScrollView.class);
    target.mContentContainer = Utils.findRequiredViewAsType(source, R.id.contentContainer, "field 'mContentContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SingleArticleFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNestedScroll = null;
    target.mContentContainer = null;
  }
}
