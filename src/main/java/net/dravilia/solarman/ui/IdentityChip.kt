/*
 * Shows the connected device's identity in a form chosen by an IdentityMismatch verdict.
 * IdentityChip branches on the verdict and renders one of three things. For None with a non-null
 * identity it draws a single line of muted text. For the three mismatch kinds it draws a tinted
 * warning box. For Unknown, or None without an identity, it draws nothing. Private helpers build
 * the summary, title and body strings, and the previews wrap each case in SolarmanTheme so the
 * MaterialTheme colours and type styles resolve.
 */
package net.dravilia.solarman.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.dravilia.solarman.core.device.DeviceIdentity
import net.dravilia.solarman.core.device.IdentityMismatch
import net.dravilia.solarman.ui.theme.SolarmanTheme

/**
 * Compact inline identity readout for the connected device.
 *
 * Rendering is contingent on the validator verdict: a matching identity is shown as a one-line
 * summary, a mismatch is shown as a warning chip, and an unknown verdict renders nothing.
 */
@Composable
fun IdentityChip(
    identity: DeviceIdentity?,
    mismatch: IdentityMismatch,
    modifier: Modifier = Modifier,
) {
    when (mismatch) {
        IdentityMismatch.Unknown -> {
            // No identity verdict available yet; render nothing.
        }
        IdentityMismatch.None -> {
            // Only render when the device actually reported an identity.
            if (identity != null) {
                // The caller's modifier only reaches this Text, so layout modifiers have no effect
                // when nothing is drawn.
                Text(
                    text = identitySummary(identity),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = modifier,
                )
            }
        }
        is IdentityMismatch.NotExpectedBrand,
        is IdentityMismatch.WrongVariant,
        is IdentityMismatch.Unrecognized -> MismatchChip(
            title = mismatchTitle(mismatch),
            body = mismatchBody(mismatch, identity),
            modifier = modifier,
        )
    }
}

/**
 * The caller's modifier comes first in the chain, then fillMaxWidth, then background, then
 * padding. Because background precedes padding, the rounded tint covers the 12/8 dp inset and the
 * text sits inside it. Reordering these would leave the padding outside the coloured shape.
 */
@Composable
private fun MismatchChip(title: String, body: String, modifier: Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.errorContainer,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            // The body uses the same colour as the title at 85% alpha with a 2 dp top gap, which
            // keeps it visually below the semibold title.
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.85f),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * Worked with the match preview's data, this returns "Pylon FHV7H · FW V7.443 · SN …JRC00071". The
 * 17-character serial is cut to its last 8 characters.
 */
private fun identitySummary(identity: DeviceIdentity): String {
    // Brand+model joined with a single space when brand is present; model alone otherwise.
    val parts = buildList {
        // A blank brand counts as missing. If the brand is present but the model is blank, the
        // brand alone is added.
        when (val brand = identity.brand?.takeIf { it.isNotBlank() }) {
            null -> identity.model?.takeIf { it.isNotBlank() }?.let { add(it) }
            else -> add(
                identity.model?.takeIf { it.isNotBlank() }?.let { "$brand $it" } ?: brand,
            )
        }
        // Firmware and serial are optional segments, each added only when non-blank.
        identity.firmwareVersion?.takeIf { it.isNotBlank() }?.let { add("FW $it") }
        identity.serialNumber?.takeIf { it.isNotBlank() }?.let {
            // Long serials are shortened to their last characters.
            add("SN ${truncatedSerial(it)}")
        }
    }
    // If every field is null or blank the list is empty, and this fallback text still shows for a
    // None verdict with a non-null identity.
    return parts.joinToString(" · ").ifEmpty { "Identity reported" }
}

/**
 * Serials of 10 characters or fewer are kept whole. Longer ones become an ellipsis plus the last 8
 * characters. For example, the 11-character "QP-OLD-FAKE" becomes "…OLD-FAKE".
 */
private fun truncatedSerial(sn: String): String =
    if (sn.length <= 10) sn else "…" + sn.takeLast(8)

/**
 * IdentityChip only calls this for the three mismatch subtypes, so the empty-string else is not
 * reached from there.
 */
private fun mismatchTitle(mismatch: IdentityMismatch): String = when (mismatch) {
    is IdentityMismatch.NotExpectedBrand -> "Unexpected manufacturer"
    is IdentityMismatch.WrongVariant -> "Different Force variant"
    is IdentityMismatch.Unrecognized -> "Unrecognised model"
    else -> ""
}

private fun mismatchBody(mismatch: IdentityMismatch, identity: DeviceIdentity?): String =
    when (mismatch) {
        is IdentityMismatch.NotExpectedBrand ->
            "Device reports brand “${mismatch.actualBrand}”. " +
                "Cell readings may be wrong — only Pylontech Force H2 is supported in this build."
        is IdentityMismatch.WrongVariant ->
            "Device reports model “${mismatch.actualModel}”. " +
                "This build only knows the H2 cell layout; readings will be wrong for other Force variants."
        is IdentityMismatch.Unrecognized -> {
            // Unrecognized only carries actualModel, so the brand comes from the identity. A null
            // identity or blank brand selects the shorter model-only message.
            val brand = identity?.brand?.takeIf { it.isNotBlank() }
            if (brand != null) {
                "Device reports brand “$brand”, model “${mismatch.actualModel}”. " +
                    "Treat readings with caution."
            } else {
                "Device reports model “${mismatch.actualModel}”. Treat readings with caution."
            }
        }
        else -> ""
    }

@Preview(name = "IdentityChip — match")
@Composable
private fun IdentityChipMatchPreview() {
    SolarmanTheme {
        IdentityChip(
            identity = DeviceIdentity(
                brand = "Pylon",
                model = "FHV7H",
                firmwareVersion = "V7.443",
                serialNumber = "QP0AR3T2AJRC00071",
            ),
            mismatch = IdentityMismatch.None,
        )
    }
}

/**
 * The body of this preview includes both brand and model. The serial appears nowhere in a mismatch
 * chip.
 */
@Preview(name = "IdentityChip — mismatch")
@Composable
private fun IdentityChipMismatchPreview() {
    SolarmanTheme {
        IdentityChip(
            identity = DeviceIdentity(
                brand = "Pylon",
                model = "US3000C",
                firmwareVersion = "V2.0",
                serialNumber = "QP-OLD-FAKE",
            ),
            mismatch = IdentityMismatch.Unrecognized(actualModel = "US3000C"),
        )
    }
}

/**
 * This preview draws nothing because the verdict is Unknown.
 */
@Preview(name = "IdentityChip — unknown")
@Composable
private fun IdentityChipUnknownPreview() {
    SolarmanTheme {
        IdentityChip(
            identity = null,
            mismatch = IdentityMismatch.Unknown,
        )
    }
}
