package com.torbedor.modulep.base

import android.app.Application

/**
 * Base class of a module's application object (e.g. the "mine" module's APP). Whoever loads the
 * module creates it and calls onCreate(); subclasses override onCreate() to set the module up.
 */
open class PluginBaseApp : Application()
