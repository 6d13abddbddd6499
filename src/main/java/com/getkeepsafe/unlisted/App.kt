/*
 * Sets up logging, the preferences library and date formatting, then builds every repository and
 * provider once in onCreate and keeps them in fields that activities and services read through the
 * application object. The order of construction follows the dependencies: each object is built
 * after the objects it takes. One database instance and one Retrofit client are shared by all the
 * repositories that reach local storage or the backend. Reading any field before onCreate has
 * assigned it throws UninitializedPropertyAccessException, because every field is lateinit.
 */
package com.getkeepsafe.unlisted

import android.app.Application
import android.media.MediaPlayer

import com.amplitude.api.Amplitude
import com.getkeepsafe.unlisted.analytics.AmplitudeCollector
import com.getkeepsafe.unlisted.analytics.AnalyticsSession
import com.getkeepsafe.unlisted.base.theme.ThemeSettings
import com.getkeepsafe.unlisted.billing.PaymentsProvider
import com.getkeepsafe.unlisted.billing.UnlistedPaymentsProvider
import com.getkeepsafe.unlisted.calls.service.UnlistedCallService
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.cache.BitmapCache
import com.getkeepsafe.unlisted.data.calls.UnlistedCallsRepository
import com.getkeepsafe.unlisted.data.clipboard.AndroidClipboardRepository
import com.getkeepsafe.unlisted.data.contacts.PhoneContactsRepository
import com.getkeepsafe.unlisted.data.contacts.PredefinedContactsRepository
import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.downloader.UnlistedDownloadRepository
import com.getkeepsafe.unlisted.data.email.repository.UnlistedEmailRepository
import com.getkeepsafe.unlisted.data.lines.repository.UnlistedLinesRepository
import com.getkeepsafe.unlisted.data.messages.repository.UnlistedMessagesRepository
import com.getkeepsafe.unlisted.data.prefs.SharedPrefsRepository
import com.getkeepsafe.unlisted.data.switchboard.UnlistedSwitchboardRepository
import com.getkeepsafe.unlisted.data.sync.repository.UnlistedSyncRepository
import com.getkeepsafe.unlisted.data.user.repository.UnlistedUserRepository
import com.getkeepsafe.unlisted.data.voicemails.UnlistedVoicemailsRepository
import com.getkeepsafe.unlisted.domain.calls.provider.CallsProvider
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.downloader.DownloadRepository
import com.getkeepsafe.unlisted.domain.downloader.FilesProvider
import com.getkeepsafe.unlisted.domain.email.EmailProvider
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.lines.repository.LinesRepository
import com.getkeepsafe.unlisted.domain.messages.provider.MessagesProvider
import com.getkeepsafe.unlisted.domain.prefs.repository.UserPrefsRepository
import com.getkeepsafe.unlisted.domain.switchboard.SwitchboardProvider
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.domain.user.repository.UserRepository
import com.getkeepsafe.unlisted.domain.util.Environment
import com.getkeepsafe.unlisted.domain.util.clipboard.provider.ClipboardProvider
import com.getkeepsafe.unlisted.domain.voicemails.VoicemailsProvider
import com.getkeepsafe.unlisted.permissions.AndroidPermissions
import com.getkeepsafe.unlisted.util.AndroidEnvironment

import com.getkeepsafe.unlisted.util.AuthenticatedRequestInterceptor
import com.getkeepsafe.unlisted.util.initDateTimeFormatting
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

/**
 * Builds the app's object graph once, at start, and holds it for the screens and services.
 */
class App : Application() {
    lateinit var themeSettings: ThemeSettings
    lateinit var permissions: AndroidPermissions
    lateinit var analytics: Analytics
    lateinit var database: UnlistedDatabase
    lateinit var retrofit: Retrofit
    lateinit var userRepository: UserRepository
    lateinit var userProvider: UserProvider
    lateinit var userPrefsRepository: UserPrefsRepository
    lateinit var linesRepository: LinesRepository
    lateinit var linesProvider: LinesProvider
    lateinit var syncRepository: SyncRepository
    lateinit var switchboardProvider: SwitchboardProvider
    lateinit var emailProvider: EmailProvider
    lateinit var contactsProvider: ContactsProvider
    lateinit var messagesProvider: MessagesProvider
    lateinit var callsProvider: CallsProvider
    lateinit var voicemailsProvider: VoicemailsProvider
    lateinit var environment: Environment
    lateinit var downloadRepository: DownloadRepository
    lateinit var filesProvider: FilesProvider
    lateinit var bitmapCache: BitmapCache
    lateinit var mediaPlayer: MediaPlayer
    lateinit var clipboardProvider: ClipboardProvider
    lateinit var paymentsProvider: PaymentsProvider

