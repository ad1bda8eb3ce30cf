/*
 * Supplies the app's user-facing strings for five locales as in-memory maps, keyed first by locale
 * code and then by string key. Each locale map is built by its own private function, and all five
 * are gathered into `keys` when the object is first accessed, so later lookups are plain map
 * reads. All five maps carry the same twenty keys, so a key found in one locale is found in every
 * other. Strings carry @-placeholders and leading spaces that callers fill in or prepend to,
 * rather than being formatted here.
 */
package com.welroria.stopcar

object AppTranslations {
    /**
     * Must stay one of the codes in `keys`; "ru" is present, so a lookup through it finds a full
     * map.
     */
    const val fallback_locale = "ru";
    /**
     * Built eagerly at object initialization by calling each getter once; these are read-only
     * maps, so indexing with an unknown locale or key yields null rather than throwing.
     */
    val keys = mapOf<String,Map<String,String>>(
        "ru" to getRuTranslations(),
        "uk" to getUkTranslations(),
        "en" to getEnTranslations(),
        "pt" to getPtTranslations(),
        "es" to getEsTranslations(),
    )

    /**
     * Russian strings. Counted nouns come in three forms with _one, _few and _many suffixes, each
     * starting with a space so a number can be prepended: "5" + msg_attach_photo_many gives "5
     * фотографий"; choosing the suffix for a count is left to the caller.
     */
    private fun getRuTranslations(): Map<String, String> {
        // msg_x_and_y expects @x and @y to be replaced by two names, and notif_you_have expects
        // @str, for instance a counted phrase such as "2" + new_message_few.
        return mapOf(
            "app_name" to "StopStopCar",
            "msg_attach_photo_one" to " фотография",
            "msg_attach_photo_few" to " фотографии",
            "msg_attach_photo_many" to " фотографий",
            "msg_attach_document_one" to " документ",
            "msg_attach_document_few" to " документа",
            "msg_attach_document_many" to " документов",
            "msg_empty" to "Пустое сообщение",
            "msg_x_and_y" to "@x и @y",
            "notif_channel_rides" to "Поездки",
            "notif_channel_messages" to "Сообщения",
            "notif_you" to "Вы",
            "notif_you_have" to "У вас @str",
            "new_message_one" to " новое сообщение",
            "new_message_few" to " новых сообщения",
            "new_message_many" to " новых сообщений",
            "alert_notif_permission_required" to "Для выполнения данного действия требуется разрешение на показ уведомлений.",
            "alert_storage_permission_required" to "Для выполнения данного действия требуется разрешение на доступ к файлам.",
            "alert_permission_settings" to "Настройки",
            "alert_permission_cancel" to "Отмена",
        )
    }

    private fun getUkTranslations(): Map<String, String> {
        return mapOf(
            "app_name" to "StopStopCar",
            "msg_attach_photo_one" to " фотографія",
            "msg_attach_photo_few" to " фотографії",
            "msg_attach_photo_many" to " фотографій",
            "msg_attach_document_one" to " документ",
            "msg_attach_document_few" to " документа",
            "msg_attach_document_many" to " документів",
            "msg_empty" to "Пусте повідомлення",
            "msg_x_and_y" to "@x та @y",
            "notif_channel_rides" to "Поїздки",
            "notif_channel_messages" to "Повідомлення",
            "notif_you" to "Ви",
            "notif_you_have" to "У вас @str",
            "new_message_one" to " нове повідомлення",
            "new_message_few" to " нових повідомлення",
            "new_message_many" to " нових повідомлень",
            "alert_notif_permission_required" to "Для виконання цієї дії потрібен дозвіл на показ повідомлень.",
            "alert_storage_permission_required" to "Для виконання цієї дії потрібен дозвіл на доступ до файлів.",
            "alert_permission_settings" to "Налаштування",
            "alert_permission_cancel" to "Відміна",
        )
    }

    /**
     * English strings; English has only singular and plural, so the _few and _many entries hold
     * the same text.
     */
    private fun getEnTranslations(): Map<String, String> {
        return mapOf(
            "app_name" to "StopStopCar",
            "msg_attach_photo_one" to " photo",
            "msg_attach_photo_few" to " photos",
            "msg_attach_photo_many" to " photos",
            "msg_attach_document_one" to " document",
            "msg_attach_document_few" to " documents",
            "msg_attach_document_many" to " documents",
            "msg_empty" to "Empty message",
            "msg_x_and_y" to "@x and @y",
            "notif_channel_rides" to "Rides",
            "notif_channel_messages" to "Messages",
            "notif_you" to "You",
            "notif_you_have" to "You have @str",
            "new_message_one" to " new message",
            "new_message_few" to " new messages",
            "new_message_many" to " new messages",
            "alert_notif_permission_required" to "We need your permission to show notifications in order to perform this action.",
            "alert_storage_permission_required" to "We need your permission to access files in order to perform this action.",
            "alert_permission_settings" to "Settings",
            "alert_permission_cancel" to "Cancel",
        )
    }

    /**
     * Portuguese strings; as in English, _few and _many share one text, so any plural choice made
     * by the caller reads correctly.
     */
    private fun getPtTranslations(): Map<String, String> {
        return mapOf(
            "app_name" to "StopStopCar",
            "msg_attach_photo_one" to " foto",
            "msg_attach_photo_few" to " fotos",
            "msg_attach_photo_many" to " fotos",
            "msg_attach_document_one" to " documento",
            "msg_attach_document_few" to " documentos",
            "msg_attach_document_many" to " documentos",
            "msg_empty" to "Mensagem vazia",
            "msg_x_and_y" to "@x e @y",
            "notif_channel_rides" to "Corridas",
            "notif_channel_messages" to "Mensagens",
            "notif_you" to "Você",
            "notif_you_have" to "Você tem @str",
            "new_message_one" to " nova mensagem",
            "new_message_few" to " novas mensagens",
            "new_message_many" to " novas mensagens",
            "alert_notif_permission_required" to "Precisamos da sua permissão para mostrar notificações para realizar esta ação.",
            "alert_storage_permission_required" to "Precisamos da sua permissão para acessar arquivos para realizar esta ação.",
            "alert_permission_settings" to "Configurações",
            "alert_permission_cancel" to "Cancelar",
        )
    }

    /**
     * Spanish strings, shaped like the Portuguese ones: identical _few and _many values and the
     * same placeholders.
     */
    private fun getEsTranslations(): Map<String, String> {
        return mapOf(
            "app_name" to "StopStopCar",
            "msg_attach_photo_one" to " foto",
            "msg_attach_photo_few" to " fotos",
            "msg_attach_photo_many" to " fotos",
            "msg_attach_document_one" to " documento",
            "msg_attach_document_few" to " documentos",
            "msg_attach_document_many" to " documentos",
            "msg_empty" to "Mensaje vacío",
            "msg_x_and_y" to "@x y @y",
            "notif_channel_rides" to "Viajes",
            "notif_channel_messages" to "Mensajes",
            "notif_you" to "Ti",
            "notif_you_have" to "Tienes @str",
            "new_message_one" to " nuevo mensaje",
            "new_message_few" to " nuevos mensajes",
            "new_message_many" to " nuevos mensajes",
            "alert_notif_permission_required" to "Necesitamos tu permiso para mostrar notificaciones para realizar esta acción.",
            "alert_storage_permission_required" to "Necesitamos tu permiso para acceder a los archivos para realizar esta acción.",
            "alert_permission_settings" to "Configuraciones",
            "alert_permission_cancel" to "Cancelar",
        )
    }
}
