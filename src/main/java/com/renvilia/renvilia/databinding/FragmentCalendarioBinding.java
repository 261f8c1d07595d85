/*
 * Turns the fragment_calendario layout into one object holding typed, final references to its root
 * ConstraintLayout and ten views below it. Callers either use inflate, which builds the view tree
 * and passes it to bind, or call bind on a tree that already exists. bind resolves every id in a
 * fixed order and only then builds the instance, so a built binding never holds a null field.
 * After construction the object keeps only these references, and none of them can be reassigned.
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

import com.renvilia.renvilia.R;

public final class FragmentCalendarioBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it typed as ConstraintLayout so
   * callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnMesePrecedente;

  @NonNull
  public final Button btnMeseSuccessivo;

  @NonNull
  public final LinearLayout cardCalendario;

  @NonNull
  public final LinearLayout contenitoreGriglia;

  @NonNull
  public final TextView lblDataScelta;

  @NonNull
  public final TextView lblMese;

  @NonNull
  public final TextView lblNessunOrdine;

  @NonNull
  public final ListView listViewOrdiniCalendario;

  @NonNull
  public final ProgressBar progressCalendario;

  @NonNull
  public final TextView textView4;

  /**
   * Private, so instances come only from bind, and only after all ten lookups have returned a
   * non-null view.
   */
  private FragmentCalendarioBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnMesePrecedente, @NonNull Button btnMeseSuccessivo,
      @NonNull LinearLayout cardCalendario, @NonNull LinearLayout contenitoreGriglia,
      @NonNull TextView lblDataScelta, @NonNull TextView lblMese,
      @NonNull TextView lblNessunOrdine, @NonNull ListView listViewOrdiniCalendario,
      @NonNull ProgressBar progressCalendario, @NonNull TextView textView4) {
    this.rootView = rootView;
    this.btnMesePrecedente = btnMesePrecedente;
    this.btnMeseSuccessivo = btnMeseSuccessivo;
    this.cardCalendario = cardCalendario;
    this.contenitoreGriglia = contenitoreGriglia;
    this.lblDataScelta = lblDataScelta;
    this.lblMese = lblMese;
    this.lblNessunOrdine = lblNessunOrdine;
    this.listViewOrdiniCalendario = listViewOrdiniCalendario;
    this.progressCalendario = progressCalendario;
    this.textView4 = textView4;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): no container supplies layout params for the root, and
   * the root is not attached anywhere.
   */
  @NonNull
  public static FragmentCalendarioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCalendarioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; parent, when given, only supplies the root's layout
    // params, and attaching happens below through addView. With attachToParent true, parent must
    // be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_calendario, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if an id is missing the exception is thrown while the root
    // stays added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCalendarioBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // A null lookup leaves the block with id still set to that lookup's value; e.g. if lblMese is
    // absent, the four views before it were found, id equals R.id.lblMese, and the five lookups
    // after it never run.
    missingId: {
      id = R.id.btnMesePrecedente;
      Button btnMesePrecedente = ViewBindings.findChildViewById(rootView, id);
      if (btnMesePrecedente == null) {
        break missingId;
      }

      id = R.id.btnMeseSuccessivo;
      Button btnMeseSuccessivo = ViewBindings.findChildViewById(rootView, id);
      if (btnMeseSuccessivo == null) {
        break missingId;
      }

      id = R.id.cardCalendario;
      LinearLayout cardCalendario = ViewBindings.findChildViewById(rootView, id);
      if (cardCalendario == null) {
        break missingId;
      }

      id = R.id.contenitoreGriglia;
      LinearLayout contenitoreGriglia = ViewBindings.findChildViewById(rootView, id);
      if (contenitoreGriglia == null) {
        break missingId;
      }

      id = R.id.lblDataScelta;
      TextView lblDataScelta = ViewBindings.findChildViewById(rootView, id);
      if (lblDataScelta == null) {
        break missingId;
      }

      id = R.id.lblMese;
      TextView lblMese = ViewBindings.findChildViewById(rootView, id);
      if (lblMese == null) {
        break missingId;
      }

      id = R.id.lblNessunOrdine;
      TextView lblNessunOrdine = ViewBindings.findChildViewById(rootView, id);
      if (lblNessunOrdine == null) {
        break missingId;
      }

      id = R.id.listViewOrdiniCalendario;
      ListView listViewOrdiniCalendario = ViewBindings.findChildViewById(rootView, id);
      if (listViewOrdiniCalendario == null) {
        break missingId;
      }

      id = R.id.progressCalendario;
      ProgressBar progressCalendario = ViewBindings.findChildViewById(rootView, id);
      if (progressCalendario == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; otherwise ClassCastException
      // is thrown here, after all ten lookups have succeeded.
      return new FragmentCalendarioBinding((ConstraintLayout) rootView, btnMesePrecedente,
          btnMeseSuccessivo, cardCalendario, contenitoreGriglia, lblDataScelta, lblMese,
          lblNessunOrdine, listViewOrdiniCalendario, progressCalendario, textView4);
    }
    // Reached only through a break, so id is the first absent view in lookup order; any absent
    // views after it go unreported.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails at once with its resource name, e.g.
    // "com.renvilia.renvilia:id/lblMese", instead of returning a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
