/*
 * Declares four result handlers: one takes an untyped payload, one takes a message, and two take
 * nothing.
 */
package com.seldelia.appgj.callback

interface Callback {
    fun onSuccess(data:Any)
    fun onFailure(msg:String)
    fun onComplete()
    fun onError()
}
