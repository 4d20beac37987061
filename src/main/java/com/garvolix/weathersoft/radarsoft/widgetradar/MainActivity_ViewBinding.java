/*
 * Connects MainActivity's fields and click handlers to views found by resource id, in the form
 * ButterKnife uses. The constructor fills three view fields and sets debounced listeners on three
 * more views, two of which both call fakeClick. Those three views are kept so unbind can detach
 * their listeners. unbind clears the target first, which is how a second call is detected.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds MainActivity's three views and its two click handlers by resource id; unbind() reverses
 * every step and may run only once.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View alertAutoStartManagerView;

  private View optionHomeView;

  private View giftHomeView;

  /**
   * Uses the window's decor view as the root, so the content view must already be set when this
   * runs.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.ivWarningAutoStartManager = Utils.findRequiredViewAsType(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
    target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_alert_auto_start_manager, "method 'showDialogAutoStartManager'");
    alertAutoStartManagerView = view;
    // The debouncing listener drops further clicks until a posted reset has run on the main
    // thread, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDialogAutoStartManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_option_home, "method 'fakeClick'");
    optionHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_gift_home, "method 'fakeClick'");
    giftHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A null target marks a binding already undone, so a second unbind fails here before touching
    // cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivWarningAutoStartManager = null;
    target.mProgressLoading = null;
    target.ivDarkBackground = null;

    // The listeners hold the target activity; removing them lets it be released.
    alertAutoStartManagerView.setOnClickListener(null);
    alertAutoStartManagerView = null;
    optionHomeView.setOnClickListener(null);
    optionHomeView = null;
    giftHomeView.setOnClickListener(null);
    giftHomeView = null;
  }
}
