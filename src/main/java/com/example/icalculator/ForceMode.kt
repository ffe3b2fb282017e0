/*
 * Declares three constant modes, OFF, DATETIME and NUMBER, with no attached data or behaviour.
 */
package com.example.icalculator

enum class ForceMode { OFF, DATETIME, NUMBER }
