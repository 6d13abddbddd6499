/*
 * Holds user-property key strings and, below them, four OFFER_COMPLETE_-prefixed value strings;
 * all are compile-time constants inlined at each use site.
 */
package com.getkeepsafe.unlisted.domain.analytics

object UserProperties {

  const val OFFER_COMPLETE = "exp_offer_complete_cohort"
  const val HAS_COMPLETE = "has_complete"
  const val DAYS_SINCE_COMPLETE = "days_since_complete_purchase"

  const val OFFER_COMPLETE_OLD_USER = "old_user_without_complete"
  const val OFFER_COMPLETE_ALREADY_HAS_COMPLETE = "already_has_complete"
  const val OFFER_COMPLETE_ELIGIBLE = "eligible"
  const val OFFER_COMPLETE_NOT_ELIGIBLE = "not_eligible"
}
