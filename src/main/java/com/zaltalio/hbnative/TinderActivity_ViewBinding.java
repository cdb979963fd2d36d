/*
 * ButterKnife binder that assigns TinderActivity's seven @BindView fields from a source view and
 * clears them on unbind. The one-argument constructor uses the window's decor view as the source,
 * and each lookup fails if the id is missing or the view has the wrong type.
 */
package com.zaltalio.hbnative;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hvcb.crush_quotes.R;

public class TinderActivity_ViewBinding implements Unbinder {
  private TinderActivity target;

  @UiThread
  public TinderActivity_ViewBinding(TinderActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TinderActivity_ViewBinding(TinderActivity target, View source) {
    this.target = target;

    // The lookups need the content view already set, so binding must follow setContentView.
    target.drawer = Utils.findRequiredViewAsType(source, R.id.activity_tinder_layout, "field 'drawer'", DrawerLayout.class);
    target.rightButton = Utils.findRequiredViewAsType(source, R.id.tinder_floating_right, "field 'rightButton'", FloatingActionButton.class);
    target.leftButton = Utils.findRequiredViewAsType(source, R.id.tinder_floating_left, "field 'leftButton'", FloatingActionButton.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.tinder_floating_share, "field 'shareButton'", FloatingActionButton.class);
    target.copyButton = Utils.findRequiredViewAsType(source, R.id.tinder_floating_copy, "field 'copyButton'", FloatingActionButton.class);
    target.burgerButton = Utils.findRequiredViewAsType(source, R.id.tinder_burger, "field 'burgerButton'", ImageView.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.tinder_nav_view, "field 'navigationView'", NavigationView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TinderActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawer = null;
    target.rightButton = null;
    target.leftButton = null;
    target.shareButton = null;
    target.copyButton = null;
    target.burgerButton = null;
    target.navigationView = null;
  }
}
