/*
 * Wraps a single result string in an immutable value.
 */
package `in`.ixrotor.models

data class Result(
    val result: String
)
