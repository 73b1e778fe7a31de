package com.lanmelia.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds the route's view model with the given lambda. */
internal class Factory(private val creator: () -> ViewModel) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = creator() as T
}
