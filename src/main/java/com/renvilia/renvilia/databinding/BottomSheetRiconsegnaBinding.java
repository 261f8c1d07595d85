/*
 * Inflates bottom_sheet_riconsegna and exposes its buttons, two inner LinearLayouts, labels and
 * progress bar as final fields. inflate builds the tree unattached and passes it to bind. bind
 * looks up each view by ID below the root and returns a fully filled binding when all are present,
 * or otherwise throws, naming the first missing one. The class only holds references and sets no
 * text, visibility or listeners.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

/**
 * View binding for bottom_sheet_riconsegna. It has a LinearLayout root and 17 required views.
 */
public final class BottomSheetRiconsegnaBinding implements ViewBinding {
  /**
   * The root is kept private and handed out through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * All public fields are final and set once, and bind has already rejected null for each of them.
   */
  @NonNull
  public final Button btnAddebitaEChiudi;

  @NonNull
  public final Button btnAnnullaRiconsegna;

  @NonNull
  public final Button btnChiudiSenzaAddebito;

  @NonNull
  public final Button btnDataRiconsegna;

  @NonNull
  public final Button btnLinkPagamento;

  @NonNull
  public final LinearLayout contenitoreRighePreventivo;

  @NonNull
  public final LinearLayout gruppoDataRiconsegna;

  @NonNull
  public final TextView lblDaAddebitare;

  @NonNull
  public final ProgressBar progressPreventivo;

  @NonNull
  public final TextView txtAvvisoPreventivo;

  @NonNull
  public final TextView txtDaAddebitare;

  @NonNull
  public final TextView txtErroreRiconsegna;

  @NonNull
  public final TextView txtInfoProroga;

  @NonNull
  public final TextView txtMetodoPagamento;

  @NonNull
  public final TextView txtOrdineRiconsegna;

  @NonNull
  public final TextView txtPeriodoPrenotato;

  @NonNull
  public final TextView txtTitoloRiconsegna;

