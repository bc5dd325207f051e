/*
 * Returns true only for a 12-character string of digits whose last two characters match check
 * digits computed from weighted sums of the characters before them.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

// Checks the two control digits of a 12-digit INN
fun validateINN(inn: String): Boolean {
    var result = false
    if (inn.length == 12) {
        // The final weight of 0 means the digit at that position adds nothing to the sum, although
        // it must still be a digit.
        val firstDigitWeights = listOf(7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)
        val secondDigitWeights = listOf(3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)

        // digitToInt throws on a non-digit character; the exception is swallowed and the result
        // stays false.
        try {
            var firstControlDigit = 0
            firstDigitWeights.forEachIndexed { index, weight ->
                firstControlDigit += ( weight * inn[index].digitToInt() )
            }
            // Modulo 11 and then modulo 10 turns a remainder of 10 into 0; for example, a sum of
            // 120 gives 120 % 11 = 10, then 0.
            firstControlDigit %= 11
            firstControlDigit %= 10
            if (firstControlDigit == inn[10].digitToInt()) {
                var secondControlDigit = 0
                secondDigitWeights.forEachIndexed { index, weight ->
                    secondControlDigit += ( weight * inn[index].digitToInt() )
                }
                secondControlDigit %= 11
                secondControlDigit %= 10
                if (secondControlDigit == inn[11].digitToInt()) {
                    result = true
                }
            }
        } catch (ex: Exception) {

        }
    }
    return result
}
