package com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Base of the incentive module's view models.
 */
open class BaseViewModel : ViewModel()
