// Stand-in, not Google's code: a token request that Google refused.
package com.google.android.gms.auth

open class GoogleAuthException(message: String) : Exception(message)
