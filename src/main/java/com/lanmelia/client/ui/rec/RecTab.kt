/*
 * Defines three fixed tab values; declaration order sets each ordinal, zero to two.
 */
package com.lanmelia.client.ui.rec

enum class RecTab { RECORDINGS, SCHEDULES, ADD }
