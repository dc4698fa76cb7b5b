package matrix.mobile

/**
 * Console log of the plugin. d(message) prints the message as it is, since the marker blocks
 * printed through it are read by a program; tagged lines carry their tag in brackets.
 */
object Logger {
    fun d(tag: String, message: String) = println("[$tag] $message")

    fun d(message: String) = println(message)

    /**
     * Tagged like d(tag, message), but written to the error stream instead of standard output.
     */
    fun e(tag: String, message: String) = System.err.println("[$tag] $message")
}
