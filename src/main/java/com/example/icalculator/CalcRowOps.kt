/*
 * Renders one keypad row of four buttons into a caller-supplied RowScope and sends each tap to a
 * top-level handler: pressAC, pressPlusMinus, pressPercent, or setOp with Op.DIV. CalcRowOps owns
 * no state itself and only holds references to MutableState objects created elsewhere, so every
 * write a handler makes is seen by any other code reading the same states. The three function keys
 * share most of these states, but each gets its own tap count, first-tap time and taps setting.
 * The divide key receives only the smaller set that setOp takes.
 */
package com.example.icalculator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import java.math.BigDecimal

/**
 * It is built once with the state holders and then called like a function from a row's content
 * lambda, because invoke takes the RowScope as an explicit argument rather than as a receiver.
 */
internal class CalcRowOps(
    private val forceMode: MutableState<ForceMode>,
    private val forcing: MutableState<Boolean>,
    private val diffIndex: MutableState<Int>,
    private val diffDigits: MutableState<String>,
    private val overwrite: MutableState<Boolean>,
    private val rawDisplay: MutableState<String>,
    private val acTapCount: MutableState<Int>,
    private val acFirstTapMs: MutableState<Long>,
    private val acTapsSetting: MutableState<Int>,
    private val showHiddenMenu: MutableState<Boolean>,
    private val stored: MutableState<BigDecimal?>,
    private val pendingOp: MutableState<Op?>,
    private val expressionHistory: MutableState<String>,
    private val history: MutableState<String>,
    private val operationLog: MutableState<String>,
    private val opsCompleted: MutableState<Int>,
    private val prepHiddenNextOp: MutableState<Boolean>,
    private val suggestedFinalOp: MutableState<Op?>,
    private val pmTapCount: MutableState<Int>,
    private val pmFirstTapMs: MutableState<Long>,
    private val pmTapsSetting: MutableState<Int>,
    private val percentTapCount: MutableState<Int>,
    private val percentFirstTapMs: MutableState<Long>,
    private val pctTapsSetting: MutableState<Int>
) {

    /**
     * It is composable only so it can call CalcButton and remember. It reads no state value
     * itself, so the states are touched only by the handlers inside the click lambdas, and only
     * when a button is tapped.
     */
    @Composable
    operator fun invoke(calcRow: RowScope) {
        // Calculator row: AC | ± | % | ÷
        val colorRowBg = Color(0xFFA5A5A5)
        // Both colors are opaque ARGB literals (alpha byte FF) and are shared by the first three
        // buttons, while ÷ sets its own pair.
        val textBlack = Color.Black

        // CalcButton is an extension on RowScope, so it is called through calcRow to place each
        // button in the same row, left to right in call order.
        calcRow.CalcButton(
            label = "AC",
            bg = colorRowBg,
            fg = textBlack,
            onClick = remember {
                {
                    // It passes the AC trio (acTapCount, acFirstTapMs and acTapsSetting) plus
                    // showHiddenMenu, which no other button in this row receives.
                    pressAC(
                        forceMode = forceMode,
                        forcing = forcing,
                        diffIndex = diffIndex,
                        diffDigits = diffDigits,
                        overwrite = overwrite,
                        rawDisplay = rawDisplay,
                        acTapCount = acTapCount,
                        acFirstTapMs = acFirstTapMs,
                        acTapsSetting = acTapsSetting,
                        showHiddenMenu = showHiddenMenu,
                        stored = stored,
                        pendingOp = pendingOp,
                        expressionHistory = expressionHistory,
                        history = history,
                        operationLog = operationLog,
                        opsCompleted = opsCompleted,
                        prepHiddenNextOp = prepHiddenNextOp,
                        suggestedFinalOp = suggestedFinalOp
                    )
                }
            }
        )
        calcRow.CalcButton(
            label = "±",
            bg = colorRowBg,
            fg = textBlack,
            onClick = remember {
                {
                    // It uses the same shared states as AC but swaps in the pm trio and leaves out
                    // showHiddenMenu.
                    pressPlusMinus(
                        forceMode = forceMode,
                        forcing = forcing,
                        diffIndex = diffIndex,
                        diffDigits = diffDigits,
                        overwrite = overwrite,
                        rawDisplay = rawDisplay,
                        pmTapCount = pmTapCount,
                        pmFirstTapMs = pmFirstTapMs,
                        pmTapsSetting = pmTapsSetting,
                        stored = stored,
                        pendingOp = pendingOp,
                        expressionHistory = expressionHistory,
                        history = history,
                        operationLog = operationLog,
                        opsCompleted = opsCompleted,
                        prepHiddenNextOp = prepHiddenNextOp,
                        suggestedFinalOp = suggestedFinalOp
                    )
                }
            }
        )
        calcRow.CalcButton(
            label = "%",
            bg = colorRowBg,
            fg = textBlack,
            onClick = remember {
                {
                    // It receives the percent trio, whose setting is named pctTapsSetting while
                    // its count and time use the percent prefix.
                    pressPercent(
                        forceMode = forceMode,
                        forcing = forcing,
                        diffIndex = diffIndex,
                        diffDigits = diffDigits,
                        overwrite = overwrite,
                        rawDisplay = rawDisplay,
                        percentTapCount = percentTapCount,
                        percentFirstTapMs = percentFirstTapMs,
                        pctTapsSetting = pctTapsSetting,
                        stored = stored,
                        pendingOp = pendingOp,
                        expressionHistory = expressionHistory,
                        history = history,
                        operationLog = operationLog,
                        opsCompleted = opsCompleted,
                        prepHiddenNextOp = prepHiddenNextOp,
                        suggestedFinalOp = suggestedFinalOp
                    )
                }
            }
        )
        // The ÷ button uses a different opaque ARGB background with white text, setting it apart
        // from the three function keys.
        calcRow.CalcButton(
            label = "÷",
            bg = Color(0xFFFF9F0A),
            fg = Color.White,
            onClick = remember {
                {
                    // Unlike the other three handlers, setOp gets no tap trio and no operationLog,
                    // opsCompleted or suggestedFinalOp. It lists pendingOp before stored, and the
                    // named arguments make that order irrelevant.
                    setOp(
                        forceMode = forceMode,
                        forcing = forcing,
                        diffIndex = diffIndex,
                        diffDigits = diffDigits,
                        overwrite = overwrite,
                        rawDisplay = rawDisplay,
                        pendingOp = pendingOp,
                        stored = stored,
                        prepHiddenNextOp = prepHiddenNextOp,
                        expressionHistory = expressionHistory,
                        history = history,
                        newOp = Op.DIV
                    )
                }
            }
        )
    }
}
