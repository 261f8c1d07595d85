/*
 * Gives typed access to the views of the activity_prenota_cliente layout, so callers can reach
 * each widget without looking it up themselves. An instance comes either from inflate, which
 * inflates the layout and then hands the root to bind, or from bind called directly on a view tree
 * that is already inflated. bind looks up every required view by id under the root. It builds the
 * object only when all of them are found, and otherwise throws an exception naming the first
 * absent id. The instance holds no mutable state: every field is final and set once by the private
 * constructor, and getRoot hands back the ScrollView the tree was bound from.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.renvilia.renvilia.R;

/**
 * Instances come only from bind, because the constructor is private. The non-null promise of every
 * field rests on the null checks made there, not on the annotations, which are not enforced at run
 * time.
 */
public final class ActivityPrenotaClienteBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the supplied root to that class; it is exposed only
   * through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field references the child view that bind found under the id of the same name. The
   * widget class declared here is the type of bind's local variable, so a view of another class
   * under that id fails with a ClassCastException inside bind rather than when the field is used.
   */
  @NonNull
  public final MaterialButton btnAnnullaPrenota;

  /**
   * Declared as a plain Button, unlike the MaterialButton fields, so MaterialButton methods need a
   * cast here and on btnBagTime.
   */
  @NonNull
  public final Button btnBagDay;

  @NonNull
  public final Button btnBagTime;

  @NonNull
  public final MaterialButton btnMenoGrandi;

  @NonNull
  public final MaterialButton btnMenoPersonalizzati;

  @NonNull
  public final MaterialButton btnMenoPiccoli;

  @NonNull
  public final MaterialButton btnPiuGrandi;

  @NonNull
  public final MaterialButton btnPiuPersonalizzati;

  @NonNull
  public final MaterialButton btnPiuPiccoli;

  @NonNull
  public final MaterialButton btnPrincipalePrenota;

  @NonNull
  public final MaterialButton btnRitiroPrevisto;

  @NonNull
  public final CheckBox chkConsensoDati;

  @NonNull
  public final LinearLayout contenitoreRighe;

  @NonNull
  public final MaterialButtonToggleGroup gruppoServizio;

  @NonNull
  public final TextView lblPunto;

  @NonNull
  public final TextView lblTotale;

  @NonNull
  public final ProgressBar progressPrenota;

  @NonNull
  public final LinearLayout rigaPersonalizzati;

  @NonNull
  public final LinearLayout riquadroPreventivo;

  @NonNull
  public final Spinner spinnerPunto;

  @NonNull
  public final EditText txtCognomeCliente;

  @NonNull
  public final EditText txtEmailCliente;

  @NonNull
  public final TextView txtErrorePrenota;

  @NonNull
  public final TextView txtGrandi;

  @NonNull
  public final EditText txtNomeCliente;

  @NonNull
  public final TextView txtNomePersonalizzati;

  @NonNull
  public final TextView txtNotaPreventivo;

  @NonNull
  public final TextView txtPersonalizzati;

  @NonNull
  public final TextView txtPiccoli;

  @NonNull
  public final TextView txtPrezzoPersonalizzati;

  @NonNull
  public final TextView txtPuntoUnico;

  @NonNull
  public final EditText txtTelefonoCliente;

  @NonNull
  public final TextView txtTotale;

  /**
   * Only stores the references and checks nothing, relying on bind to have verified each argument
   * first. Arguments are positional and many share a type, such as the nine MaterialButton
   * parameters and the TextView ones. A swapped pair at the call in bind would still compile but
   * would tie a field to the wrong widget.
   */
  private ActivityPrenotaClienteBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAnnullaPrenota, @NonNull Button btnBagDay,
      @NonNull Button btnBagTime, @NonNull MaterialButton btnMenoGrandi,
      @NonNull MaterialButton btnMenoPersonalizzati, @NonNull MaterialButton btnMenoPiccoli,
      @NonNull MaterialButton btnPiuGrandi, @NonNull MaterialButton btnPiuPersonalizzati,
      @NonNull MaterialButton btnPiuPiccoli, @NonNull MaterialButton btnPrincipalePrenota,
      @NonNull MaterialButton btnRitiroPrevisto, @NonNull CheckBox chkConsensoDati,
      @NonNull LinearLayout contenitoreRighe, @NonNull MaterialButtonToggleGroup gruppoServizio,
      @NonNull TextView lblPunto, @NonNull TextView lblTotale, @NonNull ProgressBar progressPrenota,
      @NonNull LinearLayout rigaPersonalizzati, @NonNull LinearLayout riquadroPreventivo,
      @NonNull Spinner spinnerPunto, @NonNull EditText txtCognomeCliente,
      @NonNull EditText txtEmailCliente, @NonNull TextView txtErrorePrenota,
      @NonNull TextView txtGrandi, @NonNull EditText txtNomeCliente,
      @NonNull TextView txtNomePersonalizzati, @NonNull TextView txtNotaPreventivo,
      @NonNull TextView txtPersonalizzati, @NonNull TextView txtPiccoli,
      @NonNull TextView txtPrezzoPersonalizzati, @NonNull TextView txtPuntoUnico,
      @NonNull EditText txtTelefonoCliente, @NonNull TextView txtTotale) {
    this.rootView = rootView;
    this.btnAnnullaPrenota = btnAnnullaPrenota;
    this.btnBagDay = btnBagDay;
    this.btnBagTime = btnBagTime;
    this.btnMenoGrandi = btnMenoGrandi;
    this.btnMenoPersonalizzati = btnMenoPersonalizzati;
    this.btnMenoPiccoli = btnMenoPiccoli;
    this.btnPiuGrandi = btnPiuGrandi;
    this.btnPiuPersonalizzati = btnPiuPersonalizzati;
    this.btnPiuPiccoli = btnPiuPiccoli;
    this.btnPrincipalePrenota = btnPrincipalePrenota;
    this.btnRitiroPrevisto = btnRitiroPrevisto;
    this.chkConsensoDati = chkConsensoDati;
    this.contenitoreRighe = contenitoreRighe;
    this.gruppoServizio = gruppoServizio;
    this.lblPunto = lblPunto;
    this.lblTotale = lblTotale;
    this.progressPrenota = progressPrenota;
    this.rigaPersonalizzati = rigaPersonalizzati;
    this.riquadroPreventivo = riquadroPreventivo;
    this.spinnerPunto = spinnerPunto;
    this.txtCognomeCliente = txtCognomeCliente;
    this.txtEmailCliente = txtEmailCliente;
    this.txtErrorePrenota = txtErrorePrenota;
    this.txtGrandi = txtGrandi;
    this.txtNomeCliente = txtNomeCliente;
    this.txtNomePersonalizzati = txtNomePersonalizzati;
    this.txtNotaPreventivo = txtNotaPreventivo;
    this.txtPersonalizzati = txtPersonalizzati;
    this.txtPiccoli = txtPiccoli;
    this.txtPrezzoPersonalizzati = txtPrezzoPersonalizzati;
    this.txtPuntoUnico = txtPuntoUnico;
    this.txtTelefonoCliente = txtTelefonoCliente;
    this.txtTotale = txtTotale;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same object that was passed to bind, so repeated calls yield one instance rather
    // than a fresh inflation.
    return rootView;
  }

  @NonNull
  public static ActivityPrenotaClienteBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach. With no parent, the inflater cannot build layout params
    // from the root element's layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrenotaClienteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent is passed only so that the root gets
    // layout params matching it. Attaching is done by hand afterwards, so parent must be non-null
    // whenever attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_prenota_cliente, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach, so if a required view is missing, the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  /**
   * Accepts any tree inflated from this layout, whether by inflate or by the caller. Nothing is
   * cached, so each call searches the tree again and returns a new instance.
   */
  @NonNull
  public static ActivityPrenotaClienteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if the layout lacks txtEmailCliente, the twenty-one checks before it pass, id is
    // set to R.id.txtEmailCliente, the lookup returns null and control jumps past the block.
    // txtErrorePrenota through txtTotale are never searched, and when several views are missing,
    // only the earliest in this order is reported.
    missingId: {
      id = R.id.btnAnnullaPrenota;
      // findChildViewById returns null rather than throwing when nothing matches, so the check
      // that follows each lookup is what turns an absent view into the error below.
      MaterialButton btnAnnullaPrenota = ViewBindings.findChildViewById(rootView, id);
      if (btnAnnullaPrenota == null) {
        break missingId;
      }

      id = R.id.btnBagDay;
      Button btnBagDay = ViewBindings.findChildViewById(rootView, id);
      if (btnBagDay == null) {
        break missingId;
      }

      id = R.id.btnBagTime;
      Button btnBagTime = ViewBindings.findChildViewById(rootView, id);
      if (btnBagTime == null) {
        break missingId;
      }

      id = R.id.btnMenoGrandi;
      MaterialButton btnMenoGrandi = ViewBindings.findChildViewById(rootView, id);
      if (btnMenoGrandi == null) {
        break missingId;
      }

      id = R.id.btnMenoPersonalizzati;
      MaterialButton btnMenoPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (btnMenoPersonalizzati == null) {
        break missingId;
      }

      id = R.id.btnMenoPiccoli;
      MaterialButton btnMenoPiccoli = ViewBindings.findChildViewById(rootView, id);
      if (btnMenoPiccoli == null) {
        break missingId;
      }

      id = R.id.btnPiuGrandi;
      MaterialButton btnPiuGrandi = ViewBindings.findChildViewById(rootView, id);
      if (btnPiuGrandi == null) {
        break missingId;
      }

      id = R.id.btnPiuPersonalizzati;
      MaterialButton btnPiuPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (btnPiuPersonalizzati == null) {
        break missingId;
      }

      id = R.id.btnPiuPiccoli;
      MaterialButton btnPiuPiccoli = ViewBindings.findChildViewById(rootView, id);
      if (btnPiuPiccoli == null) {
        break missingId;
      }

      id = R.id.btnPrincipalePrenota;
      MaterialButton btnPrincipalePrenota = ViewBindings.findChildViewById(rootView, id);
      if (btnPrincipalePrenota == null) {
        break missingId;
      }

      id = R.id.btnRitiroPrevisto;
      MaterialButton btnRitiroPrevisto = ViewBindings.findChildViewById(rootView, id);
      if (btnRitiroPrevisto == null) {
        break missingId;
      }

      id = R.id.chkConsensoDati;
      CheckBox chkConsensoDati = ViewBindings.findChildViewById(rootView, id);
      if (chkConsensoDati == null) {
        break missingId;
      }

      id = R.id.contenitoreRighe;
      LinearLayout contenitoreRighe = ViewBindings.findChildViewById(rootView, id);
      if (contenitoreRighe == null) {
        break missingId;
      }

      id = R.id.gruppoServizio;
      MaterialButtonToggleGroup gruppoServizio = ViewBindings.findChildViewById(rootView, id);
      if (gruppoServizio == null) {
        break missingId;
      }

      id = R.id.lblPunto;
      TextView lblPunto = ViewBindings.findChildViewById(rootView, id);
      if (lblPunto == null) {
        break missingId;
      }

      id = R.id.lblTotale;
      TextView lblTotale = ViewBindings.findChildViewById(rootView, id);
      if (lblTotale == null) {
        break missingId;
      }

      id = R.id.progressPrenota;
      ProgressBar progressPrenota = ViewBindings.findChildViewById(rootView, id);
      if (progressPrenota == null) {
        break missingId;
      }

      id = R.id.rigaPersonalizzati;
      LinearLayout rigaPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (rigaPersonalizzati == null) {
        break missingId;
      }

      id = R.id.riquadroPreventivo;
      LinearLayout riquadroPreventivo = ViewBindings.findChildViewById(rootView, id);
      if (riquadroPreventivo == null) {
        break missingId;
      }

      id = R.id.spinnerPunto;
      Spinner spinnerPunto = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPunto == null) {
        break missingId;
      }

      id = R.id.txtCognomeCliente;
      EditText txtCognomeCliente = ViewBindings.findChildViewById(rootView, id);
      if (txtCognomeCliente == null) {
        break missingId;
      }

      id = R.id.txtEmailCliente;
      EditText txtEmailCliente = ViewBindings.findChildViewById(rootView, id);
      if (txtEmailCliente == null) {
        break missingId;
      }

      id = R.id.txtErrorePrenota;
      TextView txtErrorePrenota = ViewBindings.findChildViewById(rootView, id);
      if (txtErrorePrenota == null) {
        break missingId;
      }

      id = R.id.txtGrandi;
      TextView txtGrandi = ViewBindings.findChildViewById(rootView, id);
      if (txtGrandi == null) {
        break missingId;
      }

      id = R.id.txtNomeCliente;
      EditText txtNomeCliente = ViewBindings.findChildViewById(rootView, id);
      if (txtNomeCliente == null) {
        break missingId;
      }

      id = R.id.txtNomePersonalizzati;
      TextView txtNomePersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (txtNomePersonalizzati == null) {
        break missingId;
      }

      id = R.id.txtNotaPreventivo;
      TextView txtNotaPreventivo = ViewBindings.findChildViewById(rootView, id);
      if (txtNotaPreventivo == null) {
        break missingId;
      }

      id = R.id.txtPersonalizzati;
      TextView txtPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (txtPersonalizzati == null) {
        break missingId;
      }

      id = R.id.txtPiccoli;
      TextView txtPiccoli = ViewBindings.findChildViewById(rootView, id);
      if (txtPiccoli == null) {
        break missingId;
      }

      id = R.id.txtPrezzoPersonalizzati;
      TextView txtPrezzoPersonalizzati = ViewBindings.findChildViewById(rootView, id);
      if (txtPrezzoPersonalizzati == null) {
        break missingId;
      }

      id = R.id.txtPuntoUnico;
      TextView txtPuntoUnico = ViewBindings.findChildViewById(rootView, id);
      if (txtPuntoUnico == null) {
        break missingId;
      }

      id = R.id.txtTelefonoCliente;
      EditText txtTelefonoCliente = ViewBindings.findChildViewById(rootView, id);
      if (txtTelefonoCliente == null) {
        break missingId;
      }

      id = R.id.txtTotale;
      TextView txtTotale = ViewBindings.findChildViewById(rootView, id);
      if (txtTotale == null) {
        break missingId;
      }

      // Reached only after all 33 lookups returned non-null. The cast of rootView comes last, so a
      // root that is not a ScrollView throws a ClassCastException only once every child has been
      // found. The arguments must stay in constructor order.
      return new ActivityPrenotaClienteBinding((ScrollView) rootView, btnAnnullaPrenota, btnBagDay,
          btnBagTime, btnMenoGrandi, btnMenoPersonalizzati, btnMenoPiccoli, btnPiuGrandi,
          btnPiuPersonalizzati, btnPiuPiccoli, btnPrincipalePrenota, btnRitiroPrevisto,
          chkConsensoDati, contenitoreRighe, gruppoServizio, lblPunto, lblTotale, progressPrenota,
          rigaPersonalizzati, riquadroPreventivo, spinnerPunto, txtCognomeCliente, txtEmailCliente,
          txtErrorePrenota, txtGrandi, txtNomeCliente, txtNomePersonalizzati, txtNotaPreventivo,
          txtPersonalizzati, txtPiccoli, txtPrezzoPersonalizzati, txtPuntoUnico, txtTelefonoCliente,
          txtTotale);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names
    // the view by its resource name instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported at bind time, inside inflate or bind, rather than later as a
    // null dereference when some field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