  /**
   * The constructor is private, so the only path to an instance is bind, after all of its lookups
   * succeed.
   */
  private BottomSheetRiconsegnaBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAddebitaEChiudi, @NonNull Button btnAnnullaRiconsegna,
      @NonNull Button btnChiudiSenzaAddebito, @NonNull Button btnDataRiconsegna,
      @NonNull Button btnLinkPagamento, @NonNull LinearLayout contenitoreRighePreventivo,
      @NonNull LinearLayout gruppoDataRiconsegna, @NonNull TextView lblDaAddebitare,
      @NonNull ProgressBar progressPreventivo, @NonNull TextView txtAvvisoPreventivo,
      @NonNull TextView txtDaAddebitare, @NonNull TextView txtErroreRiconsegna,
      @NonNull TextView txtInfoProroga, @NonNull TextView txtMetodoPagamento,
      @NonNull TextView txtOrdineRiconsegna, @NonNull TextView txtPeriodoPrenotato,
      @NonNull TextView txtTitoloRiconsegna) {
    this.rootView = rootView;
    this.btnAddebitaEChiudi = btnAddebitaEChiudi;
    this.btnAnnullaRiconsegna = btnAnnullaRiconsegna;
    this.btnChiudiSenzaAddebito = btnChiudiSenzaAddebito;
    this.btnDataRiconsegna = btnDataRiconsegna;
    this.btnLinkPagamento = btnLinkPagamento;
    this.contenitoreRighePreventivo = contenitoreRighePreventivo;
    this.gruppoDataRiconsegna = gruppoDataRiconsegna;
    this.lblDaAddebitare = lblDaAddebitare;
    this.progressPreventivo = progressPreventivo;
    this.txtAvvisoPreventivo = txtAvvisoPreventivo;
    this.txtDaAddebitare = txtDaAddebitare;
    this.txtErroreRiconsegna = txtErroreRiconsegna;
    this.txtInfoProroga = txtInfoProroga;
    this.txtMetodoPagamento = txtMetodoPagamento;
    this.txtOrdineRiconsegna = txtOrdineRiconsegna;
    this.txtPeriodoPrenotato = txtPeriodoPrenotato;
    this.txtTitoloRiconsegna = txtTitoloRiconsegna;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetRiconsegnaBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_* attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetRiconsegnaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false, even when a parent is given, lets the parent supply the
    // layout params while the attach happens separately below.
    View root = inflater.inflate(R.layout.bottom_sheet_riconsegna, parent, false);
    if (attachToParent) {
      // The root is attached only here, and attachToParent true with a null parent fails at this
      // call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetRiconsegnaBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block exits with a break at the first missing view, and id is set before each
    // search, so it always names that view.
    missingId: {
      // The lookups go in alphabetical order of ID name, so when several views are absent the
      // earliest name is reported.
      id = R.id.btnAddebitaEChiudi;
      // The generic lookup casts to the declared type at this assignment, so a view with this ID
      // but a different class throws ClassCastException here.
      Button btnAddebitaEChiudi = ViewBindings.findChildViewById(rootView, id);
      if (btnAddebitaEChiudi == null) {
        break missingId;
      }

      id = R.id.btnAnnullaRiconsegna;
      Button btnAnnullaRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (btnAnnullaRiconsegna == null) {
        break missingId;
      }

      id = R.id.btnChiudiSenzaAddebito;
      Button btnChiudiSenzaAddebito = ViewBindings.findChildViewById(rootView, id);
      if (btnChiudiSenzaAddebito == null) {
        break missingId;
      }

      id = R.id.btnDataRiconsegna;
      Button btnDataRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (btnDataRiconsegna == null) {
        break missingId;
      }

      id = R.id.btnLinkPagamento;
      Button btnLinkPagamento = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkPagamento == null) {
        break missingId;
      }

      id = R.id.contenitoreRighePreventivo;
      LinearLayout contenitoreRighePreventivo = ViewBindings.findChildViewById(rootView, id);
      if (contenitoreRighePreventivo == null) {
        break missingId;
      }

      id = R.id.gruppoDataRiconsegna;
      LinearLayout gruppoDataRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (gruppoDataRiconsegna == null) {
        break missingId;
      }

      id = R.id.lblDaAddebitare;
      TextView lblDaAddebitare = ViewBindings.findChildViewById(rootView, id);
      if (lblDaAddebitare == null) {
        break missingId;
      }

      id = R.id.progressPreventivo;
      ProgressBar progressPreventivo = ViewBindings.findChildViewById(rootView, id);
      if (progressPreventivo == null) {
        break missingId;
      }

      id = R.id.txtAvvisoPreventivo;
      TextView txtAvvisoPreventivo = ViewBindings.findChildViewById(rootView, id);
      if (txtAvvisoPreventivo == null) {
        break missingId;
      }

      id = R.id.txtDaAddebitare;
      TextView txtDaAddebitare = ViewBindings.findChildViewById(rootView, id);
      if (txtDaAddebitare == null) {
        break missingId;
      }

      id = R.id.txtErroreRiconsegna;
      TextView txtErroreRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (txtErroreRiconsegna == null) {
        break missingId;
      }

      id = R.id.txtInfoProroga;
      TextView txtInfoProroga = ViewBindings.findChildViewById(rootView, id);
      if (txtInfoProroga == null) {
        break missingId;
      }

      id = R.id.txtMetodoPagamento;
      TextView txtMetodoPagamento = ViewBindings.findChildViewById(rootView, id);
      if (txtMetodoPagamento == null) {
        break missingId;
      }

      id = R.id.txtOrdineRiconsegna;
      TextView txtOrdineRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (txtOrdineRiconsegna == null) {
        break missingId;
      }

      id = R.id.txtPeriodoPrenotato;
      TextView txtPeriodoPrenotato = ViewBindings.findChildViewById(rootView, id);
      if (txtPeriodoPrenotato == null) {
        break missingId;
      }

      id = R.id.txtTitoloRiconsegna;
      TextView txtTitoloRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (txtTitoloRiconsegna == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, and any other root type throws
      // ClassCastException.
      return new BottomSheetRiconsegnaBinding((LinearLayout) rootView, btnAddebitaEChiudi,
          btnAnnullaRiconsegna, btnChiudiSenzaAddebito, btnDataRiconsegna, btnLinkPagamento,
          contenitoreRighePreventivo, gruppoDataRiconsegna, lblDaAddebitare, progressPreventivo,
          txtAvvisoPreventivo, txtDaAddebitare, txtErroreRiconsegna, txtInfoProroga,
          txtMetodoPagamento, txtOrdineRiconsegna, txtPeriodoPrenotato, txtTitoloRiconsegna);
    }
    // This point is reached only through a break, and the numeric ID becomes its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout lacking only txtInfoProroga fails with a NullPointerException naming
    // that ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
