package app.ytm

/**
 * toInt turns these ARGB literals into the signed Int colour values.
 */
const val BG = 0xFF0F0F0F.toInt()
const val CARD = 0xFF1C1C1C.toInt()
const val DIM = 0xFFAAAAAA.toInt()
const val RED = 0xFFFF4E45.toInt()
