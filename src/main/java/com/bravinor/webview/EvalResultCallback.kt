/*
 * Receives results of the evaluateJavascript calls made by executeJs and logs them only when
 * InstanceHolder.debugFlag is non-zero; one shared instance serves every call.
 */
package com.bravinor.webview

import android.util.Log
import android.webkit.ValueCallback

import app.holder.InstanceHolder

private const val TAG = "BraviNorLog"

internal class EvalResultCallback: ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        if (InstanceHolder.debugFlag != 0) {
            Log.d(TAG, "executeJS result: $value")
        }
    }

    companion object {
        val instance = EvalResultCallback()
    }
}
