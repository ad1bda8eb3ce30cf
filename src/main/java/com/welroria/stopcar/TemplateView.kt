/*
 * Builds its three child views in code and stacks them vertically in the order headline, body,
 * call to action. setNativeAd copies the ad's three texts into them, and setStyles applies the
 * style's background only when one is set.
 */
package com.welroria.stopcar

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Shows a native ad's headline, body and call to action in its own child views.
 */
class TemplateView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val headlineView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)

    init {
        orientation = VERTICAL
        addView(headlineView)
        addView(bodyView)
        addView(callToActionView)
    }

    fun setStyles(styles: NativeTemplateStyle) {
        // A null colour keeps the current background.
        styles.mainBackgroundColor?.let { background = it }
    }

    fun setNativeAd(nativeAd: NativeAd) {
        headlineView.text = nativeAd.headline
        bodyView.text = nativeAd.body
        callToActionView.text = nativeAd.callToAction
    }
}
