/*
 * Shows either a sign-in form or the home screen for a LAN server, depending on whether a profile
 * is held. MotoTallerApp keeps one LanConnection, starts its profile state from the connection's
 * current profile, and replaces that state on sign-in or sign-out, which recomposes into the other
 * screen. LanSignIn gathers the server, user and password, runs the sign-in call off the main
 * thread, and passes the returned profile up through onSignedIn.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root of the LAN client: LanHome while LanConnection holds a profile, otherwise the sign-in.
 */
@Composable
fun MotoTallerApp(onCheckUpdates: () -> Unit) {
  val ctx = LocalContext.current
  // Keyed on ctx, so a new connection is built only when the context changes, not on every
  // recomposition.
  val client = remember(ctx) { LanConnection(ctx) }
  var profile by remember { mutableStateOf(client.currentProfile()) }
  // A local copy lets the null check smart-cast, which the delegated property does not allow.
  val signedIn = profile
  if (signedIn != null) {
    // Clearing profile after signOut switches the screen back to sign-in.
    LanHome(signedIn, { client.signOut(); profile = null }, onCheckUpdates)
  } else {
    LanSignIn(client) { profile = it }
  }
}

@Composable
private fun LanSignIn(client: LanConnection, onSignedIn: (LanProfile) -> Unit) {
  val scope = rememberCoroutineScope()
  var server by remember { mutableStateOf("") }
  var user by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf("") }
  Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("Conectar con el servidor del taller", style = MaterialTheme.typography.titleLarge)
    // Trimmed on every keystroke, so spaces cannot be typed here; the password is kept as entered.
    OutlinedTextField(server, { server = it.trim() }, Modifier.fillMaxWidth(), enabled = !busy,
      label = { Text("Dirección del servidor") }, singleLine = true)
    OutlinedTextField(user, { user = it.trim() }, Modifier.fillMaxWidth(), enabled = !busy,
      label = { Text("Usuario") }, singleLine = true)
    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy,
      label = { Text("Contraseña") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    // Enabled only when not busy and all three fields are filled, so one request runs at a time.
    Button({
      busy = true
      error = ""
      scope.launch {
        try {
          // Any exception from signIn is caught below and its message is shown.
          onSignedIn(withContext(Dispatchers.IO) { client.signIn(server, user, password) })
        } catch (e: Exception) {
          error = e.message ?: "No se pudo iniciar sesión"
        } finally {
          // Runs on success and on failure, so the form always unlocks again.
          busy = false
        }
      }
    }, Modifier.fillMaxWidth(), enabled = !busy && server.isNotBlank() && user.isNotBlank() && password.isNotEmpty()) {
      Text(if (busy) "Conectando…" else "Iniciar sesión")
    }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
  }
}
