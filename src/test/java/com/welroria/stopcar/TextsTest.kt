/*
 * Pins the app's text helpers with worked cases. localized falls back from an unknown language to
 * Russian and from an unknown key to the key itself, formatNumberLocale picks one of three word
 * forms, and textOrAttachmentCount turns photo and document attachments into counted phrases.
 */
package com.welroria.stopcar

import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class TextsTest {
    @Test
    fun localizedFallsBackToRuThenToTheKeyAndFillsPlaceholders() {
        assertEquals("Settings", Utils.localized("alert_permission_settings", "en", emptyMap()))
        assertEquals("Настройки", Utils.localized("alert_permission_settings", "de", emptyMap()))
        assertEquals("no_such_key", Utils.localized("no_such_key", "en", emptyMap()))
        assertEquals("1 и 2", Utils.localized("msg_x_and_y", "ru", mapOf("x" to "1", "y" to "2")))
        // Replacing @x first would turn "@xy" into "Ay"; the expected "B-A" needs the longer name
        // to win.
        assertEquals("B-A", Utils.localized("@xy-@x", "ru", mapOf("x" to "A", "xy" to "B")))
    }

    @Test
    fun formatNumberLocaleTakesTheSlavicForms() {
        // 11 to 14, 111 and 112 take the third form even though they end in 1, 2 or 4, and -1
        // takes the third form too.
        val numbers = listOf(1, 2, 4, 5, 0, 11, 14, 21, 22, 25, 111, 112, 121, -1)
        assertEquals(listOf("1a", "2b", "4b", "5c", "0c", "11c", "14c", "21a", "22b", "25c", "111c", "112c", "121a", "-1c"),
            numbers.map { Utils.formatNumberLocale(it, "a", "b", "c") })
    }

    @Test
    fun textOrAttachmentCountCountsPhotosAndDocuments() {
        fun message(text: String, vararg ext: String) = RideMessage(1, ZonedDateTime.now(), 1, 2, "", text, 0, true,
            ext.map { RideMessageAttachment("id", "name", it) }, "Anna")
        assertEquals("hi", message("hi", "png").textOrAttachmentCount("ru"))
        assertEquals("2 фотографии и 1 документ", message("", "PNG", "jpg", "pdf").textOrAttachmentCount("ru"))
        assertEquals("5 fotos", message("", "png", "png", "png", "png", "png").textOrAttachmentCount("es"))
        assertEquals("1 document", message("", "pdf").textOrAttachmentCount("en"))
        assertEquals("Пустое сообщение", message("").textOrAttachmentCount("ru"))
    }
}
