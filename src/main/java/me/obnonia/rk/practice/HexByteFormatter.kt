/*
 * Renders each byte as two lowercase hex digits; byte -1 gives "ff".
 */
package me.obnonia.rk.practice

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
