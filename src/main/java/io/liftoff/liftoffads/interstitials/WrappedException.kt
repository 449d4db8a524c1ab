package io.liftoff.liftoffads.interstitials

/**
 * Exception that wraps another exception.
 */
class WrappedException(e: Exception) : Exception(e)
