/*
 * Contract the hub presenter drives: string lookup, showing hub data and opening apps.
 */
package com.getkeepsafe.unlisted.hub

import com.getkeepsafe.unlisted.base.BaseView

interface HubView: BaseView {
    fun getString(res: Int): String
    fun setData(email: String, apps: List<HubApp>)
    fun openApp(app: HubApp)
}
