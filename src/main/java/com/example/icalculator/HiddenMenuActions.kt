/*
 * Builds the hidden menu's action row: one button opens the license sheet by setting a
 * caller-owned flag, and the other turns the caller's text fields into validated values and passes
 * them all to onSave in a fixed order. The current values passed in are fallbacks for any field
 * that fails to parse.
 */
package com.example.icalculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Fila de acciones del menú oculto:
 * botones para "Licencias" y "Guardar" (guarda los valores editados).
 */
@Composable
fun HiddenMenuActions(
    opsCount: Int,
    minuteOffset: Int,
    acTaps: Int,
    pctTaps: Int,
    pmTaps: Int,
    onSave: (
        opsCount: Int,
        minuteOffset: Int,
        resultFormat: String,
        forcedDigits: String,
        acTaps: Int,
        pctTaps: Int,
        pmTaps: Int
    ) -> Unit,
    showLicenseSheet: MutableState<Boolean>,
    opsText: MutableState<String>,
    offsetText: MutableState<String>,
    forcedText: MutableState<String>,
    acTapsText: MutableState<String>,
    pctTapsText: MutableState<String>,
    pmTapsText: MutableState<String>,
    formatChoice: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This only sets the flag; showing the sheet is left to whatever code observes it.
        TextButton(
            onClick = { showLicenseSheet.value = true },
            content = { Text("Licencias") }
        )
        // Unparseable text keeps the current value. The three tap counts are clamped to 2..20, so
        // "25" saves 20 and "1" saves 2, while the ops count and offset are not clamped. Forced
        // digits keep only digit characters, so "1a2" becomes "12" and "ab" becomes "0". The
        // format choice is passed on unchanged.
        TextButton(
            onClick = {
                val newOps = opsText.value.toIntOrNull() ?: opsCount
                val newOffset = offsetText.value.toIntOrNull() ?: minuteOffset
                val newForced = forcedText.value.filter { it.isDigit() }.ifBlank { "0" }
                val newAc = acTapsText.value.toIntOrNull()?.coerceIn(2, 20) ?: acTaps
                val newPct = pctTapsText.value.toIntOrNull()?.coerceIn(2, 20) ?: pctTaps
                val newPm = pmTapsText.value.toIntOrNull()?.coerceIn(2, 20) ?: pmTaps

                onSave(
                    newOps,
                    newOffset,
                    formatChoice.value,
                    newForced,
                    newAc,
                    newPct,
                    newPm
                )
            },
            content = { Text("Guardar") }
        )
    }
}
