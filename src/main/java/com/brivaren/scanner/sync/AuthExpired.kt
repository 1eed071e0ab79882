package com.brivaren.scanner.sync

/** Drive returned 401; the access token is no longer valid. */
class AuthExpired : Exception("auth expired")
