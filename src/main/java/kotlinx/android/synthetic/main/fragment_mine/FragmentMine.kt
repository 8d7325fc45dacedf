// Replaces the generated synthetic view accessors of layout fragment_mine.
package kotlinx.android.synthetic.main.fragment_mine

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.hm.cashbook.R

/**
 * Each getter first calls requireView, which throws IllegalStateException while the fragment has
 * no view: before onCreateView returns or after the view is destroyed. It then calls
 * requireViewById, which throws when the id is missing.
 */
val Fragment.tv_name: TextView get() = ViewCompat.requireViewById(requireView(), R.id.tv_name)

val Fragment.tv_bio: TextView get() = ViewCompat.requireViewById(requireView(), R.id.tv_bio)

val Fragment.iv_head: ImageView get() = ViewCompat.requireViewById(requireView(), R.id.iv_head)

val Fragment.iv_background: ImageView get() = ViewCompat.requireViewById(requireView(), R.id.iv_background)

/**
 * Nothing is cached: every read walks the view tree from the fragment's root again.
 */
val Fragment.layout_statistics: LinearLayout get() = ViewCompat.requireViewById(requireView(), R.id.layout_statistics)

val Fragment.layout_list: LinearLayout get() = ViewCompat.requireViewById(requireView(), R.id.layout_list)
