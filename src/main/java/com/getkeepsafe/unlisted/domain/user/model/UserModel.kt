/*
 * Declares four top-level string constants; as val rather than const, they compile as properties.
 */
package com.getkeepsafe.unlisted.domain.user.model

val LINE_SUB_A = "unlisted-line-sub-a"
val LINE_SUB_B = "unlisted-line-sub-b"
val LINE_SUB_C = "unlisted-line-sub-c"

val UNLIMITED = "complete"
