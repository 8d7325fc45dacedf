/*
 * Shows pick-one sheets filled from AppData loaders. Each entry becomes one blue item, and tapping
 * an item passes that entry to the callback. A null or empty result shows nothing.
 */
package com.zenlarix.housekeeper.helper

import android.content.Context
import android.graphics.Color
import com.hm.cashbook.app.AppData
import com.hm.cashbook.http.AccountType
import com.hm.cashbook.http.Currency
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.ui.resource.view.ActionSheetDialog

object UIHelper {

    fun showCurrency(context: Context, callback: (Currency) -> Unit = {}) {
        AppData.loadCurrencyList({
            if (!it.isNullOrEmpty()) {
                // With a single currency there is nothing to choose. A toast is shown instead of
                // the sheet, and the callback is never called.
                if (it.size == 1) {
                    TipsToast.show("暂不支持其它币种")
                    return@loadCurrencyList
                }
                val builder = ActionSheetDialog(context)
                    .builder()
                it.forEach { currency ->
                    builder.addSheetItem(currency.name, Color.BLUE
                    ) { callback(currency) }
                }
                builder.show()
            }
        })
    }

    fun showAccountType(context: Context, callback: (AccountType) -> Unit = {}) {
        // Unlike showCurrency, a single account type still opens the sheet.
        AppData.loadAccountType({
            if (!it.isNullOrEmpty()) {

                val builder = ActionSheetDialog(context)
                    .builder()
                it.forEach { item ->
                    builder.addSheetItem(item.name, Color.BLUE
                    ) { callback(item) }
                }
                builder.show()
            }
        })
    }
}
