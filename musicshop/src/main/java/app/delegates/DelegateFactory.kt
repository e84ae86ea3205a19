/*
 * Each call returns a new NotNullVar, so properties never share values.
 */
package app.delegates

object DelegateFactory {
    fun <T : Any>newDelegate(): ReadWriteProperty<Any, T> = NotNullVar()
}
