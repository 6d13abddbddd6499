/*
 * A navigation target fixed to the ADD_LINE screen that carries an AddLineMode.
 */
package com.getkeepsafe.unlisted.domain.navigation

import com.getkeepsafe.unlisted.domain.lines.model.AddLineMode

class AddLineTarget(val mode: AddLineMode): NavigationTarget(Screen.ADD_LINE)
