/*
 * Base activity offering a helper that colours the status bar and picks its icon shade.
 */
package com.ixnolix.threepiks

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    fun setTransparentStatusBar(color :Int, isTransparent:Boolean, isDark:Boolean) {
        // Below API 23, or when isTransparent is false, the window is left unchanged.
        if(isTransparent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = color
            val decorView = window.decorView
            // Replaces every earlier visibility flag, so the light-status-bar bit starts cleared.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            var vis = decorView.systemUiVisibility
            // isDark clears the flag, giving light icons; otherwise the flag is set and dark icons
            // are drawn.
            vis = if (isDark) {
                vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            else {
                vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            }
            decorView.systemUiVisibility = vis
        }
    }
}
