package com.hm.cashbook.http

import java.io.Serializable

/**
 * @Class: 通用数据项（统计、列表项）
 */
class NormalData : Serializable {
    var name: String? = null
    var value: String? = null
    var type: String? = null
    var section: String? = null
    var image: String? = null
    var url: String? = null
    /**
     * 本地图标，不来自接口
     */
    @Transient
    var _imageResId: Int? = null
}
