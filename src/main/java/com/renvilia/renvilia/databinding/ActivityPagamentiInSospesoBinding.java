/*
 * Inflates activity_pagamenti_in_sospeso and binds its two labels, its list and its progress bar.
 * inflate only builds the tree and delegates to bind. bind looks up each view by ID below the root
 * and either returns a binding with every field set or throws, naming the first view it could not
 * find.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

/**
 * View binding for activity_pagamenti_in_sospeso. It has a ConstraintLayout root and four required
 * views.
 */
public final class ActivityPagamentiInSospesoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView lblMessaggioSospesi;

  @NonNull
  public final TextView lblTotaleSospesi;

  @NonNull
  public final ListView listaSospesi;

  @NonNull
  public final ProgressBar progressSospesi;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every view passed
   * in has already been checked for null.
   */
  private ActivityPagamentiInSospesoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView lblMessaggioSospesi, @NonNull TextView lblTotaleSospesi,
      @NonNull ListView listaSospesi, @NonNull ProgressBar progressSospesi) {
    this.rootView = rootView;
    this.lblMessaggioSospesi = lblMessaggioSospesi;
    this.lblTotaleSospesi = lblTotaleSospesi;
    this.listaSospesi = listaSospesi;
    this.progressSospesi = progressSospesi;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPagamentiInSospesoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent leaves the root's layout_* attributes without layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPagamentiInSospesoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_pagamenti_in_sospeso, parent, false);
    // Attaching happens after an unattached inflate, and with attachToParent true, parent must be
    // non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPagamentiInSospesoBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in alphabetical order of ID name and stop at the first null, so when several
    // views are missing only the first is reported.
    missingId: {
      id = R.id.lblMessaggioSospesi;
      TextView lblMessaggioSospesi = ViewBindings.findChildViewById(rootView, id);
      if (lblMessaggioSospesi == null) {
        break missingId;
      }

      id = R.id.lblTotaleSospesi;
      TextView lblTotaleSospesi = ViewBindings.findChildViewById(rootView, id);
      if (lblTotaleSospesi == null) {
        break missingId;
      }

      id = R.id.listaSospesi;
      ListView listaSospesi = ViewBindings.findChildViewById(rootView, id);
      if (listaSospesi == null) {
        break missingId;
      }

      id = R.id.progressSospesi;
      ProgressBar progressSospesi = ViewBindings.findChildViewById(rootView, id);
      if (progressSospesi == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout.
      return new ActivityPagamentiInSospesoBinding((ConstraintLayout) rootView,
          lblMessaggioSospesi, lblTotaleSospesi, listaSospesi, progressSospesi);
    }
    // This point is reached only through a break, with id still set to the failed lookup, and
    // getResourceName turns that numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
