package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

/**
 * Краткая информация об обращении без сообщений диалога, только информация для списка обращений.
 * */
data class ShortProblemInfo(
  val medorgId:Int,
  val problemId:Long,
  val categoryId:Int,
  val message:String,
  val dateTime:String?,//дата-время создания обращения с сервера
  val state: ProblemStateHistory,//последний статус обращения
  val messagesCount:Int,
  val unreadedMessagesCount:Int,//кол-во непрочитанных сообщений от клиники
  val lastMessageDateTime:String?//дата-время последнего сообщения с сервера
) {
  /**
   * Cache for the parsed creation date. It is declared in the body, so equals, hashCode and copy
   * ignore it, and a copy parses again on first access.
   */
  @Transient private var _dateTime: DateTimeHelper? = null
  val date:DateTimeHelper
    get() {
      // The date is parsed only on the first read of date; later reads reuse the cached helper.
      if(_dateTime == null)
        _dateTime = getDateTimeHelper()
      return _dateTime!!
    }

  private fun getDateTimeHelper():DateTimeHelper {
    val dt = DateTimeHelper()
    dt.Parse(dateTime)
    dt.SetDefaultTimeZone()
    return dt
  }

  /**
   * Есть ли не просмотренные сообщения в обращении
   * */
  val hasUnread:Boolean
    get() = unreadedMessagesCount > 0

  companion object {
    fun createFromProblemInfo(problem:ProblemInfo):ShortProblemInfo {
      return ShortProblemInfo(
        medorgId = problem.medorgId,
        problemId = problem.problemId,
        categoryId = problem.categoryId,
        message = problem.message,
        dateTime = problem.dateTime,
        state = problem.state,
        messagesCount = problem.messages.size,
        unreadedMessagesCount = run {
          if(problem.messages.isNotEmpty())
            // Only unread messages from the clinic are counted, so the patient's own messages
            // never raise the unread count or hasUnread.
            problem.messages.count { !it.readed && it.source == MessageSource.Clinic }
          else 0
        },
        lastMessageDateTime = if(problem.messages.isNotEmpty()) problem.messages.last().dateTime else null
      )
    }
  }
}
