package com.melteno.googlead.common.utils

import java.util.Locale

/** Case-insensitive substring test; a null text contains nothing. */
fun lowerContains(text: String?, part: String): Boolean =
    text != null && text.lowercase(Locale.ROOT).contains(part.lowercase(Locale.ROOT))
