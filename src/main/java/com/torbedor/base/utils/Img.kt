/*
 * Loads images into an ImageView through Glide with rounded corners. roundImg uses Glide's own
 * CenterCrop and uniform RoundedCorners, while customRoundImg wraps CustomCornerTransformation,
 * which redraws the decoded bitmap through a rounded-rectangle path with a separate radius per
 * corner. The single-radius customRoundImg passes the same value to all four corners. Glide tells
 * transformations apart by their key and by equality, so updateDiskCacheKey, equals and hashCode
 * all cover the four radii.
 */
package com.torbedor.base.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import java.security.MessageDigest

/**
 * 外联图片载入相关
 */
interface Img {

    /**
     * 自定义实现单个角的圆角
     *
     * @property topLeft Float 左上角圆角
     * @property topRight Float 右上角圆角
     * @property bottomLeft Float 左下角圆角
     * @property bottomRight Float 右下角圆角
     */
    class CustomCornerTransformation(
        private val topLeft: Float,
        private val topRight: Float,
        private val bottomLeft: Float,
        private val bottomRight: Float

    ) : BitmapTransformation(), Img {
        /**
         * Paints the whole source through a clamped bitmap shader, but only inside a rounded
         * rectangle the size of the source, into a pooled ARGB_8888 bitmap of the same size; the
         * area outside the path is not painted.
         */
        private fun roundCrop(pool: BitmapPool, source: Bitmap): Bitmap {
            val result: Bitmap = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val path = Path()
            // The radii array holds x/y pairs going clockwise from the top-left (top-left,
            // top-right, bottom-right, bottom-left), which is why bottomRight comes before
            // bottomLeft.
            path.addRoundRect(
                RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
                floatArrayOf(
                    topLeft, topLeft,
                    topRight, topRight,
                    bottomRight, bottomRight,
                    bottomLeft, bottomLeft
                ),
                Path.Direction.CW
            )
            canvas.drawPath(path, paint)
            return result
        }

        /**
         * outWidth and outHeight are not used, so no scaling happens here and the radii are
         * measured in pixels of the bitmap as decoded.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            return roundCrop(pool, toTransform)
        }

        // The radii are part of the key and of equality, so a cached bitmap is reused only for
        // the same corners.
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            val data = "CustomCornerTransformation$topLeft,$topRight,$bottomLeft,$bottomRight"
            messageDigest.update(data.toByteArray())
        }

        override fun equals(other: Any?): Boolean = other is CustomCornerTransformation &&
                topLeft == other.topLeft && topRight == other.topRight &&
                bottomLeft == other.bottomLeft && bottomRight == other.bottomRight

        /**
         * Hashes the same four values that equals compares, so equal transformations get equal
         * hashes.
         */
        override fun hashCode(): Int = listOf(topLeft, topRight, bottomLeft, bottomRight).hashCode()
    }

    object Fun : Img {
        /**
         * CenterCrop runs first, so RoundedCorners rounds the already cropped bitmap; corners is a
         * radius in pixels.
         */
        fun ImageView.roundImg(res: Any?, corners: Int) {
            Glide.with(this)
                .load(res)
                .apply(
                    RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(corners))
                )
                .into(this)
        }

        fun ImageView.customRoundImg(
            res: Any?,
            tl: Float,
            tr: Float,
            bl: Float,
            br: Float
        ): ViewTarget<ImageView?, Drawable?> {
            // Returns the Glide target so the caller can keep hold of the request. Unlike
            // roundImg, no CenterCrop is added, so the corners are drawn on the uncropped bitmap.
            return Glide.with(this)
                .load(res)
                .apply(RequestOptions.bitmapTransform(CustomCornerTransformation(tl, tr, bl, br)))
                .into(this)
        }

        /**
         * 自定义实现设置圆角
         *
         * @param res Any?  网络/本地 地址
         * @param corners Float 圆角大小
         * @return Drawable 显示 Drawable
         */
        fun ImageView.customRoundImg(
            res: Any?,
            corners: Float
        ): ViewTarget<ImageView?, Drawable?> =
            customRoundImg(res, corners, corners, corners, corners)
    }
}
