// Stand-in for Firebase Cloud Functions: the answer of a callable.
package com.google.firebase.functions

class HttpsCallableResult internal constructor(val data: Any?)
