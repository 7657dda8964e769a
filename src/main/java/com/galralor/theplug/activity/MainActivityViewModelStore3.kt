/*
 * Function object handing out the activity's ViewModelStore, read afresh on every invocation.
 */
package com.galralor.theplug.activity

import androidx.activity.ComponentActivity

class MainActivityViewModelStore3(private val activity: ComponentActivity) :
    () -> androidx.lifecycle.ViewModelStore {

    override fun invoke(): androidx.lifecycle.ViewModelStore {
        return activity.viewModelStore
    }
}
