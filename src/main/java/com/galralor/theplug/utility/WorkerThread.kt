/*
 * Posts tasks to this thread's looper. Call start, then prepareHandler, before postTask.
 */
package com.galralor.theplug.utility

import android.os.Handler
import android.os.HandlerThread

class WorkerThread(name: String) : HandlerThread(name) {

    private var mWorkerHandler: Handler? = null

    fun postTask(task: Runnable) {
        mWorkerHandler!!.post(task)
    }

    fun prepareHandler() {
        mWorkerHandler = Handler(looper)
    }
}
