/*
 * Gives typed access to the two child views of the activity_qr_code_ordine layout, a Button and an
 * ImageView, under a ConstraintLayout root. inflate inflates the layout without attaching it, adds
 * it to parent when asked, and then calls bind. bind looks up both ids and either builds the
 * object or throws a NullPointerException naming the first missing id. btnChiudiQrCodeOrdine is
 * checked before imgQrCodeOrdine, so it is the one reported when both are absent.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

public final class ActivityQrCodeOrdineBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnChiudiQrCodeOrdine;

  @NonNull
  public final ImageView imgQrCodeOrdine;

  private ActivityQrCodeOrdineBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnChiudiQrCodeOrdine, @NonNull ImageView imgQrCodeOrdine) {
    this.rootView = rootView;
    this.btnChiudiQrCodeOrdine = btnChiudiQrCodeOrdine;
    this.imgQrCodeOrdine = imgQrCodeOrdine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrCodeOrdineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrCodeOrdineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, since addView is called on it. The view
    // is attached before bind runs, so a bind failure still leaves it in parent.
    View root = inflater.inflate(R.layout.activity_qr_code_ordine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrCodeOrdineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnChiudiQrCodeOrdine;
      Button btnChiudiQrCodeOrdine = ViewBindings.findChildViewById(rootView, id);
      if (btnChiudiQrCodeOrdine == null) {
        break missingId;
      }

      id = R.id.imgQrCodeOrdine;
      ImageView imgQrCodeOrdine = ViewBindings.findChildViewById(rootView, id);
      if (imgQrCodeOrdine == null) {
        break missingId;
      }

      // The cast requires the root of the bound tree to be a ConstraintLayout; it is applied only
      // after both lookups succeed.
      return new ActivityQrCodeOrdineBinding((ConstraintLayout) rootView, btnChiudiQrCodeOrdine,
          imgQrCodeOrdine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
