/*
 * Gives typed access to four views of the activity_qr_reader layout under a ConstraintLayout root:
 * a camera SurfaceView, a Button, a ProgressBar and a view held only as a plain View. An instance
 * is created through inflate, which inflates the layout unattached, adds the root to parent when
 * asked and then calls bind. bind looks up the ids in a fixed order and constructs the object only
 * if all four are found. Otherwise it throws a NullPointerException with the resource name of the
 * first absent id.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

public final class ActivityQrReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so only View methods are reachable without a cast. Its layout id is
   * barcode_line, held under this camelCase field name.
   */
  @NonNull
  public final View barcodeLine;

  @NonNull
  public final Button btnPrendiInCaricoConPin;

  @NonNull
  public final SurfaceView cameraSurfaceView;

  @NonNull
  public final ProgressBar progressBarPin;

  private ActivityQrReaderBinding(@NonNull ConstraintLayout rootView, @NonNull View barcodeLine,
      @NonNull Button btnPrendiInCaricoConPin, @NonNull SurfaceView cameraSurfaceView,
      @NonNull ProgressBar progressBarPin) {
    this.rootView = rootView;
    this.barcodeLine = barcodeLine;
    this.btnPrendiInCaricoConPin = btnPrendiInCaricoConPin;
    this.cameraSurfaceView = cameraSurfaceView;
    this.progressBarPin = progressBarPin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating, so parent must be non-null whenever
    // attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.activity_qr_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrReaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.barcode_line;
      View barcodeLine = ViewBindings.findChildViewById(rootView, id);
      if (barcodeLine == null) {
        break missingId;
      }

      id = R.id.btnPrendiInCaricoConPin;
      Button btnPrendiInCaricoConPin = ViewBindings.findChildViewById(rootView, id);
      if (btnPrendiInCaricoConPin == null) {
        break missingId;
      }

      id = R.id.cameraSurfaceView;
      SurfaceView cameraSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (cameraSurfaceView == null) {
        break missingId;
      }

      id = R.id.progressBarPin;
      ProgressBar progressBarPin = ViewBindings.findChildViewById(rootView, id);
      if (progressBarPin == null) {
        break missingId;
      }

      return new ActivityQrReaderBinding((ConstraintLayout) rootView, barcodeLine,
          btnPrendiInCaricoConPin, cameraSurfaceView, progressBarPin);
    }
    // Example: with cameraSurfaceView absent, id was last set to R.id.cameraSurfaceView before the
    // break, so the message names that entry and progressBarPin is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
