/*
 * An open callback with an empty default, so subclasses override only what they need.
 */
package ads

/**
 * Told when a shown full-screen ad is closed.
 */
open class AdManagerCallback {
    open fun onAdDismissed() {}
}
