package ru.jalnezo.simedpatientcommon.taxCerts

// Checks the two control digits of a 12-digit INN
fun validateINN(inn: String): Boolean {
    var result = false
    // Any other length returns false. So does a non-digit character, because digitToInt throws.
    if (inn.length == 12) {
        // The trailing zero weight keeps each control digit out of its own sum.
        val weights1 = listOf(7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)
        val weights2 = listOf(3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)

        try {
            var innn1 = 0
            weights1.forEachIndexed { index, weight ->
                innn1 += ( weight * inn[index].digitToInt() )
            }
            // A remainder of 10 becomes control digit 0. For example, a sum of 120 gives 120 % 11
            // = 10, then 0.
            innn1 %= 11
            innn1 %= 10
            if (innn1 == inn[10].digitToInt()) {
                var innn2 = 0
                weights2.forEachIndexed { index, weight ->
                    innn2 += ( weight * inn[index].digitToInt() )
                }
                innn2 %= 11
                innn2 %= 10
                if (innn2 == inn[11].digitToInt()) {
                    result = true
                }
            }
        } catch (ex: Exception) {

        }
    }
    return result
}
