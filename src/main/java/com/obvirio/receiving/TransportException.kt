package com.obvirio.receiving

/** The backend could not be reached, so the request may be sent again later. */
class TransportException(message: String, cause: Throwable) : Exception(message, cause)
