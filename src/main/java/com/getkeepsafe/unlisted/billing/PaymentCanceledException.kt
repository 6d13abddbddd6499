package com.getkeepsafe.unlisted.billing

/**
 * An exception signalling that the payment was canceled.
 */
class PaymentCanceledException() : Exception()
