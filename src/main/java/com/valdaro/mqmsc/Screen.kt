/*
 * Enumerates two screen states, INTRO and MAIN.
 */
package com.valdaro.mqmsc

enum class Screen { INTRO, MAIN }
