/*
 * Builds a swipeable onboarding screen inside a host activity: show inflates the layout, fills a
 * ViewPager with one view per Page, links a dot TabLayout to it, and wires the two buttons to the
 * caller's callbacks. As the user scrolls, the background colour is blended between neighbouring
 * pages. A repeating five-second RxJava timer moves forward one page at a time and restarts on
 * every page change. show must run before the timer can move pages, and dispose stops the timer
 * and drops the activity.
 */
package com.getkeepsafe.unlisted.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.getkeepsafe.unlisted.util.setGone
import com.google.android.material.tabs.TabLayout
import com.unlistedmobile.unlisted.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * Controls the onboarding screen.
 */

class Onboarding(private val pages: List<Page>,
                 private val onGetStartedPressed: () -> Unit,
                 private val onLoginPressed: () -> Unit) {

    /**
     * Held so the timer callback can reach the ViewPager; show sets it, dispose clears it, and
     * each tick checks it for null.
     */
    private var hostActivity: Activity? = null
    private var pageAdvanceTimer: Disposable? = null

    fun show(hostActivity: Activity) {
        this.hostActivity = hostActivity

        // The layout must be set first, because every findViewById below looks inside it; the next
        // statement reads pages[0], so pages must not be empty.
        hostActivity.setContentView(R.layout.activity_onboarding)

        // Set background color
        hostActivity.findViewById<RelativeLayout>(R.id.onboarding_background).setBackgroundColor(
                hostActivity.resources.getColor(pages[0].backgroundColor))

        hostActivity.findViewById<ViewPager>(R.id.onboarding_viewpager).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // Each page's key object is the view itself, as returned by instantiateItem.
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val v = hostActivity.layoutInflater.inflate(R.layout.layout_onboarding_page, container, false)?.apply {
                    // getCount returns pages.size, so positions normally fall in range; a position
                    // outside it leaves the inflated view unbound.
                    if (position in 0..(pages.size - 1)) {
                        findViewById<ImageView>(R.id.onboarding_page_image).setImageResource(pages[position].image)
                        findViewById<TextView>(R.id.onboarding_page_textview_title).setText(pages[position].title)
                        // Body text is optional: a null id hides the body TextView with setGone
                        // instead of setting any text.
                        if (pages[position].text != null) {
                            findViewById<TextView>(R.id.onboarding_page_textview_text).setText(pages[position].text!!)
                        } else {
                            findViewById<TextView>(R.id.onboarding_page_textview_text).setGone()
                        }
                    }
                }

                // Add the newly created View to the ViewPager
                container.addView(v)

                return v!!
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // The object passed in is the view that instantiateItem returned, so it can be
                // removed directly.
                container.removeView(obj as View)
            }

            override fun getCount(): Int {
                return pages.size
            }
        }

        hostActivity.findViewById<ViewPager>(R.id.onboarding_viewpager).addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // positionOffset runs from 0 to 1 as the next page slides in. For example,
                        // scrolling halfway from page 1 to page 2 gives an even blend of their
                        // colours. The last page has no next page, so both ends of the blend use
                        // its own colour.
                        val startColor = hostActivity.resources.getColor(pages[position].backgroundColor)
                        val endColor = if (position < pages.size - 1) hostActivity.resources.getColor(pages[position + 1].backgroundColor) else startColor

                        hostActivity.findViewById<RelativeLayout>(R.id.onboarding_background).setBackgroundColor(
                                ColorUtils.blendARGB(startColor, endColor, positionOffset))
                    }

                    // Fires for swipes and for the timer's own page changes, so the next automatic
                    // change comes five seconds after the latest page change.
                    override fun onPageSelected(position: Int) {
                        // Restart timer whenever the page changes
                        startTimer()
                    }
                })

        // The dots take their tabs from the adapter set above; passing true lets them refresh if
        // that adapter's data changes.
        hostActivity.findViewById<TabLayout>(R.id.onboarding_dots).setupWithViewPager(
                hostActivity.findViewById<ViewPager>(R.id.onboarding_viewpager), true)

        hostActivity.findViewById<Button>(R.id.onboarding_button_get_started).setOnClickListener {
            onGetStartedPressed.invoke()
        }

        hostActivity.findViewById<Button>(R.id.onboarding_button_login).setOnClickListener {
            onLoginPressed.invoke()
        }

        startTimer()
    }

    /**
     * Stops the timer and releases the activity reference, so this object no longer holds the
     * activity.
     */
    fun dispose() {
        pageAdvanceTimer?.dispose()
        hostActivity = null
    }

    private fun startTimer() {
        // Disposing the previous subscription first keeps at most one timer running.
        pageAdvanceTimer?.dispose()
        // interval emits its first tick after five seconds and then one every five seconds. Ticks
        // are moved to the main thread because the callback touches views.
        pageAdvanceTimer =
                Observable.interval(5, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (hostActivity != null) {
                                val currentPage = hostActivity!!.findViewById<ViewPager>(
                                        R.id.onboarding_viewpager).currentItem

                                // There is no wrap-around: on the last page each tick leaves the
                                // current item unchanged.
                                if (currentPage < pages.size - 1) {
                                    hostActivity!!.findViewById<ViewPager>(R.id.onboarding_viewpager)
                                            .setCurrentItem(currentPage + 1, true)
                                }
                            }
                        }
    }

    /**
     * All fields are Android resource ids for a colour, a drawable and two strings; text may be
     * null to show no body text.
     */
    data class Page(val backgroundColor: Int,
                    val image: Int,
                    val title: Int,
                    val text: Int? = null)
}
