/*
 * STAND-IN for firebase-auth-ktx (not served here): the Firebase.auth accessor on the real
 * com.google.firebase.ktx.Firebase.
 */
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
