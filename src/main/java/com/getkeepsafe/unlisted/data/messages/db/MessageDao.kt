/*
 * Room data access for two tables: MessageEntity holds synced messages and MessageToSendEntity
 * queues outgoing ones. Besides plain reads and inserts, the DAO keeps two local flags on
 * MessageEntity. markRead is set by markRead, cleared by setRead and listed by getToMarkRead.
 * toDelete is set by either markToDelete and listed by getToDelete. Outgoing rows are read back
 * per conversation or all at once, have their status updated, and are removed singly or as a whole
 * table.
 */
package com.getkeepsafe.unlisted.data.messages.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {

    /**
     * REPLACE overwrites any row with the same id. That includes its toDelete and markRead flags,
     * which asEntity always sets to false.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(message: MessageEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messages: List<MessageEntity>): List<Long>

    /**
     * A null id lets Room autogenerate the key. An entity with an existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messageToSend: MessageToSendEntity)

    /**
     * Room matches the row to delete by primary key, so the entity must carry the id Room
     * assigned.
     */
    @Delete
    fun delete(messageToSend: MessageToSendEntity)

    @Query("SELECT * from MessageToSendEntity")
    fun getMessagesToSend(): List<MessageToSendEntity>

    @Query("SELECT * from MessageToSendEntity WHERE lineId = :lineId AND phoneNumber = :phoneNumber")
    fun getMessagesToSendForConversation(lineId: Int, phoneNumber: String): List<MessageToSendEntity>

    @Query("SELECT * FROM MessageEntity")
    fun getAll(): List<MessageEntity>

    @Query("UPDATE MessageEntity SET markRead = 1 WHERE id = :id")
    fun markRead(id: Long)

    @Query("SELECT * FROM MessageEntity where markRead = 1" )
    fun getToMarkRead(): List<MessageEntity>

    @Query("SELECT * FROM MessageEntity where toDelete = 1")
    fun getToDelete(): List<MessageEntity>

    /**
     * Despite its name, this only clears markRead. The read column is left as it was.
     */
    @Query("UPDATE MessageEntity SET markRead = 0 WHERE id = :id")
    fun setRead(id: Long)

    @Query("UPDATE MessageEntity SET toDelete = 1 WHERE id = :id")
    fun markToDelete(id: Long)

    /**
     * Flags every message in one conversation, meaning one line and one other phone number.
     */
    @Query("UPDATE MessageEntity SET toDelete = 1 WHERE lineId = :lineId AND otherPhoneNumber = :phoneNumber")
    fun markToDelete(lineId: Int, phoneNumber: String)

    @Query("SELECT * FROM MessageEntity WHERE lineId = :lineId")
    fun getForLine(lineId: Int): List<MessageEntity>

    @Query("SELECT * FROM MessageEntity WHERE lineId = :lineId AND otherPhoneNumber = :phoneNumber")
    fun getForConversation(lineId: Int, phoneNumber: String): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM MessageEntity WHERE read = 0 OR markRead = 1")
    fun getUnreadMessageCount(): Int

    @Query("SELECT * FROM MessageEntity WHERE (read = 0 OR markRead = 1) AND lineId = :lineId")
    fun getUnread(lineId: Int): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM MessageEntity WHERE (read = 0 OR markRead = 1) AND lineId = :lineId")
    fun getUnreadMessagesCount(lineId: Int): Int

    /**
     * Removes the row at once, unlike markToDelete, which only sets a flag.
     */
    @Query("DELETE FROM MessageEntity WHERE id = :id")
    fun deleteMessage(id: Long)

    /**
     * Empties only the outgoing queue. MessageEntity rows are untouched.
     */
    @Query("DELETE FROM MessageToSendEntity")
    fun deleteAll()

    /**
     * status holds the integer form that SendStatus.fromInt decodes in the mapping functions.
     */
    @Query("UPDATE MessageToSendEntity SET status = :status WHERE id = :messageId")
    fun updateSendStatus(messageId: Long, status: Int)
}
