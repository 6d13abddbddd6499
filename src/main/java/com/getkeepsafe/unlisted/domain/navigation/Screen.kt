/*
 * Lists every screen a NavigationTarget or ScreenResult can name. AddLineTarget always uses
 * ADD_LINE, while the other target subclasses here leave their screen null.
 */
package com.getkeepsafe.unlisted.domain.navigation

enum class Screen {
    SPLASH,
    WELCOME,
    LOGIN_CREATE_ACCOUNT,
    LOGIN_ENTER_EMAIL,
    LOGIN_ENTER_ACCESS_CODE,
    LOGIN_COMMON,
    ADD_LINE,
    CHAT,
    FULLSCREEN_IMAGE_VIEW,
    NEW_CHAT,
    SHARE_WITH,
    ADD_CONTACT,
    VIEW_CONTACT,
    NEW_CALL,
    ONGOING_CALL,
    NEW_CALL_NUMBER,
    HUB,
    HUB_EMAIL,
    SETTINGS,
    ADD_FORWARDING_NUMBER,
    DEVELOPER_SETTINGS,
    SWITCH_TO_UNLIMITED_LEARN_MORE
}
