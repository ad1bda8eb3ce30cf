/*
 * One message attachment; png or jpg, in any case, counts as media.
 */
package com.welroria.stopcar

data class RideMessageAttachment (
    val fileId: String,
    val fileName: String,
    val ext: String,
) {

    fun isMedia(): Boolean {
        return ext.lowercase() == "png" || ext.lowercase() == "jpg"
    }

}
