/*
 * Shows a small white spinner while the caller-owned flag is true and the white "Cambiar
 * dispositivo" label otherwise, so the caller switches the button's look by flipping that flag.
 */
package com.example.icalculator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenido del botón "Cambiar dispositivo".
 * Muestra un spinner si estamos desregistrando, o el texto “Cambiar dispositivo” si no.
 */
@Composable
fun RowScope.DeregisterButtonContent(
    isDeregistering: MutableState<Boolean>
) {
    // Reading the state's value here makes this content recompose whenever the caller changes the
    // flag.
    if (isDeregistering.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Cambiar dispositivo", color = Color.White, fontSize = 14.sp)
    }
}
