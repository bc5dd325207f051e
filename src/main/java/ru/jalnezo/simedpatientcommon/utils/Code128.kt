package ru.jalnezo.simedpatientcommon.utils

import android.content.Context
import android.graphics.Bitmap

/**
 * Code 128 barcode of data, drawn black on white. All-digit data of even length is written in
 * code set C (two digits a symbol), anything else in code set B (ASCII 32..127); characters code
 * set B lacks are left out.
 */
class Code128(@Suppress("UNUSED_PARAMETER") context: Context) {
    var data: String = ""

    /**
     * A bitmap of at least width x height pixels: the bars, with the 10-module quiet zone on
     * either side, take the most whole pixels a module that fit in width (1 at least), centred.
     * Empty data gives a white bitmap.
     */
    fun getBitmap(width: Int, height: Int): Bitmap {
        val modules = if (data.isEmpty()) BooleanArray(0) else modules(symbols(data))
        val totalModules = modules.size + 2 * QUIET_ZONE
        val moduleWidth = (width / totalModules).coerceAtLeast(1)
        val bitmapWidth = maxOf(width, totalModules * moduleWidth)
        val left = (bitmapWidth - modules.size * moduleWidth) / 2

        val row = IntArray(bitmapWidth) { WHITE }
        modules.forEachIndexed { index, isBar ->
            if (isBar) {
                row.fill(BLACK, left + index * moduleWidth, left + (index + 1) * moduleWidth)
            }
        }
        val pixels = IntArray(bitmapWidth * height)
        for (y in 0 until height) {
            System.arraycopy(row, 0, pixels, y * bitmapWidth, bitmapWidth)
        }
        return Bitmap.createBitmap(pixels, bitmapWidth, height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val QUIET_ZONE = 10
        const val WHITE = -0x1
        const val BLACK = -0x1000000
        const val START_B = 104
        const val START_C = 105
        const val STOP = 106

        /**
         * Bar and space widths (in modules) of each symbol value, bar first; 106 is the stop.
         */
        val PATTERNS = arrayOf(
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312",
            "132212", "221213", "221312", "231212", "112232", "122132", "122231", "113222",
            "123122", "123221", "223211", "221132", "221231", "213212", "223112", "312131",
            "311222", "321122", "321221", "312212", "322112", "322211", "212123", "212321",
            "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121",
            "313121", "211331", "231131", "213113", "213311", "213131", "311123", "311321",
            "331121", "312113", "312311", "332111", "314111", "221411", "431111", "111224",
            "111422", "121124", "121421", "141122", "141221", "112214", "112412", "122114",
            "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112",
            "421211", "212141", "214121", "412121", "111143", "111341", "131141", "114113",
            "114311", "411113", "411311", "113141", "114131", "311141", "411131", "211412",
            "211214", "211232", "2331112"
        )

        /**
         * Start symbol, data symbols, check symbol and stop.
         */
        fun symbols(text: String): List<Int> {
            val values = if (text.length % 2 == 0 && text.all { it in '0'..'9' }) {
                listOf(START_C) + text.chunked(2).map { it.toInt() }
            } else {
                listOf(START_B) + text.filter { it.code in 32..127 }.map { it.code - 32 }
            }
            // The check value weighs each data symbol by its position; the start weighs 1.
            var check = values[0]
            for (i in 1 until values.size) {
                check += values[i] * i
            }
            return values + (check % 103) + STOP
        }

        /**
         * One entry a module: true for a bar.
         */
        fun modules(symbols: List<Int>): BooleanArray {
            val result = ArrayList<Boolean>()
            symbols.forEach { symbol ->
                PATTERNS[symbol].forEachIndexed { index, width ->
                    repeat(width - '0') { result.add(index % 2 == 0) }
                }
            }
            return result.toBooleanArray()
        }
    }
}
