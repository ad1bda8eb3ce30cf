/*
 * Holds one chat message between two user ids, with its sent time, delivery status and
 * attachments, and builds a one-line preview of it. When the text is empty, the preview counts
 * attachments using RideMessageAttachment.isMedia and phrases the counts through
 * Utils.formatNumberLocale and Utils.localized.
 */
package com.welroria.stopcar

import java.time.ZonedDateTime

data class RideMessage (
    val id: Int,
    val zSentDate: ZonedDateTime,
    val fromId: Int,
    val toId: Int,
    val title: String,
    val text: String,
    val status: Int,
    val visiblePush: Boolean,
    val attachments: List<RideMessageAttachment>,
    val fromName: String,
) {

    fun textOrAttachmentCount(locale: String): String {
        if (text.isNotEmpty()) {
            return text
        }
        var photos: Int = 0
        var documents: Int = 0
        // Any attachment whose extension is not png or jpg counts as a document.
        for (attachment in attachments) {
            if (attachment.isMedia()) {
                photos++
            } else {
                documents++
            }
        }
        var photoText = Utils.formatNumberLocale(
            photos,
            Utils.localized("msg_attach_photo_one", locale, emptyMap()),
            Utils.localized("msg_attach_photo_few", locale, emptyMap()),
            Utils.localized("msg_attach_photo_many", locale, emptyMap()),
        )
        var documentText = Utils.formatNumberLocale(
            documents,
            Utils.localized("msg_attach_document_one", locale, emptyMap()),
            Utils.localized("msg_attach_document_few", locale, emptyMap()),
            Utils.localized("msg_attach_document_many", locale, emptyMap()),
        )
        // For example, 2 photos and 1 document fill @x and @y of msg_x_and_y with the two
        // plural-formatted phrases.
        if (photos > 0 && documents > 0) {
            return Utils.localized("msg_x_and_y", locale, mapOf("x" to photoText, "y" to documentText))
        } else if (photos > 0) {
            return photoText
        } else if (documents > 0) {
            return documentText
        }
        // Reached only when the text is empty and there are no attachments.
        return Utils.localized("msg_empty", locale, emptyMap())
    }

    companion object {
        const val message_status_sent = 0
        const val message_status_delivered = 1
        const val message_status_read = 2

        const val system_message_user_id = -1000
        const val admin_message_user_id = -2000
    }
}
