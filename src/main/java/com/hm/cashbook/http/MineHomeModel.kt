/*
 * Binds the library's DataModel to MineHomeData as its payload type.
 */
package com.hm.cashbook.http

import com.hm.library.http.DataModel

class MineHomeModel : DataModel<MineHomeData>()
