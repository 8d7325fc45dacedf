// Replaces the generated synthetic view accessors of layout activity_account_edit.
package kotlinx.android.synthetic.main.activity_account_edit

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.hm.cashbook.R

/**
 * Each getter searches the activity's views anew on every read. requireViewById throws
 * IllegalArgumentException when the content lacks the id, so read these only after setContentView.
 */
val Activity.tv_currency: TextView get() = ActivityCompat.requireViewById(this, R.id.tv_currency)

val Activity.tv_account_type: TextView get() = ActivityCompat.requireViewById(this, R.id.tv_account_type)

/**
 * A view of another class under this id fails with ClassCastException when read.
 */
val Activity.ed_name: EditText get() = ActivityCompat.requireViewById(this, R.id.ed_name)

val Activity.ed_balance: EditText get() = ActivityCompat.requireViewById(this, R.id.ed_balance)

val Activity.ed_desc: EditText get() = ActivityCompat.requireViewById(this, R.id.ed_desc)
