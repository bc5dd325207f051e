/*
 * Wraps a list of WorkerDataModel entries as one response value.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

data class WorkerListResponse(val workers: List<WorkerDataModel>)
