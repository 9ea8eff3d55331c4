/*
 * Contract for fragments that can enter edit mode, optionally at a position.
 */
package com.torbedor.shortplay.mine.api

interface IEditFragment {

    fun enterEditMode()
    fun enterEditMode(position:Int)
}
