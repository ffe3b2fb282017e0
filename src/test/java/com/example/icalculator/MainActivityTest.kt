/*
 * Drives MainActivity under Robolectric by reading and acting on Compose semantics nodes directly.
 * start() seeds the licence preferences and records every view root that is created, so dialogs
 * and sheets, which open in their own windows, are searched too. press() finds a node by its
 * visible text, fires its click or set-text action, and runs the main looper so recomposition
 * finishes before the next key. The tests cover plain arithmetic, the tap counters, the hidden
 * menu, both force modes and the licence screens.
 */
package com.example.icalculator

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled through onViewCreatedCallback, which is set before setup so the activity's own root
     * is caught as well.
     */
    private val roots = mutableListOf<ViewRootForTest>()

    private fun start(licensed: Boolean = true, codigo: String = "") =
        Robolectric.buildActivity(MainActivity::class.java).also {
            if (licensed) {
                // Writing the licence preferences before setup makes the activity open on the
                // calculator; codigo lets a test check what the licence sheet shows.
                app.getSharedPreferences("com.example.icalculator_license", 0).edit()
                    .putBoolean("activated", true)
                    .putString("email", "ana@correo.es")
                    .putString("codigo", codigo)
                    .commit()
            }
            ViewRootForTest.onViewCreatedCallback = { root -> roots += root }
            it.setup()
        }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // Roots that are no longer attached, such as a closed dialog's, are skipped so their stale
        // text does not count as shown.
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * Gathers a node's own text and that of all its descendants, so a button matches its label
     * even though the label is a child Text.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    private fun shown() = nodes().flatMap { it.texts() }

    private fun display() = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "display" }.texts().single()

    /** Clicks each labelled key in turn, or types [text] into the labelled field. */
    private fun press(vararg labels: String, text: String? = null) {
        for (label in labels) {
            val action = if (text == null) SemanticsActions.OnClick else SemanticsActions.SetText
            // last prefers matches from the most recently created root, so a field or key in a
            // dialog wins over the same text on the screen beneath it.
            val node = nodes().last { action in it.config && label in it.texts() }
            if (text == null) {
                node.config[SemanticsActions.OnClick].action!!.invoke()
            } else {
                node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            }
            // Runs pending main-looper work so the click's state changes recompose before the next
            // press reads the tree.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @After
    fun settle() {
        // Lets timed main-looper work finish after each test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun activationIsRefusedByTheLicenceServer() {
        start(licensed = false)
        press("Email", text = "ana@correo.es")
        press("Código", text = "abc123")
        press("Activar")
        // With no licence document found, activation fails, the error shows and the calculator
        // keys never appear.
        assertTrue("Código no encontrado" in shown())
        assertFalse("AC" in shown())
    }

    @Test
    fun sumShowsResultAndHistoryAndDivisionByZeroShowsError() {
        start()
        press("1", "2", "+", "3", "4", "=")
        assertEquals("46", display())
        // The history line joins the operands, the operator and the result without spaces.
        assertTrue("12+34=46" in shown())
        press("7", "÷", "0", "=")
        // After the error, the next digit replaces "Error" and the next calculation starts from 2.
        assertEquals("Error", display())
        press("2", "+", "3", "=")
        assertEquals("5", display())
        press("AC")
        assertEquals("0", display())
    }

    @Test
    fun decimalSignPercentAndOperatorRules() {
        start()
        // The second comma is ignored, ± makes -1.5, % makes -0.015, and the display shows ',' for
        // '.'.
        press("1", ",", "5", ",", "±", "%")
        assertEquals("-0,015", display())
        // Pressing × right after + only replaces the operator, and 2×3+4 is worked left to right
        // to 10.
        press("AC", "2", "+", "×", "3", "+", "4", "=")
        assertEquals("10", display())
        assertTrue("2×3+4=10" in shown())
    }

    @Test
    fun acTapsOpenHiddenMenuAndSaveSettings() {
        val activity = start()
        press("AC", "AC", "AC", "AC")
        // The assertions below expect an AC setting of 1 to be saved as 2 and the non-numeric %
        // setting to leave 4.
        press("Operaciones", text = "5")
        press("Toques AC", text = "1")
        press("Toques %", text = "x")
        press("Guardar")
        assertFalse("Menú oculto" in shown())
        assertEquals(5, Prefs.getOpsCount(app))
        assertEquals(2, Prefs.getAcTaps(app))
        assertEquals(4, Prefs.getPctTaps(app))
        // After recreation the AC tap setting is read back from Prefs, so two taps now open the
        // menu.
        activity.recreate()
        press("AC", "AC")
        assertTrue("Menú oculto" in shown())
    }

    @Test
    fun tapsCountOnlyWhenQuickAndOnTheirOwnKey() {
        start()
        // ± and % taps go to their own counters and do not break the AC series, which reaches
        // three; after the 3 s wait, past the 2000 ms window, the next AC restarts the count at
        // one.
        press("AC", "AC", "±", "%", "±", "%", "AC")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        press("AC")
        assertFalse("Menú oculto" in shown())
        press("AC", "AC", "AC")
        assertTrue("Menú oculto" in shown())
    }

    @Test
    fun plusMinusTapsForceTheDateAndTime() {
        Prefs.setMinuteOffset(app, 5)
        start()
        // The first three ± taps toggle the sign of 5, and the fourth clears to 0 and arms
        // date-and-time forcing.
        press("5", "±", "±", "±", "±")
        assertEquals("0", display())
        // The test relies on the third = reaching the operations count; the + after it starts
        // forcing, so the twelve 9 keys only reveal the difference.
        press("1", "+", "2", "=", "3", "+", "4", "=", "5", "+", "6", "=", "+")
        press("9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "=")
        val format = SimpleDateFormat("HHmmddMMyy", Locale.ROOT)
        val now = System.currentTimeMillis()
        // The app computes its target before the test reads the clock, so a minute boundary
        // between the two can leave the shown value one minute behind now + 5; both values are
        // accepted.
        assertTrue(display() in listOf(5, 4).map { format.format(Date(now + it * 60_000L)) })
    }

    @Test
    fun percentTapsForceTheNumberBelowTheTotal() {
        Prefs.setForcedNumber(app, "100")
        Prefs.setOpsCount(app, 1)
        start()
        // With one operation required, 999+1=1000 sets a difference of -900; × starts forcing, and
        // 777 shows 900 before = gives 1000 − 900.
        press("%", "%", "%", "%", "9", "9", "9", "+", "1", "=", "×", "7", "7", "7")
        assertEquals("900", display())
        press("=")
        assertEquals("100", display())
    }

    @Test
    fun licenceSheetShowsLicenceAndFailedDeviceChangeKeepsIt() {
        start(codigo = "ABC123")
        press("AC", "AC", "AC", "AC", "Licencias")
        assertTrue("Email: ana@correo.es" in shown())
        assertTrue("Código: ABC123" in shown())
        press("Cambiar dispositivo")
        // The device change fails, so the sheet shows a connection error and the licence stays
        // active.
        assertTrue(shown().any { it.startsWith("Error de conexión: ") })
        assertTrue(LicenseManager.isActivated(app))
    }

    @Test
    fun deviceChangeWithoutSavedCodeReturnsToActivation() {
        start()
        press("AC", "AC", "AC", "AC", "Licencias", "Cambiar dispositivo")
        // The test expects a device change with no saved code to succeed, return to the activation
        // screen and clear the saved email.
        assertTrue("Activar licencia" in shown())
        assertEquals("", LicenseManager.getSavedEmail(app))
    }
}
