/*
 * STAND-IN for firebase-firestore-ktx (not served here): the Firebase.firestore accessor on the
 * real com.google.firebase.ktx.Firebase.
 */
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
