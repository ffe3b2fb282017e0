/*
 * Activates and releases a license code against a Firestore collection, and mirrors the outcome in
 * a private SharedPreferences file. verifyAndActivate reads the document keyed by the normalized
 * code and checks that its stored email matches and that it is not already marked used. It then
 * writes the used flag, device ID and timestamp remotely before saving the activated flag, email
 * and code locally. deregister resets those remote fields for the saved code and then wipes the
 * local file. Results reach callers only through the onResult callback, invoked from Firestore
 * completion listeners.
 */
package com.example.icalculator

import android.content.Context
import android.provider.Settings
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LicenseManager {
    private const val COLLECTION = "Licencias"
    private const val PREFS_FILE = "com.example.icalculator_license"
    private const val KEY_ACTIVATED = "activated"
    const val KEY_EMAIL = "email"
    const val KEY_CODIGO = "codigo"

    /**
     * Returns false when nothing was stored, such as before the first activation or after
     * clearLocalPrefs.
     */
    fun isActivated(context: Context): Boolean =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVATED, false)

    /**
     * Holds the email trimmed but not lowercased, as typed; returns an empty string when absent.
     */
    fun getSavedEmail(context: Context): String =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(KEY_EMAIL, "") ?: ""

    fun getSavedCodigo(context: Context): String =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(KEY_CODIGO, "") ?: ""

    fun verifyAndActivate(
        email: String,
        codigo: String,
        context: Context,
        onResult: (success: Boolean, error: String?) -> Unit
    ) {
        // The code is uppercased because it is used directly as the document ID, so " ab12 " looks
        // up "AB12". The email is lowercased only for the comparison below.
        val codigoClean = codigo.trim().uppercase()
        val emailClean = email.trim().lowercase()
        val db = FirebaseFirestore.getInstance()

        db.collection(COLLECTION).document(codigoClean)
            .get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) {
                    onResult(false, "Código no encontrado")
                    return@addOnSuccessListener
                }
                val docEmail = (doc.getString("email") ?: "").trim().lowercase()
                // A document without the usado field counts as unused.
                val usado = doc.getBoolean("usado") ?: false

                // The email check runs first, so a used code with the wrong email reports the
                // mismatch rather than the prior activation.
                when {
                    docEmail != emailClean ->
                        onResult(false, "El email no coincide con el registrado")
                    usado ->
                        onResult(false, "Este código ya está activado en otro dispositivo")
                    else -> {
                        // A null ANDROID_ID is recorded as "unknown" instead of failing the
                        // activation.
                        val deviceId = Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        ) ?: "unknown"
                        // Locale.ROOT keeps the digits ASCII whatever the device locale; the time
                        // itself is in the device's default time zone.
                        val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                            .format(Date())
                        db.collection(COLLECTION).document(codigoClean)
                            .update(
                                mapOf(
                                    "usado" to true,
                                    "dispositivo" to deviceId,
                                    "fecha_activacion" to fecha
                                )
                            )
                            .addOnSuccessListener {
                                // Local state is written only after the remote update succeeds, so
                                // a failed write leaves the device not activated.
                                context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean(KEY_ACTIVATED, true)
                                    .putString(KEY_EMAIL, email.trim())
                                    .putString(KEY_CODIGO, codigoClean)
                                    .apply()
                                onResult(true, null)
                            }
                            .addOnFailureListener { e ->
                                onResult(false, "Error al guardar activación: ${e.message}")
                            }
                    }
                }
            }
            .addOnFailureListener {
                // Every failure of the initial read gives the same message; the exception is not
                // passed on.
                onResult(false, "Error de conexión. Inténtalo de nuevo.")
            }
    }

    fun deregister(context: Context, onResult: (success: Boolean, error: String?) -> Unit) {
        val codigo = getSavedCodigo(context)
        // With no saved code there is no remote document to reset, so only local data is cleared
        // and success is reported.
        if (codigo.isBlank()) {
            clearLocalPrefs(context)
            onResult(true, null)
            return
        }
        FirebaseFirestore.getInstance()
            .collection(COLLECTION).document(codigo)
            .update(
                mapOf(
                    "usado" to false,
                    "dispositivo" to "",
                    "fecha_activacion" to ""
                )
            )
            .addOnSuccessListener {
                // Local data is cleared only after the remote reset succeeds; on failure the
                // device stays activated locally.
                clearLocalPrefs(context)
                onResult(true, null)
            }
            .addOnFailureListener { e ->
                onResult(false, "Error de conexión: ${e.message}")
            }
    }

    private fun clearLocalPrefs(context: Context) {
        // clear removes every key in this file, including the saved email and code, not only the
        // activated flag.
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}
