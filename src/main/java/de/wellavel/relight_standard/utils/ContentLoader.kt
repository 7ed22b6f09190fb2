/*
 * Loads an asset into a Drawable and returns null on any failure.
 */
package de.wellavel.relight_standard.utils

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object ContentLoader {

    fun loadImage(context: Context, path: String): Drawable? {
        return try {
            val drawable = context.assets.open(path).use { Drawable.createFromStream(it, null) }
            // Only bitmap drawables are given the display's density, which sets the size they are
            // drawn at.
            if (drawable is BitmapDrawable) {
                drawable.setTargetDensity(context.resources.displayMetrics)
            }
            drawable
        } catch (ex: Exception) {
            null
        }
    }

}
