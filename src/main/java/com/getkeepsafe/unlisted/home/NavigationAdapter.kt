/*
 * Supplies three pager pages (conversations, calls, voicemail), each built for the same line id.
 * It remembers whichever fragment the pager last made primary so callers can reach it through
 * primaryItem.
 */
package com.getkeepsafe.unlisted.home

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.getkeepsafe.unlisted.calls.CallsFragment
import com.getkeepsafe.unlisted.conversations.ConversationsFragment
import com.getkeepsafe.unlisted.voicemail.VoicemailFragment

class NavigationAdapter(private val lineId: Int, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    /**
     * Stays null until the pager first calls setPrimaryItem.
     */
    private var currentItem: Fragment? = null

    val primaryItem
        get() = currentItem

    override fun getCount(): Int = 3

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ConversationsFragment.newInstance(lineId)
            1 -> CallsFragment.newInstance(lineId)
            2 -> VoicemailFragment.newInstance(lineId)
            else -> VoicemailFragment.newInstance(lineId)
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // A non-Fragment object leaves currentItem null. The super call still runs.
        currentItem = obj as? Fragment
        super.setPrimaryItem(container, position, obj)
    }
}
