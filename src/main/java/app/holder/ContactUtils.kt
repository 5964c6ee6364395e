/*
 * Reads the display name and phone number from the first row that a contact URI returns,
 * collecting them into a map keyed by column name. A null column is logged and left out. Any
 * exception, including a missing permission, is logged and yields whatever was collected so far,
 * often an empty map.
 */
package app.holder

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

internal object ContactUtils {

  internal class ContactReader() {

    fun readContacts(uri: Uri, context:  Context?): Map<String, String> {
      var contact = mapOf<String, String>()
      val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER
      )
      var cursor: Cursor? = null
      try {
        // A null context makes the cursor null, so an empty map is returned.
        cursor = context?.contentResolver?.query(uri,
          projection, null, null, null
        )
        if (cursor != null && cursor.moveToFirst()) {
          // Index 0 is the display name and index 1 the number. Only the first row is ever read.
          val columns = intArrayOf(0, 1)
          for (column in columns) {
            val columnName = projection[column]
            val columnIndex = cursor.getColumnIndex(columnName)
            val columnValue = cursor.getString(columnIndex)
            if(columnValue == null) {
              Log.e("BluContactHelper", "Value from $columnName returns null")
            } else {
              contact = contact.plus(Pair(columnName, columnValue))
            }
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
        if (e is SecurityException) {
          Log.e("BluContactHelper", "This device might need permission")
        }
      }
      cursor?.close()
      return contact
    }
  }

  val reader: ContactReader = ContactReader()
}
