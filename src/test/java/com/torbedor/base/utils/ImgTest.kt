/*
 * Checks the Glide transformation Img.CustomCornerTransformation. Rounding a 40×20 bitmap keeps
 * that size and the ARGB_8888 config, even though 100×100 is requested. Equality and the disk
 * cache key follow the four corner radii, so different corners make separate cache entries.
 */
package com.torbedor.base.utils

import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ImgTest {
    @Test
    fun customCornersKeepTheSourceSize() {
        val source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        val result = Img.CustomCornerTransformation(8f, 8f, 0f, 0f).transform(
            RuntimeEnvironment.getApplication(),
            BitmapResource(source, BitmapPoolAdapter()), 100, 100
        ).get()
        assertEquals(40 to 20, result.width to result.height)
        assertEquals(Bitmap.Config.ARGB_8888, result.config)
    }

    @Test
    fun otherCornersAreAnotherCacheEntry() {
        fun key(t: Img.CustomCornerTransformation) =
            MessageDigest.getInstance("SHA-256").apply { t.updateDiskCacheKey(this) }.digest().toList()
        val top = Img.CustomCornerTransformation(8f, 8f, 0f, 0f)
        val bottom = Img.CustomCornerTransformation(0f, 0f, 8f, 8f)
        // Equal radii must make equal transformations, while swapping top and bottom radii must
        // change both equality and the key.
        assertEquals(top, Img.CustomCornerTransformation(8f, 8f, 0f, 0f))
        assertNotEquals(top, bottom)
        assertNotEquals(key(top), key(bottom))
    }
}
