// Stand-in for the Flutter engine's platform views (io.flutter.plugin.platform): factories are
// registered by type name, and the Dart side creates views through the controller.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

/**
 * createArgsCodec is never used; args reach create as given, where Flutter decodes them with it.
 */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()

    /** The Dart side creates a view of a registered type; its creation arguments come decoded. */
    fun createView(viewType: String, viewId: Int, args: Any?): PlatformView =
        registry.factories.getValue(viewType).create(context, viewId, args)
}
