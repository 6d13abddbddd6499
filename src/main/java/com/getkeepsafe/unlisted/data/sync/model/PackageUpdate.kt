/*
 * Holds one package record with two nullable time strings and a trial flag.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class PackageUpdate(
 val id: Int,
 val package_id: String,
 val name: String,
 val computed_expiration: String?,
 val next_opening: String?,
 val in_trial: Boolean,
 val status: String
)
