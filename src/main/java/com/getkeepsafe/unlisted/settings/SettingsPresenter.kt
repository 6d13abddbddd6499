/*
 * Drives the settings screen for the currently selected phone line. onStart joins the first
 * non-null selected line with the forwarding-number list and caches the line, the numbers and any
 * extend-subscription offer. The view is then filled from these cached fields. The click handlers
 * read the same fields to send line updates, deletions and purchases in the background. Forwarding
 * changes are shown in the view before the request finishes, and they are rolled back from the
 * cached line if the request fails.
 */
package com.getkeepsafe.unlisted.settings

import com.getkeepsafe.cashier.Product
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.data.billing.Products
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.model.LineViewModel
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.model.CallForwardingOption
import com.getkeepsafe.unlisted.domain.user.model.PlanStatus
import com.getkeepsafe.unlisted.domain.voicemails.VoicemailsProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

class SettingsPresenter(
  private val linesProvider: LinesProvider,
  private val voicemailsProvider: VoicemailsProvider,
  private val navigator: Navigator,
  private val paymentsProvider: PaymentsProvider,
  private val syncRepository: SyncRepository
) : Presenter<SettingsView>() {
  /**
   * All three fields are null until the onStart stream first emits, so handlers that depend on
   * them do nothing before then.
   */
  private var selectedLine: Line? = null
  private var availableSubscription: Product? = null
  private var forwardingNumbers: MutableList<ForwardingNumber>? = null

  override fun onStart() {
    super.onStart()
    // take(1) fixes the line id after the first non-null selection, and getLine then follows
    // changes to that one line. combineLatest emits only once both sources have emitted, and again
    // whenever either one emits.
    val observable = Observable.combineLatest(
        linesProvider.getSelectedLine().filter { it.value != null }.take(1).flatMap { linesProvider.getLine(it.value!!.id) },
        linesProvider.getForwardingNumbers(),
        BiFunction<LineViewModel, List<ForwardingNumber>, Pair<LineViewModel, List<ForwardingNumber>>>
        { line, forwardingNumbers -> line to forwardingNumbers }
    )

    disposables += observable.subscribeInBackground {
      selectedLine = it.first.line
      forwardingNumbers = it.second.toMutableList()
      // An offer is looked up only for a subscribed plan in GRACE status. It is not cleared here,
      // and only a successful purchase resets it.
      if (selectedLine?.plan?.status == PlanStatus.GRACE && selectedLine?.plan?.subscription == true) {
        availableSubscription = paymentsProvider.getAvailableExtendSubscription(selectedLine!!)
      }
      view?.setLine(selectedLine, availableSubscription != null)
      selectedLine?.let { showLineForwardingOptions(it) }
      view?.setPayingOptionsEnabled(true)
    }
  }

  fun renameLine(line: Line, newDesc: String) {
    if(newDesc.isBlank()) {
      return
    }

    // The current enabled, voicemail and forwarding values are passed back unchanged, so only the
    // description is altered.
    disposables += subscribeInBackground(
        linesProvider.updateLine(line, newDesc, line.enabled, line.send_calls_to_vm, line.forwarding_line_id),
        {},
        onError = { view?.showRenameError() })
  }

  fun deleteLine(line: Line) {
    subscribeInBackground(linesProvider.deleteLine(line.id)) {
      navigator.closeCurrent()
    }
  }

  fun onManageSubscriptionClick(line: Line) {
    getSubscriptionProduct(line)?.apply {
      val uri = "https://play.google.com/store/account/subscriptions?sku=${sku()}&package=com.unlistedmobile.unlisted"
      view?.openUri(uri)
    }
  }

  /**
   * The view is updated before the request is made. For example, DISABLE sends enabled=false and
   * vm=false, VOICEMAIL sends true/true, and any other option sends true/false. Each of these
   * clears the forwarding id.
   */
  fun onCallForwardingOptionClick(option: CallForwardingOption) {
    view?.showCallForwarding(option)
    view?.selectForwardingNumber(null)
    selectedLine?.let { line ->
      disposables += subscribeInBackground(
          linesProvider.updateLine(line,
              line.description ?: "",
              option != CallForwardingOption.DISABLE,
              option == CallForwardingOption.VOICEMAIL,
              null
          ),
          {},
          onError = {
            selectedLine?.let { showLineForwardingOptions(it) }
            view?.showChangeForwardingError()
          })
    }
  }

  /**
   * Picking a number always means enabled, not voicemail, and forwarding to that number's id.
   */
  fun onCallForwardingNumberClick(forwardingNumberId: Long) {
    view?.showCallForwarding(CallForwardingOption.FORWARD)
    view?.selectForwardingNumber(forwardingNumberId)
    selectedLine?.let { line ->
      disposables += subscribeInBackground(
          linesProvider.updateLine(
              line,
              line.description ?: "",
              true,
              false,
              forwardingNumberId.toInt()),
          {},
          onError = {
            selectedLine?.let { showLineForwardingOptions(it) }
            view?.showChangeForwardingError()
          })
    }
  }

  fun onForwardingNumberDeleteClick(number: ForwardingNumber) {
    disposables += subscribeInBackground(
        linesProvider.deleteForwardingNumber(number.id),
        {},
        onError = {
          view?.showChangeForwardingError()
        })
  }

  fun onRecordVoicemailClick() {
    selectedLine?.let { subscribeInBackground(voicemailsProvider.requestNewGreeting(it.id)) }
  }

  fun onListenVoicemailClick() {
    selectedLine?.let {
      navigator.navigateTo(NavigationTarget(Screen.NEW_CALL).withParam(Param.PHONE_NUMBER, it.phone_number))
    }
  }

  fun onAddForwardingNumberClick() {
    navigator.navigateTo(Screen.ADD_FORWARDING_NUMBER)
  }

  fun onNotificationStyleClick() {
    selectedLine?.apply { view?.showNotificationTypeWindow(this) }
  }

  fun onLineColorClick() {
    view?.showLineColorWindow()
  }

  fun onExtendLineClick() {
    view?.showExtendLineWindow()
  }

  /**
   * Paying options are disabled before the purchase starts. On success the offer is dropped and a
   * sync is requested.
   */
  fun onResubscribeClick() {
    view?.setPayingOptionsEnabled(false)
    availableSubscription?.apply {
      paymentsProvider.purchase(this)
          .subscribeBy(
              onError = {
                view?.showPurchaseError()
              },
              onSuccess = {
                availableSubscription = null
                syncRepository.sync()
              })
    }
  }

  private fun getSubscriptionProduct(line: Line) = Products.getSubscriptionProduct(line.plan?.group_id)

  private fun showLineForwardingOptions(line: Line) {
    view?.showCallForwarding(getForwardingOption(line))
    forwardingNumbers?.let {
      // Numbers are matched against forwarding_line_id widened to Long. A null id matches nothing,
      // so no number is shown as selected.
      val selectedNumber = it.firstOrNull { it.id == line.forwarding_line_id?.toLong() }
      view?.showForwardingNumbers(it, selectedNumber)
    }
  }

  /**
   * The checks run in order, so disabled takes priority over voicemail, and voicemail over
   * forwarding. A null forwarding id counts as 0. For example, enabled=true, vm=false and id=7
   * gives FORWARD, while the same line with a null id gives NORMAL. A null enabled value does not
   * count as disabled.
   */
  private fun getForwardingOption(line: Line): CallForwardingOption {
    return when {
      line.enabled == false -> CallForwardingOption.DISABLE
      line.send_calls_to_vm == true -> CallForwardingOption.VOICEMAIL
      line.forwarding_line_id ?: 0 > 0 -> CallForwardingOption.FORWARD
      else -> CallForwardingOption.NORMAL
    }
  }
}
