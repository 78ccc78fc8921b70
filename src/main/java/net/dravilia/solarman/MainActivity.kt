/*
 * Hosts the app's single Compose UI: the activity sets App, which themes SolarmanRoot, a
 * state-driven navigator over the device list, the add form and one device's detail. The current
 * Screen sits in saveable state through ScreenSaver, so a rotation or process restore reopens the
 * same screen. Device rows and detail data stream from the container's deviceManager as flows
 * collected into state. The top bar, floating button and back handling all branch on that one
 * screen value, and every navigation is a plain assignment to it. Deleting is two-step: a pending
 * id opens a confirmation dialog, whose confirm launches removeDevice on the composition's
 * coroutine scope.
 */
package net.dravilia.solarman

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.dravilia.solarman.core.manager.DeviceStatus
import net.dravilia.solarman.ui.AddDeviceScreen
import net.dravilia.solarman.ui.DeviceDetail
import net.dravilia.solarman.ui.DeviceDetailScreen
import net.dravilia.solarman.ui.DeviceListScreen
import net.dravilia.solarman.ui.deviceDetailUpdates
import net.dravilia.solarman.ui.deviceUpdatesAsRows
import net.dravilia.solarman.ui.statusColor
import net.dravilia.solarman.ui.statusLabel
import net.dravilia.solarman.ui.theme.SolarmanTheme

/** Saves the current screen as a tag list, e.g. ["detail", deviceId]. */
private val ScreenSaver = listSaver<Screen, Any>(
    save = {
        when (it) {
            is Screen.List -> listOf("list")
            is Screen.Add -> listOf("add")
            is Screen.Detail -> listOf("detail", it.deviceId)
        }
    },
    restore = {
        when (it.firstOrNull() as? String) {
            "add" -> Screen.Add
            "detail" -> Screen.Detail(it[1] as String)
            else -> Screen.List
        }
    },
)

/** Status dot, device title (ellipsized) and an optional status label. */
@Composable
fun DetailTitle(title: String, status: DeviceStatus) {
    // statusLabel can return null, in which case only the dot and title are drawn.
    val label = statusLabel(status)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(statusColor(status)))
        // weight(1f, fill = false) lets a long title shrink and ellipsize without stretching a
        // short one, so the label stays right after the title and is never pushed off the row.
        Text(
            title,
            modifier = Modifier.weight(1f, fill = false).padding(start = 10.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (label != null) {
            Text(
                label,
                modifier = Modifier.padding(start = 12.dp),
                color = statusColor(status),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A three-dot icon button opening a one-item dropdown for exporting logs; choosing the item closes
 * the menu before calling onExportLogs.
 */
@Composable
fun OverflowMenu(onExportLogs: () -> Unit) {
    // Held with remember, not rememberSaveable, so an open menu comes back closed after a
    // configuration change.
    var expanded by remember { mutableStateOf(false) }
    IconButton(onClick = { expanded = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = null)
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.export_logs)) },
            onClick = {
                expanded = false
                onExportLogs()
            },
        )
    }
}

