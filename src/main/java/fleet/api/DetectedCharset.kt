/*
 * Describes what was found about a text's encoding (binary data, a named charset, or an unknown
 * one with a fallback name) and holds the byte-order marks that fromCharsetName picks by
 * case-insensitive charset name.
 */
package fleet.api

sealed class DetectedCharset {
  object Binary : DetectedCharset()
  data class Charset(val name: String) : DetectedCharset()
  data class Unknown(val fallbackCharset: String) : DetectedCharset()

  companion object {
    val DEFAULT: DetectedCharset = Charset("UTF-8")
  }
}

object Bom {
  val UTF8_BOM = bytes(0xEF, 0xBB, 0xBF)
  val UTF16BE_BOM = bytes(0xFE, 0xFF)
  val UTF16LE_BOM = bytes(0xFF, 0xFE)
  val UTF32BE_BOM = bytes(0, 0, 0xFE, 0xFF)
  val UTF32LE_BOM = bytes(0xFF, 0xFE, 0, 0)

  /** UTF-16 and UTF-32 without an order are big-endian, as Java writes them. */
  fun fromCharsetName(name: String?): ByteArray? = when (name?.uppercase()) {
    "UTF-8" -> UTF8_BOM
    "UTF-16", "UTF-16BE" -> UTF16BE_BOM
    "UTF-16LE" -> UTF16LE_BOM
    "UTF-32", "UTF-32BE" -> UTF32BE_BOM
    "UTF-32LE" -> UTF32LE_BOM
    else -> null
  }

  /**
   * Each Int is narrowed with toByte, so values above 127 are stored as negative bytes.
   */
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
