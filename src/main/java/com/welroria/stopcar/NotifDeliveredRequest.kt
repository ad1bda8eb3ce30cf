/*
 * Pairs an access token with the ids of delivered notifications.
 */
package com.welroria.stopcar

data class NotifDeliveredRequest (
        val accessToken: String,
        val notifIds: List<Int>,
)
