package com.getkeepsafe.unlisted.data.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.getkeepsafe.unlisted.data.calls.CallsDao
import com.getkeepsafe.unlisted.data.lines.api.LinesDao
import com.getkeepsafe.unlisted.data.messages.db.MessageDao
import com.getkeepsafe.unlisted.data.user.db.UserDao
import com.getkeepsafe.unlisted.data.voicemails.VoicemailDao

/**
 * Callers must share the instance from getInstance rather than build their own.
 */
abstract class UnlistedDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun messageDao(): MessageDao
    abstract fun callsDao(): CallsDao
    abstract fun voicemailsDao(): VoicemailDao
    abstract fun linesDao(): LinesDao

    companion object {
        /**
         * Written only inside the synchronized block, so concurrent first calls build one
         * database.
         */
        private var INSTANCE: UnlistedDatabase? = null

        fun getInstance(context: Context): UnlistedDatabase = synchronized(UnlistedDatabase::class) {
            // The application context is used so the singleton does not hold an Activity; any
            // schema change wipes the stored data.
            INSTANCE ?: Room
                    .databaseBuilder(context.applicationContext, UnlistedDatabase::class.java, "unlisted.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
        }
    }
}
