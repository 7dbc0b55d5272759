package ru.eldeto.app.ui.theme

import androidx.compose.ui.graphics.Color

// The names the screens import: the same colours under lowercase names, plus the text and chip
// colours that sit on cards and on the brand colour. They live in this file, apart from
// Theme.kt, because Brand and brand would have the same getter name on the JVM.
val brand = Brand
val brandDark = BrandDark
val accent = Accent
val muted = Muted
val gold = Gold
val cardBg = CardBg
val card = Color(0xFFF1ECEF)
val fg = TextMain
val OnBrand = Color.White
