/*
 * Builds a MyNativeAdView for each platform view Flutter asks for, passing on the view id and the
 * creation arguments, which the standard message codec decodes into a map.
 */
package com.welroria.stopcar

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MyNativeAdViewFactory

    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String?, Any?>?
        return MyNativeAdView(context, viewId, creationParams)
    }
}
