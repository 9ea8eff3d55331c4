/*
 * Contract for a parent told of edit availability per page type and edit-mode changes.
 */
package com.torbedor.shortplay.mine.api

interface IEditParentFragment {

    fun setEditEnable(enable:Boolean,pageType:Int)
    fun onEditModeChanged(status:Boolean)
}