/**
 * Root navigator: owns the current screen, the pending-delete id and the snackbar host, and wires
 * each screen's callbacks to the app container.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SolarmanRoot() {
    val context = LocalContext.current
    // Requires the Application to be SolarmanApp; keyed on context so the container is looked up
    // again only if the context changes.
    val container = remember(context) { (context.applicationContext as SolarmanApp).container }
    // Tied to this composable, so coroutines launched here, such as a save or delete, are
    // cancelled once SolarmanRoot leaves composition.
    val scope = rememberCoroutineScope()
    val screenState = rememberSaveable(stateSaver = ScreenSaver) { mutableStateOf<Screen>(Screen.List) }
    // screenState is kept as the state object so TopBarActions can read and change it, while
    // `screen` is the delegated view used for reads and writes here.
    var screen by screenState
    // A nullable String saves without a custom saver, so an open delete dialog survives
    // recreation.
    var pendingDeleteId by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts as an empty list, so until the first emission every lookup by id below finds no row
    // and uses its fallback.
    val devicesState = deviceUpdatesAsRows(container.deviceManager).collectAsState(initial = emptyList())
    val devices by devicesState

    // Off the list, back returns to the list; on the list the handler is disabled and back reaches
    // the activity's default handling.
    BackHandler(enabled = screen !is Screen.List) { screen = Screen.List }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    when (val s = screen) {
                        is Screen.List -> Text(stringResource(R.string.list_title), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        is Screen.Add -> Text(stringResource(R.string.add_title), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        is Screen.Detail -> {
                            // With no matching row yet, for example before the first list
                            // emission, the title shows the raw device id with an Idle status.
                            val row = devices.firstOrNull { it.id == s.deviceId }
                            DetailTitle(row?.alias ?: s.deviceId, row?.status ?: DeviceStatus.Idle)
                        }
                    }
                },
                navigationIcon = {
                    if (screen !is Screen.List) {
                        // Shown on every screen except the list and does the same as the back
                        // handler.
                        IconButton(onClick = { screen = Screen.List }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
                actions = { TopBarActions(scope, container, context, screenState, devicesState, snackbarHostState) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (screen is Screen.List) {
                // Only the list screen offers adding a device.
                FloatingActionButton(onClick = { screen = Screen.Add }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.action_add_device))
                }
            }
        },
    ) { pad ->
        when (val s = screen) {
            is Screen.List -> DeviceListScreen(
                devices = devices,
                modifier = Modifier.padding(pad),
                onDeviceClick = { id -> screen = Screen.Detail(id) },
                onToggleRunning = { id ->
                    val paused = devices.firstOrNull { it.id == id }?.status == DeviceStatus.Paused
                    scope.launch { setDevicePaused(container, id, paused) }
                },
                onDelete = { id -> pendingDeleteId = id },
            )
            is Screen.Add -> AddDeviceScreen(
                onCancel = { screen = Screen.List },
                onSave = { inst ->
                    scope.launch {
                        // A save failure keeps the add screen open and shows the error message in
                        // a snackbar.
                        val error = container.addOrReplaceDevice(inst)
                        if (error == null) screen = Screen.List else snackbarHostState.showSnackbar(error)
                    }
                },
                modifier = Modifier.padding(pad),
                allowGoodwe = false,
            )
            is Screen.Detail -> {
                // Until the flow emits, the detail screen shows this placeholder: alias from the
                // list row or the id, moduleCount from the manager's instance or 0 when none
                // exists, Idle status, no error, no sensors.
                val detail by deviceDetailUpdates(container.deviceManager, s.deviceId).collectAsState(
                    initial = DeviceDetail(
                        id = s.deviceId,
                        alias = devices.firstOrNull { it.id == s.deviceId }?.alias ?: s.deviceId,
                        moduleCount = container.deviceManager.instance(s.deviceId)?.device?.moduleCount ?: 0,
                        status = DeviceStatus.Idle,
                        lastSuccessAtMs = null,
                        lastError = null,
                        sensors = emptyList(),
                    )
                )
                // Also receives the container's historyStore, passed straight through.
                DeviceDetailScreen(detail = detail, modifier = Modifier.padding(pad), store = container.historyStore)
            }
        }
        // The dialog stays on top of whichever screen is showing for as long as pendingDeleteId is
        // non-null; every button and dismissal clears it.
        pendingDeleteId?.let { id ->
            val alias = devices.firstOrNull { it.id == id }?.alias ?: id
            AlertDialog(
                onDismissRequest = { pendingDeleteId = null },
                title = { Text(stringResource(R.string.delete)) },
                text = { Text(stringResource(R.string.delete_confirm, alias)) },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // pendingDeleteId is cleared right after the launch, so the dialog
                            // closes before this suspending removal finishes.
                            container.removeDevice(id)
                            // Leaves the detail screen only when it shows the device just removed.
                            // The check runs after removeDevice() finishes, so whatever screen is
                            // current at that moment decides.
                            if (screen == Screen.Detail(id)) screen = Screen.List
                        }
                        pendingDeleteId = null
                    }) { Text(stringResource(R.string.delete)) }
                },
                dismissButton = { TextButton(onClick = { pendingDeleteId = null }) { Text(stringResource(R.string.cancel)) } },
            )
        }
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; the Scaffold's `pad` insets keep the screens clear
        // of them.
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}

/** The app's root composable: [SolarmanRoot] in the app theme. */
@Composable
fun App() {
    // Supplies the MaterialTheme values read below, such as the typography in DetailTitle.
    SolarmanTheme {
        SolarmanRoot()
    }
}
