/*
 * Averages the colours along a bitmap's edges. Each of the two results is the pixel average of a
 * two-pixel strip, darkened when bright. topColour comes from the top strip, and bottomColour from
 * the bottom strip, or from the right strip in landscape. Both read white until computeColours
 * runs.
 */
package zalneren.nzrp.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Surface

class NavBarColours {
    fun computeColours(activity: Activity, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height

        val cropBorderPx = 2

        val rotation = activity.windowManager.defaultDisplay.rotation
        val isLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)

        var pixels = getBitmapPixels(bitmap, 0, 0, width, cropBorderPx)

        // running average of the pixel colours, darkened if too bright
        var sum = 0F
        var r = 0F
        var g = 0F
        var b = 0F

        // Each step keeps the running mean, so reds 100 then 200 give 100, then 1*100/2 + 200/2 =
        // 150. An empty array leaves black.
        for (i in 1..pixels.size) {

            r = (i - 1) * r / i + (Color.red(pixels[i - 1])
                .toFloat()) / i
            g = (i - 1) * g / i + (Color.green(pixels[i - 1])
                .toFloat()) / i
            b = (i - 1) * b / i + (Color.blue(pixels[i - 1]).toFloat()) / i
        }
        sum = r + g + b
        // A channel sum above 630 scales all three channels by 0.8, so 220,220,220 becomes
        // 176,176,176.
        if (sum > 630) {
            r *= 0.8f
            g *= 0.8f
            b *= 0.8f
        }

        topColour = Color.rgb(r.toInt(), g.toInt(), b.toInt())

        if (isLandscape) {
            pixels = getBitmapPixels(bitmap, width - cropBorderPx, 0, cropBorderPx, height)
        } else {
            // This reuses the top strip's array, already width*2 long, to read the last two rows
            // with stride width.
            bitmap.getPixels(pixels, 0, width, 0, height - cropBorderPx, width, cropBorderPx)
        }

        r = 0F
        g = 0F
        b = 0F
        for (i in 1..pixels.size) {

            r = (i - 1) * r / i + (Color.red(pixels[i - 1])
                .toFloat()) / i
            g = (i - 1) * g / i + (Color.green(pixels[i - 1])
                .toFloat()) / i
            b = (i - 1) * b / i + (Color.blue(pixels[i - 1]).toFloat()) / i
        }
        sum = r + g + b
        if (sum > 630) {
            r *= 0.8f
            g *= 0.8f
            b *= 0.8f
        }
        bottomColour = Color.rgb(r.toInt(), g.toInt(), b.toInt())

    }

    var topColour = Color.WHITE
        private set

    var bottomColour = Color.WHITE
        private set


    companion object {

        /** returns an [IntArray] of the pixels from the given rectangle area of the bitmap  */
        fun getBitmapPixels(
            bitmap: Bitmap,
            x: Int,
            y: Int,
            width: Int, height: Int
        ): IntArray {

            // getPixels puts row i of the rectangle at offset i*bitmap.width here, and the loop
            // packs each row's first width values together.
            val allPixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(allPixels, 0, bitmap.width, x, y, width, height)

            val pixels = IntArray(width * height)
            for (i in 0 until height) {
                System.arraycopy(allPixels, i * bitmap.width, pixels, i * width, width)
            }

            return pixels
        }
    }

}
