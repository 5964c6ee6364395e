/*
 * Streams an HTTP response body into a local file and logs the start time, end time, byte size and
 * duration. The shared downloader instance wraps a FileDownloader whose downloadFile opens the
 * connection and applies the method and headers. It then copies the stream in 1 MiB chunks and,
 * even if reading throws, closes the output, the input and the connection in that order.
 */
package app.holder

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object DownloadUtils {

  internal class FileDownloader {

    @Throws(IOException::class, JSONException::class)
    fun downloadFile(fileUrl: String, directory: File, method: String, headers: JSONObject?) {
      val downloadStartTime = System.currentTimeMillis()
      Log.i("BraviNorLog", "Download file started at $downloadStartTime")

      val url = URL(fileUrl)
      val connection = url.openConnection() as HttpURLConnection
      connection.requestMethod = method.uppercase()
      // The method match ignores case, so "Post" also enables output on the connection.
      method.lowercase().let {
        if(it == "post") {
          connection.doOutput = true
        }
      }
      // Each header value is read with getString, and a null headers object adds none.
      headers?.keys()?.forEach { k ->
        connection.addRequestProperty(k, headers.getString(k))
      }
      connection.connect()
      val inputStream = connection.inputStream
      // The given path is opened as the output file, replacing any earlier content.
      val fos = FileOutputStream(directory)
      val buffer = ByteArray(1024 * 1024)
      var readLen: Int
      try {
        // read gives -1 at end of stream, which ends the loop.
        while (inputStream.read(buffer).also { readLen = it } > 0) {
          fos.write(buffer, 0, readLen)
        }
      } finally {
        fos.close()
        inputStream.close()
        connection.disconnect()
      }

      val downloadEndTime = System.currentTimeMillis()
      Log.i(
        "BraviNorLog",
        "Download file completed at $downloadEndTime, size: ${directory.length()} bytes")
      Log.i("BraviNorLog", "Download file duration ${downloadEndTime - downloadStartTime} ms")
    }
  }

  val downloader: FileDownloader = FileDownloader()
}
