/*
 * Compile-time constants used across the app: ad unit IDs, server HTTP and WebSocket endpoints, a
 * certificate override flag, a secret and a night mode value.
 */
package com.welroria.stopcar

class AppConst {
    companion object {
        const val AD_UNIT_BANNER = "ca-app-pub-0000000000000000/0000000001"
        const val AD_UNIT_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000002"
        const val AD_UNIT_DISABLE_FOR_DAY = "ca-app-pub-0000000000000000/0000000003"
        const val AD_UNIT_NATIVE = "ca-app-pub-0000000000000000/0000000004"
        const val AD_UNIT_LAUNCH = "ca-app-pub-0000000000000000/0000000005"

        /**
         * The trailing slash lets callers append an endpoint name directly, as FCMTokenUtil builds
         * "fcmdetails?token=...".
         */
        const val SERVER_API_URL = "https://server.example/api/"
        const val SERVER_WS_URL = "wss://server.example/ws/websocket"
        const val SERVER_CERTIFICATE_OVERRIDE = false

        const val CS_SECRET = "CS_SECRET_PLACEHOLDER"

        // AppCompatDelegate night mode value
        const val ADAPTIVE_UI_MODE = 1
    }
}
