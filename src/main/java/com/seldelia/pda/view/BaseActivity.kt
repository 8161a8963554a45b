/*
 * Every screen inherits its registration with SeldeliaManger: it is added in onCreate after the
 * super call and removed in onDestroy before it. It also offers a short toast, a check for an
 * enabled location provider, a check for granted permissions, and a jump to this app's settings
 * page so the user can grant them by hand.
 */
package com.seldelia.pda.view

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.seldelia.appgj.SeldeliaManger

/**
 * Base of every screen: registers it with SeldeliaManger so that appExit can finish it.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SeldeliaManger.getSeldeliaManger().addActivity(this)
    }

    override fun onDestroy() {
        SeldeliaManger.getSeldeliaManger().removeActivity(this)
        super.onDestroy()
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // GPS 或网络定位任一打开即可
    fun isGPSOpen(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun checkPermissionAllGranted(permissions: Array<String>): Boolean {
        // Every permission must be granted; an empty array returns true.
        return permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    // 打开应用详情页，让用户手动授权
    fun openAppDetails() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI picks this app's own details page.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }
}
