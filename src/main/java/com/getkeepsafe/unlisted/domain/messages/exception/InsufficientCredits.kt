/*
 * Exception type with no message or cause, recognised by its class alone.
 */
package com.getkeepsafe.unlisted.domain.messages.exception

class InsufficientCredits : Exception()
