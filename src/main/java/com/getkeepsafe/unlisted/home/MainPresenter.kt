/*
 * Presenter for the main screen that pushes the user's credits, lines, plan openings and newly
 * added lines into MainView and reacts to its clicks. onStart subscribes to four streams, all held
 * in disposables, and then starts a sync. The stream handlers write the shared fields
 * selectedLineId, lineCreditAvailable, openingAvailable and lineSwitched, which the click handlers
 * read later. A credit click either opens the add-line flow right away or buys a plan unlock,
 * waits for the plans to show it, and then opens that flow.
 */
package com.getkeepsafe.unlisted.home

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.billing.PaymentCanceledException
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.lines.model.AddLineMode
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.PurchaseResult
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.AddLineTarget
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.Date

class MainPresenter(private val syncRepository: SyncRepository, 
                    private val userProvider: UserProvider,
                    internal val linesProvider: LinesProvider,
                    private val unlistedNavigator: UnlistedNavigator,
                    private val paymentsProvider: PaymentsProvider,
                    private val analytics: Analytics) : Presenter<MainView>() {

    /**
     * Starts from the stored selection, which may be null or an id no longer in the list; the
     * lines handler in onStart corrects both cases.
     */
    private var selectedLineId: Int? = linesProvider.getSelectedLineId() 
    private var lineCreditAvailable = false
    private var openingAvailable = false
    /**
     * Set to true in two places and reset nowhere, so the theme-mismatch switch in the lines
     * handler fires at most once per presenter.
     */
    private var lineSwitched = false

    override fun onStart() {
        super.onStart()
        disposables.add(userProvider.getCredits().subscribeInBackground {
            view?.setCredits(it)
        })

        disposables += linesProvider.getLines().subscribeInBackground { lines ->
            view?.setCreditsVisible(lines.any { !it.line.isUnlimited })
            if (lines.isNotEmpty()) {
                view?.setLines(lines)
                // Falls back to the first line and stores it when the selection is missing, so the
                // first call below always finds a match instead of throwing
                // NoSuchElementException.
                if (lines.none { it.line.id == selectedLineId }) {
                    linesProvider.setSelectedLine(lines[0].line)
                    selectedLineId = lines[0].line.id
                }

                val line = lines.first { it.line.id == selectedLineId }
                view?.setSelectedLine(line)

                // Switches only when the shown theme colour differs from the selected line's
                // colour, and only if no switch has happened yet.
                if (line.line.color != view?.themeColor && !lineSwitched) {
                    lineSwitched = true
                    view?.switchLine(line.line)
                }
            } else {
                view?.showEmptyState()
            }
        }

        disposables += linesProvider.getPlans().subscribeInBackground({ planList ->
            val date = Date()

            // A credit is usable when a plan with no line has an opening time at or before now; an
            // opening yesterday with lineId null gives true.
            lineCreditAvailable = planList.any { it.next_opening_at != null && it.next_opening_at.after(date).not() && it.lineId == null }
            
            // Earliest future opening among plans with no line; openings in 2h and 5h give the 2h
            // one.
            val lineOpening = planList.filter { it.next_opening_at != null && it.next_opening_at.after(date) && it.lineId == null }
                    .minByOrNull { it.next_opening_at!! }
            val openingDate = lineOpening?.next_opening_at
            
            // Any unlimited plan hides the credit prompt, whatever the openings are.
            if(planList.any{it.unlimited})
                view?.setLineCreditAvailable(false, null)
            else
                view?.setLineCreditAvailable(lineCreditAvailable, openingDate)
            
            // Set from future openings even when an unlimited plan hid the prompt.
            openingAvailable = openingDate != null
        }, {
            Timber.e(it)
        })

        val newLine = unlistedNavigator.listenForResult(AddLineTarget(AddLineMode.ADD))
                .flatMap {
                    // Missing data or a missing id gives 0, which counts as no new line and yields
                    // an empty stream, so nothing is selected.
                    val lineId = it.data?.getInt(Param.LINE_ID, 0) ?: 0

                    if (lineId > 0) {
                        // Waits for the lines stream to include the new id, since it may arrive
                        // after the result, then takes it once. The result comes on the main
                        // thread, so the lines (read from the database) are read on io.
                        linesProvider.getLines()
                                .subscribeOn(Schedulers.io())
                                .filter { it.any { it.line.id == lineId } }
                                .take(1)
                                .map { it.first { it.line.id == lineId }.line }
                    } else {
                        Observable.empty<Line>()
                    }
                }

        disposables += newLine.subscribeInBackground { line ->
            linesProvider.setSelectedLine(line)
            selectedLineId = line.id
            
            // Blocks the lines handler from switching again for the same change; this switch
            // passes true as its second argument.
            lineSwitched = true
            view?.switchLine(line, true)
        }

        // Runs after every subscription exists, so data the sync delivers reaches the handlers.
        syncRepository.sync()
    }

    fun registerPushToken(token: String) {
        // The returned subscription is not added to disposables.
        userProvider.setPushToken(token).subscribeInBackground()
    }

    fun onSettingsClick() {
        unlistedNavigator.navigateTo(Screen.SETTINGS)
    }

    fun onLineClicked(line: Line) {
        // Tapping a different line, or any line when none is selected, stores and switches to it;
        // tapping the current line only closes the drawer.
        if (selectedLineId == null || line.id != selectedLineId) {
            linesProvider.setSelectedLine(line)
            selectedLineId = line.id
            view?.switchLine(line)
        } else {
            view?.closeDrawer()
        }
    }

    fun onAddLineClicked() {
        unlistedNavigator.navigateForResult(AddLineTarget(AddLineMode.ADD))
    }
    
    fun onCreditAvailableClick() {
        // An immediate credit wins; otherwise a purchase is offered only if a future opening
        // exists; with neither, the click does nothing.
        if (lineCreditAvailable)
            unlistedNavigator.navigateForResult(AddLineTarget(AddLineMode.ADD))
        else if(openingAvailable){
            // Taken before the purchase, so the filter below waits until a plan with no line has
            // an opening at or before this moment, which means the unlock has taken effect.
            val date = Date()
            view?.setPurchaseProgress()
            
            // Purchase first, then the first matching plan list; firstOrError fails if the plans
            // stream completes without a match.
            val pipe = paymentsProvider.purchase(Products.productPlanUnlock)
                    .flatMap {
                        linesProvider
                                .getPlans()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .filter {
                                    it.any {
                                        it.next_opening_at != null && it.next_opening_at.after(date).not() && it.lineId == null
                                    }
                                }
                                .firstOrError()
                    }
            
            // A cancelled payment reports CANCELED, any other error reports ERROR and is logged,
            // and success opens the add-line flow.
            pipe.subscribeBy(
                    onError = {
                        when (it) {
                            is PaymentCanceledException -> view?.setPurchaseResult(PurchaseResult.CANCELED)
                            else -> {
                                view?.setPurchaseResult(PurchaseResult.ERROR)
                                Timber.e(it)
                            }
                        }
                    },
                    onSuccess = {
                        view?.setPurchaseResult(PurchaseResult.SUCCESS)
                        unlistedNavigator.navigateForResult(AddLineTarget(AddLineMode.ADD))
                    }
            )
        }
    }

    fun onAddCreditsClicked() {
        // The view event is tracked before the window opens.
        analytics.track(AnalyticsEvents.ADD_CREDITS_VIEW)
        view?.showAddCreditsWindow()
    }
}
