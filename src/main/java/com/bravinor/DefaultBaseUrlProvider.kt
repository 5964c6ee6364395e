/*
 * Default base URL for environment numbers missing from BLU_BASE_URL.
 */
package com.bravinor

class DefaultBaseUrlProvider : (Int) -> String {
    override fun invoke(env: Int): String {
        return "https://dev.vendor.example/pay"
    }
}
