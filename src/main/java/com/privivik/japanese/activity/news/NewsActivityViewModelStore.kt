/*
 * Returns the given ComponentActivity's ViewModelStore on each invoke, so the store is looked up
 * late.
 */
package com.privivik.japanese.activity.news

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class NewsActivityViewModelStore(private val viewModels: ComponentActivity) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore = viewModels.viewModelStore
}
