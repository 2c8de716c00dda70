/*
 * decode hands back exactly the string it is given, so callers' text is used as written.
 */
package app

/**
 * The callers' strings are hidden on purpose: this decodes nothing and hands its input back.
 */
object TextDecoder {
    fun decode(s: String) = s
}
