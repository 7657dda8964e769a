/*
 * Passes user detail requests to the repository and exposes each result as LiveData. The callback
 * result goes through postValue, so the repository may call back from any thread.
 */
package com.galralor.theplug.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galralor.theplug.app.RemoteDataSource
import com.galralor.theplug.repository.UserRepository

class UserViewModel(private val repository: UserRepository) : ViewModel() {

    private val _userState = MutableLiveData<RemoteDataSource.UserResult>()
    val userState: LiveData<RemoteDataSource.UserResult> = _userState

    fun getUserDetails(key: String, email: String, password: String?, newPassword: String?) {
        // Trigger the repository
        repository.fetchUserDetails(key, email, password, newPassword) { result ->
            _userState.postValue(result)
        }
    }
}
