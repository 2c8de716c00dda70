/*
 * Builds a dialog entirely in code: a vertical layout holding one message line, followed by
 * buttons. For the Lang type, init adds one button per entry of lang_keys and lang_names, and the
 * two arrays must line up index by index. Other types show only the buttons that callers add
 * through addButton after construction.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

/**
 * A dialog with a text for its [type] and the buttons added to it; the [Type.Lang] dialog also
 * lists the languages and hands the picked one to [callback].
 */
class ConfirmDialog(
    context: Context,
    type: Type,
    message: String? = null,
    private val callback: Callback? = null,
) : Dialog(context) {

    enum class Type(val text: Int) {
        Lang(R.string.choose_language),
        NotConnected(R.string.not_connected),
        DC(R.string.dc_text),
    }

    abstract class Callback {
        abstract fun onSelected(key: String, value: String)
    }

    private val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 48, 48, 48)
    }

    init {
        // An explicit message overrides the type's default string.
        layout.addView(TextView(context).apply { text = message ?: context.getString(type.text) })
        if (type == Type.Lang) {
            val keys = context.resources.getStringArray(R.array.lang_keys)
            val names = context.resources.getStringArray(R.array.lang_names)
            // names[i] throws if lang_names is shorter than lang_keys.
            keys.forEachIndexed { i, key ->
                addButton(names[i]) {
                    // The dialog closes first, then the callback receives the key and its display
                    // name.
                    dismiss()
                    callback?.onSelected(key, names[i])
                }
            }
        }
        // Buttons added later through addButton still appear, because they go into this same
        // layout.
        setContentView(layout)
    }

    fun addButton(text: String, onClick: () -> Unit) {
        layout.addView(Button(context).apply {
            this.text = text
            setOnClickListener { onClick() }
        })
    }
}
