/*
 * Function object returning the activity's default ViewModelProvider factory, read on each
 * invocation rather than at construction.
 */
package com.galralor.theplug.activity

import androidx.activity.ComponentActivity

class MainActivityViewModelFactory1(private val activity: ComponentActivity) :
    () -> androidx.lifecycle.ViewModelProvider.Factory {

    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
