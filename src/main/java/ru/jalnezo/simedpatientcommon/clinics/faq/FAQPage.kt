/*
 * Shows the FAQ screen: it fetches categories through an activity-scoped FAQViewModel and renders
 * them as collapsible sections of question and answer items. Categories without questions are
 * dropped and the rest are sorted by their order field. Loading, error and empty states take over
 * the content area, checked in that order of precedence.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQQuestion
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnTextSectionHeader
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * The header text takes a 0.9 weight within the section header row, leaving the rest of the row's
 * width to any other content placed there.
 */
private val faqCategoryHeaderLambda: @Composable RowScope.(FAQCategory) -> Unit =
    { category: FAQCategory ->
        CollapsibleLazyColumnTextSectionHeader(
            text = category.name,
            modifier = Modifier.weight(weight = 0.9f),
        )
    }

/**
 * For example, a section of size 3 draws dividers after indices 0 and 1 only.
 */
private val faqQuestionSeparatorLambda: @Composable (FAQQuestion, Int, Int) -> Unit =
    { question: FAQQuestion, index: Int, size: Int ->
        FAQQuestionItem(question)
        // Divider between questions, none after the last one
        if (index < size - 1) HorizontalDivider()
    }

@Composable
private fun FAQQuestionItem(question: FAQQuestion) {
    Column (modifier = Modifier.pagePadding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(text = question.question,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        LinkifyText(question.answer,
            color = colorResource(R.color.colorTextSecondary))
    }
}

@Composable
fun FAQPage() {
    // Scoped to the activity, so every FAQPage in that activity shares one model and its loaded
    // data. The cast throws if the current activity is not a ComponentActivity.
    val model = viewModel<FAQViewModel>(viewModelStoreOwner = LocalActivity.current as ComponentActivity)

    //Load data from VM
    val faq by model.faq.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()

    // Filter only categories which contain Q&A pairs
    val nonEmptyCategories = remember (faq) { faq.filter { category -> category.questions.isNotEmpty() }.sortedBy { category -> category.order } }
    // Group questions by category ID
    val groupedQuestions = remember (faq) { faq.associate { category -> category.id to category.questions } }

    // This is the ID selector for CollapsibleLazyColumn
    // [remember] keeps the same instance across recompositions
    val idSelector = remember { { category: FAQCategory -> category.id } }

    // The key is Unit, so fetch runs once each time FAQPage enters composition, including every
    // return to this destination.
    LaunchedEffect (Unit) {
        model.fetch()
    }

    Column(modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        PageHeader(stringResource(R.string.header_faq),
            values = PageHeaderDefaultPaddings(bottom = 20.dp))

        // The branch order sets the precedence: if isLoading is true and error is also set, only
        // the indicator is shown. An error in turn hides any list that is already loaded.
        when {
            isLoading -> FullScreenLoadingIndicator()
            // The error value is inserted into the message with a string template, so its toString
            // text is shown to the user.
            error != null -> PrimaryTextError("Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: $error",
                modifier = Modifier.fillMaxSize().wrapContentSize(),
                align = TextAlign.Center)
            // This placeholder also appears when categories exist but every one of them has an
            // empty question list.
            nonEmptyCategories.isEmpty() -> PlaceholderText(text = "Нет часто задаваемых вопрсов",
                modifier = Modifier.fillMaxSize().wrapContentSize())
            else -> CollapsibleLazyColumn (sections = nonEmptyCategories,
                sectionContent = groupedQuestions,
                sectionKey = idSelector,
                header = faqCategoryHeaderLambda,
                itemRender = faqQuestionSeparatorLambda)
        }
    }
}
