/*
 * Inflates fragment_profilo and exposes its nine buttons and seven labels as final fields. inflate
 * builds the tree unattached and delegates to bind. bind searches below the root for each view by
 * ID and either returns a binding with every field set or throws, naming the first one missing.
 * The class holds only references and sets no text or listeners.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

/**
 * View binding for fragment_profilo. The root is a ScrollView, and all sixteen listed children
 * must exist in the layout.
 */
public final class FragmentProfiloBinding implements ViewBinding {
  /**
   * The root is kept private and reached through getRoot, typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final, set once in the constructor and checked non-null in bind.
   */
  @NonNull
  public final Button btnAboutUs;

  @NonNull
  public final Button btnComaFunziona;

  @NonNull
  public final Button btnDatiAccesso;

  @NonNull
  public final Button btnDatiAzienda;

  @NonNull
  public final Button btnFaq;

  @NonNull
  public final Button btnGestioneRider;

  @NonNull
  public final Button btnImpostaChiusura;

  @NonNull
  public final Button btnPrivacy;

  @NonNull
  public final Button btnTermini;

  @NonNull
  public final TextView lblCognome;

  @NonNull
  public final TextView lblEmail;

  @NonNull
  public final TextView lblIndirizzo;

  @NonNull
  public final TextView lblNome;

  @NonNull
  public final TextView lblRagioneSociale;

  @NonNull
  public final TextView lblRuolo;

  @NonNull
  public final TextView lblVersione;

  /**
   * The constructor is private, so instances come only from bind, once every lookup has succeeded.
   */
  private FragmentProfiloBinding(@NonNull ScrollView rootView, @NonNull Button btnAboutUs,
      @NonNull Button btnComaFunziona, @NonNull Button btnDatiAccesso,
      @NonNull Button btnDatiAzienda, @NonNull Button btnFaq, @NonNull Button btnGestioneRider,
      @NonNull Button btnImpostaChiusura, @NonNull Button btnPrivacy, @NonNull Button btnTermini,
      @NonNull TextView lblCognome, @NonNull TextView lblEmail, @NonNull TextView lblIndirizzo,
      @NonNull TextView lblNome, @NonNull TextView lblRagioneSociale, @NonNull TextView lblRuolo,
      @NonNull TextView lblVersione) {
    this.rootView = rootView;
    this.btnAboutUs = btnAboutUs;
    this.btnComaFunziona = btnComaFunziona;
    this.btnDatiAccesso = btnDatiAccesso;
    this.btnDatiAzienda = btnDatiAzienda;
    this.btnFaq = btnFaq;
    this.btnGestioneRider = btnGestioneRider;
    this.btnImpostaChiusura = btnImpostaChiusura;
    this.btnPrivacy = btnPrivacy;
    this.btnTermini = btnTermini;
    this.lblCognome = lblCognome;
    this.lblEmail = lblEmail;
    this.lblIndirizzo = lblIndirizzo;
    this.lblNome = lblNome;
    this.lblRagioneSociale = lblRagioneSociale;
    this.lblRuolo = lblRuolo;
    this.lblVersione = lblVersione;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfiloBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout_* attributes without layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfiloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards only when requested. With
    // attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_profilo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding right after inflating makes a layout that lacks any listed view fail here, before
    // any field is used.
    return bind(root);
  }

  @NonNull
  public static FragmentProfiloBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first, so a break leaves the first missing view's ID for
    // the exception message.
    missingId: {
      // The lookups run in alphabetical order of ID name, so when several views are missing the
      // alphabetically first is reported.
      id = R.id.btnAboutUs;
      // The generic lookup casts to Button at this assignment, so a view with this ID but of an
      // unrelated class throws ClassCastException instead of breaking out.
      Button btnAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (btnAboutUs == null) {
        break missingId;
      }

      id = R.id.btnComaFunziona;
      Button btnComaFunziona = ViewBindings.findChildViewById(rootView, id);
      if (btnComaFunziona == null) {
        break missingId;
      }

      id = R.id.btnDatiAccesso;
      Button btnDatiAccesso = ViewBindings.findChildViewById(rootView, id);
      if (btnDatiAccesso == null) {
        break missingId;
      }

      id = R.id.btnDatiAzienda;
      Button btnDatiAzienda = ViewBindings.findChildViewById(rootView, id);
      if (btnDatiAzienda == null) {
        break missingId;
      }

      id = R.id.btnFaq;
      Button btnFaq = ViewBindings.findChildViewById(rootView, id);
      if (btnFaq == null) {
        break missingId;
      }

      id = R.id.btnGestioneRider;
      Button btnGestioneRider = ViewBindings.findChildViewById(rootView, id);
      if (btnGestioneRider == null) {
        break missingId;
      }

      id = R.id.btnImpostaChiusura;
      Button btnImpostaChiusura = ViewBindings.findChildViewById(rootView, id);
      if (btnImpostaChiusura == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      Button btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnTermini;
      Button btnTermini = ViewBindings.findChildViewById(rootView, id);
      if (btnTermini == null) {
        break missingId;
      }

      // The label lookups follow the button lookups only because of that alphabetical order, since
      // each lookup is independent of the others.
      id = R.id.lblCognome;
      TextView lblCognome = ViewBindings.findChildViewById(rootView, id);
      if (lblCognome == null) {
        break missingId;
      }

      id = R.id.lblEmail;
      TextView lblEmail = ViewBindings.findChildViewById(rootView, id);
      if (lblEmail == null) {
        break missingId;
      }

      id = R.id.lblIndirizzo;
      TextView lblIndirizzo = ViewBindings.findChildViewById(rootView, id);
      if (lblIndirizzo == null) {
        break missingId;
      }

      id = R.id.lblNome;
      TextView lblNome = ViewBindings.findChildViewById(rootView, id);
      if (lblNome == null) {
        break missingId;
      }

      id = R.id.lblRagioneSociale;
      TextView lblRagioneSociale = ViewBindings.findChildViewById(rootView, id);
      if (lblRagioneSociale == null) {
        break missingId;
      }

      id = R.id.lblRuolo;
      TextView lblRuolo = ViewBindings.findChildViewById(rootView, id);
      if (lblRuolo == null) {
        break missingId;
      }

      id = R.id.lblVersione;
      TextView lblVersione = ViewBindings.findChildViewById(rootView, id);
      if (lblVersione == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView.
      return new FragmentProfiloBinding((ScrollView) rootView, btnAboutUs, btnComaFunziona,
          btnDatiAccesso, btnDatiAzienda, btnFaq, btnGestioneRider, btnImpostaChiusura, btnPrivacy,
          btnTermini, lblCognome, lblEmail, lblIndirizzo, lblNome, lblRagioneSociale, lblRuolo,
          lblVersione);
    }
    // This point is reached only through a break, and getResourceName converts the failing numeric
    // ID into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout missing only lblRuolo fails with a NullPointerException naming that
    // ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
