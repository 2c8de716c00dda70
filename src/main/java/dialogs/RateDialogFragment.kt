/*
 * A DialogFragment built on AlertDialog with a rate button and a cancel button; cancel only closes
 * it.
 */
package dialogs

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

/** Asks the user to rate the app; the rate button opens the app's store page. */
class RateDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.rate_text)
            .setPositiveButton(R.string.rate) { _, _ ->
                try {
                    // The store page is a web URL for this package; if no activity can open it,
                    // the exception is ignored and the dialog still closes.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + requireContext().packageName)))
                } catch (_: Exception) {
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
