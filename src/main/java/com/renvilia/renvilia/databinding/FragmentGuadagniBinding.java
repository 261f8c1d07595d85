/*
 * Binds the fragment_guadagni layout to an object with typed, final references to its root
 * ConstraintLayout and sixteen views, among them three MaterialButtons and two
 * MaterialButtonToggleGroups. Data moves one way: inflate builds the tree with LayoutInflater,
 * optionally attaches it to a parent and hands it to bind. bind looks up each id in declaration
 * order and calls the private constructor only when all sixteen were found. The resulting instance
 * holds no other state.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.renvilia.renvilia.R;

public final class FragmentGuadagniBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout barraSelezione;

  /**
   * Declared as MaterialButton, unlike the plain Button fields, so the Material button API is
   * reachable without a cast; btnSelezionaTutti and btnTornaBeneficiari have the same type.
   */
  @NonNull
  public final MaterialButton btnApriRegistraPagamento;

  @NonNull
  public final Button btnMeseScorso;

  @NonNull
  public final Button btnPeriodo;

  @NonNull
  public final Button btnQuestoMese;

  @NonNull
  public final MaterialButton btnSelezionaTutti;

  @NonNull
  public final Button btnSoloDaPagare;

  @NonNull
  public final MaterialButton btnTornaBeneficiari;

  @NonNull
  public final Button btnTuttoMaturato;

  /**
   * Typed as MaterialButtonToggleGroup so its toggle-group API is available directly;
   * gruppoPeriodo below has the same type.
   */
  @NonNull
  public final MaterialButtonToggleGroup gruppoMaturato;

  @NonNull
  public final MaterialButtonToggleGroup gruppoPeriodo;

  @NonNull
  public final TextView lblMessaggioGuadagni;

  @NonNull
  public final TextView lblPeriodo;

  @NonNull
  public final TextView lblTitoloGuadagni;

  @NonNull
  public final ListView listaGuadagni;

  @NonNull
  public final ProgressBar progressGuadagni;

  /**
   * Parameter order matches both the field order and the lookup order in bind. Several parameters
   * share a type (Button, MaterialButton, TextView), so swapping two of them at the call site
   * would still compile but would store the wrong views.
   */
  private FragmentGuadagniBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout barraSelezione,
      @NonNull MaterialButton btnApriRegistraPagamento, @NonNull Button btnMeseScorso,
      @NonNull Button btnPeriodo, @NonNull Button btnQuestoMese,
      @NonNull MaterialButton btnSelezionaTutti, @NonNull Button btnSoloDaPagare,
      @NonNull MaterialButton btnTornaBeneficiari, @NonNull Button btnTuttoMaturato,
      @NonNull MaterialButtonToggleGroup gruppoMaturato,
      @NonNull MaterialButtonToggleGroup gruppoPeriodo, @NonNull TextView lblMessaggioGuadagni,
      @NonNull TextView lblPeriodo, @NonNull TextView lblTitoloGuadagni,
      @NonNull ListView listaGuadagni, @NonNull ProgressBar progressGuadagni) {
    this.rootView = rootView;
    this.barraSelezione = barraSelezione;
    this.btnApriRegistraPagamento = btnApriRegistraPagamento;
    this.btnMeseScorso = btnMeseScorso;
    this.btnPeriodo = btnPeriodo;
    this.btnQuestoMese = btnQuestoMese;
    this.btnSelezionaTutti = btnSelezionaTutti;
    this.btnSoloDaPagare = btnSoloDaPagare;
    this.btnTornaBeneficiari = btnTornaBeneficiari;
    this.btnTuttoMaturato = btnTuttoMaturato;
    this.gruppoMaturato = gruppoMaturato;
    this.gruppoPeriodo = gruppoPeriodo;
    this.lblMessaggioGuadagni = lblMessaggioGuadagni;
    this.lblPeriodo = lblPeriodo;
    this.lblTitoloGuadagni = lblTitoloGuadagni;
    this.listaGuadagni = listaGuadagni;
    this.progressGuadagni = progressGuadagni;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGuadagniBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent supplies layout params and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGuadagniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root by itself; parent only provides layout params. The addView
    // below, driven by attachToParent, needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_guadagni, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // When attachToParent is true the root is already in parent before bind checks any id, and it
    // stays there if bind throws.
    return bind(root);
  }

  @NonNull
  public static FragmentGuadagniBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with one break,
    // skipping the constructor; id keeps the value of the lookup that failed.
    missingId: {
      id = R.id.barraSelezione;
      LinearLayout barraSelezione = ViewBindings.findChildViewById(rootView, id);
      if (barraSelezione == null) {
        break missingId;
      }

      id = R.id.btnApriRegistraPagamento;
      // findChildViewById is generic, so its result goes straight into the declared type; a view
      // of another class under this id would fail with ClassCastException at this assignment
      // rather than with the missing-view error.
      MaterialButton btnApriRegistraPagamento = ViewBindings.findChildViewById(rootView, id);
      if (btnApriRegistraPagamento == null) {
        break missingId;
      }

      id = R.id.btnMeseScorso;
      Button btnMeseScorso = ViewBindings.findChildViewById(rootView, id);
      if (btnMeseScorso == null) {
        break missingId;
      }

      id = R.id.btnPeriodo;
      Button btnPeriodo = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodo == null) {
        break missingId;
      }

      id = R.id.btnQuestoMese;
      Button btnQuestoMese = ViewBindings.findChildViewById(rootView, id);
      if (btnQuestoMese == null) {
        break missingId;
      }

      id = R.id.btnSelezionaTutti;
      MaterialButton btnSelezionaTutti = ViewBindings.findChildViewById(rootView, id);
      if (btnSelezionaTutti == null) {
        break missingId;
      }

      id = R.id.btnSoloDaPagare;
      Button btnSoloDaPagare = ViewBindings.findChildViewById(rootView, id);
      if (btnSoloDaPagare == null) {
        break missingId;
      }

      id = R.id.btnTornaBeneficiari;
      MaterialButton btnTornaBeneficiari = ViewBindings.findChildViewById(rootView, id);
      if (btnTornaBeneficiari == null) {
        break missingId;
      }

      id = R.id.btnTuttoMaturato;
      Button btnTuttoMaturato = ViewBindings.findChildViewById(rootView, id);
      if (btnTuttoMaturato == null) {
        break missingId;
      }

      id = R.id.gruppoMaturato;
      // The same generic assignment applies to both toggle groups; a view under this id that is
      // not a MaterialButtonToggleGroup fails with ClassCastException here, not with the
      // NullPointerException below.
      MaterialButtonToggleGroup gruppoMaturato = ViewBindings.findChildViewById(rootView, id);
      if (gruppoMaturato == null) {
        break missingId;
      }

      id = R.id.gruppoPeriodo;
      MaterialButtonToggleGroup gruppoPeriodo = ViewBindings.findChildViewById(rootView, id);
      if (gruppoPeriodo == null) {
        break missingId;
      }

      id = R.id.lblMessaggioGuadagni;
      TextView lblMessaggioGuadagni = ViewBindings.findChildViewById(rootView, id);
      if (lblMessaggioGuadagni == null) {
        break missingId;
      }

      id = R.id.lblPeriodo;
      TextView lblPeriodo = ViewBindings.findChildViewById(rootView, id);
      if (lblPeriodo == null) {
        break missingId;
      }

      id = R.id.lblTitoloGuadagni;
      TextView lblTitoloGuadagni = ViewBindings.findChildViewById(rootView, id);
      if (lblTitoloGuadagni == null) {
        break missingId;
      }

      id = R.id.listaGuadagni;
      ListView listaGuadagni = ViewBindings.findChildViewById(rootView, id);
      if (listaGuadagni == null) {
        break missingId;
      }

      id = R.id.progressGuadagni;
      ProgressBar progressGuadagni = ViewBindings.findChildViewById(rootView, id);
      if (progressGuadagni == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned non-null; the cast then also requires the
      // layout's root to be a ConstraintLayout.
      return new FragmentGuadagniBinding((ConstraintLayout) rootView, barraSelezione,
          btnApriRegistraPagamento, btnMeseScorso, btnPeriodo, btnQuestoMese, btnSelezionaTutti,
          btnSoloDaPagare, btnTornaBeneficiari, btnTuttoMaturato, gruppoMaturato, gruppoPeriodo,
          lblMessaggioGuadagni, lblPeriodo, lblTitoloGuadagni, listaGuadagni, progressGuadagni);
    }
    // Only one view is ever named; e.g. if barraSelezione and lblPeriodo are both absent, the very
    // first lookup breaks out, id is R.id.barraSelezione, and lblPeriodo is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, e.g.
    // "com.renvilia.renvilia:id/listaGuadagni", so the absent view can be found in the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
