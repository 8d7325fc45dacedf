package com.hm.library.http

/**
 * Fixes DataModel's type argument to PGYVersionData as a named, open subclass.
 */
open class PGYVersionModel : DataModel<PGYVersionData>()
