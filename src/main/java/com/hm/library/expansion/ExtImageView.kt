/*
 * Glide loading helpers for ImageView. Each one builds a request from a URL, a resource id or a
 * file path, adds optional placeholder and error drawables and a rounded-corner or circle-crop
 * transform, caches with DiskCacheStrategy.ALL and loads into the view. URLs go through
 * checkBasePrefixResource when non-null, while the filePath variant passes its path unchanged and
 * adds ViewHelper.resid_image_default as placeholder and error. Exceptions thrown while building
 * the request are swallowed, leaving the view as it was.
 */
package com.hm.library.expansion

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import com.hm.library.ui.resource.view.ViewHelper

/**
 * ImageView Extensions
 */
fun ImageView.show(imageUrl: String?) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

fun ImageView.show(imageUrl: String?, roundedCorners: Float) {
    try {
        // The radius is truncated to whole pixels: 8.7f gives 8.
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(roundedCorners.toInt())))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

fun ImageView.showCircle(imageUrl: String?) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * Loads a resource id directly, without the prefix check.
 */
fun ImageView.show(imageResId: Int) {
    try {
        Glide.with(context)
            .load(imageResId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}


/**
 * The same drawable shows while loading and on failure; with no fallback set, a null URL also
 * shows it.
 */
fun ImageView.show(imageUrl: String?, defaultResId: Int) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .placeholder(defaultResId)
            .error(defaultResId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

fun ImageView.show(imageUrl: String?, defaultResId: Int, roundedCorners: Float) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .placeholder(defaultResId)
            .error(defaultResId)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(roundedCorners.toInt())))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

fun ImageView.showCircle(imageUrl: String?, defaultResId: Int) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .placeholder(defaultResId)
            .error(defaultResId)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

fun ImageView.show(imageUrl: String?, placeholderResId: Int, errorResId: Int) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .placeholder(placeholderResId)
            .error(errorResId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}
fun ImageView.show(imageUrl: String?, placeholderResId: Int, errorResId: Int, roundedCorners: Float) {
    try {
        Glide.with(context)
            .load(imageUrl?.checkBasePrefixResource)
            .placeholder(placeholderResId)
            .error(errorResId)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(roundedCorners.toInt())))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    } catch (e: Exception) {
    }
}

/**
 * getIdentifier returns 0 for an unknown name; with the default defType, "icon" resolves to
 * R.mipmap.icon.
 */
fun ImageView.setImageResourceByName(resName: String?, defType: String = "mipmap") {
    try {
        this.setImageResource(this.resources.getIdentifier(resName, defType, this.context.packageName))
    } catch (e: Exception) {
    }
}

/**
 * filePath is passed to Glide as is, without checkBasePrefixResource.
 */
fun ImageView.show(filePath: String?, options: BaseRequestOptions<*>? = null, size: Int = 0) {
    // Nothing is loaded when the view has no context.
    context?.let {
        try {
            var t = Glide.with(it)
                .load(filePath)
                .placeholder(ViewHelper.resid_image_default)
                .error(ViewHelper.resid_image_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            // Options applied after the defaults replace the default placeholder, error or cache
            // setting they also set.
            if (options != null) {
                t = t.apply(options)
            }
            // A positive size decodes a square, such as 200 giving 200x200; 0 keeps the target's
            // own size.
            if (size > 0) {
                t = t.override(size, size)
            }
            t.into(this)
        } catch (e: Exception) {
        }
    }
}
