/*
 * Binds the library's ListDataModel to NormalData as its element type.
 */
package com.hm.cashbook.http

import com.hm.library.http.ListDataModel

class NormalListModel: ListDataModel<NormalData>()
