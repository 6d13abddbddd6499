/*
 * A payments failure that carries either a message or a wrapped cause.
 */
package com.getkeepsafe.unlisted.billing

class PaymentsException : Exception {
    constructor(message: String) : super(message)
    constructor(t: Throwable) : super(t)
}
