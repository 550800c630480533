// Billing stand-in (no payment service here): takes the page's order and answers unpaid (false);
// only a test's own call sets `paid` to true.
package com.hospital.standin.pay

import org.json.JSONObject

object BillingStandIn {
    /** The answer to every order; tests set it */
    @JvmStatic
    var paid = false

    /** The last order handed in */
    var lastOrder: JSONObject? = null

    fun pay(order: JSONObject, result: (Boolean) -> Unit) {
        lastOrder = order
        result(paid)
    }
}
