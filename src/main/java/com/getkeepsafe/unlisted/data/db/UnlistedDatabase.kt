/*
 * Defines the app's one Room database over nine entity tables and hands out its DAOs. Callers
 * reach every table through the single instance that getInstance builds. The user and lines DAOs
 * are created lazily on that instance, while the message, calls and voicemail DAOs come from Room
 * through the abstract methods.
 */
package com.getkeepsafe.unlisted.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.getkeepsafe.unlisted.data.calls.CallEntity
import com.getkeepsafe.unlisted.data.calls.CallsDao
import com.getkeepsafe.unlisted.data.lines.api.LinesDao
import com.getkeepsafe.unlisted.data.lines.api.LinesDao_Impl
import com.getkeepsafe.unlisted.data.lines.db.ForwardingNumberEntity
import com.getkeepsafe.unlisted.data.messages.db.MessageDao
import com.getkeepsafe.unlisted.data.messages.db.MessageEntity
import com.getkeepsafe.unlisted.data.messages.db.MessageToSendEntity
import com.getkeepsafe.unlisted.data.user.db.LineEntity
import com.getkeepsafe.unlisted.data.user.db.PlanEntity
import com.getkeepsafe.unlisted.data.user.db.PreferenceEntity
import com.getkeepsafe.unlisted.data.user.db.UserDao
import com.getkeepsafe.unlisted.data.user.db.UserDao_Impl
import com.getkeepsafe.unlisted.data.user.db.UserEntity
import com.getkeepsafe.unlisted.data.voicemails.VoicemailDao
import com.getkeepsafe.unlisted.data.voicemails.VoicemailEntity

/**
 * Callers must share the instance from getInstance rather than build their own. The user and
 * lines DAOs are the checked-in implementations; Room generates the others.
 */
@Database(
    entities = [UserEntity::class, LineEntity::class, PlanEntity::class, PreferenceEntity::class,
        ForwardingNumberEntity::class, MessageEntity::class, MessageToSendEntity::class,
        CallEntity::class, VoicemailEntity::class],
    version = 1,
    exportSchema = false
)
abstract class UnlistedDatabase : RoomDatabase() {
    /**
     * Each lazy DAO is built on the first call to its accessor and reused after that, so each
     * database instance holds one user DAO and one lines DAO, both bound to itself.
     */
    private val userDao by lazy { UserDao_Impl(this) }
    private val linesDao by lazy { LinesDao_Impl(this) }

    fun userDao(): UserDao = userDao
    abstract fun messageDao(): MessageDao
    abstract fun callsDao(): CallsDao
    abstract fun voicemailsDao(): VoicemailDao
    fun linesDao(): LinesDao = linesDao

    companion object {
        private var INSTANCE: UnlistedDatabase? = null

        /**
         * Locking on the class makes the null check and the build one step, so concurrent first
         * calls still produce one database. The application context is used so the cached instance
         * keeps no activity alive.
         */
        fun getInstance(context: Context): UnlistedDatabase = synchronized(UnlistedDatabase::class) {
            // With fallbackToDestructiveMigration, a stored schema version that differs from the
            // declared one and has no migration makes Room drop and recreate the tables, so stored
            // rows are lost.
            INSTANCE ?: Room
                    .databaseBuilder(context.applicationContext, UnlistedDatabase::class.java, "unlisted.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
        }
    }
}
