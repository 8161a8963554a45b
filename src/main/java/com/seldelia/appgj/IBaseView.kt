/*
 * Contract a screen implements to expose its context, toasts, loading and error states.
 */
package com.seldelia.appgj

import android.content.Context

interface IBaseView {

    val context: Context

    fun showToast(msg: String)

    fun showLoading()
    fun hideLoading()

    fun showErr()
}
