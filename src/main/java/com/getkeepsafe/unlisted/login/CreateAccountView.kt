package com.getkeepsafe.unlisted.login

import com.getkeepsafe.unlisted.base.BaseView

/**
 * Callbacks the presenter uses to drive the create-account screen. showLoadingIndicator is paired
 * with hideLoadingIndicator.
 */
interface CreateAccountView : BaseView {
    /**
     * Called only after a successful signup.
     */
    fun redirectToSplash()
    fun showLoadingIndicator()
    fun hideLoadingIndicator()
    fun showError(error: String)
    fun showAccountExistsError()
    fun showInvalidEmailError()
    fun hideErrors()
    fun setNextButtonEnabled(isEnabled: Boolean)
}
