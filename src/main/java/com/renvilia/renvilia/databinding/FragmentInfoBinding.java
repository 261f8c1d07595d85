/*
 * Binds the fragment_info layout to an object with typed, final references to its root
 * ConstraintLayout and eight views: five buttons, an image and two text views. inflate creates the
 * tree and forwards it to bind. bind finds each id in order and throws on the first one missing,
 * so a returned binding has every field set.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

public final class FragmentInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAboutUs;

  /**
   * The field keeps the spelling of its id R.id.btnComaFunziona, which bind looks up under that
   * exact name.
   */
  @NonNull
  public final Button btnComaFunziona;

  @NonNull
  public final Button btnFaq;

  @NonNull
  public final Button btnPrivacy;

  @NonNull
  public final Button btnTermini;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final TextView lblVersione;

  @NonNull
  public final TextView textView7;

  /**
   * Private, so instances arise only from bind after all eight lookups returned non-null views.
   */
  private FragmentInfoBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAboutUs,
      @NonNull Button btnComaFunziona, @NonNull Button btnFaq, @NonNull Button btnPrivacy,
      @NonNull Button btnTermini, @NonNull ImageView imageView6, @NonNull TextView lblVersione,
      @NonNull TextView textView7) {
    this.rootView = rootView;
    this.btnAboutUs = btnAboutUs;
    this.btnComaFunziona = btnComaFunziona;
    this.btnFaq = btnFaq;
    this.btnPrivacy = btnPrivacy;
    this.btnTermini = btnTermini;
    this.imageView6 = imageView6;
    this.lblVersione = lblVersione;
    this.textView7 = textView7;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is neither given
    // container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so attaching is left to the addView below, which needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // The labeled block gives one exit for all eight lookups; on a null result, break skips the
    // constructor and id still names the missing view.
    missingId: {
      id = R.id.btnAboutUs;
      Button btnAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (btnAboutUs == null) {
        break missingId;
      }

      id = R.id.btnComaFunziona;
      Button btnComaFunziona = ViewBindings.findChildViewById(rootView, id);
      if (btnComaFunziona == null) {
        break missingId;
      }

      id = R.id.btnFaq;
      Button btnFaq = ViewBindings.findChildViewById(rootView, id);
      if (btnFaq == null) {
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

      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.lblVersione;
      TextView lblVersione = ViewBindings.findChildViewById(rootView, id);
      if (lblVersione == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      // Every lookup succeeded; the cast also requires the layout's root to be a ConstraintLayout,
      // or ClassCastException follows.
      return new FragmentInfoBinding((ConstraintLayout) rootView, btnAboutUs, btnComaFunziona,
          btnFaq, btnPrivacy, btnTermini, imageView6, lblVersione, textView7);
    }
    // Only the first absent view in lookup order is named, so several missing views surface one at
    // a time.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the view, e.g. "com.renvilia.renvilia:id/btnFaq", rather than yielding
    // a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
