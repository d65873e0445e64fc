/*
 * Holds the workshop app's screen state: it turns repository flows into StateFlows, tracks the
 * signed-in session, polls sync status and runs the auth and reset operations. Each action
 * launches a coroutine in viewModelScope that sets a busy flag, calls AuthApi, the repository or
 * SyncScheduler, and reports the result through a message flow. The session is loaded from
 * AuthManager when the object is built and saved back after login or setup. SyncStatusStore is the
 * shared source of sync progress, and it is read both by the polling loop and by the reset flow.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralderel.mototaller.auth.AuthApi
import com.ralderel.mototaller.auth.AuthManager
import com.ralderel.mototaller.auth.AuthSession
import com.ralderel.mototaller.auth.WorkshopUser
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PartEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.SettingsEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkshopRepository
import com.ralderel.mototaller.sync.SyncScheduler
import com.ralderel.mototaller.sync.SyncStatus
import com.ralderel.mototaller.sync.SyncStatusStore
import com.ralderel.mototaller.util.FileUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WorkshopViewModel(
    val repo: WorkshopRepository,
    val appContext: Context
) : ViewModel() {
    val customers: StateFlow<List<CustomerEntity>> = repo.customers.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val brands: StateFlow<List<BrandEntity>> = repo.brands.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val models: StateFlow<List<ModelEntity>> = repo.models.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val motorcycles: StateFlow<List<MotorcycleEntity>> = repo.motorcycles.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val parts: StateFlow<List<PartEntity>> = repo.parts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val orders: StateFlow<List<WorkOrderEntity>> = repo.orders.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val receptions: StateFlow<List<ReceptionEntity>> = repo.receptions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val photos: StateFlow<List<PhotoEntity>> = repo.photos.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val settings: StateFlow<SettingsEntity?> = repo.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val authManager = AuthManager(appContext)
    private val authApi = AuthApi()
    /**
     * A stored session is kept only when it has a non-blank workshopId and an admin or
     * collaborator role; otherwise the starting session is null.
     */
    private val initialSession = authManager.load()?.takeIf { it.workshopId.isNotBlank() && (it.isAdmin || it.isCollaborator) }
    private val _session = MutableStateFlow(initialSession)
    val session: StateFlow<AuthSession?> = _session.asStateFlow()
    // null = comprobando con el servidor; true = falta crear administrador; false = ya existe.
    private val _setupRequired = MutableStateFlow<Boolean?>(null)
    val setupRequired: StateFlow<Boolean?> = _setupRequired.asStateFlow()
    /**
     * Shared by checkAuthStatus, login, setupAdmin and createCollaborator; refreshUsers never sets
     * it.
     */
    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()
    private val _authMessage = MutableStateFlow("")
    val authMessage: StateFlow<String> = _authMessage.asStateFlow()
    private val _users = MutableStateFlow<List<WorkshopUser>>(emptyList())
    val users: StateFlow<List<WorkshopUser>> = _users.asStateFlow()

    /**
     * Read synchronously so the UI has a status before the first poll runs.
     */
    private val _syncStatus = MutableStateFlow(SyncStatusStore.read(appContext))
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    /**
     * Stays 0 until refreshSyncState first succeeds.
     */
    private val _pendingSync = MutableStateFlow(0)
    val pendingSync: StateFlow<Int> = _pendingSync.asStateFlow()

    /**
     * Set for the whole of resetLocalFromServer, so a repeated call returns early.
     */
    private val _resetBusy = MutableStateFlow(false)
    val resetBusy: StateFlow<Boolean> = _resetBusy.asStateFlow()

    private val _resetMessage = MutableStateFlow("")
    val resetMessage: StateFlow<String> = _resetMessage.asStateFlow()

    init {
        // Una sesión guardada sin taller o sin rol válido se descarta.
        if (authManager.load() != null && initialSession == null) authManager.clear()
        // An immediate sync is requested only when a valid session was restored.
        if (_session.value != null) viewModelScope.launch { SyncScheduler.runNow(appContext) }
        // Refresca periódicamente el estado de sincronización.
        viewModelScope.launch {
            // Repeats every 2.5 seconds until viewModelScope is cancelled when the ViewModel is
            // cleared.
            while (true) {
                refreshSyncState()
                delay(2_500)
            }
        }
    }

    /**
     * If pendingSyncCount throws, the count becomes 0 rather than failing, so the polling loops
     * that call this keep running.
     */
    private suspend fun refreshSyncState() {
        _syncStatus.value = SyncStatusStore.read(appContext)
        _pendingSync.value = runCatching { repo.pendingSyncCount() }.getOrDefault(0)
    }

    fun syncNow() {
        SyncScheduler.runNow(appContext)
        viewModelScope.launch {
            // Shows running at once, before the worker writes its own status; the next
            // refreshSyncState replaces it with the stored value. The 8 × 750 ms polls give about
            // 6 seconds of faster updates before the 2.5-second loop takes over.
            _syncStatus.value = SyncStatusStore.read(appContext).copy(running = true)
            repeat(8) {
                delay(750)
                refreshSyncState()
            }
        }
    }

    /**
     * Borra la copia local por completo y la vuelve a descargar desde el servidor.
     */
    fun resetLocalFromServer() {
        // A call made while a reset is in progress does nothing.
        if (_resetBusy.value) return

        viewModelScope.launch {
            _resetBusy.value = true
            _resetMessage.value = "Borrando la copia local…"
            try {
                repo.clearLocalData()
                // Borra también los archivos operativos guardados en el dispositivo.
                FileUtils.clearOperationalLocalFiles(appContext)
                // Limpia el estado de sincronización anterior.
                SyncStatusStore.reset(appContext)
                // Refreshes right after clearing, so pendingSync and the status reflect the empty
                // store.
                refreshSyncState()

                // Taken after clearing, so only a success recorded by this fresh sync counts as
                // completion.
                val resetStartedAt = System.currentTimeMillis()
                _resetMessage.value = "Copia local eliminada. Descargando datos del servidor…"
                SyncScheduler.runNowFresh(appContext)

                var finished = false
                // Polls up to 60 × 500 ms, about 30 seconds, and stops early once the worker is
                // idle and either succeeded after resetStartedAt or recorded an error. For
                // example, running false with a lastSuccess older than resetStartedAt and no error
                // keeps the loop waiting.
                for (attempt in 0 until 60) {
                    delay(500)
                    refreshSyncState()
                    val st = SyncStatusStore.read(appContext)
                    if (!st.running && (st.lastSuccess >= resetStartedAt || st.lastError.isNotBlank())) {
                        finished = true
                        break
                    }
                }

                refreshSyncState()
                val status = SyncStatusStore.read(appContext)
                // An error takes priority over success. The else branch means 30 seconds passed
                // without a completion being seen, while the scheduled sync may still be running.
                _resetMessage.value = when {
                    status.lastError.isNotBlank() -> "La copia local se borró, pero la sincronización reportó: ${status.lastError}"
                    status.lastSuccess >= resetStartedAt -> "Datos locales restaurados correctamente desde el servidor."
                    finished -> "Restablecimiento terminado. Revisa el estado de sincronización."
                    else -> "La restauración continúa en segundo plano."
                }
            } catch (e: Exception) {
                // Failures from clearing data, deleting files or scheduling end here; the finally
                // block always releases resetBusy.
                _resetMessage.value = e.message ?: "No fue posible restablecer los datos locales."
            } finally {
                _resetBusy.value = false
            }
        }
    }

    fun clearResetMessage() { _resetMessage.value = "" }

    /**
     * Runs a caller's block in viewModelScope, so it is cancelled with the ViewModel; the returned
     * Job lets the caller cancel or join it.
     */
    fun launch(block: suspend () -> Unit): Job = viewModelScope.launch { block() }

    /**
     * On failure, setupRequired keeps its previous value (null on first check), and only
     * authMessage reports the error.
     */
    fun checkAuthStatus() {
        viewModelScope.launch {
            _authBusy.value = true; _authMessage.value = ""
            try {
                _setupRequired.value = authApi.setupRequired()
            } catch (e: Exception) {
                _authMessage.value = e.message ?: "No fue posible conectar con el servidor."
            } finally {
                _authBusy.value = false
            }
        }
    }

    /**
     * Blank input is rejected before any network call.
     */
    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) { _authMessage.value = "Escribe usuario y contraseña."; return }
        viewModelScope.launch {
            _authBusy.value = true; _authMessage.value = ""
            try {
                val session = authApi.login(username, password)
                val previousWorkshopId = authManager.lastWorkshopId()
                val hasLegacyLocalData = repo.hasBusinessData()
                val legacyWorkshopId = "00000000-0000-4000-8000-000000000001"
                // Sin taller previo, los datos locales solo se conservan si son del taller heredado.
                val shouldClearLocalData =
                    if (previousWorkshopId.isNotBlank()) previousWorkshopId != session.workshopId
                    else hasLegacyLocalData && session.workshopId != legacyWorkshopId
                // Example: previous workshop "A" and new "B" clears the data; no previous
                // workshop, existing business data and a session not on legacyWorkshopId clears
                // the data; no previous workshop and no business data keeps it.
                if (shouldClearLocalData) {
                    repo.clearLocalData()
                    // After clearing, the default rows are recreated before the new session
                    // starts.
                    repo.seedDefaults()
                }

                // The session is saved only after local data is handled, so an exception while
                // clearing leaves the new session unsaved.
                authManager.save(session)
                _session.value = session
                _setupRequired.value = false
                _authMessage.value =
                    "Sesión iniciada en ${session.workshopName.ifBlank { "tu taller" }}."
                SyncScheduler.runNow(appContext)
                // Only admins load the user list.
                if (session.isAdmin) refreshUsers()
            } catch (e: Exception) {
                _authMessage.value = e.message ?: "No fue posible iniciar sesión."
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun setupAdmin(displayName: String, username: String, password: String) {
        // The password needs at least 6 characters; createCollaborator applies the same rule.
        if (displayName.isBlank() || username.isBlank() || password.length < 6) {
            _authMessage.value = "Captura nombre, usuario y una contraseña de al menos 6 caracteres."; return
        }
        viewModelScope.launch {
            _authBusy.value = true; _authMessage.value = ""
            try {
                val session = authApi.setupAdmin(displayName, username, password)
                // Setup both signs in and marks setup as done, so the UI leaves the setup screen.
                // refreshUsers checks the admin role itself.
                authManager.save(session); _session.value = session; _setupRequired.value = false
                _authMessage.value = "Cuenta administradora creada correctamente."
                SyncScheduler.runNow(appContext); refreshUsers()
            } catch (e: Exception) {
                _authMessage.value = e.message ?: "No fue posible crear la cuenta administradora."
            } finally {
                _authBusy.value = false
            }
        }
    }

    /**
     * Local state is cleared synchronously before the server is told, and the old token is
     * captured first because _session becomes null.
     */
    fun logout() {
        val oldSession = _session.value
        authManager.clear(); _session.value = null; _users.value = emptyList(); _authMessage.value = ""
        // False rather than null, so the UI shows login instead of the checking state.
        _setupRequired.value = false
        // The server logout is launched without waiting for its result.
        if (oldSession != null) viewModelScope.launch { authApi.logout(oldSession.token) }
    }

    fun clearAuthMessage() { _authMessage.value = "" }

    /**
     * Does nothing without an admin session; errors go to authMessage without touching authBusy.
     */
    fun refreshUsers() {
        val current = _session.value ?: return
        if (!current.isAdmin) return
        viewModelScope.launch {
            try {
                _users.value = authApi.users(current.token)
            } catch (e: Exception) {
                _authMessage.value = e.message ?: "No fue posible consultar colaboradores."
            }
        }
    }

    /**
     * Returns silently when there is no session or the role is not admin, and validates input
     * before calling the server.
     */
    fun createCollaborator(displayName: String, username: String, password: String) {
        val current = _session.value ?: return
        if (!current.isAdmin) return
        if (displayName.isBlank() || username.isBlank() || password.length < 6) {
            _authMessage.value = "Captura nombre, usuario y una contraseña de al menos 6 caracteres."; return
        }
        viewModelScope.launch {
            _authBusy.value = true; _authMessage.value = ""
            try {
                authApi.createCollaborator(current.token, displayName, username, password)
                _authMessage.value = "Colaborador creado. Ya puede iniciar sesión desde otro teléfono o tablet."
                // The list is reloaded with the same token; if this reload throws, the catch
                // replaces the success message even though the collaborator was created.
                _users.value = authApi.users(current.token)
            } catch (e: Exception) {
                _authMessage.value = e.message ?: "No fue posible crear el colaborador."
            } finally {
                _authBusy.value = false
            }
        }
    }
}
