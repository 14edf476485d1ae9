/*
 * Exception carrying an HTTP status, optional error code and message.
 */
package com.obvirio.receiving

class ApiException(val httpCode: Int, val errorCode: String?, message: String) : Exception(message)
