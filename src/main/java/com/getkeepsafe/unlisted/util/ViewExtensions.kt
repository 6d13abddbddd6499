/*
 * Extension helpers for binding contact images to ImageViews, measuring views, switching
 * visibility, running scale, fade and slide animations, hiding the soft keyboard, reading
 * SharedPreferences with fixed defaults, looking up resources and inflating layouts. Most
 * visibility changes go through setViewVisibleOrGone. The fade and slide helpers call it to show a
 * view before animating, and the "ThenGone" variants call it again to hide the view once the
 * animation ends. The preference getters return 0, false, null or an empty set when a key is
 * missing.
 */
package com.getkeepsafe.unlisted.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.getkeepsafe.unlisted.domain.contacts.model.Image
import com.getkeepsafe.unlisted.domain.contacts.model.ImageRes
import com.getkeepsafe.unlisted.domain.contacts.model.ImageUrl

// Image extensions
fun ImageView.setImage(image: Image) {
    // Only ImageRes and ImageUrl are matched. Any other Image leaves the view unchanged, because
    // this when is a statement and needs no else branch.
    when (image) {
        is ImageRes -> this.setImageResource(image.resId)
        is ImageUrl -> this.setImageURI(Uri.parse(image.url))
    }
}

/**
 * Same binding as setImage(image), but a null image shows the fallback drawable resId instead.
 */
fun ImageView.setImage(image: Image?, @DrawableRes resId: Int) {
    if (image != null) {
        when (image) {
            is ImageRes -> this.setImageResource(image.resId)
            is ImageUrl -> this.setImageURI(Uri.parse(image.url))
        }
    } else {
        this.setImageResource(resId)
    }
}

// View Extensions
fun View.measureHeight(width: Int = this.width): Int {
    // The width is fixed exactly. The default is the current laid-out width, which is 0 before
    // layout, so callers that measure early should pass a width.
    val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
    // An unspecified height lets the view report its natural height for that width, for example
    // the height of text wrapped at 300px.
    val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    // measure() stores its result in measuredHeight (and measuredWidth) rather than returning it,
    // so the value is read on the next line.
    measure(widthSpec, heightSpec)
    return measuredHeight
}

/**
 * The view starts at zero scale, grows past full size to 1.3 over 150 ms while decelerating, then
 * settles to 1.0 over another 150 ms while accelerating, for 300 ms in total. The view is returned
 * so calls can be chained.
 */
fun View.popIn(): View {
    this.scaleX = 0f
    this.scaleY = 0f
    this.animate().scaleX(1.3f).scaleY(1.3f).setInterpolator(DecelerateInterpolator()).setDuration(150)
            .withEndAction {
                this.animate().scaleX(1f).scaleY(1f).setInterpolator(AccelerateInterpolator()).setDuration(150)
                        .start()
            }
            .start()

    return this
}

/**
 * Returns postDelayed's result, which says whether the action was queued. The action runs on the
 * view's thread after millis milliseconds.
 */
fun View.after(millis: Long, action: () -> Unit) = this.postDelayed(action, millis)

/**
 * otherwise lets a caller choose INVISIBLE in place of the default GONE when visible is false.
 */
fun View.visibleIf(visible: Boolean, otherwise: Int = View.GONE) {
    this.visibility = if (visible) { View.VISIBLE } else  { otherwise }
}

/**
 * visibility is written only when it changes. When hiding, only a VISIBLE view becomes GONE, so an
 * INVISIBLE view stays INVISIBLE.
 */
fun View.setViewVisibleOrGone(isVisible: Boolean) {
    if (isVisible && visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    } else if (!isVisible && visibility == View.VISIBLE) {
        visibility = View.GONE
    }
}

/**
 * Mirrors setViewVisibleOrGone: when hiding, a GONE view stays GONE rather than becoming
 * INVISIBLE.
 */
fun View.setViewVisibleOrInvisible(isVisible: Boolean) {
    if (isVisible && visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    } else if (!isVisible && visibility == View.VISIBLE) {
        visibility = View.INVISIBLE
    }
}

fun View.setVisible() = setViewVisibleOrGone(true)

/**
 * Unlike setViewVisibleOrInvisible(false), this also turns a GONE view into INVISIBLE.
 */
inline fun View.setInvisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

fun View.setGone() = setViewVisibleOrGone(false)

/**
 * The view starts hidden, appears once the scroll view moves below its top, and hides again at
 * scrollY 0. Each call adds another listener, and none is ever removed.
 */
inline fun View.visibleOnScrollOf(scrollView: ScrollView) {
    this.setGone()
    scrollView.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            visibleIf(scrollView.scrollY > 0)
        }
    })
}

fun EditText.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

// Preferences extensions
@SuppressLint("CommitPrefEdits")
inline fun SharedPreferences.edit(block: SharedPreferences.Editor.() -> Unit): SharedPreferences.Editor {
    // The block runs on a fresh editor, then apply() writes the changes asynchronously. The
    // returned editor has already been applied.
    return edit().apply {
        block()
        apply()
    }
}

/**
 * A null file selects the app's default preferences. Any other name opens that private preferences
 * file.
 */
inline fun Context.prefs(file: String? = null): SharedPreferences {
    return when (file) {
        null -> PreferenceManager.getDefaultSharedPreferences(this)
        else -> getSharedPreferences(file, Context.MODE_PRIVATE)
    }
}

/**
 * The fixed defaults for missing keys are 0, 0, false and null in these four getters.
 */
inline fun SharedPreferences.getLong(key: String): Long = getLong(key, 0)

