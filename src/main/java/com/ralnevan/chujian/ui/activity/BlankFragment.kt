/*
 * A placeholder fragment that shows the title passed in its arguments. newInstance stores the
 * title in a Bundle, checkParams reads it back into name, and initUI writes it into tv_name. Only
 * when the title equals 我的 does long-pressing the text open a confirmation dialog. The dialog's
 * right button clears Cacher and then exits the app.
 */
package com.ralnevan.chujian.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.library.app.Cacher
import com.hm.library.base.BaseFragment
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.ArgumentUtil
import org.jetbrains.anko.sdk27.coroutines.onLongClick

class BlankFragment(override var layoutResID: Int = R.layout.fragment_blank) : BaseFragment() {

    var name: String? = null
    override fun checkParams(): Boolean {
        name = arguments?.getString(ArgumentUtil.TITLE)
        // The fragment is always accepted, even with no title argument. In that case name stays
        // null and the TextView shows no text.
        return true
    }

    override fun initUI() {
        // view!! requires initUI to run only after the fragment's view exists; otherwise it
        // throws.
        val tv_name = view!!.findViewById<TextView>(R.id.tv_name)
        tv_name.text = name

        if (name == "我的") {
            // Long press on the "mine" tab offers logout
            tv_name.onLongClick {
                BaseDialog(requireContext(), R.layout.v_my_base_dialog).builder.create()
                    .setTitle("请确认")
                    .setMessage("您真的要退出登录吗？")
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setOnLeftClickListener("取消", View.OnClickListener { })
                    .setOnRightClickListener("退出", View.OnClickListener {
                        // The cache is cleared before App.instance.exit is called.
                        Cacher.clear()
                        App.instance.exit()
                    }).show()
            }
        }

        super.initUI()
    }

    companion object {
        fun newInstance(name: String?): BlankFragment {
            val fragment = BlankFragment()
            val bundle = Bundle()
            bundle.putString(ArgumentUtil.TITLE, name)
            fragment.arguments = bundle
            return fragment
        }
    }
}
