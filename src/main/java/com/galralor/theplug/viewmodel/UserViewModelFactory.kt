/*
 * create returns a UserViewModel whenever modelClass is UserViewModel or one of its supertypes, as
 * isAssignableFrom checks, and throws IllegalArgumentException for any other class. The repository
 * comes from AppController, not from the factory's context.
 */
package com.galralor.theplug.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galralor.theplug.app.AppController

/**
 * Builds UserViewModel over the app's one UserRepository, which AppController holds.
 */
class UserViewModelFactory(private val context: Context) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(UserViewModel::class.java)) {
            return UserViewModel(AppController.userRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
