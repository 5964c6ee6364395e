package app.webbridge

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import com.bravinor.BraviNor
import java.util.concurrent.TimeUnit

abstract class BaseWebView(
  context: Context,
  attrs: AttributeSet? = null
): WebView(context, attrs) {

  // Turns a leading 0 into the +62 country code
  fun checkPhoneNumber(phoneNumber: String): String {
    var formattedPhoneNumber = phoneNumber
    if(!phoneNumber.startsWith("+62")) {
      // For example, "08123" becomes "+628123". A number with neither a leading 0 nor "+62" is
      // returned unchanged.
      formattedPhoneNumber = phoneNumber.replaceFirst(Regex("^0"), "+62")
    }
    return formattedPhoneNumber
  }

  @JvmName("checkPhoneNumberOf")
  fun String.checkPhoneNumber(): String = checkPhoneNumber(this)

  fun getTimestampSeconds(): String {
    // This truncates to whole seconds, so 1234567 ms gives "1234".
    return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
  }

  // A page off the SDK's own host opens in the browser, away from the bridge; true when it did.
  fun openInBrowserIfOffHost(webUrl: Uri): Boolean {
    if (webUrl.host == BraviNor.bluBaseUrl?.let { Uri.parse(it).host }) return false
    try {
      context.startActivity(Intent(Intent.ACTION_VIEW, webUrl).addCategory(Intent.CATEGORY_BROWSABLE))
    } catch (e: ActivityNotFoundException) {
      e.printStackTrace()
    }
    return true
  }

}
