/*
 * Each method passes its tag and message to the android.util.Log call of the same level, but only
 * while Constant.THE_PLUG_LOG_ENABLED is true. Callers still build the message string before the
 * call, even when nothing is written.
 */
package com.galralor.theplug.utility

import android.util.Log
import com.galralor.theplug.app.Constant

/**
 * The app's one way to log, over android.util.Log. Nothing is written while
 * Constant.THE_PLUG_LOG_ENABLED is false.
 */
object ThePlugLog {

    fun v(tag: String, msg: String) {
        if (Constant.THE_PLUG_LOG_ENABLED) Log.v(tag, msg)
    }

    fun d(tag: String, msg: String) {
        if (Constant.THE_PLUG_LOG_ENABLED) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (Constant.THE_PLUG_LOG_ENABLED) Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        if (Constant.THE_PLUG_LOG_ENABLED) Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        if (Constant.THE_PLUG_LOG_ENABLED) Log.e(tag, msg)
    }

    fun wtf(tag: String, msg: String) {
        if (Constant.THE_PLUG_LOG_ENABLED) Log.wtf(tag, msg)
    }
}
