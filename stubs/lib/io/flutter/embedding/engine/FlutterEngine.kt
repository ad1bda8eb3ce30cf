// Stand-in for the Flutter engine: the Dart executor that carries channel messages, and the
// platform views controller.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Starts no Dart VM and registers no plugins.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
}
