/*
 * Binds the six child views of the vista_bagagli layout to final fields, so callers reach them
 * without their own lookups. inflate builds the layout and hands the inflated root to bind. bind
 * looks up each required child by ID in a fixed order. If any child is missing, bind leaves the
 * labelled block and throws with that child's resource name. The private constructor only stores
 * views that bind has already found, and getRoot returns the root that bind was given.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

/**
 * View binding for vista_bagagli. It has a LinearLayout root and three required icon and count
 * pairs; ActivityDettaglioOrdineBinding binds it through its include.
 */
public final class VistaBagagliBinding implements ViewBinding {
  /**
   * Root that bind received, cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgBagagliGrandi;

  @NonNull
  public final ImageView imgBagagliPersonalizzati;

  @NonNull
  public final ImageView imgBagagliPiccoli;

  @NonNull
  public final TextView txtBagagliGrandi;

  @NonNull
  public final TextView txtBagagliPersonalizzati;

  @NonNull
  public final TextView txtBagagliPiccoli;

  /**
   * Private, so each instance comes from bind, and only after all six views were found.
   */
  private VistaBagagliBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgBagagliGrandi,
      @NonNull ImageView imgBagagliPersonalizzati, @NonNull ImageView imgBagagliPiccoli,
      @NonNull TextView txtBagagliGrandi, @NonNull TextView txtBagagliPersonalizzati,
      @NonNull TextView txtBagagliPiccoli) {
    this.rootView = rootView;
    this.imgBagagliGrandi = imgBagagliGrandi;
    this.imgBagagliPersonalizzati = imgBagagliPersonalizzati;
    this.imgBagagliPiccoli = imgBagagliPiccoli;
    this.txtBagagliGrandi = txtBagagliGrandi;
    this.txtBagagliPersonalizzati = txtBagagliPersonalizzati;
    this.txtBagagliPiccoli = txtBagagliPiccoli;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VistaBagagliBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_* attributes have no container to resolve against, so the
    // caller must set layout params when adding the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VistaBagagliBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the view afterwards. Attaching during inflation
    // would return the parent rather than the layout's own root, and bind needs the root.
    View root = inflater.inflate(R.layout.vista_bagagli, parent, false);
    // A true attachToParent needs a non-null parent, or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VistaBagagliBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest lookup, so the code after the block can name whichever view was
    // missing.
    int id;
    // Any break skips the return at the end of the block and falls through to the throw below.
    missingId: {
      id = R.id.imgBagagliGrandi;
      // findChildViewById returns null when no child has the ID, which is the case each break
      // handles.
      ImageView imgBagagliGrandi = ViewBindings.findChildViewById(rootView, id);
      if (imgBagagliGrandi == null) {
        break missingId;
      }

      id = R.id.imgBagagliPersonalizzati;
      ImageView imgBagagliPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (imgBagagliPersonalizzati == null) {
        break missingId;
      }

      id = R.id.imgBagagliPiccoli;
      ImageView imgBagagliPiccoli = ViewBindings.findChildViewById(rootView, id);
      if (imgBagagliPiccoli == null) {
        break missingId;
      }

      id = R.id.txtBagagliGrandi;
      TextView txtBagagliGrandi = ViewBindings.findChildViewById(rootView, id);
      if (txtBagagliGrandi == null) {
        break missingId;
      }

      id = R.id.txtBagagliPersonalizzati;
      TextView txtBagagliPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (txtBagagliPersonalizzati == null) {
        break missingId;
      }

      id = R.id.txtBagagliPiccoli;
      TextView txtBagagliPiccoli = ViewBindings.findChildViewById(rootView, id);
      if (txtBagagliPiccoli == null) {
        break missingId;
      }

      // The cast requires the included layout's root to be a LinearLayout.
      return new VistaBagagliBinding((LinearLayout) rootView, imgBagagliGrandi,
          imgBagagliPersonalizzati, imgBagagliPiccoli, txtBagagliGrandi, txtBagagliPersonalizzati,
          txtBagagliPiccoli);
    }
    // Example: if txtBagagliPiccoli is absent, id still equals R.id.txtBagagliPiccoli, and the
    // message ends with its full package:id/txtBagagliPiccoli resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
