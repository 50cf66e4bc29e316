// Stand-in for Firebase Cloud Functions (ktx): Firebase.functions.
package com.google.firebase.functions.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.functions.FirebaseFunctions

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
