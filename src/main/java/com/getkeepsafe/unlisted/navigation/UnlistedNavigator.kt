/*
 * Turns abstract navigation targets into Android intents, launches them from an activity or
 * fragment, and closes screens with or without a result. createIntent picks one of three kinds of
 * intent: a purpose-built one for a typed target, an external contacts or Play Store intent, or an
 * activity class from the routes table with the target's params copied in as extras. For results,
 * a screen's ordinal index serves as the request code. onActivityResult maps that code back to a
 * screen, parks the result in a shared per-screen map and pushes it on a shared subject, and
 * listenForResult replays any parked result before live ones. The host must forward its
 * onActivityResult calls here, or listeners see nothing.
 */
package com.getkeepsafe.unlisted.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.getkeepsafe.unlisted.calls.new_.NewCallActivity
import com.getkeepsafe.unlisted.calls.ongoing.OngoingCallActivity
import com.getkeepsafe.unlisted.chat.ChatActivity
import com.getkeepsafe.unlisted.chat.image.FullscreenImageActivity
import com.getkeepsafe.unlisted.chat.new_.ChooseNumberActivity
import com.getkeepsafe.unlisted.domain.navigation.AddLineTarget
import com.getkeepsafe.unlisted.domain.navigation.HomeTarget
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.NewCallTarget
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.PlayStoreApp
import com.getkeepsafe.unlisted.domain.navigation.PlayStoreTarget
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.navigation.ScreenResult
import com.getkeepsafe.unlisted.domain.navigation.ScreenResultData
import com.getkeepsafe.unlisted.domain.navigation.SupportEmailTarget
import com.getkeepsafe.unlisted.domain.navigation.WebPageTarget
import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.hub.EmailActivity
import com.getkeepsafe.unlisted.hub.HubActivity
import com.getkeepsafe.unlisted.hub.WebActivity
import com.getkeepsafe.unlisted.lines.AddLineActivity
import com.getkeepsafe.unlisted.login.CreateAccountActivity
import com.getkeepsafe.unlisted.login.WelcomeActivity
import com.getkeepsafe.unlisted.login.standardlogin.EnterEmailActivity
import com.getkeepsafe.unlisted.login.standardlogin.VerifyAccessActivity
import com.getkeepsafe.unlisted.settings.SettingsActivity
import com.getkeepsafe.unlisted.settings.developer.DeveloperSettingsActivity
import com.getkeepsafe.unlisted.settings.forwarding.AddForwardingNumberActivity
import com.getkeepsafe.unlisted.splash.SplashActivity
import com.getkeepsafe.unlisted.util.PHOTOS_PACKAGE_NAME
import com.getkeepsafe.unlisted.util.SupportEmail
import com.unlistedmobile.unlisted.R

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.HashMap

/**
 * Implementation of the [Navigator] for our app.
 *
 * @property activity Activity to navigate from
 * @property fragment Optional fragment to navigate from
 */
class UnlistedNavigator(private val activity: AppCompatActivity) : Navigator {
  /**
   * Set only by the fragment constructor; when present, navigateForResult starts the activity from
   * the fragment, so the fragment receives the result.
   */
  private var fragment: Fragment? = null
  /**
   * Set only by the dialog constructor; when present, closeCurrent dismisses the dialog instead of
   * finishing the activity.
   */
  private var dialog: DialogFragment? = null

  constructor(activity: AppCompatActivity, fragment: Fragment) : this(activity) {
    this.fragment = fragment
  }

  constructor(activity: AppCompatActivity, dialog: DialogFragment) : this(activity) {
    this.dialog = dialog
  }

