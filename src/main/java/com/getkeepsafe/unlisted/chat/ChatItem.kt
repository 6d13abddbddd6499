/*
 * Base type for every chat list entry, carrying its sent time.
 */
package com.getkeepsafe.unlisted.chat

import java.util.Date

abstract class ChatItem(open val sentTime: Date)
