/*
 * A Compose form for entering one device's connection settings, which checks them as they are
 * typed and, when Continue is pressed, hands a new DeviceInstance to the caller. Every field is
 * held as a String in remembered state, and the error flags are computed again on each
 * recomposition from those strings. The chosen DeviceKind sets the default port and unit id, and
 * whether the logger serial and module count fields are shown and used. Only Continue builds and
 * parses a result, and a parse failure is shown inline instead of being passed on.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.util.UUID
import net.dravilia.solarman.core.config.ConnectionConfig
import net.dravilia.solarman.core.config.DeviceConfig
import net.dravilia.solarman.core.config.DeviceInstance
import net.dravilia.solarman.ui.theme.SolarmanTheme

/**
 * The caller decides what happens on save and cancel; modifier is applied to the outer scrolling
 * Column, and allowGoodwe set to false hides the Goodwe chip.
 */
@Composable
fun AddDeviceScreen(
    onCancel: () -> Unit,
    onSave: (DeviceInstance) -> Unit,
    modifier: Modifier = Modifier,
    allowGoodwe: Boolean = true,
) {
    // The values stay as text so a field can hold partial or empty input. The initial port and
    // unitId are taken from Pylontech to match the initial kind.
    var kind by remember { mutableStateOf(DeviceKind.Pylontech) }
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf(DeviceKind.Pylontech.defaultPort) }
    var loggerSerial by remember { mutableStateOf("") }
    var moduleCount by remember { mutableStateOf("4") }
    var unitId by remember { mutableStateOf(DeviceKind.Pylontech.defaultUnitId) }
    var interval by remember { mutableStateOf("11") }
    var error by remember { mutableStateOf<String?>(null) }

    // canSave enables Continue. The logger serial only counts for kinds that use a logger.
    // moduleCount and unitId are not checked here, so Continue can be enabled while they are
    // empty; the catch on save handles that case.
    val nameError = name.isBlank()
    val hostError = host.isBlank()
    val portInt = port.toIntOrNull()
    val portError = portInt == null || portInt !in 1..65535
    val intervalInt = interval.toIntOrNull()
    val intervalError = intervalInt == null || intervalInt !in 1..3600
    val loggerState = loggerSerialState(loggerSerial)
    val canSave = !nameError && !hostError && !portError && !intervalError &&
        (!kind.usesLogger || loggerState.valid)

    // Switching kind overwrites port and unitId with the new kind's defaults, even if the user
    // edited them. Name, host, serial and interval are kept.
    fun selectKind(k: DeviceKind) {
        kind = k
        port = k.defaultPort
        unitId = k.defaultUnitId
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Device type", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Goodwe is left out only when allowGoodwe is false; the other entries keep their enum
            // order.
            val kinds = DeviceKind.entries.filter { allowGoodwe || it != DeviceKind.Goodwe }
            kinds.forEach { k ->
                FilterChip(
                    selected = kind == k,
                    onClick = { selectKind(k) },
                    label = { Text(k.label) },
                    leadingIcon = if (kind == k) {
                        { Icon(Icons.Filled.Check, contentDescription = null) }
                    } else {
                        null
                    },
                )
            }
        }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            isError = nameError,
            supportingText = if (nameError) {
                { Text("Required") }
            } else {
                null
            },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Host") },
            placeholder = { Text("IP address or hostname") },
            singleLine = true,
            isError = hostError,
            supportingText = if (hostError) {
                { Text("Required") }
            } else {
                null
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The input is filtered to digits, so toIntOrNull fails only on an empty string or one
            // too large for an Int. For example, "0" parses but fails the 1..65535 range check.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit) },
                label = { Text("Port") },
                singleLine = true,
                isError = portError,
                supportingText = if (portError) {
                    { Text("1–65535") }
                } else {
                    null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            // Shown only for logger kinds. Its supporting text is always set, so the message from
            // loggerSerialState appears under the field even when it is valid.
            if (kind.usesLogger) {
                OutlinedTextField(
                    value = loggerSerial,
                    onValueChange = { v -> loggerSerial = v.filter(Char::isDigit) },
                    label = { Text("Logger serial") },
                    placeholder = { Text("10 digits") },
                    singleLine = true,
                    isError = loggerState.warn,
                    supportingText = {
                        Text(
                            loggerState.message,
                            color = if (loggerState.warn) MaterialTheme.colorScheme.error else Color.Unspecified,
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(2f),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (kind.usesLogger) {
                // Edits moduleCount under the label "Slave id", starting at "4". Kinds without a
                // logger never show this field and save 1.
                OutlinedTextField(
                    value = moduleCount,
                    onValueChange = { moduleCount = it.filter(Char::isDigit) },
                    label = { Text("Slave id") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
            }
            OutlinedTextField(
                value = unitId,
                onValueChange = { unitId = it.filter(Char::isDigit) },
                label = { Text("Unit id") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = interval,
                onValueChange = { interval = it.filter(Char::isDigit) },
                label = { Text("Interval (s)") },
                singleLine = true,
                isError = intervalError,
                supportingText = if (intervalError) {
                    { Text("1–3600") }
                } else {
                    null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
        }

        // Non-null only after a Continue press that failed to build an instance.
        error?.let { msg ->
            Text(
                msg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onCancel) { Text("Cancel") }
            Button(
                onClick = {
                    try {
                        // Each press makes a new random UUID id. The name and host are trimmed
                        // before saving, though validation only rejected blank values. Kinds
                        // without a logger store loggerSerial 0 and moduleCount 1 regardless of
                        // what those fields hold.
                        val instance = DeviceInstance(
                            id = UUID.randomUUID().toString(),
                            alias = name.trim(),
                            deviceType = kind.typeId,
                            connection = ConnectionConfig(
                                host = host.trim(),
                                port = port.toInt(),
                                loggerSerial = if (kind.usesLogger) loggerSerial.toLong() else 0L,
                            ),
                            device = DeviceConfig(
                                moduleCount = if (kind.usesLogger) moduleCount.toInt() else 1,
                                unitId = unitId.toInt(),
                            ),
                            intervalSeconds = interval.toInt(),
                        )
                        // Any old message is cleared before onSave runs, in case the screen stays
                        // visible.
                        error = null
                        onSave(instance)
                    } catch (e: NumberFormatException) {
                        // Reached when, for example, unitId or moduleCount is empty, since toInt
                        // throws on "". This catch must stay before the IllegalArgumentException
                        // one because NumberFormatException is a subclass of it.
                        error = "Numbers must be valid integers."
                    } catch (e: IllegalArgumentException) {
                        // Any other IllegalArgumentException thrown while building shows its
                        // message. If that message is null, error becomes null and no text is
                        // shown.
                        error = e.message
                    }
                },
                enabled = canSave,
                modifier = Modifier.weight(1f),
            ) { Text("Continue") }
        }
    }
}

/**
 * The checks run in order, so the size check comes before the length checks. valid decides saving
 * and warn decides the red styling: "Too short" and "Too long" still allow saving, while
 * "Required" and "Too large" block it. A string longer than 19 digits fails toLongOrNull and is
 * reported as "Too large", not "Too long".
 */
private fun loggerSerialState(value: String): SerialState = when {
    value.isEmpty() -> SerialState("Required", warn = true, valid = false)
    // Parse as Long and bound to the unsigned-32-bit max.
    value.toLongOrNull()?.let { it <= 0xFFFFFFFFL } != true ->
        SerialState("Too large", warn = true, valid = false)
    // Exactly ten digits within the bound is the only state with no warning. For example,
    // "4294967295" is valid, while "4294967296" was already caught above as "Too large". Leading
    // zeros count toward the length, so "0000000001" is accepted here, and "00000000001" parses to
    // 1 and lands in "Too long".
    value.length == 10 -> SerialState(" ", warn = false, valid = true)
    value.length < 10 -> SerialState("Too short", warn = true, valid = true)
    else -> SerialState("Too long", warn = true, valid = true)
}

@Preview(widthDp = 412)
@Composable
private fun AddDeviceScreenPreview() {
    // Renders the screen with its defaults, so the Goodwe chip is shown. Both callbacks do
    // nothing.
    SolarmanTheme {
        AddDeviceScreen(onCancel = {}, onSave = {})
    }
}