  companion object {
    private val PLAY_STORE_URI = Uri.parse("https://play.google.com/store/apps/details")
    private val routes = hashMapOf<Screen, Class<out AppCompatActivity>>(
        Pair(Screen.SPLASH, SplashActivity::class.java),
        Pair(Screen.WELCOME, WelcomeActivity::class.java),
        Pair(Screen.LOGIN_CREATE_ACCOUNT, CreateAccountActivity::class.java),
        Pair(Screen.LOGIN_ENTER_EMAIL, EnterEmailActivity::class.java),
        Pair(Screen.LOGIN_ENTER_ACCESS_CODE, VerifyAccessActivity::class.java),
        Pair(Screen.CHAT, ChatActivity::class.java),
        Pair(Screen.NEW_CHAT, ChooseNumberActivity::class.java),
        Pair(Screen.FULLSCREEN_IMAGE_VIEW, FullscreenImageActivity::class.java),
        Pair(Screen.NEW_CALL, NewCallActivity::class.java),
        Pair(Screen.ONGOING_CALL, OngoingCallActivity::class.java),
        Pair(Screen.NEW_CALL_NUMBER, ChooseNumberActivity::class.java),
        Pair(Screen.SHARE_WITH, ChooseNumberActivity::class.java),
        Pair(Screen.HUB, HubActivity::class.java),
        Pair(Screen.HUB_EMAIL, EmailActivity::class.java),
        Pair(Screen.SETTINGS, SettingsActivity::class.java),
        Pair(Screen.ADD_FORWARDING_NUMBER, AddForwardingNumberActivity::class.java),
        Pair(Screen.DEVELOPER_SETTINGS, DeveloperSettingsActivity::class.java)
    )
    /**
     * Held in the companion, so this subject and the parked-results map are shared by every
     * navigator instance; a result delivered through one navigator reaches listeners obtained from
     * any other.
     */
    private val resultsSubject: PublishSubject<ScreenResult> = PublishSubject.create()
    /**
     * Holds at most one pending result per screen, replaced when a newer one arrives and removed
     * once a listener takes it.
     */
    private var screenResult: HashMap<Screen, ScreenResult> = hashMapOf()
  }

  override fun navigateTo(target: NavigationTarget): Navigator {
    val intent = createIntent(target)
    // createIntent returns null for targets it cannot route, such as a screen missing from routes;
    // then nothing is launched, and the navigator is still returned for chaining.
    if (intent != null) {
      activity.startActivity(intent)
    }

    return this
  }

  override fun closeCurrent(): Navigator {
    // A dialog-hosted navigator dismisses only the dialog, so the activity stays open along with
    // any result set on it.
    if (dialog != null) {
      dialog?.dismiss()
    } else {
      activity.finish()
    }

    return this
  }

  override fun closeWithNoResult(): Navigator {
    activity.setResult(Activity.RESULT_CANCELED)
    return closeCurrent()
  }

  override fun closeWithResult(result: Map<String, Any?>): Navigator {
    val resultIntent = Intent()
    // Only String, Boolean, Long and Int values become extras; nulls and other types are dropped
    // without error, so mapOf("id" to 5, "ratio" to 0.5) yields only the id extra.
    result.forEach { (key, value) ->
      when (value) {
        is String -> resultIntent.putExtra(key, value)
        is Boolean -> resultIntent.putExtra(key, value)
        is Long -> resultIntent.putExtra(key, value)
        is Int -> resultIntent.putExtra(key, value)
      }
    }

    activity.setResult(Activity.RESULT_OK, resultIntent)
    return closeCurrent()
  }

  override fun navigateForResult(target: Screen) = navigateForResult(NavigationTarget(target))
  override fun navigateForResult(target: NavigationTarget): Navigator {
    // Without a screen there is no request code to derive, so the call does nothing.
    if (target.screen == null) {
      return this
    }

    val intent = createIntent(target)
    if (intent != null) {
      if (fragment != null) {
        // The same screen-derived request code is used on both paths, which lets onActivityResult
        // map the result back to its screen.
        fragment!!.startActivityForResult(intent, getRequestCode(target.screen!!))
      } else {
        activity.startActivityForResult(intent, getRequestCode(target.screen!!))
      }
    }

    return this
  }

