/*
 * Extension helpers for strings and Editable input: they mask and group phone numbers, validate
 * phone, Chinese-name and email formats, split text into fixed-length groups, and resolve colors,
 * resource IDs and resource paths. Each Editable variant converts to a String with toString() and
 * then uses the String version, so both give the same result.
 */
package com.hm.library.expansion

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils

import com.hm.library.app.Path

import java.util.regex.Pattern

/**
 * 英文逗号替换为中文逗号
 */
val String.toZN: CharSequence get() = replace(",", "，")

/**
 * 隐藏电话号码中间四位
 */
val String.hiddenPhone: String
    get() = if (length == 11) "${substring(0, 3)}****${substring(7)}" else this

/**
 * 电话号码按 3-4-4 分段显示
 */
val String.showPhone: String
    get() = if (length == 11) "${substring(0, 3)} ${substring(3, 7)} ${substring(7)}" else this

/**
 * 验证手机号码
 */
fun String.isPhone() = with(replace(" ", "")) { startsWith("1") && length == 11 }

/**
 * 验证中文姓名
 */
fun String.isChineseName() = try {
    // find() passes when any run of 2 to 4 CJK characters appears anywhere, so "a张三b" is accepted.
    Pattern.compile("[\u4e00-\u9fa5]{2,4}").matcher(this).find()
} catch (ignored: Exception) {
    false
}

/**
 * 验证邮箱
 */
fun String.isEmail() = try {
    // matches() requires the whole string to fit, so trailing spaces fail.
    Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$")
            .matcher(this).matches()
} catch (ignored: Exception) {
    false
}

/**
 * 字符串长度限制 [min至max]
 */
fun String.length(min: Int, max: Int) = length in min..max

/**
 * 字符串替换
 */
fun Editable.replace(oldValue: String, newValue: String, ignoreCase: Boolean = false) =
        toString().replace(oldValue, newValue, ignoreCase)

//========================================================================================== 分割线 =====================================================================================

/**
 * 字符串分隔
 * @param link      分隔符
 * @param length    每段长度
 */
fun String.splitWithLength(link: String = "-", length: Int = 4) = try {
    // With the defaults, "12345678" becomes "1234-5678". The last index is skipped, so no
    // separator is added at the end. A length of 0 makes % throw ArithmeticException, and the
    // catch then returns the input unchanged.
    var result = ""
    val chars = toCharArray()
    chars.forEachIndexed { index, c ->
        result += "$c"
        if (index != 0 && index != chars.size - 1 && (index + 1) % length == 0) {
            result += link
        }
    }
    result
} catch (ignored: Exception) {
    this
}

//========================================================================================== 分割线 =====================================================================================


/**
 * 验证手机号码
 */
val Editable.isPhone: Boolean get() = toString().isPhone()

/**
 * 验证邮箱
 */
val Editable.isEmail: Boolean get() = toString().isEmail()

/**
 * 验证中文姓名
 */
val Editable.isChineseName: Boolean get() = toString().isChineseName()

/**
 * 验证长度是否在范围 [min至max]
 */
fun Editable.length(min: Int, max: Int) = toString().length(min, max)

//========================================================================================== 分割线 =====================================================================================

/**
 * 判断字符串是否相同
 */
fun Editable.matches(editable: Editable) = toString() == editable.toString()


/**
 * 从字符串获取颜色
 */
val String.asColor: Int get() = Color.parseColor(startsWith("#").then(this) ?: "#$this")

/**
 * 通过名称获取资源ID
 */
fun String.resId(context: Context, defType: String = "mipmap") = try {
    // getIdentifier returns 0 when no resource matches, the same value the catch returns.
    context.resources.getIdentifier(this, defType, context.packageName)
} catch (ignored: Exception) {
    0
}

/**
 * 判断视频格式
 */
fun String.isVideo() = endsWith(".mp4") || endsWith(".avi")

/**
 * 以"/"开头的地址补全资源前缀
 */
val String.checkBasePrefixResource: String get() = (!TextUtils.isEmpty(this) && startsWith("/")).then(Path.Base_Prefix_Resource + this) ?: this
