/*
 * showData takes Any, so each implementing screen has to check or cast the value itself.
 */
package com.seldelia.pda.view

/**
 * A screen that shows the data its presenter loads.
 */
interface MvpView {
    fun showData(data: Any)
}
