// Stand-in, not Google's code: a Play services call that failed with a status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("status $statusCode")
