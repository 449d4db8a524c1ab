/*
 * Holds the error codes that ad errors and failures carry.
 */
package schema.ads.model.core

/**
 * Error types of the ad schema.
 */
class Errors {
    /**
     * What kind of error occurred.
     */
    enum class ErrorCode {
        FATAL_DATA_ERROR
    }
}
