/*
 * Connects the views of one page row to the fields of ThumbsAdapterPages.ViewHolder. Taps on the
 * page thumbnail and on the page number both go to the holder's imageClick. The open indicator and
 * the progress bar are only assigned to fields. The constructor keeps the two clickable views, and
 * unbind, which may run only once, nulls the holder's fields and then detaches those listeners.
 */
package com.dortatix.sketchonpdfs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.sketchonpdfs.R;

public class ThumbsAdapterPages$ViewHolder_ViewBinding implements Unbinder {
  private ThumbsAdapterPages.ViewHolder target;

  private View ivThumbClickable;

  private View tvTitleClickable;

  public ThumbsAdapterPages$ViewHolder_ViewBinding(ThumbsAdapterPages.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // The description string only appears in the exception message if the layout has no view with
    // this id.
    view = Utils.findRequiredView(source, R.id.ivPageThumb, "field 'ivThumb' and method 'imageClick'");
    target.ivThumb = Utils.castView(view, R.id.ivPageThumb, "field 'ivThumb'", ImageView.class);
    ivThumbClickable = view;
    // The debouncing listener drops a repeat click that arrives before the previous one is
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.imageClick();
      }
    });
    target.ivOpenIndicator = Utils.findRequiredViewAsType(source, R.id.ivOpenIndicator, "field 'ivOpenIndicator'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tvPageNum, "field 'tvTitle' and method 'imageClick'");
    target.tvTitle = Utils.castView(view, R.id.tvPageNum, "field 'tvTitle'", TextView.class);
    tvTitleClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.imageClick();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb1, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ThumbsAdapterPages.ViewHolder target = this.target;
    // Clearing target on the first call is what makes this check reject a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivThumb = null;
    target.ivOpenIndicator = null;
    target.tvTitle = null;
    target.progressBar = null;

    ivThumbClickable.setOnClickListener(null);
    ivThumbClickable = null;
    tvTitleClickable.setOnClickListener(null);
    tvTitleClickable = null;
  }
}
