/*
 * Holds one account email address, its primary and verified flags, and its error state.
 */
package com.getkeepsafe.unlisted.domain.email.model

data class Email(
        val id: String,
        val address: String,
        val isPrimary: Boolean,
        val isVerified: Boolean,
        val hasError: Boolean,
        val errorMessage: Int)
