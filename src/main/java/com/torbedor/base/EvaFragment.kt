package com.torbedor.base

import androidx.fragment.app.Fragment

/** The app's fragments; [FragmentBase] is one. */
abstract class EvaFragment : Fragment()
