package com.getkeepsafe.unlisted.domain.util

/**
 * Mutable holder so a null value can travel through Rx streams, which reject nulls.
 */
class Optional<T>(var value: T? = null)
