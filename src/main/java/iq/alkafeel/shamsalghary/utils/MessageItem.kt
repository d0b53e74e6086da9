/*
 * Holds one message; isRead and isNewSender are the only mutable fields, and isNewSender is false
 * when the caller omits it.
 */
package iq.alkafeel.shamsalghary.utils

import java.util.ArrayList

class MessageItem (
        val senderId: String,
        val messageId: String,
        val messageType: Int,
        val isMyMessage: Boolean,
        var isRead: Boolean,
        val messageContent: String,
        val messagePath: ArrayList<String>?,
        val created: String,
        var isNewSender: Boolean = false
)
