package unnamed

/** Why an update could not be downloaded; the message reaches the app's JavaScript. */
class UpdateException(message: String, cause: Throwable?) : Exception(message, cause)
