/*
 * The callbacks the verify-access presenter uses to show progress and errors on its screen.
 */
package com.getkeepsafe.unlisted.login.standardlogin

import com.getkeepsafe.unlisted.base.BaseView

interface VerifyAccessView : BaseView {
    fun showIncorrectCodeError()
    fun showLoginProgressIndicator()
    fun hideLoginProgressIndicator()
    fun showResendProgressIndicator()
    fun hideResendProgressIndicator()
    fun showResendCodeError()
}
