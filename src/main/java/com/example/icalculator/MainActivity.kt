/*
 * Hosts the app: an activation screen until a licence is recorded, then a calculator whose state
 * is a set of remembered MutableState values handed to the key functions. Digit, decimal and
 * equals logic lives inside CalculatorScreen, while the operator, AC, ± and % keys delegate to the
 * shared key functions with the same state objects. Once ± or % taps arm a force mode, equals()
 * counts completed calculations. When the count matches the saved setting, it computes the
 * difference to a target, and after the next operator any digit keys reveal that difference so the
 * following = lands on the target. A hidden settings dialog, opened by repeated AC taps, edits the
 * saved preferences and leads to a licence sheet.
 */
package com.example.icalculator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    // Read once when the content first composes; after that only the two callbacks
                    // switch screens.
                    val activated = remember { mutableStateOf(LicenseManager.isActivated(this)) }
                    if (activated.value) {
                        CalculatorScreen(onDeregistered = { activated.value = false })
                    } else {
                        ActivationScreen(onActivated = { activated.value = true })
                    }
                }
            }
        }
    }
}

@Composable
fun ActivationScreen(onActivated: () -> Unit) {
    val context = LocalContext.current
    val email = remember { mutableStateOf("") }
    val codigo = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    Column(
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Activar licencia", fontSize = 24.sp)
        OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") })
        OutlinedTextField(codigo.value, { codigo.value = it }, label = { Text("Código") })
        // The callback picks the outcome: success switches to the calculator, and on failure the
        // message, or an empty string when none is given, appears under the button.
        Button(
            onClick = {
                LicenseManager.verifyAndActivate(email.value, codigo.value, context) { success, message ->
                    if (success) onActivated() else error.value = message ?: ""
                }
            }
        ) {
            Text("Activar")
        }
        Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalculatorScreen(onDeregistered: () -> Unit) {
    val context = LocalContext.current
    // Each value survives recomposition but not leaving composition; the three tap settings are
    // read from Prefs once here and then updated by the hidden menu's save action.
    val forceMode = remember { mutableStateOf(ForceMode.OFF) }
    val forcing = remember { mutableStateOf(false) }
    val diffIndex = remember { mutableStateOf(0) }
    val diffDigits = remember { mutableStateOf("") }
    val overwrite = remember { mutableStateOf(false) }
    // Keeps '.' as the separator so BigDecimal can parse the text; only the display swaps it to
    // ','.
    val rawDisplay = remember { mutableStateOf("0") }
    val acTapCount = remember { mutableStateOf(0) }
    val acFirstTapMs = remember { mutableStateOf(0L) }
    val acTapsSetting = remember { mutableStateOf(Prefs.getAcTaps(context)) }
    val showHiddenMenu = remember { mutableStateOf(false) }
    val stored = remember { mutableStateOf<BigDecimal?>(null) }
    val pendingOp = remember { mutableStateOf<Op?>(null) }
    val expressionHistory = remember { mutableStateOf("") }
    val history = remember { mutableStateOf("") }
    val operationLog = remember { mutableStateOf("") }
    val opsCompleted = remember { mutableStateOf(0) }
    val prepHiddenNextOp = remember { mutableStateOf(false) }
    val suggestedFinalOp = remember { mutableStateOf<Op?>(null) }
    val pmTapCount = remember { mutableStateOf(0) }
    val pmFirstTapMs = remember { mutableStateOf(0L) }
    val pmTapsSetting = remember { mutableStateOf(Prefs.getPmTaps(context)) }
    val percentTapCount = remember { mutableStateOf(0) }
    val percentFirstTapMs = remember { mutableStateOf(0L) }
    val pctTapsSetting = remember { mutableStateOf(Prefs.getPctTaps(context)) }
    val showLicenseSheet = remember { mutableStateOf(false) }
    val isDeregistering = remember { mutableStateOf(false) }
    val licenseError = remember { mutableStateOf("") }

    fun digit(d: Char) {
        // While forcing, the pressed digit is ignored: each key shows one more leading character
        // of diffDigits, and keys past its end change nothing. With "900", any three keys show 9,
        // 90, 900.
        if (!forcing.value) {
            // overwrite (after an operator, = or an error) or a lone "0" makes the digit replace
            // the text instead of appending to it.
            rawDisplay.value = if (overwrite.value || rawDisplay.value == "0") "$d" else rawDisplay.value + d
        } else if (diffIndex.value < diffDigits.value.length) {
            diffIndex.value++
            rawDisplay.value = diffDigits.value.take(diffIndex.value)
        }
        overwrite.value = false
    }

    fun decimal() {
        // After an operator the new number starts as "0."; a second separator in the same number
        // is ignored.
        if (overwrite.value) rawDisplay.value = "0." else if ('.' !in rawDisplay.value) rawDisplay.value += "."
        overwrite.value = false
    }

    fun operator(newOp: Op) = setOp(
        forceMode, forcing, diffIndex, diffDigits, overwrite, rawDisplay, pendingOp, stored, prepHiddenNextOp,
        expressionHistory, history, newOp
    )

    fun equals() {
        // The elvis guards only the plain branch, so without forcing, = with no pending operator
        // does nothing; while forcing, the suggested ADD or SUB replaces the operator that was
        // actually pressed.
        val op = if (forcing.value) suggestedFinalOp.value else pendingOp.value ?: return
        // While forcing, the whole difference is used even if fewer digit keys were tapped than it
        // has digits.
        val operand = if (forcing.value) diffDigits.value.toBigDecimal() else rawDisplay.number()
        val result = calculate(stored.value ?: BigDecimal.ZERO, op, operand)
        if (result == null) {
            showError(rawDisplay, stored, pendingOp, overwrite, expressionHistory)
            return
        }
        // history holds the last full calculation, such as "12+34=46", and each one is also
        // appended to operationLog, which the hidden menu lists.
        history.value = expressionHistory.value + operand.show() + "=" + result.show()
        operationLog.value += history.value + "\n"
        expressionHistory.value = ""
        rawDisplay.value = result.show()
        stored.value = result
        pendingOp.value = null
        overwrite.value = true
        // A forced calculation ends forcing and sets the mode back to OFF, so each arming forces
        // only one result.
        if (forcing.value) {
            forcing.value = false
            forceMode.value = ForceMode.OFF
            opsCompleted.value = 0
            suggestedFinalOp.value = null
            return
        }
        // Every plain = since the last clear is counted, but a target is prepared only when a mode
        // is armed and the count equals the saved operations count exactly.
        opsCompleted.value++
        if (forceMode.value == ForceMode.OFF || opsCompleted.value != Prefs.getOpsCount(context)) return
        val target = if (forceMode.value == ForceMode.DATETIME) {
            // The current time, shifted forward by the saved minute offset, is formatted with the
            // saved pattern and then reduced to its digits below, so a pattern such as
            // "HHmmddMMyy" yields a ten-digit target.
            SimpleDateFormat(Prefs.getDateFormat(context), Locale.ROOT)
                .format(Date(System.currentTimeMillis() + Prefs.getMinuteOffset(context) * 60_000L))
        } else {
            Prefs.getForcedNumber(context)
        }
        // Example: target 100 after 999+1=1000 gives a difference of -900, so the suggested op is
        // SUB and diffDigits is "900"; the next operator and three digit keys show 900, and =
        // gives 1000 − 900 = 100.
        val difference = target.filter { it.isDigit() }.toBigDecimal() - result
        suggestedFinalOp.value = if (difference.signum() >= 0) Op.ADD else Op.SUB
        diffDigits.value = difference.abs().show()
        // Forcing itself starts only at the next operator key; see setOp.
        prepHiddenNextOp.value = true
    }

    val keyGrey = Color(0xFF333333)
    val operatorOrange = Color(0xFFFF9F0A)
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(8.dp),
        verticalArrangement = Arrangement.Bottom
    ) {
        // Two grey lines above the display: the last completed calculation, then the expression
        // being built.
        for (text in listOf(history.value, expressionHistory.value)) {
            Text(text, Modifier.fillMaxWidth(), Color.Gray, 18.sp, textAlign = TextAlign.End)
        }
        // The "display" test tag is how the tests find the main number.
        Text(
            rawDisplay.value.replace('.', ','),
            Modifier
                .fillMaxWidth()
                .testTag("display"),
            Color.White,
            64.sp,
            textAlign = TextAlign.End,
            maxLines = 1
        )
        Row {
            CalcRowOps(
                forceMode, forcing, diffIndex, diffDigits, overwrite, rawDisplay, acTapCount, acFirstTapMs,
                acTapsSetting, showHiddenMenu, stored, pendingOp, expressionHistory, history, operationLog,
                opsCompleted, prepHiddenNextOp, suggestedFinalOp, pmTapCount, pmFirstTapMs, pmTapsSetting,
                percentTapCount, percentFirstTapMs, pctTapsSetting
            )(this)
        }
        // Each digit row ends in its own operator key: 7 8 9 ×, 4 5 6 −, 1 2 3 +.
        for ((digits, op) in listOf("789" to Op.MUL, "456" to Op.SUB, "123" to Op.ADD)) {
            Row {
                for (d in digits) CalcButton("$d", keyGrey, Color.White) { digit(d) }
                CalcButton(op.symbol, operatorOrange, Color.White) { operator(op) }
            }
        }
        Row {
            CalcButton("0", keyGrey, Color.White) { digit('0') }
            CalcButton(",", keyGrey, Color.White) { decimal() }
            CalcButton("=", operatorOrange, Color.White) { equals() }
        }
    }

    // These remembered field values are dropped when the dialog closes, so each opening starts
    // from the currently saved settings.
    if (showHiddenMenu.value) {
        val opsText = remember { mutableStateOf(Prefs.getOpsCount(context).toString()) }
        val offsetText = remember { mutableStateOf(Prefs.getMinuteOffset(context).toString()) }
        val forcedText = remember { mutableStateOf(Prefs.getForcedNumber(context)) }
        val acTapsText = remember { mutableStateOf(acTapsSetting.value.toString()) }
        val pctTapsText = remember { mutableStateOf(pctTapsSetting.value.toString()) }
        val pmTapsText = remember { mutableStateOf(pmTapsSetting.value.toString()) }
        val formatChoice = remember { mutableStateOf(Prefs.getDateFormat(context)) }
        AlertDialog(
            onDismissRequest = { showHiddenMenu.value = false },
            title = { Text("Menú oculto") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // All seven settings are edited as plain text; HiddenMenuActions receives
                    // their states and passes the values to the save callback.
                    val fields = listOf(
                        "Operaciones" to opsText,
                        "Minutos de desfase" to offsetText,
                        "Número forzado" to forcedText,
                        "Toques AC" to acTapsText,
                        "Toques %" to pctTapsText,
                        "Toques ±" to pmTapsText,
                        "Formato de fecha" to formatChoice
                    )
                    for ((label, field) in fields) {
                        OutlinedTextField(field.value, { field.value = it }, label = { Text(label) })
                    }
                    // Log of every completed calculation since the last clear, shown below the
                    // fields.
                    Text(operationLog.value)
                }
            },
            confirmButton = {
                HiddenMenuActions(
                    Prefs.getOpsCount(context),
                    Prefs.getMinuteOffset(context),
                    acTapsSetting.value,
                    pctTapsSetting.value,
                    pmTapsSetting.value,
                    { ops, offset, format, forced, ac, pct, pm ->
                        Prefs.setOpsCount(context, ops)
                        Prefs.setMinuteOffset(context, offset)
                        Prefs.setDateFormat(context, format)
                        Prefs.setForcedNumber(context, forced)
                        Prefs.setAcTaps(context, ac)
                        Prefs.setPctTaps(context, pct)
                        Prefs.setPmTaps(context, pm)
                        // Besides being saved, the in-memory tap settings are updated so countTap
                        // uses the new counts at once, without recreating the screen.
                        acTapsSetting.value = ac
                        pctTapsSetting.value = pct
                        pmTapsSetting.value = pm
                        showHiddenMenu.value = false
                    },
                    showLicenseSheet, opsText, offsetText, forcedText, acTapsText, pctTapsText, pmTapsText, formatChoice
                )
            }
        )
    }

    if (showLicenseSheet.value) {
        // Shows the saved licence details and offers the device change.
        ModalBottomSheet(onDismissRequest = { showLicenseSheet.value = false }) {
            Text("Email: ${LicenseManager.getSavedEmail(context)}")
            Text("Código: ${LicenseManager.getSavedCodigo(context)}")
            // isDeregistering drives the button content while the request runs, and the callback
            // clears it whatever the outcome.
            Button(
                onClick = {
                    isDeregistering.value = true
                    LicenseManager.deregister(context) { success, error ->
                        isDeregistering.value = false
                        // Success closes both the sheet and the menu before returning to
                        // activation; on failure the licence is kept and the error text is shown.
                        if (success) {
                            showHiddenMenu.value = false
                            showLicenseSheet.value = false
                            onDeregistered()
                        } else {
                            licenseError.value = error ?: ""
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
            ) {
                DeregisterButtonContent(isDeregistering)
            }
            Text(licenseError.value, color = MaterialTheme.colorScheme.error)
        }
    }
}
