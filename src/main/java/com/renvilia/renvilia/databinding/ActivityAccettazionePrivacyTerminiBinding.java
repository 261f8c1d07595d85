/*
 * Gives typed access to the privacy and terms acceptance screen: a button, a switch and a web view
 * under a ConstraintLayout root. inflate builds the layout and passes its root to bind. bind looks
 * up each required child by id and returns a binding only when all three are found; otherwise it
 * throws an exception naming the first id that is absent. getRoot returns the root for use as the
 * screen's content.
 */
package com.renvilia.renvilia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvilia.renvilia.R;

public final class ActivityAccettazionePrivacyTerminiBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAccettaPrivacy;

  @NonNull
  public final Switch switchPrivacy;

  @NonNull
  public final WebView webView;

  private ActivityAccettazionePrivacyTerminiBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAccettaPrivacy, @NonNull Switch switchPrivacy, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnAccettaPrivacy = btnAccettaPrivacy;
    this.switchPrivacy = switchPrivacy;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccettazionePrivacyTerminiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so layout parameters declared on the layout's
    // root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccettazionePrivacyTerminiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout parameters; with attach set to false the call
    // returns the inflated root itself, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_accettazione_privacy_termini, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccettazionePrivacyTerminiBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the return and reaching the
    // throw below.
    missingId: {
      id = R.id.btnAccettaPrivacy;
      Button btnAccettaPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnAccettaPrivacy == null) {
        break missingId;
      }

      id = R.id.switchPrivacy;
      Switch switchPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (switchPrivacy == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout.
      return new ActivityAccettazionePrivacyTerminiBinding((ConstraintLayout) rootView,
          btnAccettaPrivacy, switchPrivacy, webView);
    }
    // id still holds the last id assigned, which is the one whose lookup failed, so the message
    // names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
