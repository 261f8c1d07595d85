/*
 * Gives typed access to the closures screen, whose root is a ScrollView. That screen holds two
 * MaterialButtons, a LinearLayout, a progress bar and two text views. Callers get an instance from
 * inflate, which builds activity_chiusure and calls bind. They can also call bind directly on a
 * view that was already inflated. bind resolves all six children by id before the private
 * constructor runs, so a returned binding never holds an absent view. A missing id ends in a
 * NullPointerException that names that id. getRoot exposes the ScrollView so the whole layout can
 * be set as content.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvilia.renvilia.R;

public final class ActivityChiusureBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAggiungiPeriodo;

  @NonNull
  public final MaterialButton btnChiusoOggi;

  /**
   * Exposed as a LinearLayout, so callers can use its child-management methods without a cast.
   */
  @NonNull
  public final LinearLayout listaChiusure;

  @NonNull
  public final ProgressBar progressChiusure;

  @NonNull
  public final TextView txtErroreChiusure;

  @NonNull
  public final TextView txtNessunaChiusura;

  /**
   * Private, so bind is the only way to build an instance; it stores the references exactly as
   * bind found them.
   */
  private ActivityChiusureBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAggiungiPeriodo, @NonNull MaterialButton btnChiusoOggi,
      @NonNull LinearLayout listaChiusure, @NonNull ProgressBar progressChiusure,
      @NonNull TextView txtErroreChiusure, @NonNull TextView txtNessunaChiusura) {
    this.rootView = rootView;
    this.btnAggiungiPeriodo = btnAggiungiPeriodo;
    this.btnChiusoOggi = btnChiusoOggi;
    this.listaChiusure = listaChiusure;
    this.progressChiusure = progressChiusure;
    this.txtErroreChiusure = txtErroreChiusure;
    this.txtNessunaChiusura = txtNessunaChiusura;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChiusureBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChiusureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and done by hand below, so the value returned is the layout's
    // own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_chiusure, parent, false);
    // A true flag with a null parent fails inside addView, so callers attaching must supply a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChiusureBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order; if several ids are absent, only the first in that order is
    // reported, e.g. btnChiusoOggi before txtErroreChiusure.
    missingId: {
      id = R.id.btnAggiungiPeriodo;
      MaterialButton btnAggiungiPeriodo = ViewBindings.findChildViewById(rootView, id);
      if (btnAggiungiPeriodo == null) {
        break missingId;
      }

      id = R.id.btnChiusoOggi;
      MaterialButton btnChiusoOggi = ViewBindings.findChildViewById(rootView, id);
      if (btnChiusoOggi == null) {
        break missingId;
      }

      id = R.id.listaChiusure;
      LinearLayout listaChiusure = ViewBindings.findChildViewById(rootView, id);
      if (listaChiusure == null) {
        break missingId;
      }

      id = R.id.progressChiusure;
      ProgressBar progressChiusure = ViewBindings.findChildViewById(rootView, id);
      if (progressChiusure == null) {
        break missingId;
      }

      id = R.id.txtErroreChiusure;
      TextView txtErroreChiusure = ViewBindings.findChildViewById(rootView, id);
      if (txtErroreChiusure == null) {
        break missingId;
      }

      id = R.id.txtNessunaChiusura;
      TextView txtNessunaChiusura = ViewBindings.findChildViewById(rootView, id);
      if (txtNessunaChiusura == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast fails.
      return new ActivityChiusureBinding((ScrollView) rootView, btnAggiungiPeriodo, btnChiusoOggi,
          listaChiusure, progressChiusure, txtErroreChiusure, txtNessunaChiusura);
    }
    // getResourceName turns the numeric id into its readable resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