inline fun SharedPreferences.getInt(key: String): Int = getInt(key, 0)

inline fun SharedPreferences.getBoolean(key: String): Boolean = getBoolean(key, false)

inline fun SharedPreferences.getString(key: String): String? = getString(key, null)

inline fun SharedPreferences.getStringSet(key: String): Set<String> {
    // Turns a missing key into an empty set, so callers never handle null.
    return getStringSet(key, null) ?: emptySet<String>()
}

// Resource extensions

fun Context.quantityString(id: Int, quantity: Int, vararg formatArgs: Any): String {
    // quantity selects the plural form, and formatArgs are spread into the format string.
    return resources.getQuantityString(id, quantity, *formatArgs)
}

fun Context.dp(dim: Float): Float {
    // Converts dp to pixels using the display density. For example, 16dp at density 2.0 gives 32f.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dim, resources.displayMetrics)
}

fun Context.sp(dim: Float): Float {
    // Like dp, but the conversion also includes the user's font scale.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dim, resources.displayMetrics)
}

inline fun Context.color(color: Int): Int {
    return ContextCompat.getColor(this, color)
}

inline fun Context.string(string: Int): String {
    return resources.getString(string)
}

inline fun Context.string(string: Int, vararg formatArgs: Any): String {
    return resources.getString(string, *formatArgs)
}

inline fun Context.inputMethodManager(): InputMethodManager {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}


inline fun Context.inflate(resource: Int, root: ViewGroup? = null, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(this).inflate(resource, root, attachToRoot)
}


fun ViewGroup.inflate(resource: Int): View {
    // The parent is passed so the layout params are resolved against it, but the new view is not
    // attached.
    return LayoutInflater.from(context).inflate(resource, this, false)
}

fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun View.fadeOutThen(duration: Long = 300, onEnd: () -> Unit) {
    // The listener is cleared after it fires. The view keeps one animator, so later animations
    // would otherwise call onEnd again.
    animate().alpha(0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            onEnd()
            animate().setListener(null)
        }
    }).start()
}

fun View.fadeOut(duration: Long = 300) {
    animate().alpha(0f).setDuration(duration).start()
}

fun View.fadeOutThenGone(duration: Long = 300) {
    animate().alpha(0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            // The explicit receiver is needed because the anonymous listener object has no View as
            // this. Alpha is left at 0.
            this@fadeOutThenGone.setGone()
            animate().setListener(null)
        }
    }).start()
}

fun View.fadeIn(duration: Long = 300) {
    // setVisible shows a view that is GONE or INVISIBLE, then alpha restarts at 0 so the fade
    // always begins fully transparent.
    this.setVisible()
    this.alpha = 0f
    animate().alpha(1f).setDuration(duration).start()
}

fun View.slideInLeft(duration: Long = 300) {
    // X moves from one own-width to the right back to 0, so the view slides in from the right
    // edge.
    val anim = TranslateAnimation(
        Animation.RELATIVE_TO_SELF,
        1f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f)
    anim.duration = duration
    this.setVisible()
    this.startAnimation(anim)
}

fun View.slideOutLeft(duration: Long = 300) {
    // X moves from 0 to one own-width to the left. No listener is set, so the view's visibility is
    // left unchanged after the animation.
    val anim = TranslateAnimation(
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        -1f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f)
    anim.duration = duration
    this.setVisible()
    this.startAnimation(anim)
}

fun View.slideOutLeftThenGone(duration: Long = 300) {
    val anim = TranslateAnimation(
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        -1f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f)
    anim.duration = duration
    anim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }

        // Hides the view once the slide completes, so it does not snap back into place visible.
        override fun onAnimationEnd(animation: Animation?) {
            setGone()
        }
    })
    this.setVisible()
    this.startAnimation(anim)
}

fun View.slideInRight(duration: Long = 300) {
    // X moves from one own-width to the left back to 0.
    val anim = TranslateAnimation(
        Animation.RELATIVE_TO_SELF,
        -1f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f)
    anim.duration = duration
    this.setVisible()
    this.startAnimation(anim)
}

fun View.slideOutRight(duration: Long = 300) {
    // X moves from 0 to one own-width to the right.
    val anim = TranslateAnimation(
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        1f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f)
    anim.duration = duration
    this.setVisible()
    this.startAnimation(anim)
}

fun View.slideOutRightThenGone(duration: Long = 300) {
    val anim = TranslateAnimation(
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        1f,
        Animation.RELATIVE_TO_SELF,
        0f,
        Animation.RELATIVE_TO_SELF,
        0f)
    anim.duration = duration
    anim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            setGone()
        }
    })
    this.setVisible()
    this.startAnimation(anim)
}

/**
 * Scans children in index order and returns the first match, or null when there is no match or no
 * children.
 */
fun ViewGroup.findChild(predicate: (View) -> Boolean): View? {
    (0 until childCount)
            .forEach { if(predicate(getChildAt(it))) return getChildAt(it)}
    return null
}

/**
 * Turning focusability off clears any focus the view holds, and turning it back on lets the view
 * take focus again. The keyboard is then hidden using the given context.
 */
fun View.clearKeyboardFocus(context: Context) {
    isFocusableInTouchMode = false
    isFocusable = false
    isFocusableInTouchMode = true
    isFocusable = true
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * crossinline is required because listener is called inside an object. It fires after every edit,
 * the other two callbacks do nothing, and no handle is returned for removing the watcher.
 */
inline fun EditText.addSimpleTextChangedListener(crossinline listener: () -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            listener()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}
