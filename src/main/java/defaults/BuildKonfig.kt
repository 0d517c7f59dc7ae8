/*
 * Holds the SDK version as a single string in an internal object.
 */
package defaults

internal object BuildKonfig {
  val sdkVersion: String = "1.13.1"
}
