/*
 * Pairs each family role with an integer code and a Russian display label. The companion offers a
 * code lookup and two fixed display orders. fromInt reads a map built once from the entries, so an
 * unknown code returns null.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class FamilyRole(val type: Int, val text: String) {
    Daughter(1, "Дочь"),
    Son(2, "Сын"),
    Mother(3, "Мать"),
    Father(4, "Отец"),
    Grandmother(5, "Бабушка"),
    Grandfather(6, "Дедушка"),
    Granddaughter(7, "Внучка"),
    Grandson(8, "Внук"),
    Sister(9, "Сестра"),
    Brother(10, "Брат"),
    Aunt(11, "Тетя"),
    Uncle(12, "Дядя"),
    Niece(13, "Племянница"),
    Nephew(14, "Племянник"),
    Wife(20, "Жена"),
    Husband(21,"Муж"),
    /**
     * Other uses 15 while Wife and Husband use 20 and 21, so codes do not follow declaration
     * order.
     */
    Other(15, "Член семьи");

    companion object {
        private val map = entries.associateBy(FamilyRole::type)

        @JvmStatic
        fun fromInt(type: Int) = map[type]

        /**
         * Holds all seventeen roles, with spouses first.
         */
        val sortedOptions = listOf(
            Wife, Husband, Daughter, Son,
            Mother, Father, Grandmother, Grandfather,
            Granddaughter, Grandson, Sister, Brother,
            Aunt, Uncle, Niece, Nephew, Other
        )

        /**
         * Omits spouse, parent, grandparent, aunt and uncle roles.
         */
        val sortedUnderageOptions = listOf(
            Daughter, Son, Granddaughter, Grandson,
            Sister, Brother, Niece, Nephew, Other
        )
    }
}
