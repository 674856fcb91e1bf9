/*
 * Connects the views of one document row to the fields of ThumbsAdapterFiles.ViewHolder and sends
 * taps on the thumbnail and on the title to the holder's imageClick. The constructor finds each
 * required view in the inflated row by id and casts it to its widget type. It keeps the two
 * clickable views so that unbind can detach their listeners later. unbind may run only once: it
 * clears the target reference first, then nulls the holder's fields, then removes the listeners.
 */
package com.dortatix.sketchonpdfs.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.sketchonpdfs.R;

public class ThumbsAdapterFiles$ViewHolder_ViewBinding implements Unbinder {
  private ThumbsAdapterFiles.ViewHolder target;

  private View ivThumbClickable;

  private View tvTitleClickable;

  public ThumbsAdapterFiles$ViewHolder_ViewBinding(ThumbsAdapterFiles.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // The description string only goes into the exception message thrown when the row layout lacks
    // this id.
    view = Utils.findRequiredView(source, R.id.ivPageThumb, "field 'ivThumb' and method 'imageClick'");
    target.ivThumb = Utils.castView(view, R.id.ivPageThumb, "field 'ivThumb'", ImageView.class);
    ivThumbClickable = view;
    // ButterKnife's debouncing listener drops a click that arrives before the previous one has
    // been handled, so one tap calls imageClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.imageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvDocTitle, "field 'tvTitle' and method 'imageClick'");
    target.tvTitle = Utils.castView(view, R.id.tvDocTitle, "field 'tvTitle'", TextView.class);
    tvTitleClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.imageClick();
      }
    });
    target.tvPages = Utils.findRequiredViewAsType(source, R.id.tvDocPages, "field 'tvPages'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb1, "field 'progressBar'", ProgressBar.class);
    target.btnThumbMenu = Utils.findRequiredViewAsType(source, R.id.btnThumbMenu, "field 'btnThumbMenu'", ImageButton.class);
  }

  @Override
  public void unbind() {
    ThumbsAdapterFiles.ViewHolder target = this.target;
    // A second call to unbind fails here, because the target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivThumb = null;
    target.tvTitle = null;
    target.tvPages = null;
    target.progressBar = null;
    target.btnThumbMenu = null;

    ivThumbClickable.setOnClickListener(null);
    ivThumbClickable = null;
    tvTitleClickable.setOnClickListener(null);
    tvTitleClickable = null;
  }
}
