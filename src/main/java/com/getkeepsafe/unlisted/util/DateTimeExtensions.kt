/*
 * Formatting helpers for dates, remaining time and durations shown to users, backed by two shared
 * top-level formatters. initDateTimeFormatting must run before formatSentTime, because timeFormat
 * is lateinit and reading it earlier throws. dateFormatLong uses the default locale captured when
 * the file's state is first loaded.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.text.format.DateUtils
import com.unlistedmobile.unlisted.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

private lateinit var timeFormat: DateFormat
private val dateFormatLong = SimpleDateFormat("dd MMMM", Locale.getDefault())

fun initDateTimeFormatting(context: Context) {
  timeFormat = android.text.format.DateFormat.getTimeFormat(context)
}

fun Date.isToday(): Boolean {
  return DateUtils.isToday(this.time)
}

fun Date.isYesterday(): Boolean {
  // If the date shifted forward by one day falls today, the original date was yesterday.
  return DateUtils.isToday(this.time + TimeUnit.DAYS.toMillis(1))
}

fun Date.formatRemainingTime(context: Context): String {
  val timeLeft = time - System.currentTimeMillis()
  // convert truncates, so 30 days and 23 hours count as 30 days; a past date gives zero or a
  // negative count.
  val daysLeft = TimeUnit.DAYS.convert(timeLeft, TimeUnit.MILLISECONDS).toInt()
  if (daysLeft <= 30) {
    return context.quantityString(R.plurals.remaining_days, daysLeft, daysLeft)
  }

  // Uses an average month length, for example 45 days / 30.4375 = 1.48, which rounds to 1.
  val monthsLeft = Math.round(daysLeft / 30.4375).toInt()
  // Counts up to 380 days round to 12 months or fewer; from 381 days on, years are used.
  if (monthsLeft <= 12) {
    return context.quantityString(R.plurals.remaining_months, monthsLeft, monthsLeft)
  }

  // For example, 381 days / 365.25 = 1.04, which rounds to 1 year.
  val yearsLeft = Math.round(daysLeft / 365.25).toInt()
  return context.quantityString(R.plurals.remaining_years, yearsLeft, yearsLeft)
}

fun Date.formatSentTime(context: Context): String {
  val date = formatSentDate(context)
  return "$date ${timeFormat.format(this)}"
}

fun Date.formatSentDate(context: Context): String {
  return when {
    this.isToday() -> context.getString(R.string.today)
    this.isYesterday() -> context.getString(R.string.yesterday)
    else -> dateFormatLong.format(this)
  }
}

fun Date.formatRelativeTime(context: Context): String {
  val now = System.currentTimeMillis()
  val diff = now - this.time
  // Only ages from 0 to 60000 ms count as just now; future dates (negative diff) go to the
  // relative span.
  return if (diff in 0..DateUtils.MINUTE_IN_MILLIS) { // 1 minute or less
    context.resources.getString(R.string.time_ago_just_now)
  } else {
    // Resolution is one minute, so spans under a minute are never shown in seconds here.
    val relativeSpan = DateUtils.getRelativeTimeSpanString(this.time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
    relativeSpan.toString()
  }
}

fun Int.toDurationString(context: Context): String {
  // Input is in seconds; anything under 60 is shown in seconds.
  return if (this < 60) {
    context.quantityString(R.plurals.duration_seconds, this, this)
  } else {
    // Adding 30 rounds to the nearest minute: 89 s gives 1, and 90 s gives 2.
    val minutes = (this + 30) / 60
    context.quantityString(R.plurals.duration_minutes, minutes, minutes)
  }
}

/**
 * Converts milliseconds to mm:ss without capping minutes, so 3725000 ms gives "62:05".
 */
fun Int.msToDigitalDurationString(): String {
  val seconds = this / 1000
  val minutes = seconds / 60
  val remainingSeconds = seconds % 60
  return "%02d:%02d".format(minutes, remainingSeconds)
}
