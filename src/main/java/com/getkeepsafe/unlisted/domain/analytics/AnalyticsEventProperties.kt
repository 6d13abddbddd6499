/*
 * Holds analytics property-name keys, each followed by its allowed string values, for trial
 * length, billing type and offering.
 */
package com.getkeepsafe.unlisted.domain.analytics

object AnalyticsEventProperties {

  const val TRIAL_LENGTH_DAYS = "trial_length_days"

  const val BILLING_TYPE = "billing_type"
  const val BILLING_TYPE_UNLIMITED = "unlimited"
  const val BILLING_TYPE_METERED = "metered"

  const val OFFERING = "offering"
  const val OFFERING_COMPLETE = "complete"
  const val OFFERING_PREPAID = "prepaid"
  const val OFFERING_PREPAID_SUBSCRIPTIONS = "prepaid_and_line_subscriptions"
}
