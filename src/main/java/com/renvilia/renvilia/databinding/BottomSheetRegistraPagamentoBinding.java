/*
 * Inflates bottom_sheet_registra_pagamento and exposes its buttons, toggle group, checkbox, text
 * fields, labels and progress bar as final fields. inflate builds the tree without attaching it
 * and passes it to bind. bind searches below the root for each view by ID, stops at the first
 * missing one and throws with its name, or else wraps the root and all found views in a new
 * instance. The binding sets no listeners or values and only holds references, fixed once in the
 * constructor.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.renvilia.renvilia.R;

/**
 * View binding for bottom_sheet_registra_pagamento. The root is a NestedScrollView, and all
 * eighteen listed children must exist in the layout.
 */
public final class BottomSheetRegistraPagamentoBinding implements ViewBinding {
  /**
   * The root is kept private and reached through getRoot, which returns it typed as
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field is final and was checked non-null in bind, so callers can use it without
   * null checks.
   */
  @NonNull
  public final MaterialButton btnAnnullaPagamento;

  @NonNull
  public final MaterialButton btnAutofattura;

  @NonNull
  public final MaterialButton btnDataDocumento;

  @NonNull
  public final MaterialButton btnDataPagamento;

  @NonNull
  public final MaterialButton btnFattura;

  @NonNull
  public final MaterialButton btnRegistraPagamento;

  @NonNull
  public final CheckBox chkNonFatturare;

  @NonNull
  public final LinearLayout colonnaDataDocumento;

  @NonNull
  public final MaterialButtonToggleGroup gruppoDocumento;

  @NonNull
  public final TextView lblDataPagamento;

  @NonNull
  public final ProgressBar progressPagamento;

  @NonNull
  public final TextView txtBeneficiarioPagamento;

  @NonNull
  public final TextView txtErrorePagamento;

  @NonNull
  public final EditText txtImportoPagato;

  @NonNull
  public final EditText txtNotePagamento;

  @NonNull
  public final EditText txtNumeroDocumento;

  @NonNull
  public final TextView txtRiepilogoVoci;

  @NonNull
  public final TextView txtSpiegazioneNonFatturare;

