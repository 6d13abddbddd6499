/*
 * Sealed base type, so its subclasses are limited to this module and package.
 */
package com.getkeepsafe.unlisted.data.sync.model

sealed class Result
