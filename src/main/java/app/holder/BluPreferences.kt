/*
 * Wraps one private SharedPreferences file for reading and writing strings; HOLDER keeps a creator
 * and a slot through which one instance can be shared.
 */
package app.holder

import android.content.Context
import android.content.SharedPreferences

internal class BluPreferences(context: Context) {

  class PreferencesHolder(): SingletonHolder<BluPreferences, Context>({ BluPreferences(it) })

  companion object {
    val HOLDER: PreferencesHolder = PreferencesHolder()
  }

  val prefs: SharedPreferences =
    context.getSharedPreferences("BluSharedPref", Context.MODE_PRIVATE)

  fun getString(key: String): String? {
    return prefs.getString(key, null)
  }

  /**
   * Writing null removes the key, and apply saves to disk asynchronously.
   */
  fun putString(key: String, value: String?) {
    val editor = prefs.edit()
    editor.putString(key, value)
    editor.apply()
  }
}