  /**
   * The constructor is private, so instances come only from bind, after every lookup has
   * succeeded.
   */
  private BottomSheetRegistraPagamentoBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnAnnullaPagamento, @NonNull MaterialButton btnAutofattura,
      @NonNull MaterialButton btnDataDocumento, @NonNull MaterialButton btnDataPagamento,
      @NonNull MaterialButton btnFattura, @NonNull MaterialButton btnRegistraPagamento,
      @NonNull CheckBox chkNonFatturare, @NonNull LinearLayout colonnaDataDocumento,
      @NonNull MaterialButtonToggleGroup gruppoDocumento, @NonNull TextView lblDataPagamento,
      @NonNull ProgressBar progressPagamento, @NonNull TextView txtBeneficiarioPagamento,
      @NonNull TextView txtErrorePagamento, @NonNull EditText txtImportoPagato,
      @NonNull EditText txtNotePagamento, @NonNull EditText txtNumeroDocumento,
      @NonNull TextView txtRiepilogoVoci, @NonNull TextView txtSpiegazioneNonFatturare) {
    this.rootView = rootView;
    this.btnAnnullaPagamento = btnAnnullaPagamento;
    this.btnAutofattura = btnAutofattura;
    this.btnDataDocumento = btnDataDocumento;
    this.btnDataPagamento = btnDataPagamento;
    this.btnFattura = btnFattura;
    this.btnRegistraPagamento = btnRegistraPagamento;
    this.chkNonFatturare = chkNonFatturare;
    this.colonnaDataDocumento = colonnaDataDocumento;
    this.gruppoDocumento = gruppoDocumento;
    this.lblDataPagamento = lblDataPagamento;
    this.progressPagamento = progressPagamento;
    this.txtBeneficiarioPagamento = txtBeneficiarioPagamento;
    this.txtErrorePagamento = txtErrorePagamento;
    this.txtImportoPagato = txtImportoPagato;
    this.txtNotePagamento = txtNotePagamento;
    this.txtNumeroDocumento = txtNumeroDocumento;
    this.txtRiepilogoVoci = txtRiepilogoVoci;
    this.txtSpiegazioneNonFatturare = txtSpiegazioneNonFatturare;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the same root view the binding was built on.
    return rootView;
  }

  @NonNull
  public static BottomSheetRegistraPagamentoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout_* attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetRegistraPagamentoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards only when requested. With
    // attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_registra_pagamento, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root, so a layout missing any listed view fails here rather than later
    // at first use.
    return bind(root);
  }

  @NonNull
  public static BottomSheetRegistraPagamentoBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first, so a break leaves the first missing view's ID for
    // the exception message.
    missingId: {
      // The lookups run in alphabetical order of ID name, so when several views are missing the
      // message names the alphabetically first.
      id = R.id.btnAnnullaPagamento;
      // findChildViewById is generic, so a view found under this ID but of another type fails here
      // with ClassCastException rather than returning null.
      MaterialButton btnAnnullaPagamento = ViewBindings.findChildViewById(rootView, id);
      if (btnAnnullaPagamento == null) {
        break missingId;
      }

      id = R.id.btnAutofattura;
      MaterialButton btnAutofattura = ViewBindings.findChildViewById(rootView, id);
      if (btnAutofattura == null) {
        break missingId;
      }

      id = R.id.btnDataDocumento;
      MaterialButton btnDataDocumento = ViewBindings.findChildViewById(rootView, id);
      if (btnDataDocumento == null) {
        break missingId;
      }

      id = R.id.btnDataPagamento;
      MaterialButton btnDataPagamento = ViewBindings.findChildViewById(rootView, id);
      if (btnDataPagamento == null) {
        break missingId;
      }

      id = R.id.btnFattura;
      MaterialButton btnFattura = ViewBindings.findChildViewById(rootView, id);
      if (btnFattura == null) {
        break missingId;
      }

      id = R.id.btnRegistraPagamento;
      MaterialButton btnRegistraPagamento = ViewBindings.findChildViewById(rootView, id);
      if (btnRegistraPagamento == null) {
        break missingId;
      }

      id = R.id.chkNonFatturare;
      CheckBox chkNonFatturare = ViewBindings.findChildViewById(rootView, id);
      if (chkNonFatturare == null) {
        break missingId;
      }

      id = R.id.colonnaDataDocumento;
      LinearLayout colonnaDataDocumento = ViewBindings.findChildViewById(rootView, id);
      if (colonnaDataDocumento == null) {
        break missingId;
      }

      id = R.id.gruppoDocumento;
      MaterialButtonToggleGroup gruppoDocumento = ViewBindings.findChildViewById(rootView, id);
      if (gruppoDocumento == null) {
        break missingId;
      }

      id = R.id.lblDataPagamento;
      TextView lblDataPagamento = ViewBindings.findChildViewById(rootView, id);
      if (lblDataPagamento == null) {
        break missingId;
      }

      id = R.id.progressPagamento;
      ProgressBar progressPagamento = ViewBindings.findChildViewById(rootView, id);
      if (progressPagamento == null) {
        break missingId;
      }

      id = R.id.txtBeneficiarioPagamento;
      TextView txtBeneficiarioPagamento = ViewBindings.findChildViewById(rootView, id);
      if (txtBeneficiarioPagamento == null) {
        break missingId;
      }

      id = R.id.txtErrorePagamento;
      TextView txtErrorePagamento = ViewBindings.findChildViewById(rootView, id);
      if (txtErrorePagamento == null) {
        break missingId;
      }

      id = R.id.txtImportoPagato;
      EditText txtImportoPagato = ViewBindings.findChildViewById(rootView, id);
      if (txtImportoPagato == null) {
        break missingId;
      }

      id = R.id.txtNotePagamento;
      EditText txtNotePagamento = ViewBindings.findChildViewById(rootView, id);
      if (txtNotePagamento == null) {
        break missingId;
      }

      id = R.id.txtNumeroDocumento;
      EditText txtNumeroDocumento = ViewBindings.findChildViewById(rootView, id);
      if (txtNumeroDocumento == null) {
        break missingId;
      }

      id = R.id.txtRiepilogoVoci;
      TextView txtRiepilogoVoci = ViewBindings.findChildViewById(rootView, id);
      if (txtRiepilogoVoci == null) {
        break missingId;
      }

      // Passing this last check means construction can no longer fail for a missing view, only for
      // a wrong root type in the cast below.
      id = R.id.txtSpiegazioneNonFatturare;
      TextView txtSpiegazioneNonFatturare = ViewBindings.findChildViewById(rootView, id);
      if (txtSpiegazioneNonFatturare == null) {
        break missingId;
      }

      // The cast requires the layout root to be a NestedScrollView.
      return new BottomSheetRegistraPagamentoBinding((NestedScrollView) rootView,
          btnAnnullaPagamento, btnAutofattura, btnDataDocumento, btnDataPagamento, btnFattura,
          btnRegistraPagamento, chkNonFatturare, colonnaDataDocumento, gruppoDocumento,
          lblDataPagamento, progressPagamento, txtBeneficiarioPagamento, txtErrorePagamento,
          txtImportoPagato, txtNotePagamento, txtNumeroDocumento, txtRiepilogoVoci,
          txtSpiegazioneNonFatturare);
    }
    // This point is reached only through a break, and getResourceName turns the failing numeric ID
    // into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout missing only txtNotePagamento fails with a NullPointerException naming
    // that ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
