/*
 * Implements the calculator keys by changing Compose MutableState holders that CalculatorScreen
 * owns and passes in, so these functions update the screen's state instead of returning values.
 * Numbers are kept as text in rawDisplay, read with number() and written back with show().
 * Arithmetic goes through calculate, and a null result sends callers to showError. The AC, ± and %
 * keys each keep their own tap counter through countTap, and enough quick taps clear everything
 * via clearAll, with ± and % also arming a force mode. setOp turns an armed force mode into active
 * forcing at the next operator key.
 */
package com.example.icalculator

import android.os.SystemClock
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.MathContext

/**
 * Round key that takes an equal share of its Row's width and stays square, so a row of n keys
 * splits the width n ways.
 */
@Composable
fun RowScope.CalcButton(
    label: String,
    bg: Color,
    fg: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .aspectRatio(1f)
            .padding(4.dp),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(label, fontSize = 28.sp)
    }
}

/**
 * The same text serves as the operator key label and as the symbol written into expressionHistory;
 * NONE gives an empty string.
 */
internal val Op.symbol: String
    get() = when (this) {
        Op.ADD -> "+"
        Op.SUB -> "−"
        Op.MUL -> "×"
        Op.DIV -> "÷"
        Op.NONE -> ""
    }

/**
 * Text that is not a number, such as "Error", counts as zero, so keys pressed after an error work
 * from 0.
 */
internal fun MutableState<String>.number(): BigDecimal = value.toBigDecimalOrNull() ?: BigDecimal.ZERO

/**
 * stripTrailingZeros alone can leave an exponent (100.00 becomes 1E+2); toPlainString writes it as
 * "100", and 46.00 shows as "46".
 */
internal fun BigDecimal.show(): String = stripTrailingZeros().toPlainString()

/** Applies [op] to [a] and [b]; null on a division by zero. */
internal fun calculate(a: BigDecimal, op: Op?, b: BigDecimal): BigDecimal? = when (op) {
    // Any op other than the four, including null and Op.NONE, falls to the else branch and yields
    // b, so the first number of an expression becomes its own result.
    Op.ADD -> a + b
    Op.SUB -> a - b
    Op.MUL -> a * b
    // Division rounds to 16 significant digits (DECIMAL64), so 1 ÷ 3 gives 0.3333333333333333
    // instead of throwing on a quotient that does not terminate.
    Op.DIV -> if (b.signum() == 0) null else a.divide(b, MathContext.DECIMAL64)
    else -> b
}

/**
 * Sets overwrite so the next digit replaces "Error", and clears pendingOp so a following = does
 * nothing.
 */
internal fun showError(
    rawDisplay: MutableState<String>,
    stored: MutableState<BigDecimal?>,
    pendingOp: MutableState<Op?>,
    overwrite: MutableState<Boolean>,
    expressionHistory: MutableState<String>
) {
    rawDisplay.value = "Error"
    stored.value = null
    pendingOp.value = null
    overwrite.value = true
    expressionHistory.value = ""
}

/** Counts a tap within 2 s of that key's first one; true when the count reaches [tapsSetting]. */
private fun countTap(
    tapCount: MutableState<Int>,
    firstTapMs: MutableState<Long>,
    tapsSetting: MutableState<Int>
): Boolean {
    // The uptime clock is monotonic, so changing the device time cannot stretch or shrink the 2 s
    // window.
    val now = SystemClock.uptimeMillis()
    // A series starts over when none is running or its first tap is more than 2000 ms old: with a
    // setting of 4, taps at 0, 500, 1000 and 2500 ms leave the count at 1, because the fourth tap
    // opens a new series.
    if (tapCount.value == 0 || now - firstTapMs.value > 2000) {
        tapCount.value = 0
        firstTapMs.value = now
    }
    tapCount.value++
    if (tapCount.value < tapsSetting.value) return false
    // Resetting on success means further taps start a fresh series instead of firing again on each
    // tap.
    tapCount.value = 0
    return true
}

/** Clears the screen and the forcing state, leaving [mode] as the force mode. */
private fun clearAll(
    mode: ForceMode,
    forceMode: MutableState<ForceMode>,
    forcing: MutableState<Boolean>,
    diffIndex: MutableState<Int>,
    diffDigits: MutableState<String>,
    overwrite: MutableState<Boolean>,
    rawDisplay: MutableState<String>,
    stored: MutableState<BigDecimal?>,
    pendingOp: MutableState<Op?>,
    expressionHistory: MutableState<String>,
    history: MutableState<String>,
    operationLog: MutableState<String>,
    opsCompleted: MutableState<Int>,
    prepHiddenNextOp: MutableState<Boolean>,
    suggestedFinalOp: MutableState<Op?>
) {
    // mode is the only value not reset to a default; passing ForceMode.OFF makes this a plain full
    // clear.
    forceMode.value = mode
    forcing.value = false
    diffIndex.value = 0
    diffDigits.value = ""
    // With overwrite false, the first digit still replaces the "0", because digit() replaces a
    // lone "0".
    overwrite.value = false
    rawDisplay.value = "0"
    stored.value = null
    pendingOp.value = null
    expressionHistory.value = ""
    history.value = ""
    operationLog.value = ""
    opsCompleted.value = 0
    prepHiddenNextOp.value = false
    suggestedFinalOp.value = null
}

