/*
 * Declares the app's analytics events as one shared AnalyticsEvent per name, grouped by feature.
 * Every event here keeps the builder defaults, so each is unsampled, not switchboard-controlled,
 * not a numerical metric, shows a toast and goes only to the Amplitude collector. The event name
 * string always equals the field name.
 */
package com.getkeepsafe.unlisted.domain.analytics

object AnalyticsEvents {

  //#####
  // Analytics Event Definitions
  //#####


  // Call Events
  @JvmField val CALL = Events.e("CALL")


  // Message Events
  @JvmField val MESSAGE = Events.e("MESSAGE")


  // Number Purchase Events
  @JvmField val NUMBER_PURCHASE_DONE = Events.e("NUMBER_PURCHASE_DONE")
  /**
   * Built through Events.e, which has no showToast parameter, so showToast comes from
   * AnalyticsEvent's own default of true.
   */
  @JvmField val NUMBER_PROVISIONED = Events.e("NUMBER_PROVISIONED")


  // Numbers Events
  @JvmField val NUMBER_SEARCH_VIEW = Events.e("NUMBER_SEARCH_VIEW")
  @JvmField val NUMBER_PURCHASE_VIEW = Events.e("NUMBER_PURCHASE_VIEW")
  @JvmField val ADD_CREDITS_VIEW = Events.e("ADD_CREDITS_VIEW")

  @JvmField val NUMBER_RENEWAL_VIEW = Events.e("NUMBER_RENEWAL_VIEW")
  @JvmField val NUMBER_RENEWAL_RENEWED = Events.e("NUMBER_RENEWAL_RENEWED")


  // Private Vault Events
  @JvmField val PV_CONTEXT_MENU_ADD_IMAGE = Events.e("PV_CONTEXT_MENU_ADD_IMAGE")
  @JvmField val PV_IMPORT_IMAGES_VIEW = Events.e("PV_IMPORT_IMAGES_VIEW")
  @JvmField val PV_IMPORT_CANCEL = Events.e("PV_IMPORT_CANCEL")
  @JvmField val PV_IMPORT_SELECT_ALL_CLICKED = Events.e("PV_IMPORT_SELECT_ALL_CLICKED")
  @JvmField val PV_IMPORT_SAVE = Events.e("PV_IMPORT_SAVE")
  @JvmField val PV_INSTALL_PROMPT = Events.e("PV_INSTALL_PROMPT")
  @JvmField val PV_INSTALL_PROMPT_DISMISS = Events.e("PV_INSTALL_PROMPT_DISMISS")
  @JvmField val PV_INSTALL_PROMPT_ACCEPT = Events.e("PV_INSTALL_PROMPT_ACCEPT")
  @JvmField val PV_UPDATE_PROMPT = Events.e("PV_UPDATE_PROMPT")
  @JvmField val PV_UPDATE_PROMPT_DISMISS = Events.e("PV_UPDATE_PROMPT_DISMISS")
  @JvmField val PV_UPDATE_PROMPT_ACCEPT = Events.e("PV_UPDATE_PROMPT_ACCEPT")


  // Sign-up/in events
  @JvmField val START_ANALYTICS_SESSION = e("START_ANALYTICS_SESSION")
  /**
   * This group calls the private e below instead of Events.e; given only a name, both build events
   * with the same values, and because AnalyticsEvent is a data class those events compare equal.
   */
  @JvmField val VIEW_WELCOME = e("VIEW_WELCOME")
  @JvmField val VIEW_WELCOME_NEW_USER = e("VIEW_WELCOME_NEW_USER")
  @JvmField val ENTER_EMAIL = e("ENTER_EMAIL")
  @JvmField val SIGNUP_EMAIL_SUCCESS = e("SIGNUP_EMAIL_SUCCESS")
  @JvmField val ACCOUNT_STATE_VERIFIED = e("ACCOUNT_STATE_VERIFIED")


  //#####
  // Internal Methods
  //#####

  private fun e(
      name: String,
      sampleEvent: Boolean = false,
      collectors: List<String> = AMPLITUDE_ONLY,
      switchboardControlled: Boolean = false,
      numericalMetric: Boolean = false,
      showToast: Boolean = true) =
          AnalyticsEvent(
              name = name,
              sampleEvent = sampleEvent,
              collectors = collectors,
              switchboardControlled = switchboardControlled,
              numericalMetric = numericalMetric,
              showToast = showToast
          )

}
