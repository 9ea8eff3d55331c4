package com.torbedor.incentive.redpackage

/** The welfare activities the app asks the server for by id. */
object TaskKey {
    /** The welfare tab's guide (bubble and guide texts). */
    const val KEY_GUIDE = "welfare_guide"
}
