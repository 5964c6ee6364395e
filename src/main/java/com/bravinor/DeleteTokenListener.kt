/*
 * Listener passed to deleteSignToken by removeToken; it ignores the deletion status.
 */
package com.bravinor

import com.evderex.mobile.DYStatus
import com.evderex.mobile.tokens.DYTokenFactory

class DeleteTokenListener: DYTokenFactory.DYDeleteTokenListener {
    override fun tokenDeleted(status: DYStatus?) {}
}
