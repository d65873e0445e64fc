/*
 * Groups a role, user id and server string as one immutable value.
 */
package com.ralderel.mototaller.auth

data class LanProfile(
  val role: String,
  val userId: String,
  val server: String
)
