/*
 * Describes a workshop member and whether they are active; workshop id and name default to empty.
 */
package com.ralderel.mototaller.auth

data class WorkshopUser(
  val id: String,
  val displayName: String,
  val username: String,
  val role: String,
  val active: Boolean,
  val workshopId: String = "",
  val workshopName: String = ""
)
