// Stand-in for the old support-library AppCompatEditText (not served) that MaterialEditText extends: it is the androidx AppCompatEditText under the old name, so MaterialEditText can load and inflate.
package android.support.v7.widget

import android.content.Context
import android.util.AttributeSet

open class AppCompatEditText : androidx.appcompat.widget.AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
