/*
 * Holds the state of a multi-page reception booking flow and decides which page comes next.
 * Screens write choices through the setters, and the getters compute startPage, nextPage and
 * pageCount from those choices and the predefined values. startRecord fills the predefined values
 * in a coroutine from a worker, doctor or service entry point, then calls the navigation callback.
 * init() resets every field and must run before a new record starts, because startPage and
 * nextPage read whatever the last flow left behind. minRecordDate is derived from the preparation
 * days of the chosen services and limits which dates isDateAllowed accepts.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.requests.GetSpecialitiesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.InternetEntryServiceInfo
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindProcessType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.defaultServiceKindStepDescription
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindStepDescriptions
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class ReceptionRecordViewModel(application: Application):BaseViewModel(application){

    /**
     * The ids use sentinels: 0 for no organisation, -1 for no branch, doctor or worker; the page
     * logic treats any id <= 0 as unset.
     */
    private val _medorgId = MutableStateFlow(0)
    private val _branchId = MutableStateFlow(-1)
    private val _doctorId = MutableStateFlow(-1)
    private val _workerId = MutableStateFlow(-1)

    private val _selectedServiceKind = MutableStateFlow<ServiceKind?>(null)

    private val _selectedReceptionDate = MutableStateFlow<String?>(null)
    /**
     * Null and empty both mean "no time chosen" to needSelectDate, which uses isNullOrEmpty;
     * init() stores an empty list rather than null.
     */
    private val _selectedReceptionTimeList = MutableStateFlow<List<DateTimeReceptionRecordCell>?>(null)

    private val _selectedDoctor = MutableStateFlow<DoctorModel?>(null)
    private val _selectedBranch = MutableStateFlow<BranchReceptionRecordModel?>(null)
    private val _selectedWorker = MutableStateFlow<WorkerReceptionRecordModel?>(null)
    private val _selectedServices = MutableStateFlow<List<ServiceModel>?>(null)
    /**
     * Lets the services step count as done with an empty selection when the user chose to book
     * without services.
     */
    private val _noServicesFlag = MutableStateFlow(false)

    private val _additionalServices = MutableStateFlow<List<InternetEntryServiceInfo>?>(null)
    private val _isRecordStarting = MutableStateFlow(false)

    /**
     * Page numbering starts at 1, and init() restores that value.
     */
    private val _currentPageIndex = MutableStateFlow(1)

    private val _recordFinished = MutableStateFlow(false)
    private val _recordConfirmedByUser = MutableStateFlow(false)
    private val _isUserAtRecordConfirmationPage = MutableStateFlow(false)

    val clinicId = _medorgId.asStateFlow()
    val branchId = _branchId.asStateFlow()
    val doctorId = _doctorId.asStateFlow()

    val workerId = _workerId.asStateFlow()

    val selectedDoctor = _selectedDoctor.asStateFlow()
    val selectedWorker = _selectedWorker.asStateFlow()
    val selectedBranch = _selectedBranch.asStateFlow()

    val selectedServices = _selectedServices.asStateFlow()
    val additionalServices = _additionalServices.asStateFlow()
    val pageIndex = _currentPageIndex.asStateFlow()
    val isRecordFinished = _recordFinished.asStateFlow()
    val isRecordConfirmedByUser = _recordConfirmedByUser.asStateFlow()
    val isUserAtConfirmationPage = _isUserAtRecordConfirmationPage.asStateFlow()

    val selectedReceptionRecordDate = _selectedReceptionDate.asStateFlow()
    val selectedReceptionRecordTime = _selectedReceptionTimeList.asStateFlow()

    val isRecordStarting = _isRecordStarting.asStateFlow()

    private val _serviceKinds = MutableStateFlow<List<ServiceKind>>(emptyList())
    private val _isServiceKindsLoading = MutableStateFlow<Boolean>(true)
    private val _serviceKindsError = MutableStateFlow<String?>(null)

    private val _workerServiceKinds = MutableStateFlow<List<ServiceKind>>(emptyList())

    val serviceKinds = _serviceKinds.asStateFlow()
    val isServiceKindsLoading = _isServiceKindsLoading.asStateFlow()
    val serviceKindsError = _serviceKindsError.asStateFlow()

    val selectedServiceKind = _selectedServiceKind.asStateFlow()

    /**
     * Holds the kinds offered by a preset worker; startPage shows the StartRecord page only when
     * more than one is stored here.
     */
    var workerServiceKinds: StateFlow<List<ServiceKind>> = _workerServiceKinds.asStateFlow()

    /**
     * The init block runs before the property initializers further down, so those initializers set
     * _predefinedValues and minRecordDate again to the same defaults after this call.
     */
    init {
        init()
    }

    /**
     * Loads the kinds at most once per instance: a non-empty list is reused, but an empty result
     * or a failure leaves the list empty, so the next call tries again.
     */
    fun loadServiceKinds() {
        if(_serviceKinds.value.isNotEmpty())
            return

        _isServiceKindsLoading.value = true

        getScope().launch {
            try{
                _serviceKinds.value = getService().getServiceKinds(getMedorgId())
                _serviceKindsError.value = null
            }
            catch (exception: Exception){
                Log.e(TAG, "Unable to load service kinds: ${exception.message}")
                // The loaded list is left as it was; only the error text changes, and the finally
                // block still clears the loading flag.
                _serviceKindsError.value = exception.message
            }
            finally {
                _isServiceKindsLoading.value = false
            }
        }
    }

    fun setServiceKind(serviceKind: ServiceKind){
        _selectedServiceKind.value = serviceKind
    }

    /**
     * The placeholder has id 0, so serviceKind still reports 0 and startPage does not
     * treat a kind as chosen.
     */
    fun setDefaultServiceKind(processType:ServiceKindProcessType = ServiceKindProcessType.WorkerServices){
        _selectedServiceKind.value = ServiceKind(
            0,
            "",
            "",
            processType,
            0,
            null
        )
    }

    fun setWorkerServiceKinds(serviceKinds: List<ServiceKind>){
        _workerServiceKinds.value = serviceKinds
    }

    /**
     * A null date passes, and with no minRecordDate every date passes; otherwise the date must be
     * on or after the minimum, compared as Date values.
     */
    fun isDateAllowed(date: Date?): Boolean{
        if(date == null)
            return true
        return if(minRecordDate != null){
            date >= minRecordDate!!.toDate()
        } else{
            true
        }
    }

    /**
     * Neither step checks a bound; the screens must keep the index within 1..pageCount.
     */
    fun incPageIndex(){
        _currentPageIndex.value++
    }

    fun decPageIndex(){
        _currentPageIndex.value--
    }

    val currentPageIndex: Int get(){
        return _currentPageIndex.value
    }

    /**
     * True when nothing is chosen yet, or when an empty list is stored without the no-services
     * flag; for example an empty list with the flag set counts as done.
     */
    private fun needSelectServices():Boolean{
        return _selectedServices.value == null || (_selectedServices.value!!.isNotEmpty() || _noServicesFlag.value).not()
    }

    private fun needSelectBranch():Boolean{
        return _selectedBranch.value == null
    }

    private fun needSelectWorker():Boolean{
        // Reads the id, not the selected worker object, so it relies on setSelectedWorker keeping
        // both in step.
        return _workerId.value <= 0
    }

    /**
     * Both a date string and at least one time cell are needed before the flow may go on to
     * confirmation.
     */
    private fun needSelectDate():Boolean{
        return _selectedReceptionDate.value == null || _selectedReceptionTimeList.value.isNullOrEmpty()
    }

    /**
     * Preset values take priority in this order: a preset worker, then preset services, then a
     * preset doctor or a chosen kind id above 0. With a worker and two kinds the flow opens on
     * StartRecord; with one kind it skips straight to SelectDoctor; with nothing preset it starts
     * at StartRecord.
     */
    val startPage: RecordPage get(){
        if(predefinedValues.workerId > 0){
            if(_workerServiceKinds.value.size > 1){
                return RecordPage.StartRecord
            }else{
                return RecordPage.SelectDoctor
            }
        }else if(predefinedValues.services?.isNotEmpty() == true){
            return RecordPage.SelectWorkerAndBranch
        }else if(predefinedValues.doctorId > 0) {
            return nextPage
        }
        else if(serviceKind > 0){
            return nextPage
        }
        return RecordPage.StartRecord
    }

    /**
     * Bases the total on the start page, so it changes when the preset values change: StartRecord
     * gives 7 pages, or 6 with a preset worker; SelectDoctor gives 6, or 5 with a preset worker;
     * every other start gives 5.
     */
    val pageCount: Int get(){
        return when(startPage){
            RecordPage.StartRecord -> {
                if(predefinedValues.workerId > 0){
                    6
                }else{
                    7
                }
            }
            RecordPage.SelectDoctor -> {
                if(predefinedValues.workerId > 0){
                    5
                }else{
                    6
                }
            }
            else -> 5
        }
    }

    /**
     * Returns the first step still missing. A doctor always comes first. After that the order
     * depends on the process type: WorkerServices asks for the worker and then the services, and
     * ServicesWorker asks for the services and then the worker. A missing branch turns the worker
     * step into SelectWorkerAndBranch. When the kind is null or has any other type, both steps are
     * skipped, and the flow ends with SelectDate and then ConfirmRecord.
     */
    val nextPage: RecordPage get(){
        if(_doctorId.value <= 0)
            return RecordPage.SelectDoctor
        when(_selectedServiceKind.value?.processType){
            ServiceKindProcessType.WorkerServices -> {
                if(needSelectWorker()){
                    if(needSelectBranch()){
                        return RecordPage.SelectWorkerAndBranch
                    }else{
                        return RecordPage.SelectWorker
                    }
                }
                else if(needSelectServices()){
                    return RecordPage.SelectServices
                }
            }
            ServiceKindProcessType.ServicesWorker -> {
                if(needSelectServices()){
                    return RecordPage.SelectServices
                }
                else if(needSelectWorker()){
                    if(needSelectBranch()){
                        return RecordPage.SelectWorkerAndBranch
                    }else{
                        return RecordPage.SelectWorker
                    }
                }
            }
            else ->{
            }
        }
        if(needSelectDate()){
            return RecordPage.SelectDate
        }else{
            return RecordPage.ConfirmRecord
        }
    }

    /**
     * Clears all selections, the preset values and the page state back to their first values; the
     * service kind list loaded by loadServiceKinds is kept.
     */
    fun init(){
        _doctorId.value = -1
        _branchId.value = -1
        _workerId.value = -1
        _noServicesFlag.value = false
        _selectedDoctor.value = null
        _selectedBranch.value = null
        _selectedWorker.value = null
        _selectedServices.value = null
        _additionalServices.value = null
        _selectedReceptionTimeList.value = emptyList()
        _selectedReceptionDate.value = null
        _selectedServiceKind.value = null
        _medorgId.value = 0
        _predefinedValues = PredefinedValues()
        minRecordDate = null
        _currentPageIndex.value = 1
        _recordFinished.value = false
        _recordConfirmedByUser.value = false
        _isUserAtRecordConfirmationPage.value = false
        _workerServiceKinds.value = emptyList()
    }

    /**
     * Expects the stored date as yyyy-MM-dd; a null or unparsable value gives Date(0) instead of
     * an exception.
     */
    fun getReceptionDate():Date{
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.parse(_selectedReceptionDate.value!!)!!
        } catch (e:Exception) {
            Date(0)
        }
    }

    /**
     * Counts whole days by integer division by MSECS_IN_DAY, so a gap of 2.5 days gives 2. A past
     * date, or the Date(0) fallback, gives 0.
     */
    val daysToReception: Long get(){
        val millisToReception = getReceptionDate().time - DateUtils.getCurrentDate().time
        return if(millisToReception < 0) 0 else millisToReception / MSECS_IN_DAY
    }

    /**
     * A chosen branch with id >= 0 wins, then a positive preset branch, then the raw branchId
     * flow, which can be -1 after init() or 0 after setBranchId(0).
     */
    val initialSelectedBranchId: Int get(){
        if(selectedBranch.value != null && selectedBranch.value!!.id >= 0)
            return selectedBranch.value?.id ?: 0
        if(predefinedValues.branchId > 0)
            return predefinedValues.branchId
        return branchId.value
    }

    /**
     * Starts a booking from an outside entry point. It raises isRecordStarting, loads what the
     * entry needs, fills the preset values and calls navigateToRecordPage only if loading
     * succeeds; on failure it shows a long toast. Every path clears isRecordStarting again.
     */
    fun startRecord(
        activity: ComponentActivity,
        recordObjectType: PromotionRecordType?,
        recordObjectId: Int?,
        sourceType: RecordSourceType,
        sourceId: Int,
        navigateToRecordPage: () -> Unit
    ){
        // Without both the object id and the type, no request is made and isRecordStarting is
        // never raised.
        if(recordObjectId == null || recordObjectType == null){
            // The toast goes through runOnUiThread so it reaches the main thread whatever thread
            // the caller is on.
            activity.runOnUiThread {
                Toast.makeText(activity.baseContext, "Невозможно начать запись. Техническая ошибка.", Toast.LENGTH_LONG).show()
            }
            return
        }

        _isRecordStarting.value = true

        when (recordObjectType) {
            PromotionRecordType.Worker -> {
                getScope().launch{
                    try {
                        // Both requests must succeed before any state changes, so a network
                        // failure leaves the previous flow as it was.
                        val worker = getService().getWorker(getMedorgId(), recordObjectId)
                        val workerServiceKinds = getService().getWorkerServiceKinds(getMedorgId(), recordObjectId)

                        val predefinedValues = ReceptionRecordViewModel.PredefinedValues()

                        predefinedValues.medorgId = getMedorgId()
                        predefinedValues.workerId = worker.id
                        predefinedValues.branchId = 0
                        predefinedValues.workerDoctors.clear()
                        when(sourceType){
                            RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                            RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                            else -> {}
                        }

                        worker.DOCT_IDs?.let { predefinedValues.workerDoctors.addAll(it) }

                        // The reset runs only after the data has arrived, and before the preset
                        // values are assigned, because init() replaces the preset values with
                        // defaults.
                        this@ReceptionRecordViewModel.init()

                        this@ReceptionRecordViewModel.predefinedValues = predefinedValues
                        // This also sets workerId, so needSelectWorker becomes false for the rest
                        // of the flow.
                        this@ReceptionRecordViewModel.setSelectedWorker(worker)
                        this@ReceptionRecordViewModel.setWorkerServiceKinds(workerServiceKinds)

                        // A single kind is chosen automatically. With none or several, the
                        // placeholder kind with id 0 keeps serviceKind at 0, and a preset worker
                        // with several kinds leads startPage to StartRecord.
                        if (workerServiceKinds.size == 1) {
                            this@ReceptionRecordViewModel.setServiceKind(workerServiceKinds[0])
                        }
                        else{
                            this@ReceptionRecordViewModel.setDefaultServiceKind()
                        }

                        navigateToRecordPage()
                    }
                    catch (exception: Exception){
                        // Errors in this block, including a failed request, come here and show a
                        // connection toast.
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Невозможно начать запись. Проверьте подключение к интернету.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    finally {
                        _isRecordStarting.value = false
                    }
                }
            }
            PromotionRecordType.Doctor -> {
                getScope().launch{
                    try {
                        val request = GetSpecialitiesRequest(getMedorgId(), listOf(recordObjectId))
                        // The request asks about a single id and reads the first doctor; an empty
                        // list throws, which the catch below turns into the toast.
                        val doctor = getService().getSpecialitiesInfo(request).doctors[0]

                        val predefinedValues = ReceptionRecordViewModel.PredefinedValues()

                        predefinedValues.medorgId = getMedorgId()
                        predefinedValues.branchId = 0
                        predefinedValues.doctorId = recordObjectId
                        predefinedValues.workerDoctors.clear()
                        predefinedValues.reception_kind = 0
                        when(sourceType){
                            RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                            RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                            else -> {}
                        }


                        // This branch does not call init(), so any choices left from an earlier
                        // flow besides the doctor and the service kind stay set.
                        this@ReceptionRecordViewModel.predefinedValues = predefinedValues
                        this@ReceptionRecordViewModel.setSelectedDoctor(doctor)
                        this@ReceptionRecordViewModel.setDoctorId(recordObjectId)
                        // The placeholder kind takes its process type from the doctor, which sets
                        // the order of steps in nextPage; a type code that fromInt does not map
                        // throws and ends in the catch.
                        this@ReceptionRecordViewModel.setDefaultServiceKind(
                            ServiceKindProcessType.fromInt(doctor.serviceKind)!!
                        )

                        navigateToRecordPage()
                    }
                    catch (exception: Exception){
                        Log.e(TAG, "Unable to start doctor record: ${exception.message}")
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Невозможно начать запись. Проверьте подключение к интернету.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    finally {
                        _isRecordStarting.value = false
                    }
                }
            }
            PromotionRecordType.Service -> {
                getScope().launch{
                    try {
                        // Fetches the organisation's full service list and searches it for the id;
                        // a missing id does not fail but falls through to the else branch.
                        val services = getService().getAllServices(getMedorgId())
                        val service = services.find { it.id == recordObjectId }
                        if(service != null){
                            // Reads the doctor from the local database rather than from the
                            // network.
                            val doctor = getDb().getDoctor(service.doct_id)

                            val predefinedValues = ReceptionRecordViewModel.PredefinedValues()

                            predefinedValues.medorgId = getMedorgId()
                            predefinedValues.branchId = 0
                            predefinedValues.doctorId = service.doct_id
                            predefinedValues.workerDoctors.clear()
                            // Preset services make startPage return SelectWorkerAndBranch, and
                            // assigning them through the setter also recomputes minRecordDate from
                            // their preparation days.
                            predefinedValues.services = listOf(service)
                            predefinedValues.reception_kind = 0
                            when(sourceType){
                                RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                                RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                                else -> {}
                            }

                            this@ReceptionRecordViewModel.predefinedValues = predefinedValues
                            // Service records start with branch 0, which
                            // initialSelectedBranchId returns while no branch is chosen.
                            this@ReceptionRecordViewModel.setBranchId(0)
                            this@ReceptionRecordViewModel.setSelectedDoctor(doctor)
                            this@ReceptionRecordViewModel.setDefaultServiceKind()
                        }
                        else{
                            // No doctor or services are preset here, so startPage falls back to
                            // StartRecord unless a kind with a positive id is already selected.
                            val predefinedValues = ReceptionRecordViewModel.PredefinedValues()

                            predefinedValues.medorgId = getMedorgId()
                            predefinedValues.branchId = 0
                            predefinedValues.reception_kind = 0
                            when(sourceType){
                                RecordSourceType.Promotion -> predefinedValues.promotionId = sourceId
                                RecordSourceType.Notification -> predefinedValues.messageId = sourceId
                                else -> {}
                            }

                            this@ReceptionRecordViewModel.predefinedValues = predefinedValues
                        }

                        navigateToRecordPage()
                    }
                    catch (exception: Exception){
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity.baseContext,
                                "Невозможно начать запись. Проверьте подключение к интернету.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    finally {
                        _isRecordStarting.value = false
                    }
                }
            }
            else ->{
                // Other record types start nothing and do not call the navigation callback.
                _isRecordStarting.value = false
            }
        }
    }

    fun setMedorganizationId(medorgId: Int){
        _medorgId.value = medorgId;
    }

    /**
     * Reads 0 both when no kind is selected and when the placeholder kind is selected.
     */
    val serviceKind: Int get(){
        return _selectedServiceKind.value?.id ?: 0
    }

    /**
     * The reception kind comes from the selected service kind; with no selection it reads 0.
     */
    val receptionKind: Int get(){
        return _selectedServiceKind.value?.receptionKind ?: 0
    }

    fun isRemote():Boolean{
        // Returns true only when receptionKind equals 2.
        return receptionKind == 2
    }

    /**
     * Looks up step texts by the selected kind id, uses key 1 when no kind is selected, and falls
     * back to the default when the table has no entry. It is started eagerly in getScope(), so the
     * value follows every change of the selection.
     */
    private var _serviceKindStepsInfo = _selectedServiceKind.map { selectedKind ->
        ServiceKindStepDescriptions[selectedKind?.id ?: 1] ?: defaultServiceKindStepDescription()
    }.stateIn(getScope(), SharingStarted.Eagerly, defaultServiceKindStepDescription())

    val serviceKindStepsInfo get() = _serviceKindStepsInfo

    private var _predefinedValues = PredefinedValues()

    /**
     * Assigning through the setter recomputes minRecordDate before storing the values; changing
     * fields of the stored object later does not.
     */
    var predefinedValues: PredefinedValues
        get() = _predefinedValues
        set(values){
            _setPredefinedValues(values)
        }
        
    private fun _setPredefinedValues(values: PredefinedValues){
        setMinRecordDate(values.services)
        _predefinedValues = values
    }

    /**
     * Uses the largest positive day_to_prepare plus one extra day. For example, services needing 2
     * and 5 days set the minimum to 6 days after the current date. When no service needs
     * preparation, minRecordDate keeps its old value.
     */
    private fun setMinRecordDate(services: List<ServiceModel>?){
        var maxDaysToPrepare = 0
        services?.forEach {
            if(it.day_to_prepare > 0){
                maxDaysToPrepare = maxDaysToPrepare.coerceAtLeast(it.day_to_prepare)
            }
        }
        if(maxDaysToPrepare > 0) {
            minRecordDate = DateTimeHelper().setTime(Date(DateUtils.getCurrentDate().time + (++maxDaysToPrepare) * MSECS_IN_DAY))
        }
    }

    fun setBranchId(branchId: Int){
        _branchId.value = branchId
    }

    fun setSelectedBranch(branch: BranchReceptionRecordModel?){
        _selectedBranch.value = branch
    }

    fun setSelectedDoctor(doctor: DoctorModel?){
        _selectedDoctor.value = doctor
    }

    fun setDoctorId(doctorId: Int){
        _doctorId.value = doctorId
    }

    /**
     * A null worker sets the id back to -1, so needSelectWorker reports the step as open again.
     */
    fun setSelectedWorker(worker: WorkerReceptionRecordModel?){
        _workerId.value = worker?.id ?: -1
        _selectedWorker.value = worker
    }

    fun setSelectedReceptionDate(date: String?){
        _selectedReceptionDate.value = date
    }

    fun setSelectedTimeList(timeList: List<DateTimeReceptionRecordCell>?){
        _selectedReceptionTimeList.value = timeList
    }

    fun setAdditionalServices(services: List<InternetEntryServiceInfo>?){
        _additionalServices.value = services
    }

    /**
     * Clearing the main services also clears the additional ones, since those are offered with the
     * main selection; either way minRecordDate is recomputed from the new list.
     */
    fun setSelectedServices(services: List<ServiceModel>?){
        _selectedServices.value = services
        if(services == null){
            _additionalServices.value = null
        }
        setMinRecordDate(services)
    }

    /**
     * Builds the basket sent for the record: each main service counts once at its price, and
     * additional services keep their own count and cost. The main services are listed first.
     */
    val allReceptionServices: List<InternetEntryBasketService> get(){
        val receptionServices = _selectedServices.value?.map {
            InternetEntryBasketService(
                it.id,
                1,
                it.price
            )
        } ?: emptyList()

        val additionalServices = _additionalServices.value?.map {
            InternetEntryBasketService(
                it.servId,
                it.count,
                it.cost
            )
        } ?: emptyList()

        return receptionServices + additionalServices
    }

    fun setNoServicesFlag(noServicesFlag: Boolean){
        _noServicesFlag.value = noServicesFlag
    }

    /**
     * Called with no argument, it marks the record as finished.
     */
    fun setRecordFinished(on: Boolean = true){
        _recordFinished.value = on
    }

    fun setRecordConfirmedByUser(on: Boolean){
        _recordConfirmedByUser.value = on
    }

    fun setUserAtConfirmationPage(on: Boolean){
        _isUserAtRecordConfirmationPage.value = on
    }

    private val TAG = "ReceptionRecordModel"

    /**
     * Only setMinRecordDate and init() change this; isDateAllowed reads it through toDate().
     */
    var minRecordDate: DateTimeHelper? = null
        private set

    class PredefinedValues(){
        @JvmField var medorgId: Int = 0
        @JvmField var branchId: Int = 0
        var workerId: Int = 0
        var doctorId: Int = 0
        /**
         * Filled from the worker's doctor ids in startRecord; the other start paths only clear it.
         */
        var workerDoctors: MutableList<Int> = mutableListOf()
        var services: List<ServiceModel>? = null
        var messageId:Int = 0
        @JvmField var promotionId:Int = 0
        @JvmField var reception_kind:Int = 0
    }
}
