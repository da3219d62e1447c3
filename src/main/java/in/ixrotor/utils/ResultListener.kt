/*
 * Callback that receives a text value together with its integer request code.
 */
package `in`.ixrotor.utils

interface ResultListener {

    fun deliverResult(textValue: String, requestCode: Int)
}
