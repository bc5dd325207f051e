package ru.jalnezo.simedpatientcommon.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import kotlin.sequences.map
import kotlin.sequences.toList
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlin.text.endsWith
import kotlin.text.take

class StringUtils {
    companion object {
        /**
         * Проверяет, является ли отчество мужским на основании окончания (с учетом регистра).
         *
         * Правила:
         * - Если отчество заканчивается на латинскую "a" или кириллическую "а" -> false
         * - Если отчество заканчивается на латинское "ch" или кириллическую "ч" -> true
         * - Во всех остальных случаях -> null
         *
         * @param patronymic отчество для проверки
         * @return true если отчество мужское, false если женское, null если неопределено
         */
        fun isMalePatronymic(patronymic: String): Boolean? {
            // Endings are case-sensitive, so uppercase endings and an empty string return null.
            return when {
                // Латинская или кириллическая "а" - отчество женское (вернем false)
                patronymic.endsWith('a') || patronymic.endsWith('\u0430') -> false

                // Латинское "ch" или кириллическая "ч" - отчество мужское
                patronymic.endsWith("ch") || patronymic.endsWith('\u0447') -> true

                // Во всех остальных случаях неопределено
                else -> null
            }
        }

        /**
         * Универсальный фильтр для числовых полей с ограничением длины
         */
        fun numericInputFilter(str: String, maxLength: Int): String {
            // Within the limit only digits are kept, so "12a3" with maxLength 5 becomes "123".
            return if (str.length <= maxLength) {
                str.filter { it.isDigit() }
            } else {
                str.filter { it.isDigit() }.take(maxLength)
            }
        }

        fun createNumericInputFilter(maxLength: Int): (String) -> String {
            return { it ->
                if (it.length <= maxLength) {
                    it.filter { it.isDigit() }
                } else {
                    it.filter { it.isDigit() }.take(maxLength)
                }
            }
        }

        fun createAlphaNumInputFilter(maxLength: Int): (String) -> String {
            return { it ->
                if (it.length > maxLength && maxLength > 0) {
                    it.filter { it ->
                        it.isLetterOrDigit() || it in listOf(' ')
                    }.take(maxLength)
                } else {
                    it.filter { it ->
                        it.isLetterOrDigit() || it in listOf(' ')
                    }
                }
            }
        }

        fun createAlphaNumHyphenInputFilter(maxLength: Int): (String) -> String {
            return { it ->
                if (it.length > maxLength && maxLength > 0) {
                    it.filter { it ->
                        it.isLetterOrDigit() || it in listOf(' ', '-')
                    }.take(maxLength)
                } else {
                    it.filter { it ->
                        it.isLetterOrDigit() || it in listOf(' ', '-')
                    }
                }
            }
        }

        /**
         * Фильтр вводимых знаков только для букв
         */
        fun letterInputFilter(str: String): String {
            // isLetter accepts letters of any script, including Cyrillic and Latin.
            return str.filter {
                (it.isLetter())
            }
        }

        /**
         * Создает список стилей выделения для всех совпадений паттерна.
         */
        fun highlightMatches(text: String, pattern: String, style: SpanStyle): List<AnnotatedString.Range<SpanStyle>> {
            // Escaping makes the pattern match literally, so characters like "." or "(" are not
            // treated as regex syntax. An empty pattern yields zero-length ranges.
            val regex = Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE)
            return regex.findAll(text)
                .map {
                    // MatchResult.range is inclusive, but the Range end is exclusive. For example,
                    // "ab" in "xabx" has range 1..2, which becomes Range(1, 3).
                    AnnotatedString.Range(
                        style,
                        it.range.first,
                        it.range.last + 1
                    )
                }
                .toList()
        }
    }
}
