/*
 * Holds typed references to every view of the order detail screen, so callers can fill it without
 * repeated id lookups. inflate builds the activity_dettaglio_ordine layout and passes its root to
 * bind. bind resolves each child view by id in a fixed order, wraps the included baggage section
 * in its own VistaBagagliBinding, and then calls the private constructor. If any lookup finds
 * nothing, bind throws before a binding exists, so any returned instance was built only after
 * every view lookup succeeded. getRoot exposes the outer ConstraintLayout for use as the screen's
 * content.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

public final class ActivityDettaglioOrdineBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to ConstraintLayout; it is not the same object as the
   * constraintLayout field, which is a child found by its own id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The included baggage section is exposed as a nested binding rather than a plain View, so its
   * inner views are reached through this field.
   */
  @NonNull
  public final VistaBagagliBinding bagagliDettaglio;

  @NonNull
  public final Button btnApriDettaglioSito;

  @NonNull
  public final Button btnGestisciOrdine;

  @NonNull
  public final Button btnInserisciPin;

  @NonNull
  public final Button btnMappaRiconsegna;

  @NonNull
  public final Button btnMappaRitiro;

  @NonNull
  public final Button btnNuovaFoto;

  @NonNull
  public final ImageButton btnQrCode;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView imageView8Dettalio;

  @NonNull
  public final ImageView imageView9Dettalio;

  /**
   * Three photo slots, each a required view; bind fails if any one of them is missing from the
   * layout.
   */
  @NonNull
  public final ImageView imgFoto1;

  @NonNull
  public final ImageView imgFoto2;

  @NonNull
  public final ImageView imgFoto3;

  @NonNull
  public final ImageView imgTipoServizioDettalio;

  @NonNull
  public final TextView lblFotoBagagli;

  @NonNull
  public final ProgressBar progressBarDetttaglioOrdine;

  @NonNull
  public final TextView txtCompensiOrdine;

  @NonNull
  public final TextView txtDatiRiconsegnaDettalio;

  @NonNull
  public final TextView txtDatiRitiroDettaglio;

  @NonNull
  public final TextView txtDescrizioneTipoServizio;

  @NonNull
  public final TextView txtIndirizzoRiconsegna;

  @NonNull
  public final TextView txtIndirizzoRitiro;

  @NonNull
  public final TextView txtNomeCognomeClienteDettaglio;

  @NonNull
  public final TextView txtStatoOrdineDettaglio;

  /**
   * Private, so bind is the only way to create an instance; the constructor stores the references
   * it receives without further checks.
   */
  private ActivityDettaglioOrdineBinding(@NonNull ConstraintLayout rootView,
      @NonNull VistaBagagliBinding bagagliDettaglio, @NonNull Button btnApriDettaglioSito,
      @NonNull Button btnGestisciOrdine, @NonNull Button btnInserisciPin,
      @NonNull Button btnMappaRiconsegna, @NonNull Button btnMappaRitiro,
      @NonNull Button btnNuovaFoto, @NonNull ImageButton btnQrCode,
      @NonNull ConstraintLayout constraintLayout, @NonNull ImageView imageView8Dettalio,
      @NonNull ImageView imageView9Dettalio, @NonNull ImageView imgFoto1,
      @NonNull ImageView imgFoto2, @NonNull ImageView imgFoto3,
      @NonNull ImageView imgTipoServizioDettalio, @NonNull TextView lblFotoBagagli,
      @NonNull ProgressBar progressBarDetttaglioOrdine, @NonNull TextView txtCompensiOrdine,
      @NonNull TextView txtDatiRiconsegnaDettalio, @NonNull TextView txtDatiRitiroDettaglio,
      @NonNull TextView txtDescrizioneTipoServizio, @NonNull TextView txtIndirizzoRiconsegna,
      @NonNull TextView txtIndirizzoRitiro, @NonNull TextView txtNomeCognomeClienteDettaglio,
      @NonNull TextView txtStatoOrdineDettaglio) {
    this.rootView = rootView;
    this.bagagliDettaglio = bagagliDettaglio;
    this.btnApriDettaglioSito = btnApriDettaglioSito;
    this.btnGestisciOrdine = btnGestisciOrdine;
    this.btnInserisciPin = btnInserisciPin;
    this.btnMappaRiconsegna = btnMappaRiconsegna;
    this.btnMappaRitiro = btnMappaRitiro;
    this.btnNuovaFoto = btnNuovaFoto;
    this.btnQrCode = btnQrCode;
    this.constraintLayout = constraintLayout;
    this.imageView8Dettalio = imageView8Dettalio;
    this.imageView9Dettalio = imageView9Dettalio;
    this.imgFoto1 = imgFoto1;
    this.imgFoto2 = imgFoto2;
    this.imgFoto3 = imgFoto3;
    this.imgTipoServizioDettalio = imgTipoServizioDettalio;
    this.lblFotoBagagli = lblFotoBagagli;
    this.progressBarDetttaglioOrdine = progressBarDetttaglioOrdine;
    this.txtCompensiOrdine = txtCompensiOrdine;
    this.txtDatiRiconsegnaDettalio = txtDatiRiconsegnaDettalio;
    this.txtDatiRitiroDettaglio = txtDatiRitiroDettaglio;
    this.txtDescrizioneTipoServizio = txtDescrizioneTipoServizio;
    this.txtIndirizzoRiconsegna = txtIndirizzoRiconsegna;
    this.txtIndirizzoRitiro = txtIndirizzoRitiro;
    this.txtNomeCognomeClienteDettaglio = txtNomeCognomeClienteDettaglio;
    this.txtStatoOrdineDettaglio = txtStatoOrdineDettaglio;
  }

  /**
   * Returns the view that was passed to bind, typed as the layout's root class.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing; with no parent, the layout parameters written on
   * the root element are not applied.
   */
  @NonNull
  public static ActivityDettaglioOrdineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDettaglioOrdineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root correct layout parameters, and
    // the call returns the inflated root itself rather than the parent, which is what bind
    // expects.
    View root = inflater.inflate(R.layout.activity_dettaglio_ordine, parent, false);
    // Attaching is done here by hand after inflation; a true flag with a null parent fails on
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDettaglioOrdineBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a failed lookup it still holds the id that
    // failed, which the throw below relies on.
    int id;
    // A failed lookup breaks out of this labelled block, skipping the constructor call and going
    // straight to the error.
    missingId: {
      id = R.id.bagagliDettaglio;
      // The included layout is first found as a plain View, whatever its root type, and only then
      // handed to the nested binding.
      View bagagliDettaglio = ViewBindings.findChildViewById(rootView, id);
      if (bagagliDettaglio == null) {
        break missingId;
      }
      // The nested binding is created before any later lookup, so the baggage section is resolved
      // first.
      VistaBagagliBinding binding_bagagliDettaglio = VistaBagagliBinding.bind(bagagliDettaglio);

      id = R.id.btnApriDettaglioSito;
      Button btnApriDettaglioSito = ViewBindings.findChildViewById(rootView, id);
      if (btnApriDettaglioSito == null) {
        break missingId;
      }

      id = R.id.btnGestisciOrdine;
      Button btnGestisciOrdine = ViewBindings.findChildViewById(rootView, id);
      if (btnGestisciOrdine == null) {
        break missingId;
      }

      id = R.id.btnInserisciPin;
      Button btnInserisciPin = ViewBindings.findChildViewById(rootView, id);
      if (btnInserisciPin == null) {
        break missingId;
      }

      id = R.id.btnMappaRiconsegna;
      Button btnMappaRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (btnMappaRiconsegna == null) {
        break missingId;
      }

      id = R.id.btnMappaRitiro;
      Button btnMappaRitiro = ViewBindings.findChildViewById(rootView, id);
      if (btnMappaRitiro == null) {
        break missingId;
      }

      id = R.id.btnNuovaFoto;
      Button btnNuovaFoto = ViewBindings.findChildViewById(rootView, id);
      if (btnNuovaFoto == null) {
        break missingId;
      }

      id = R.id.btnQrCode;
      ImageButton btnQrCode = ViewBindings.findChildViewById(rootView, id);
      if (btnQrCode == null) {
        break missingId;
      }

      // This is the inner ConstraintLayout with its own id, distinct from the root that bind
      // received.
      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.imageView8Dettalio;
      ImageView imageView8Dettalio = ViewBindings.findChildViewById(rootView, id);
      if (imageView8Dettalio == null) {
        break missingId;
      }

      id = R.id.imageView9Dettalio;
      ImageView imageView9Dettalio = ViewBindings.findChildViewById(rootView, id);
      if (imageView9Dettalio == null) {
        break missingId;
      }

      id = R.id.imgFoto1;
      ImageView imgFoto1 = ViewBindings.findChildViewById(rootView, id);
      if (imgFoto1 == null) {
        break missingId;
      }

      id = R.id.imgFoto2;
      ImageView imgFoto2 = ViewBindings.findChildViewById(rootView, id);
      if (imgFoto2 == null) {
        break missingId;
      }

      id = R.id.imgFoto3;
      ImageView imgFoto3 = ViewBindings.findChildViewById(rootView, id);
      if (imgFoto3 == null) {
        break missingId;
      }

      id = R.id.imgTipoServizioDettalio;
      ImageView imgTipoServizioDettalio = ViewBindings.findChildViewById(rootView, id);
      if (imgTipoServizioDettalio == null) {
        break missingId;
      }

      id = R.id.lblFotoBagagli;
      TextView lblFotoBagagli = ViewBindings.findChildViewById(rootView, id);
      if (lblFotoBagagli == null) {
        break missingId;
      }

      // Checks follow field order, sorted by name, so with several ids absent only the first is
      // reported; if both btnQrCode and imgFoto2 were missing, the message would name btnQrCode.
      id = R.id.progressBarDetttaglioOrdine;
      ProgressBar progressBarDetttaglioOrdine = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDetttaglioOrdine == null) {
        break missingId;
      }

      id = R.id.txtCompensiOrdine;
      TextView txtCompensiOrdine = ViewBindings.findChildViewById(rootView, id);
      if (txtCompensiOrdine == null) {
        break missingId;
      }

      id = R.id.txtDatiRiconsegnaDettalio;
      TextView txtDatiRiconsegnaDettalio = ViewBindings.findChildViewById(rootView, id);
      if (txtDatiRiconsegnaDettalio == null) {
        break missingId;
      }

      id = R.id.txtDatiRitiroDettaglio;
      TextView txtDatiRitiroDettaglio = ViewBindings.findChildViewById(rootView, id);
      if (txtDatiRitiroDettaglio == null) {
        break missingId;
      }

      id = R.id.txtDescrizioneTipoServizio;
      TextView txtDescrizioneTipoServizio = ViewBindings.findChildViewById(rootView, id);
      if (txtDescrizioneTipoServizio == null) {
        break missingId;
      }

      id = R.id.txtIndirizzoRiconsegna;
      TextView txtIndirizzoRiconsegna = ViewBindings.findChildViewById(rootView, id);
      if (txtIndirizzoRiconsegna == null) {
        break missingId;
      }

      id = R.id.txtIndirizzoRitiro;
      TextView txtIndirizzoRitiro = ViewBindings.findChildViewById(rootView, id);
      if (txtIndirizzoRitiro == null) {
        break missingId;
      }

      id = R.id.txtNomeCognomeClienteDettaglio;
      TextView txtNomeCognomeClienteDettaglio = ViewBindings.findChildViewById(rootView, id);
      if (txtNomeCognomeClienteDettaglio == null) {
        break missingId;
      }

      id = R.id.txtStatoOrdineDettaglio;
      TextView txtStatoOrdineDettaglio = ViewBindings.findChildViewById(rootView, id);
      if (txtStatoOrdineDettaglio == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast fails even though every child was found.
      return new ActivityDettaglioOrdineBinding((ConstraintLayout) rootView,
          binding_bagagliDettaglio, btnApriDettaglioSito, btnGestisciOrdine, btnInserisciPin,
          btnMappaRiconsegna, btnMappaRitiro, btnNuovaFoto, btnQrCode, constraintLayout,
          imageView8Dettalio, imageView9Dettalio, imgFoto1, imgFoto2, imgFoto3,
          imgTipoServizioDettalio, lblFotoBagagli, progressBarDetttaglioOrdine, txtCompensiOrdine,
          txtDatiRiconsegnaDettalio, txtDatiRitiroDettaglio, txtDescrizioneTipoServizio,
          txtIndirizzoRiconsegna, txtIndirizzoRitiro, txtNomeCognomeClienteDettaglio,
          txtStatoOrdineDettaglio);
    }
    // getResourceName turns the numeric id into its resource name, e.g. a name ending in
    // id/txtStatoOrdineDettaglio, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException at bind time rather than later, when a field
    // would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