  override fun listenForResult(screen: Screen): Observable<ScreenResult> {
    // Results for other screens are filtered out, and each matching live result is removed from
    // the parked map as it passes, so a later listener does not replay it.
    var results = resultsSubject.filter { it.screen == screen }.doOnNext { screenResult.remove(screen) }
    if (screenResult.containsKey(screen)) {
      // A result parked before this listener existed is emitted first. It is removed when this
      // method is called, not on subscription, so only the Observable returned here replays it.
      results = results.startWith(screenResult[screen])
      screenResult.remove(screen)
    }

    return results
  }

  override fun listenForResult(target: NavigationTarget): Observable<ScreenResult>  {
    // Works like the screen overload, except that the parked lookup is skipped when the target has
    // no screen.
    var results = resultsSubject.filter { it.screen == target.screen }.doOnNext { screenResult.remove(it.screen) }
    if (target.screen != null && screenResult.containsKey(target.screen)) {
      results = results.startWith(screenResult[target.screen!!])
      screenResult.remove(target.screen)
    }

    return results
  }

  override fun withFadeAnimation(): Navigator {
    // This overrides the transition of the most recent start or finish, so call it right after
    // navigateTo or closeCurrent.
    activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_no_fade)
    return this
  }

  override fun closeCurrentAfterTransition(): Navigator {
    activity.supportFinishAfterTransition()
    return this
  }

  /**
   * Returns true when the request code maps to a screen, meaning the result was handled here; any
   * other code returns false, leaving the caller to handle it.
   */
  fun onActivityResult(requestCode: Int, requestResult: Int, data: Intent?): Boolean {
    val screen = getScreen(requestCode)
    if (screen != null) {
      // A result counts as successful only for RESULT_OK. An intent with null extras is still
      // wrapped, but a null intent gives null data.
      val result = ScreenResult(
          screen, requestResult == Activity.RESULT_OK,
          if (data != null) IntentScreenResultData(data.extras) else null
      )

      // The result is parked per screen instead of being dropped, since a PublishSubject does not
      // replay; a listener for that screen takes it off as it receives it, so one that only
      // listeners for other screens see stays for a later listener. Only the latest result for
      // each screen is kept.
      screenResult[screen] = result
      // With no subscriber the result is only parked, and a later listenForResult call replays it.
      if (resultsSubject.hasObservers()) {
        resultsSubject.onNext(result)
      }

      return true
    }

    return false
  }

  private fun createIntent(target: NavigationTarget): Intent? {
    // Branches are tried in order, so typed targets win over the screen checks, and the routes
    // lookup runs last as the fallback.
    return when {
      target is WebPageTarget -> WebActivity.intent(activity, target.url, target.title)
      target is SupportEmailTarget -> SupportEmail.createIntent(activity, target.subject, target.trackingId, target.errorMessage)
      target is NewCallTarget -> NewCallActivity.intent(activity, target.number)
      target is AddLineTarget -> AddLineActivity.intent(activity, target.mode)
      target is HomeTarget -> MainActivity.intent(activity, target.startWithNumberOnboarding)
      // This branch needs a phone number param; an ADD_CONTACT target without one falls through to
      // routes, which has no entry for it, and yields null. The cast throws if the value is not a
      // String.
      target.screen == Screen.ADD_CONTACT && target.params.containsKey(Param.PHONE_NUMBER) -> {
        val addContact = Intent(Intent.ACTION_INSERT)
        addContact.type = ContactsContract.RawContacts.CONTENT_TYPE
        addContact.putExtra(ContactsContract.Intents.Insert.PHONE, target.params[Param.PHONE_NUMBER] as String)
        addContact
      }
      // Appends the contact id to the contacts content URI, so id 42 becomes a path segment "42".
      // The param must be an Int, or the cast throws.
      target.screen == Screen.VIEW_CONTACT && target.params.containsKey(Param.CONTACT_ID) -> {
        val viewContact = Intent(Intent.ACTION_VIEW)
        viewContact.data = ContactsContract.Contacts.CONTENT_URI
            .buildUpon()
            .appendPath((target.params[Param.CONTACT_ID] as Int).toString())
            .build()
        viewContact
      }
      // Starts the welcome screen as the only activity in a fresh task, clearing the back stack;
      // params are not applied on this branch.
      target.screen == Screen.WELCOME -> Intent(activity, WelcomeActivity::class.java).apply {
        flags =
            Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
      }
      target is PlayStoreTarget -> {
        // Only the photo vault app has a store intent; any other app value yields null, so nothing
        // is launched.
        when (target.app) {
          PlayStoreApp.PHOTO_VAULT -> {
            // Adds the package id and a referrer query to the store details URL.
            val uri = PLAY_STORE_URI.buildUpon()
                .appendQueryParameter("id", PHOTOS_PACKAGE_NAME)
                .appendQueryParameter("referrer", "utm_source=unlisted_pv_import")
                .build()

            Intent(Intent.ACTION_VIEW).apply {
              data = uri
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
          }
          else -> null
        }
      }
      else -> {
        var intent: Intent? = null
        // Every screen not handled by an earlier branch must appear in routes, or the result is
        // null.
        val intentClass = routes[target.screen]
        if (intentClass != null) {
          intent = Intent(activity, intentClass)
          applyParams(intent, target)
        }

        intent
      }
    }
  }

  private fun applyParams(intent: Intent, target: NavigationTarget) {
    target.params.forEach { (key, value) ->
      when (value) {
        is Long -> intent.putExtra(key, value)
        is String -> intent.putExtra(key, value)
        is Int -> intent.putExtra(key, value)
        is Boolean -> intent.putExtra(key, value)
        is ArrayList<*> -> {
          // Only non-empty lists whose first element is a String are added, as a copy; the other
          // elements are not checked, and empty lists are dropped.
          if (value.size > 0 && value[0] is String) {
            @Suppress("UNCHECKED_CAST")
            intent.putStringArrayListExtra(key,
                ArrayList<String>(value as ArrayList<String>))
          }
        }
      }
    }

    // These three screens share ChooseNumberActivity, so these string resource ids are what give
    // each screen its own title and new-number label.
    when (target.screen) {
      Screen.NEW_CHAT -> {
        intent.putExtra(ChooseNumberActivity.TITLE_RES_EXTRA, R.string.new_chat_title)
        intent.putExtra(ChooseNumberActivity.NEW_NUMBER_RES_EXTRA, R.string.new_chat_send_to_number)
      }
      Screen.NEW_CALL_NUMBER -> {
        intent.putExtra(ChooseNumberActivity.TITLE_RES_EXTRA, R.string.new_call_number_title)
        intent.putExtra(ChooseNumberActivity.NEW_NUMBER_RES_EXTRA, R.string.new_call_new_number)
      }
      Screen.SHARE_WITH -> {
        intent.putExtra(ChooseNumberActivity.TITLE_RES_EXTRA, R.string.share_with_title)
        intent.putExtra(ChooseNumberActivity.NEW_NUMBER_RES_EXTRA, R.string.share_with_subtitle)
      }
      else -> {}
    }
  }

  private fun getRequestCode(screen: Screen): Int {
    // The ordinal position doubles as the request code, so the first Screen value gives 0;
    // getScreen reverses the mapping.
    return Screen.values().indexOf(screen)
  }

  private fun getScreen(requestCode: Int): Screen? {
    // Codes outside the Screen range, such as codes the host used for unrelated requests, give
    // null.
    return if (requestCode < 0 || requestCode >= Screen.values().size) null else Screen.values()[requestCode]
  }

  /**
   * Reads result data from the extras of an [Intent].
   *
   * @property extras Extras of the result [Intent]
   */
  class IntentScreenResultData(private val extras: Bundle?) : ScreenResultData {
    /**
     * With null extras every getter returns null. Otherwise a missing string key gives null, and a
     * missing int, boolean or long key gives the supplied default.
     */
    override fun getString(key: String): String? = if (extras != null) extras.getString(key) else null
    override fun getInt(key: String, defaultValue: Int): Int? = if (extras != null) extras.getInt(key, defaultValue) else null
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean? = if (extras != null) extras.getBoolean(key, defaultValue) else null
    override fun getLong(key: String, defaultValue: Long): Long? = if (extras != null) extras.getLong(key, defaultValue) else null
  }
}
