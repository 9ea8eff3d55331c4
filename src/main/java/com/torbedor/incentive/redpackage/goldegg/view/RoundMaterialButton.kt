/*
 * Rounds the button's ends into half circles by reshaping it whenever its size changes.
 */
package com.torbedor.incentive.redpackage.goldegg.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.ShapeAppearanceModel

/** A MaterialButton with fully rounded ends. */
class RoundMaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialButton(context, attrs) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A corner radius of half the height makes each end a half circle, e.g. 24f for a 48 px
        // tall button.
        shapeAppearanceModel = ShapeAppearanceModel.builder().setAllCornerSizes(h / 2f).build()
    }
}
