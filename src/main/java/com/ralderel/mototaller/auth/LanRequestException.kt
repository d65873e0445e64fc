/*
 * Exception that carries an HTTP status and a server code beside its message.
 */
package com.ralderel.mototaller.auth

class LanRequestException(
  val httpCode: Int,
  val serverCode: String,
  message: String
) : Exception(message)
