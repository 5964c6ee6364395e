/*
 * Exposes a method to React Native that packs the linkage fields into a bundle and starts
 * BluActivity with them as extras.
 */
package com.nordania

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BluModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * This is the name JavaScript uses to reach the module.
   */
  override fun getName(): String {
    return "BluModule"
  }

  @ReactMethod
  fun openLinkage(
    companyCode: String,
    userName: String,
    deviceId: String,
    challenge: String,
    challengeId: String,
    email: String,
    lang: String
  ) {
    val bundle = Bundle()
    bundle.putString("companyCode", companyCode)
    bundle.putString("userName", userName)
    bundle.putString("deviceId", deviceId)
    bundle.putString("challenge", challenge)
    bundle.putString("challengeId", challengeId)
    bundle.putString("email", email)
    bundle.putString("lang", lang)

    val intent = Intent(reactApplicationContext, BluActivity::class.java)
    // Needed because the application context is not an activity, so the activity must start in a
    // new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtras(bundle)
    // The same bundle is also passed as start options, alongside the extras.
    ContextCompat.startActivity(reactApplicationContext, intent, bundle)
  }
}
