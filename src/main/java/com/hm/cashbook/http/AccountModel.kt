/*
 * Binds the library's DataModel to Account as its payload type.
 */
package com.hm.cashbook.http

import com.hm.library.http.DataModel

class AccountModel : DataModel<Account>()