internal fun pressAC(
    forceMode: MutableState<ForceMode>,
    forcing: MutableState<Boolean>,
    diffIndex: MutableState<Int>,
    diffDigits: MutableState<String>,
    overwrite: MutableState<Boolean>,
    rawDisplay: MutableState<String>,
    acTapCount: MutableState<Int>,
    acFirstTapMs: MutableState<Long>,
    acTapsSetting: MutableState<Int>,
    showHiddenMenu: MutableState<Boolean>,
    stored: MutableState<BigDecimal?>,
    pendingOp: MutableState<Op?>,
    expressionHistory: MutableState<String>,
    history: MutableState<String>,
    operationLog: MutableState<String>,
    opsCompleted: MutableState<Int>,
    prepHiddenNextOp: MutableState<Boolean>,
    suggestedFinalOp: MutableState<Op?>
) {
    // Clears before counting, so every AC tap resets the calculator, and the tap that reaches the
    // setting also opens the hidden menu.
    clearAll(
        ForceMode.OFF, forceMode, forcing, diffIndex, diffDigits, overwrite, rawDisplay, stored, pendingOp,
        expressionHistory, history, operationLog, opsCompleted, prepHiddenNextOp, suggestedFinalOp
    )
    if (countTap(acTapCount, acFirstTapMs, acTapsSetting)) showHiddenMenu.value = true
}

internal fun pressPlusMinus(
    forceMode: MutableState<ForceMode>,
    forcing: MutableState<Boolean>,
    diffIndex: MutableState<Int>,
    diffDigits: MutableState<String>,
    overwrite: MutableState<Boolean>,
    rawDisplay: MutableState<String>,
    pmTapCount: MutableState<Int>,
    pmFirstTapMs: MutableState<Long>,
    pmTapsSetting: MutableState<Int>,
    stored: MutableState<BigDecimal?>,
    pendingOp: MutableState<Op?>,
    expressionHistory: MutableState<String>,
    history: MutableState<String>,
    operationLog: MutableState<String>,
    opsCompleted: MutableState<Int>,
    prepHiddenNextOp: MutableState<Boolean>,
    suggestedFinalOp: MutableState<Op?>
) {
    // Taps short of the setting change the sign (5 becomes -5, then 5 again); the tap that reaches
    // the setting discards the number and arms date-and-time forcing.
    if (!countTap(pmTapCount, pmFirstTapMs, pmTapsSetting)) {
        rawDisplay.value = rawDisplay.number().negate().show()
        return
    }
    clearAll(
        ForceMode.DATETIME, forceMode, forcing, diffIndex, diffDigits, overwrite, rawDisplay, stored, pendingOp,
        expressionHistory, history, operationLog, opsCompleted, prepHiddenNextOp, suggestedFinalOp
    )
}

internal fun pressPercent(
    forceMode: MutableState<ForceMode>,
    forcing: MutableState<Boolean>,
    diffIndex: MutableState<Int>,
    diffDigits: MutableState<String>,
    overwrite: MutableState<Boolean>,
    rawDisplay: MutableState<String>,
    percentTapCount: MutableState<Int>,
    percentFirstTapMs: MutableState<Long>,
    pctTapsSetting: MutableState<Int>,
    stored: MutableState<BigDecimal?>,
    pendingOp: MutableState<Op?>,
    expressionHistory: MutableState<String>,
    history: MutableState<String>,
    operationLog: MutableState<String>,
    opsCompleted: MutableState<Int>,
    prepHiddenNextOp: MutableState<Boolean>,
    suggestedFinalOp: MutableState<Op?>
) {
    if (!countTap(percentTapCount, percentFirstTapMs, pctTapsSetting)) {
        // Divides by 100 by moving the decimal point: -1.5 becomes -0.015.
        rawDisplay.value = rawDisplay.number().movePointLeft(2).show()
        return
    }
    // Arms number forcing; equals() takes the target from the saved forced number once the
    // operations count is reached.
    clearAll(
        ForceMode.NUMBER, forceMode, forcing, diffIndex, diffDigits, overwrite, rawDisplay, stored, pendingOp,
        expressionHistory, history, operationLog, opsCompleted, prepHiddenNextOp, suggestedFinalOp
    )
}

/** An operator key: applies the pending operation, if a number was typed since, and sets [newOp]. */
internal fun setOp(
    forceMode: MutableState<ForceMode>,
    forcing: MutableState<Boolean>,
    diffIndex: MutableState<Int>,
    diffDigits: MutableState<String>,
    overwrite: MutableState<Boolean>,
    rawDisplay: MutableState<String>,
    pendingOp: MutableState<Op?>,
    stored: MutableState<BigDecimal?>,
    prepHiddenNextOp: MutableState<Boolean>,
    expressionHistory: MutableState<String>,
    history: MutableState<String>,
    newOp: Op
) {
    val pending = pendingOp.value
    // An operator is pending and overwrite is true, so no digit was typed since that operator; the
    // new key only replaces the last symbol ("2+" then × gives "2×") and nothing is computed.
    if (pending != null && overwrite.value) {
        expressionHistory.value = expressionHistory.value.dropLast(1) + newOp.symbol
    } else {
        val shown = rawDisplay.number()
        // Folds the pending operation into the running total from left to right, with no
        // precedence: for 2×3+, pressing + computes 2×3 and shows 6. With no pending op, as after
        // = or at the start, the shown number simply becomes the stored value.
        val result = if (pending == null) shown else calculate(stored.value ?: BigDecimal.ZERO, pending, shown)
        if (result == null) {
            showError(rawDisplay, stored, pendingOp, overwrite, expressionHistory)
            return
        }
        // Appends the operand as shown and the new symbol, building text such as "2×3+" that
        // equals() later completes.
        expressionHistory.value += shown.show() + newOp.symbol
        stored.value = result
        rawDisplay.value = result.show()
    }
    pendingOp.value = newOp
    overwrite.value = true
    // A force mode armed by equals() takes effect only at the operator key after it, and revealing
    // then starts from the first digit.
    if (prepHiddenNextOp.value && forceMode.value != ForceMode.OFF) {
        forcing.value = true
        diffIndex.value = 0
        prepHiddenNextOp.value = false
    }
}
