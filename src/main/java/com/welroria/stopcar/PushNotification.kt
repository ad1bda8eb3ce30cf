/*
 * Carries one push payload: user and system RideMessage lists plus a type code, one of the six
 * constants below, which PushNotifUtil.showPush branches on.
 */
package com.welroria.stopcar

data class PushNotification (
        val userMessages: List<RideMessage>,
        val systemMessages: List<RideMessage>,
        val type: Int
) {
        companion object {
            const val TYPE_RIDE_MESSAGE_NEW = 0;
            const val TYPE_RIDE_MESSAGE_MARKED_AS_READ = 1;
            const val TYPE_USER_MESSAGE_NEW = 2;
            const val TYPE_USER_MESSAGE_EDITED = 3;
            const val TYPE_USER_MESSAGE_DELETED = 4;
            const val TYPE_USER_MESSAGE_MARKED_AS_READ = 5;
        }
}
