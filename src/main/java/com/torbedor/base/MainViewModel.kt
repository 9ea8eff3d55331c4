package com.torbedor.base

import android.view.MotionEvent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** State shared by an activity and its pages. */
class MainViewModel : ViewModel() {
    /** Horizontal slides on the bottom tab bar, handed on to the playing page. */
    val bottomSlide = MutableLiveData<MotionEvent>()

    companion object {
        /** The one instance in [a]'s ViewModelStore. */
        fun getViewModel(a: EvaActivity): MainViewModel = ViewModelProvider(a)[MainViewModel::class.java]
    }
}
