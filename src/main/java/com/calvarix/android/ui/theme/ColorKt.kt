/*
 * Declares four fully opaque Compose colors as top-level ARGB constants.
 */
@file:JvmName("ColorKt")

package com.calvarix.android.ui.theme

import androidx.compose.ui.graphics.Color

val primary = Color(0xFF83A359)
val onPrimary = Color(0xFFFFFFFF)
val surface = Color(0xFF01253D)
val onSurface = Color(0xFFFFFFFF)
