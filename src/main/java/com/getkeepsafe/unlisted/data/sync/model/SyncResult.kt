/*
 * Bundles line, plan and package updates with change tokens; each defaults to empty or null when
 * omitted.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class SyncResult(val lines: List<LineUpdate> = listOf(),
                      val plans: List<PlanUpdate> = listOf(),
                      val packages: List<PackageUpdate> = listOf(),
                      val change_tokens: ChangeTokens? = null)
