// Stand-in for Anko's alert builder (org.jetbrains.anko, not served): builds and shows a real
// android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

/**
 * Unlike Anko, where title and init are optional, this stub requires both.
 */
fun Context.alert(message: CharSequence, title: CharSequence, init: AlertBuilder.() -> Unit) =
    AlertBuilder(this).apply {
        builder.setMessage(message).setTitle(title)
        init()
    }
