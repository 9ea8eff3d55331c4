package com.torbedor.shortplay

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** `val vm by FragmentViewModelProperty(VM::class.java)`: the fragment's own view model of class [viewModelClass]. */
class FragmentViewModelProperty<T : ViewModel>(private val viewModelClass: Class<T>) : ReadOnlyProperty<Fragment, T> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T = ViewModelProvider(thisRef)[viewModelClass]
}
