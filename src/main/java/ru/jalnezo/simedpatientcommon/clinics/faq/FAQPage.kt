package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQQuestion
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnTextSectionHeader

/**
 * Weight 0.9 divides the row's free width with any other weighted children, in proportion to their
 * weights.
 */
private val faqCategoryHeaderLambda: @Composable RowScope.(FAQCategory) -> Unit =
    { category: FAQCategory ->
        CollapsibleLazyColumnTextSectionHeader(
            text = category.name,
            modifier = Modifier.weight(weight = 0.9f),
        )
    }

/**
 * index is zero-based and size is the list length. With size 3, dividers follow items 0 and 1.
 * With size 1, no divider is drawn.
 */
private val faqQuestionSeparatorLambda: @Composable (FAQQuestion, Int, Int) -> Unit =
    { question: FAQQuestion, index: Int, size: Int ->
        FAQQuestionItem(question)
        // Divider between questions, none after the last one
        if (index < size - 1) HorizontalDivider()
    }
