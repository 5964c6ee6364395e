package app

/**
 * Thrown when the SDK is used before BraviNor.initialize or after BraviNor.destroy.
 */
class NotInitializedException(message: String) : RuntimeException(message)
