/*
 * Builds a dialog in the MyDialogStyle theme whose content is the inflated dialog_loading layout.
 * The nested Builder collects a message and three flags through chained setters, each of which
 * returns the builder. Its create method applies them to a new LoadingDialog, which adds nothing
 * to Dialog.
 */
package com.seldelia.appgj.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.seldelia.stanicgj.R

class LoadingDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    class Builder(private val context: Context ) {
        private var isShowMessage = true
        /**
         * By default the dialog ignores Back and touches outside it, until the setters below turn
         * these on.
         */
        private var isCancelable = false
        private var isCancelOutside = false
        /**
         * create reads message whenever isShowMessage is true. Because that is the default,
         * setMessage must come first, or create throws UninitializedPropertyAccessException.
         */
        private lateinit var message: String
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setShowMessage(isShowMessage: Boolean): Builder {
            this.isShowMessage = isShowMessage
            return this
        }
        fun setCancelable(isCancelable: Boolean): Builder {
            this.isCancelable = isCancelable
            return this
        }

        fun setCancelOutside(isCancelOutSide: Boolean): Builder {
            this.isCancelOutside = isCancelOutSide
            return this
        }
        fun create(): LoadingDialog {
            val inflater = LayoutInflater.from(context)
            val view: View = inflater.inflate(R.layout.dialog_loading, null)
            val dialog = LoadingDialog(context, R.style.MyDialogStyle)
            val tvMsg = view.findViewById<TextView>(R.id.tv_tip)
            if (isShowMessage){
                tvMsg.text = message
            } else {
                // GONE frees the text's space, and message is not read on this path, so it may
                // stay unset.
                tvMsg.visibility = View.GONE
            }
            dialog.setContentView(view)
            dialog.setCancelable(isCancelable)
            dialog.setCanceledOnTouchOutside(isCancelOutside)
            return dialog
        }
    }
}
