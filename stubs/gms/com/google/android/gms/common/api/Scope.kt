// Stand-in, not Google's code: an OAuth scope.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
