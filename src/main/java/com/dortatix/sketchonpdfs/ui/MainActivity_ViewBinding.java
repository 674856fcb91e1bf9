/*
 * Attaches MainActivity to its layout: the constructor looks up each view by id, stores the fields
 * MainActivity reads, and installs click and long-click listeners that call its action methods.
 * The clickable views are also kept here so unbind can later strip their listeners and clear the
 * activity's view fields, leaving neither side holding the other. Every view except btnDebug is
 * required.
 */
package com.dortatix.sketchonpdfs.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.core.VectorDrawableView2;

/**
 * Binds the main screen's views by id and routes their clicks and long clicks to MainActivity.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null target marks the binding as released.
   */
  private MainActivity target;

  /**
   * Kept only so unbind can remove the listeners set on this view.
   */
  private View tvPageClickable;

  private View btnOpenClickable;

  private View btnOpen2Clickable;

  private View btnUpClickable;

  private View btnDownClickable;

  private View btnMenu2Clickable;

  private View btnExitFullscreenClickable;

  private View btnDebugClickable;

  /**
   * The listeners below capture the target parameter, not the field, so they keep calling the
   * activity until unbind removes them.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    View view;
    // Throws when the id is absent or the view has another type; the quoted text names the member
    // in that error.
    target.view1 = Utils.findRequiredViewAsType(source, R.id.view1, "field 'view1'", VectorDrawableView2.class);
    view = Utils.findRequiredView(source, R.id.tvPage, "field 'tvPage', method 'actionPage', and method 'actionJumpToPage'");
    target.tvPage = Utils.castView(view, R.id.tvPage, "field 'tvPage'", TextView.class);
    tvPageClickable = view;
    // Debounced: after one click, further clicks are dropped until the main thread handles a
    // re-enable message, so a fast double tap runs actionPage once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionPage();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        // The returned boolean tells the view whether the long press was consumed; false lets the
        // ordinary click fire on release as well.
        return target.actionJumpToPage();
      }
    });
    target.controlsLayout = Utils.findRequiredViewAsType(source, R.id.controlsLayout, "field 'controlsLayout'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredView(source, R.id.pb2, "field 'progressBar'");
    view = Utils.findRequiredView(source, R.id.btnOpen, "method 'actionOpen' and method 'openDocFilePicker'");
    btnOpenClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionOpen();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        return target.openDocFilePicker();
      }
    });
    // A second open button with the same click action but no long-click.
    view = Utils.findRequiredView(source, R.id.btnOpen2, "method 'actionOpen'");
    btnOpen2Clickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionOpen();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnUp, "method 'actionUp'");
    btnUpClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDown, "method 'actionDown'");
    btnDownClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionDown();
      }
    });
    // A short tap opens the menu; a long press goes to actionOpen2.
    view = Utils.findRequiredView(source, R.id.btnMenu2, "method 'actionMenu' and method 'actionOpen2'");
    btnMenu2Clickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.actionMenu();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        return target.actionOpen2();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnExitFullscreen, "method 'exitFullScreen'");
    btnExitFullscreenClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.exitFullScreen();
      }
    });
    // @Optional: no error when the view is missing.
    view = source.findViewById(R.id.btnDebug);
    // When the layout lacks btnDebug, the field stays null, and unbind checks for that before
    // touching it.
    if (view != null) {
      btnDebugClickable = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.debugAction();
        }
      });
    }
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails here rather than dereferencing cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binding counts as released before the remaining steps run.
    this.target = null;

    target.view1 = null;
    target.tvPage = null;
    target.controlsLayout = null;
    target.progressBar = null;

    // Removing the listeners drops the references from the views back to the activity through the
    // captured target.
    tvPageClickable.setOnClickListener(null);
    tvPageClickable.setOnLongClickListener(null);
    tvPageClickable = null;
    btnOpenClickable.setOnClickListener(null);
    btnOpenClickable.setOnLongClickListener(null);
    btnOpenClickable = null;
    btnOpen2Clickable.setOnClickListener(null);
    btnOpen2Clickable = null;
    btnUpClickable.setOnClickListener(null);
    btnUpClickable = null;
    btnDownClickable.setOnClickListener(null);
    btnDownClickable = null;
    btnMenu2Clickable.setOnClickListener(null);
    btnMenu2Clickable.setOnLongClickListener(null);
    btnMenu2Clickable = null;
    btnExitFullscreenClickable.setOnClickListener(null);
    btnExitFullscreenClickable = null;
    if (btnDebugClickable != null) {
      btnDebugClickable.setOnClickListener(null);
      btnDebugClickable = null;
    }
  }
}
