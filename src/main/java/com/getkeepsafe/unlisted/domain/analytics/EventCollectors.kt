/*
 * Defines collector ids for AnalyticsEvent.collectors; JvmName names the Java facade class
 * EventsKt.
 */
@file:JvmName("EventsKt")

package com.getkeepsafe.unlisted.domain.analytics

const val COLLECTOR_ID_ADJUST = "adjust"
const val COLLECTOR_ID_AMPLITUDE = "amplitude"
const val COLLECTOR_ID_FIREBASE = "firebase"

val AMPLITUDE_ONLY = listOf(COLLECTOR_ID_AMPLITUDE)
