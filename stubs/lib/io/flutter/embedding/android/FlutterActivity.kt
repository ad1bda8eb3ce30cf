// Stand-in for the Flutter engine's FlutterActivity (a host program that no registry here serves):
// onCreate builds the engine and hands it to configureFlutterEngine, as the real one does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No Dart code runs; a new engine is always built.
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
