/*
 * A (Boolean) -> Unit callback that ignores its argument and does nothing.
 */
package com.hm.cashbook.ui.activity

object EmptyBooleanCallback :(Boolean) -> Unit{
    override fun invoke(p1: Boolean) {

    }

}
