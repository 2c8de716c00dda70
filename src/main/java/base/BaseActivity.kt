/*
 * Applies the saved language to every activity before its context is attached, and keeps the
 * user's choice in the "lang" preferences.
 */
package base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/** Shows every screen in the language the user chose (English until one is chosen). */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Updated in place: a configuration context would have no display, which the screen reads.
        val resources = newBase.resources
        // A saved key such as "fa" becomes the locale; the default "en" applies until setLanguage
        // stores a choice.
        resources.configuration.setLocale(Locale(getLanguage(newBase)))
        resources.updateConfiguration(resources.configuration, resources.displayMetrics)
        // Called after the locale change so the activity starts with the updated resources.
        super.attachBaseContext(newBase)
    }

    fun getLanguage(context: Context) = prefs(context).getString("lang", "en")!!

    /**
     * Also records that a language was chosen, which isLanguageSelected reports; screens already
     * open keep their language until they are created again.
     */
    fun setLanguage(context: Context, key: String) =
        prefs(context).edit().putString("lang", key).putBoolean("langSelected", true).apply()

    fun isLanguageSelected(context: Context) = prefs(context).getBoolean("langSelected", false)

    private fun prefs(context: Context) = context.getSharedPreferences("lang", Context.MODE_PRIVATE)
}
