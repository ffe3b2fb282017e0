/*
 * Declares NONE plus four operation constants, with no evaluation logic attached.
 */
package com.example.icalculator

enum class Op { NONE, ADD, SUB, MUL, DIV }
