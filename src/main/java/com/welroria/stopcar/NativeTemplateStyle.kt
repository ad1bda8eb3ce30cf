/*
 * Holds the optional background drawable that TemplateView.setStyles applies; the Builder collects
 * it and build passes it to the private constructor, and null leaves the view's own background.
 */
package com.welroria.stopcar

import android.graphics.drawable.ColorDrawable

/**
 * Look of a TemplateView, built with Builder.
 */
class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {

    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(mainBackgroundColor: ColorDrawable): Builder {
            this.mainBackgroundColor = mainBackgroundColor
            return this
        }

        fun build(): NativeTemplateStyle {
            return NativeTemplateStyle(mainBackgroundColor)
        }
    }
}
