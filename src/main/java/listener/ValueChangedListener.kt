package listener

/**
 * Told by a ValueSelector when the user steps to another value.
 */
interface ValueChangedListener {
    fun onValueChanged()
}
