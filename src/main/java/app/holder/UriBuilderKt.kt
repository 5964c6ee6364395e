/*
 * Appends the parameter only when condition is true and returns the same builder, so calls can
 * chain.
 */
package app.holder

import android.net.Uri

internal fun Uri.Builder.appendConditionalQueryParam(param: String, value: String?, condition: Boolean): Uri.Builder {
  if(condition) {
    appendQueryParameter(param, value)
  }
  return this
}
