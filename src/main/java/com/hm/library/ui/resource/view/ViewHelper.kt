package com.hm.library.ui.resource.view

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.hm.library.R
import com.hm.library.app.HMApp

/**
 * Shared holder of pixel sizes and Glide request options. Touching any member runs this object's
 * initializer, which reads every pixel value below from HMApp.instance resources, so
 * HMApp.instance must already be available by then.
 */
object ViewHelper {
    /**
     * getDimension returns density-scaled pixels as a float, and toInt() truncates toward zero.
     * For example, 0.5 dp at density 3.0 gives 1.5 px, which becomes 1, and at density 1.0 it
     * gives 0.5 px, which becomes 0.
     */
    val value_dp_0_5 = HMApp.instance.resources.getDimension(R.dimen.dp_0_5).toInt()
    val value_dp_1 = HMApp.instance.resources.getDimension(R.dimen.dp_1).toInt()
    val value_dp_2 = HMApp.instance.resources.getDimension(R.dimen.dp_2).toInt()
    val value_dp_3 = HMApp.instance.resources.getDimension(R.dimen.dp_3).toInt()
    val value_dp_4 = HMApp.instance.resources.getDimension(R.dimen.dp_4).toInt()
    val value_dp_5 = HMApp.instance.resources.getDimension(R.dimen.dp_5).toInt()
    val value_dp_7 = HMApp.instance.resources.getDimension(R.dimen.dp_7).toInt()
    val value_dp_10 = HMApp.instance.resources.getDimension(R.dimen.dp_10).toInt()
    val value_dp_13 = HMApp.instance.resources.getDimension(R.dimen.dp_13).toInt()
    val value_dp_15 = HMApp.instance.resources.getDimension(R.dimen.dp_15).toInt()
    val value_dp_16 = HMApp.instance.resources.getDimension(R.dimen.dp_16).toInt()
    val value_dp_18 = HMApp.instance.resources.getDimension(R.dimen.dp_18).toInt()
    val value_dp_20 = HMApp.instance.resources.getDimension(R.dimen.dp_20).toInt()
    val value_dp_27 = HMApp.instance.resources.getDimension(R.dimen.dp_27).toInt()
    val value_dp_35 = HMApp.instance.resources.getDimension(R.dimen.dp_35).toInt()
    val value_dp_37 = HMApp.instance.resources.getDimension(R.dimen.dp_37).toInt()
    val value_dp_40 = HMApp.instance.resources.getDimension(R.dimen.dp_40).toInt()
    val value_dp_48 = HMApp.instance.resources.getDimension(R.dimen.dp_48).toInt()
    val value_dp_50 = HMApp.instance.resources.getDimension(R.dimen.dp_50).toInt()
    val value_dp_52 = HMApp.instance.resources.getDimension(R.dimen.dp_52).toInt()
    val value_dp_30 = HMApp.instance.resources.getDimension(R.dimen.dp_30).toInt()
    val value_dp_60 = HMApp.instance.resources.getDimension(R.dimen.dp_60).toInt()
    val value_dp_65 = HMApp.instance.resources.getDimension(R.dimen.dp_65).toInt()
    val value_dp_80 = HMApp.instance.resources.getDimension(R.dimen.dp_80).toInt()
    val value_dp_100 = HMApp.instance.resources.getDimension(R.dimen.dp_100).toInt()
    val value_dp_102 = HMApp.instance.resources.getDimension(R.dimen.dp_102).toInt()
    val value_dp_120 = HMApp.instance.resources.getDimension(R.dimen.dp_120).toInt()
    val value_dp_165 = HMApp.instance.resources.getDimension(R.dimen.dp_165).toInt()
    val value_dp_220 = HMApp.instance.resources.getDimension(R.dimen.dp_220).toInt()
    val value_dp_240 = HMApp.instance.resources.getDimension(R.dimen.dp_240).toInt()
    val value_dp_250 = HMApp.instance.resources.getDimension(R.dimen.dp_250).toInt()
    val value_dp_360 = HMApp.instance.resources.getDimension(R.dimen.dp_360).toInt()
    /**
     * Reads the same dp_120 dimension as value_dp_120, so the two values are always equal.
     */
    val value_head_list = HMApp.instance.resources.getDimension(R.dimen.dp_120).toInt()

    /**
     * 图片对象
     */
    val roundCorners_10 by lazy {
        // Transforms run in the order given: CenterCrop fits the image to the target first, then
        // the corners of that cropped result are rounded with a radius of value_dp_10 pixels.
        // Being lazy, the options are built on first access and the same instance is reused after
        // that.
        RequestOptions().transform(CenterCrop(), RoundedCorners(ViewHelper.value_dp_10))
    }
    val roundCorners_5 by lazy {
        RequestOptions().transform(CenterCrop(), RoundedCorners(ViewHelper.value_dp_5))
    }
    val roundCorners_7 by lazy {
        RequestOptions().transform(CenterCrop(), RoundedCorners(ViewHelper.value_dp_7))
    }

    val photo_roundCorners_left_10 by lazy {
        // GranularRoundedCorners takes radii in the order top-left, top-right, bottom-right,
        // bottom-left. Only the two left corners get value_dp_10, and the right edge stays square.
        RequestOptions().transform(
            CenterCrop(), GranularRoundedCorners(
                value_dp_10.toFloat(),
                0f,
                0f,
                value_dp_10.toFloat()
            )
        )
    }
    val photo_roundCorners_right_10 by lazy {
        // This mirrors the left variant: only the top-right and bottom-right corners are rounded
        // by value_dp_10.
        RequestOptions().transform(
            CenterCrop(), GranularRoundedCorners(
                0f,
                value_dp_10.toFloat(),
                value_dp_10.toFloat(),
                0f
            )
        )
    }


    /**
     * Holds a drawable resource id that starts as R.mipmap.icon_logo. Because it is a var, any
     * caller can reassign it at runtime.
     */
    var resid_image_default = R.mipmap.icon_logo

}
