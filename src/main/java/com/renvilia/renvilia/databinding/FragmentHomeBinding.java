/*
 * Binds the fragment_home layout to an object with typed, final references to its root
 * ConstraintLayout and thirteen views, including a SwipeRefreshLayout, two ImageButtons and two
 * ImageViews. inflate builds the tree and passes it to bind. bind checks the thirteen ids in a
 * fixed order and stops at the first one it cannot find, throwing a NullPointerException that
 * names it. Otherwise it builds the binding, which keeps only these references.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field name matches the id R.id.ListViewOrdini exactly, including its leading capital
   * letter, unlike every other field here.
   */
  @NonNull
  public final ListView ListViewOrdini;

  @NonNull
  public final ImageButton btnEsci;

  @NonNull
  public final Button btnInArrivo;

  @NonNull
  public final ImageButton btnNotifiche;

  @NonNull
  public final Button btnOggi;

  @NonNull
  public final Button btnPassato;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView lblNessunOrdine2;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView rigaPagamentiInSospeso;

  @NonNull
  public final TextView rigaPrenotaCliente;

  /**
   * Found by the same child lookup as the other views, so it sits inside the ConstraintLayout
   * root; getRoot still returns the ConstraintLayout, not this layout.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Callable only from bind; its parameters follow the lookup order, and same-typed neighbours
   * such as the three Button or two ImageView parameters would compile even if swapped.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView ListViewOrdini, @NonNull ImageButton btnEsci,
      @NonNull Button btnInArrivo, @NonNull ImageButton btnNotifiche, @NonNull Button btnOggi,
      @NonNull Button btnPassato, @NonNull ImageView imageView2, @NonNull ImageView imageView3,
      @NonNull TextView lblNessunOrdine2, @NonNull ProgressBar progressBar,
      @NonNull TextView rigaPagamentiInSospeso, @NonNull TextView rigaPrenotaCliente,
      @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.ListViewOrdini = ListViewOrdini;
    this.btnEsci = btnEsci;
    this.btnInArrivo = btnInArrivo;
    this.btnNotifiche = btnNotifiche;
    this.btnOggi = btnOggi;
    this.btnPassato = btnPassato;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.lblNessunOrdine2 = lblNessunOrdine2;
    this.progressBar = progressBar;
    this.rigaPagamentiInSospeso = rigaPagamentiInSospeso;
    this.rigaPrenotaCliente = rigaPrenotaCliente;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflate(inflater, null, false), leaving the root detached and without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach; if attachToParent is true, the explicit addView below
    // does it, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any addView has already happened here, so a failed bind leaves the root inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // Each null result breaks out of this block with id still naming that view, so the code after
    // the block runs only on failure.
    missingId: {
      id = R.id.ListViewOrdini;
      ListView ListViewOrdini = ViewBindings.findChildViewById(rootView, id);
      if (ListViewOrdini == null) {
        break missingId;
      }

      id = R.id.btnEsci;
      ImageButton btnEsci = ViewBindings.findChildViewById(rootView, id);
      if (btnEsci == null) {
        break missingId;
      }

      id = R.id.btnInArrivo;
      Button btnInArrivo = ViewBindings.findChildViewById(rootView, id);
      if (btnInArrivo == null) {
        break missingId;
      }

      id = R.id.btnNotifiche;
      ImageButton btnNotifiche = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifiche == null) {
        break missingId;
      }

      id = R.id.btnOggi;
      Button btnOggi = ViewBindings.findChildViewById(rootView, id);
      if (btnOggi == null) {
        break missingId;
      }

      id = R.id.btnPassato;
      Button btnPassato = ViewBindings.findChildViewById(rootView, id);
      if (btnPassato == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.lblNessunOrdine2;
      TextView lblNessunOrdine2 = ViewBindings.findChildViewById(rootView, id);
      if (lblNessunOrdine2 == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rigaPagamentiInSospeso;
      TextView rigaPagamentiInSospeso = ViewBindings.findChildViewById(rootView, id);
      if (rigaPagamentiInSospeso == null) {
        break missingId;
      }

      id = R.id.rigaPrenotaCliente;
      TextView rigaPrenotaCliente = ViewBindings.findChildViewById(rootView, id);
      if (rigaPrenotaCliente == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      // A view found under this id that is not a SwipeRefreshLayout fails with ClassCastException
      // on this assignment, since the generic result is cast to the declared type.
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // All thirteen views are non-null here; the cast additionally requires the layout's root to
      // be a ConstraintLayout.
      return new FragmentHomeBinding((ConstraintLayout) rootView, ListViewOrdini, btnEsci,
          btnInArrivo, btnNotifiche, btnOggi, btnPassato, imageView2, imageView3, lblNessunOrdine2,
          progressBar, rigaPagamentiInSospeso, rigaPrenotaCliente, swipeRefreshLayout);
    }
    // Because lookups stop at the first miss, id holds the earliest absent view in the order
    // above, e.g. ListViewOrdini takes precedence over swipeRefreshLayout.
    String missingId = rootView.getResources().getResourceName(id);
    // E.g. a missing progressBar yields "Missing required view with ID:
    // com.renvilia.renvilia:id/progressBar".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
