/*
 * Reads header lines from the source up to the first empty line and adds each one leniently to an
 * OkHttp Headers builder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package db

import okhttp3.Headers
import okio.BufferedSource

class HeaderReader(
  private val source: BufferedSource
) {
  private var bytesRemaining = 256 * 1024L // 256 KB

  fun readHeaders(): Headers {
    val result = Headers.Builder()
    while (true) {
      val line = readLine()
      if (line.isEmpty()) break
      result.addLenient(line)
    }
    return result.build()
  }

  private fun readLine(): String {
    val line = source.readUtf8LineStrict(bytesRemaining)
    // Each line lowers the limit for the next read, so all lines share one 256 KB budget.
    bytesRemaining -= line.length
    return line
  }

  companion object
}