    override fun onCreate() {
        super.onCreate()
        // Planted first, so every Timber call made later in onCreate, such as the Amplitude
        // failure log, has a tree to log to.
        Timber.plant(Timber.DebugTree())
        // Configures the Prefs library for the whole app: private mode, named after the package,
        // using the default shared preferences.
        Prefs.Builder().setContext(this).setMode(MODE_PRIVATE).setPrefsName(packageName)
            .setUseDefaultSharedPreference(true).build()
        initDateTimeFormatting(this)

        themeSettings = ThemeSettings(this)
        permissions = AndroidPermissions(this)
        // The code holds no Amplitude token: the client gets an empty one.
        val amplitude = AmplitudeCollector.create(this, Amplitude.getInstance(), "") {
            // On a failed start, the callback only logs the error; the collector is still passed
            // to Analytics below.
            Timber.e(it, "Amplitude failed to initialise")
        }
        // Analytics takes a set of collectors; this set holds just the Amplitude one.
        analytics = Analytics(setOf(amplitude))
        // Registered after analytics is built, so the session tracker sees the lifecycle of every
        // activity started from now on.
        registerActivityLifecycleCallbacks(AnalyticsSession(analytics))

        // The single database instance, passed to each repository below that stores data locally.
        database = UnlistedDatabase.getInstance(this)
        // The interceptor gets a lambda rather than the repository, because userRepository is only
        // assigned further down. The lambda reads the field when a request runs, which is after
        // onCreate has set it.
        retrofit = Retrofit.Builder()
            .baseUrl(serverUrl())
            .client(OkHttpClient.Builder().addInterceptor(AuthenticatedRequestInterceptor { userRepository }).build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Built before syncRepository, which takes it.
        bitmapCache = BitmapCache(this)
        userPrefsRepository = SharedPrefsRepository(this)
        // The user repository combines the backend API, the local database, Firestore and Firebase
        // Auth.
        userRepository = UnlistedUserRepository(retrofit, database, FirebaseFirestore.getInstance(), FirebaseAuth.getInstance(), this)
        syncRepository = UnlistedSyncRepository(this, retrofit, database, analytics, bitmapCache)
        // Needs the user, prefs and sync repositories, so it must stay after all three.
        userProvider = UserProvider(userRepository, userPrefsRepository, syncRepository)
        // The switchboard repository is given the installed app's versionCode, read from the
        // package manager.
        switchboardProvider = SwitchboardProvider(UnlistedSwitchboardRepository(this, database,
            packageManager.getPackageInfo(packageName, 0).versionCode))
        emailProvider = EmailProvider(UnlistedEmailRepository(retrofit))
        contactsProvider = ContactsProvider(PhoneContactsRepository(this), PredefinedContactsRepository(this))

        // Kept as locals so that linesProvider, which reads their unread counts, uses the same
        // instances as messagesProvider and voicemailsProvider.
        val messagesRepository = UnlistedMessagesRepository(database, analytics)
        val voicemailsRepository = UnlistedVoicemailsRepository(retrofit, database)
        linesRepository = UnlistedLinesRepository(retrofit, database)
        // Must be built before messagesProvider, which takes it.
        linesProvider = LinesProvider(linesRepository, userRepository, messagesRepository, voicemailsRepository, userPrefsRepository)
        messagesProvider = MessagesProvider(userProvider, linesProvider, messagesRepository, syncRepository, contactsProvider, permissions)
        // The calls repository is not kept in a field; it is reached only through callsProvider.
        callsProvider = CallsProvider(UnlistedCallsRepository(retrofit, database), contactsProvider, UnlistedCallService(this), syncRepository)
        voicemailsProvider = VoicemailsProvider(voicemailsRepository, contactsProvider, syncRepository)

        environment = AndroidEnvironment(this)
        downloadRepository = UnlistedDownloadRepository(this, retrofit)
        filesProvider = FilesProvider(environment, downloadRepository, permissions)
        // A single MediaPlayer held for the whole app.
        mediaPlayer = MediaPlayer()
        clipboardProvider = ClipboardProvider(AndroidClipboardRepository(this))
        // The billing key is the store's; the billing stand-in needs none.
        paymentsProvider = UnlistedPaymentsProvider(this, retrofit, false, "", analytics, linesRepository, userRepository)
    }

    /**
     * serverUrl can be called without an App instance. The property is read on each call, so a
     * value set later applies to clients built after it is set.
     */
    companion object {
        /**
         * The backend's base URL: the `unlisted.server` setting, else the server stand-in on this
         * machine.
         */
        fun serverUrl(): String = System.getProperty("unlisted.server") ?: "http://127.0.0.1:8080/"
    }
}
