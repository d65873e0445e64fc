/*
 * Holds a signed-in user's token, identity, role and workshop; role checks ignore letter case.
 */
package com.ralderel.mototaller.auth

data class AuthSession(
  val token: String,
  val userId: String,
  val displayName: String,
  val username: String,
  val role: String,
  val workshopId: String,
  val workshopName: String
) {
  /**
   * Any casing of OWNER counts as admin, such as "owner".
   */
  val isAdmin: Boolean get() = role.equals("OWNER", ignoreCase = true)
  val isCollaborator: Boolean get() = role.equals("COLLABORATOR", ignoreCase = true)
}
