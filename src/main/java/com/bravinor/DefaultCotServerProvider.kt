/*
 * Default server for environment numbers missing from BLU_COT_SERVER.
 */
package com.bravinor

class DefaultCotServerProvider : (Int) -> String {
    override fun invoke(env: Int): String {
        return "https://dev.vendor.example/dyadic-mobile-server"
    }
}
