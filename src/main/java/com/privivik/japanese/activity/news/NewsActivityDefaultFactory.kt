/*
 * Supplies the given ComponentActivity's default ViewModel factory, read only at the time invoke
 * is called.
 */
package com.privivik.japanese.activity.news

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class NewsActivityDefaultFactory(private val viewModels: ComponentActivity) : Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory = viewModels.defaultViewModelProviderFactory
}
