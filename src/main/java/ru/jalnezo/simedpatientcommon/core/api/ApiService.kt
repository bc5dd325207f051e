/*
 * Declares a Retrofit interface that maps each client operation to one HTTP endpoint of the
 * server. The endpoints cover notifications, promotions, registration and tokens, client profile,
 * reception records, booking lookups, feedback, questionnaires, print forms and system data. Most
 * methods take one request object as the body, serialized by the converter the Retrofit instance
 * is built with; the rest put ids into path segments and query parameters. Responses are converted
 * into model types or lists, or returned as a raw ResponseBody. The methods share no state and do
 * not depend on one another, so each call stands alone.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.EGISZRefusalRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetFromAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetInsuranceOrganizationsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMedicalDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemsListRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionContentItemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetSpecialitiesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTaxationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.HasActiveDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessageAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnShowPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordByDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.RegisterDeviceRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendEmailRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.AddMessageToProblemResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckActionsForMobileResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckAuthorizationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CodeConfirmationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CompletedFormResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CompletedFormsForReceptionResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CompletedFormsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ConfirmForgotPasswordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ConfirmRecordMobileResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateActionResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateInternetRecordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateOrderResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateProblemResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.DeleteUserResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.EGISZRefusalResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.ForgotPasswordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.FreeDaysAllMedicByWorkersResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetAllMedicForServiceRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetDMSPoliciesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetFromAppDataResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetInsuranceOrganizationsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetMessagesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetMobileAppDataResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetProblemsInfoResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetProblemsListResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetPromotionsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetSpecialitiesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetWorkerCellsResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.HasActiveDMSPolicyResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PatientAuthorizationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PersonContractResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PersonalAgreementResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PhoneConfirmationResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PrepareInternetEntryBasketResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PrepareInternetEntryServicesResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.QuestionnairesListForReceptionResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.QuestionnairesListResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SignDocumentConfirmationRequestResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SignDocumentResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.SuccessResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.WorkerListResponse
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.MedicalCardServiceType
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentItem
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.notifications.models.Message

/**
 * Retrofit generates the implementation at runtime through create. A suspend method returning a
 * plain type gives back the converted body and throws HttpException on a non-2xx status. The only
 * exceptions are checkToken, which returns Response, and getToken, which returns Call.
 */
interface ApiService {

    /**
     * Returning Response<Unit> means a 401 or 500 does not throw. The caller reads the status, for
     * example through isSuccessful, and the body is discarded. This fits a call whose only result
     * is whether the current credentials are accepted.
     */
    @GET("/api/values")
    suspend fun checkToken(): Response<Unit>

    /**
     * This call is the confirmation step for account deletion; deleteUserRequest at the end of the
     * interface is the request step. Its ResponseBody result carries no mapped fields, so success
     * shows only as the absence of an HttpException.
     */
    @POST("/api/Mobile/ConfirmDeleteUser")
    suspend fun deleteUserConfirm(@Body request: ConfirmDeleteUserRequest): ResponseBody

    /**
     * Sets the literal header value Authorization: none for this request. The same marker appears
     * on every call here that is made without a user token, including the token calls, phone
     * registration, password-reset request, web order, app data and personal agreement.
     */
    @Headers("Authorization: none")
    @POST("/api/registration/authorization")
    suspend fun newAuthorization(@Body request: PatientAuthorizationRequest): PatientAuthorizationResponse

    /**
     * Returns the message list wrapped in GetMessagesResponse. A single message is fetched with
     * getNotification, which returns the Message model unwrapped.
     */
    @POST("/api/notification/GetMessages")
    suspend fun getNotifications(@Body request: GetMessagesRequest): GetMessagesResponse

    @POST("/api/notification/GetMessage")
    suspend fun getNotification(@Body request: GetMessageRequest): Message

    /**
     * A ResponseBody result is buffered whole by Retrofit's built-in converter, and no model
     * mapping is applied to it. Callers that ignore it use the call only for its success or its
     * HttpException, and the same holds for every ResponseBody method below.
     */
    @POST("/api/notification/MarkMessagesAsReaded")
    suspend fun markNotificationAsRead(@Body request: MarkMessagesAsReadedRequest): ResponseBody

    @POST("/api/notification/DeleteMessages")
    suspend fun deleteNotifications(@Body request: DeleteMessagesRequest): ResponseBody

    /**
     * This call and onCreateRecordFromMessage report a user action on a message. Their only result
     * is HTTP success.
     */
    @POST("/api/notification/onGoToRecordFromMessage")
    suspend fun onGoToRecordFromMessage(@Body request: OnGoToRecordFromMessageRequest): ResponseBody

    @POST("/api/notification/onCreateRecordFromMessage")
    suspend fun onCreateRecordFromMessage(@Body request: OnCreateRecordFromMessageRequest): ResponseBody

    /**
     * Promotions follow the same shape as notifications. There is a wrapped list call, and
     * separate calls return one Promotion or one PromotionContentItem directly.
     */
    @POST("/api/promotion/GetPromotions")
    suspend fun getPromotions(@Body request: GetPromotionsRequest): GetPromotionsResponse

    @POST("/api/promotion/GetPromotion")
    suspend fun getPromotion(@Body request: GetPromotionRequest): Promotion

    @POST("/api/promotion/GetPromotionContentItem")
    suspend fun getPromotionContentItem(@Body request: GetPromotionContentItemRequest): PromotionContentItem

    /**
     * This call and the two below it report promotion events. They return an unparsed
     * ResponseBody.
     */
    @POST("/api/promotion/OnShowPromotion")
    suspend fun onShowPromotion(@Body request: OnShowPromotionRequest): ResponseBody

    @POST("/api/promotion/onCreateRecordFromPromotion")
    suspend fun onCreateRecordFromPromotion(@Body request: OnCreateRecordFromPromotionRequest): ResponseBody

    @POST("/api/promotion/OnGoToRecordFromPromotion")
    suspend fun onGoToRecordFromPromotion(@Body request: OnGoToRecordFromPromotionRequest): ResponseBody

    /**
     * The Int is written into the path with toString. For example, id 12 requests /api/faq/get/12.
     */
    @GET("/api/faq/get/{MEDORG_ID}")
    suspend fun getFAQ(@Path("MEDORG_ID") id: Int): FAQDataModel

    /**
     * Unlike resetPasswordRequest below, this call carries no Authorization override, so it goes
     * out with the client's default headers.
     */
    @POST("/api/Mobile/ConfirmForgotPassword")
    suspend fun resetPasswordConfirm(@Body request: ConfirmForgotPasswordRequest): ConfirmForgotPasswordResponse

    /**
     * This is the request step of password reset, sent without a user token. Its confirmation is
     * resetPasswordConfirm above.
     */
    @Headers("Authorization: none")
    @POST("/api/mobile/ForgotPasswordSec")
    suspend fun resetPasswordRequest(@Body request: ForgotPasswordRequest): ForgotPasswordResponse

    /**
     * This is the code-confirmation step of phone registration. registerPhoneRequest below starts
     * that flow, and both calls send Authorization: none.
     */
    @Headers("Authorization: none")
    @POST("/api/Mobile/CodeConfirmation")
    suspend fun registerPhoneConfirm(@Body request: CodeConfirmationRequest): CodeConfirmationResponse

    /**
     * Asks the server to start phone confirmation for registration. The result is a
     * PhoneConfirmationResponse.
     */
    @Headers("Authorization: none")
    @POST("/api/Mobile/PhoneConfirmationSec")
    suspend fun registerPhoneRequest(@Body request: PhoneConfirmationRequest): PhoneConfirmationResponse

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path. Every
     * path that starts with a slash resolves from the host root instead.
     */
    @POST("api/ClientProfile/ClientCardInfo")
    suspend fun getClientCardInfo(@Body request: GetClientCardInfoRequest): GetClientCardInfoResponse

    /**
     * Returns the DMS policies in a wrapper. sendDMSPolicy below submits one and gets a
     * CreateActionResponse back.
     */
    @POST("/api/ClientProfile/GetDMSPolicies")
    suspend fun getUserDMSPolicies(@Body request: GetDMSPoliciesRequest): GetDMSPoliciesResponse

    /**
     * CreateActionResponse is shared by many unrelated calls in this interface, including
     * cancellation, medical data, document signing and taxation.
     */
    @POST("/api/ClientProfile/SendDMSPolicy")
    suspend fun sendDMSPolicy(@Body request: SendDMSPolicyRequest): CreateActionResponse

    /**
     * The trailing slash is part of the template and is sent as written, so the URL ends in
     * /UserRecords/.
     */
    @POST("/api/reception/UserRecords/")
    suspend fun getUserRecords(@Body request: ReceptionRecordsRequest): UserRecords

    /**
     * This overload and the next share a name and return type. Kotlin picks between them by the
     * request argument's type, and each targets a different endpoint.
     */
    @POST("/api/reception/ReceptionRecord")
    suspend fun getUserReceptionRecord(@Body request: ReceptionRecordRequest): ReceptionRecord

    /**
     * Fetches a record by document rather than by record request, and returns the same
     * ReceptionRecord model.
     */
    @POST("/api/reception/ReceptionRecordByDocument")
    suspend fun getUserReceptionRecord(@Body request: ReceptionRecordByDocumentRequest): ReceptionRecord

    /**
     * Cancels a reception record. The result is a CreateActionResponse rather than a raw body.
     */
    @POST("/api/reception/CancelRecord")
    suspend fun cancelReception(@Body request: CancelRecordRequest): CreateActionResponse

    /**
     * The response body must be a JSON array, which is converted straight into a List with no
     * wrapper object.
     */
    @GET("/api/feedback/Categories/{MEDORG_ID}")
    suspend fun getFeedbackCategories(@Path("MEDORG_ID") id: Int): List<ProblemCategory>

    /**
     * The query string is fixed in the template, so every request sends SOURCE=2. For example,
     * medorgId 7 requests /api/Web/allService/7/?SOURCE=2.
     */
    @GET("/api/Web/allService/{MEDORG_ID}/?SOURCE=2")
    suspend fun getAllServices(@Path("MEDORG_ID") medorgId: Int): List<ServiceModel>

    /**
     * The path has no leading slash, so it resolves against the base URL's path. Kotlin fills the
     * defaults before Retrofit sees the call, so zeros are still sent. For example,
     * getSpecialities(5) requests api/Web/allSpecForBranch/5/0/?RECEPTION_KIND=0&SERVICE_KIND=0.
     */
    @GET("api/Web/allSpecForBranch/{MEDORG_ID}/{BRA_ID}/")
    suspend fun getSpecialities(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("BRA_ID") branchId: Int = 0,
        @Query("RECEPTION_KIND") receptionKind: Int = 0,
        @Query("SERVICE_KIND") serviceKind: Int = 0,
    ): List<DoctorModel>

    /**
     * This POST variant returns a wrapper object, unlike getSpecialities above, which returns a
     * bare list.
     */
    @POST("/api/Web/getSpecialities")
    suspend fun getSpecialitiesInfo(@Body request: GetSpecialitiesRequest): GetSpecialitiesResponse

    /**
     * Query parameters are added in declaration order, and defaulted ones are still sent. For
     * example, getServices(3, 8) requests
     * /api/Web/allService/3/8?SOURCE=2&WORK_ID=0&RECEPTION_KIND=0&BRANCH_ID=0&SERVICE_KIND=0.
     */
    @GET("/api/Web/allService/{MEDORG_ID}/{DOCT_ID}")
    suspend fun getServices(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("DOCT_ID") doctId: Int,
        @Query("SOURCE") source: Int = 2,
        @Query("WORK_ID") workId: Int = 0,
        @Query("RECEPTION_KIND") receptionKind: Int = 0,
        @Query("BRANCH_ID") branchId: Int = 0,
        @Query("SERVICE_KIND") serviceKind: Int = 0
    ): List<ServiceModel>

    /**
     * All three path ids are required and only RECEPTION_KIND has a default. For example, (1, 2,
     * 3) requests /api/Web/allmedicdesc/1/2/3?RECEPTION_KIND=0.
     */
    @GET("/api/Web/allmedicdesc/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}")
    suspend fun getWorkersInClinic(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("BRA_ID") branchId: Int,
        @Path("DOCT_ID") doctorId: Int,
        @Query("RECEPTION_KIND") receptionKind: Int = 0,
    ): List<WorkerReceptionRecordModel>

    /**
     * Sends the filter as a JSON body instead of path segments. It returns the same worker model
     * list as getWorkersInClinic.
     */
    @POST("/api/Web/allMedicForServicesDesc")
    suspend fun getWorkersForService(
        @Body request: GetAllMedicForServiceRequest
    ): List<WorkerReceptionRecordModel>

    /**
     * Returns a single worker, not a list, so the server must answer with one JSON object.
     */
    @GET("/api/Web/medic/{MEDORG_ID}/{WORK_ID}")
    suspend fun getWorker(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("WORK_ID") workerId: Int
    ): WorkerReceptionRecordModel

    /**
     * Returns workers wrapped in WorkerListResponse, unlike the bare lists of the Web endpoints
     * above.
     */
    @POST("/api/Mobile/Workers")
    suspend fun getWorkers(@Body request: MedorgInfoRequest): WorkerListResponse

    //Получить список филиалов для MEDORG, DOCT
    @GET("/api/Web/clinic/{MEDORG_ID}/{DOCT_ID}")
    suspend fun getBranchesForDoctor(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("DOCT_ID") doctorId: Int,
        @Query("RECEPTION_KIND") receptionKind: Int = 0,
    ): List<BranchReceptionRecordModel>

    /**
     * reception_kind has no default, so every caller must pass it, and all four path ids are
     * required as well.
     */
    @GET("/api/Web/firstFreeDaysAllMedicByWorkers/{MEDORG_ID}/{BRA_ID}/{DOCT_ID}/{WORK_ID}")
    suspend fun getFirstFreeDayForWorker(
        @Path("MEDORG_ID") medorg_id: Int,
        @Path("BRA_ID") branch_id: Int,
        @Path("DOCT_ID") doctor_id: Int,
        @Path("WORK_ID") worker_id: Int,
        @Query("RECEPTION_KIND") reception_kind: Int
    ): FreeDaysAllMedicByWorkersResponse

    /**
     * This body-based variant returns the same FreeDaysAllMedicByWorkersResponse as the path-based
     * call above.
     */
    @POST("/api/Web/firstFreeDaysAllMedicByWorkersForServices")
    suspend fun getFirstFreeDayForWorkerAndServices(
        @Body request: FreeDaysAllMedicByWorkersForServicesRequest
    ): FreeDaysAllMedicByWorkersResponse

    /**
     * This call and getWorkerCellsForServices below share GetWorkerCellsResponse. The two differ
     * only in request type and endpoint.
     */
    @POST("/api/Web/WorkerCells")
    suspend fun getWorkerCells(
        @Body request: GetWorkerCellsRequest
    ): GetWorkerCellsResponse

    /**
     * The variant keyed by services, with the same response shape as getWorkerCells.
     */
    @POST("/api/Web/WorkerCellsForServices")
    suspend fun getWorkerCellsForServices(
        @Body request: GetWorkerCellsForServicesRequest
    ): GetWorkerCellsResponse

    /**
     * RECEPTION_KIND=0 is fixed in the template, so callers cannot change it.
     */
    @GET("/api/Web/serviceKind/{MEDORG_ID}?RECEPTION_KIND=0")
    suspend fun getServiceKinds(@Path("MEDORG_ID") medorgId: Int): List<ServiceKind>

    /**
     * The path has no leading slash, so it resolves against the base URL's path. No reception kind
     * is sent with it.
     */
    @GET("api/web/serviceKind/{MEDORG_ID}/{WORK_ID}")
    suspend fun getWorkerServiceKinds(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("WORK_ID") workerId: Int
    ): List<ServiceKind>


    /**
     * Sent with Authorization: none. It returns the same CreateOrderResponse as
     * createReceptionOrder, which is sent with default headers.
     */
    @Headers("Authorization: none")
    @POST("/api/Web/CreateOrder")
    suspend fun createWebOrder(@Body request: IRCreateOrderRequest): CreateOrderResponse

    /**
     * Creates a record and returns CreateInternetRecordResponse. The confirmRecord overload with a
     * ConfirmRecordMobileRequest body targets confirmRecordMobile.
     */
    @POST("/api/Web/createRecordMobile")
    suspend fun createRecord(@Body request: CreateInternetRecordRequest): CreateInternetRecordResponse

    /**
     * This overload and the GET confirmRecord below share a name. Kotlin resolves between them by
     * parameter list: one request object here, two Ints there.
     */
    @POST("/api/Web/confirmRecordMobile")
    suspend fun confirmRecord(@Body request: ConfirmRecordMobileRequest): ConfirmRecordMobileResponse

    /**
     * Feedback problems are created here. The list, short info, single-problem and message calls
     * below read them back.
     */
    @POST("/api/feedback/CreateProblem")
    suspend fun createFeedbackProblem(@Body request: CreateProblemRequest): CreateProblemResponse

    @POST("/api/feedback/GetProblemsList")
    suspend fun getProblemList(@Body request: GetProblemsListRequest): GetProblemsListResponse

    /**
     * Takes the same GetProblemsListRequest as getProblemList. It differs in endpoint and in the
     * GetProblemsInfoResponse it returns.
     */
    @POST("/api/feedback/GetProblemsInfo")
    suspend fun getProblemsShortList(@Body request: GetProblemsListRequest): GetProblemsInfoResponse

    @POST("/api/feedback/GetProblem")
    suspend fun getProblemInfo(@Body request: GetProblemRequest): ProblemInfo

    /**
     * Adds a message to an existing problem and returns AddMessageToProblemResponse.
     */
    @POST("/api/feedback/AddMessageToProblem")
    suspend fun addFeedbackMessage(@Body request: AddMessageToProblemRequest): AddMessageToProblemResponse

    /**
     * Returns one ChatMessage model directly, without a wrapper.
     */
    @POST("/api/feedback/GetMessage")
    suspend fun getProblemMessage(@Body request: GetProblemMessageRequest): ChatMessage

    /**
     * This call differs from markNotificationAsRead: it marks a single feedback message and uses
     * the feedback endpoint.
     */
    @POST("/api/feedback/MarkMessageAsReaded")
    suspend fun markFeedbackMessageAsRead(@Body request: MarkMessageAsReadedRequest): ResponseBody

    /**
     * Both ids go into the path. For example, (4, 90) requests /api/Web/confirmationMobile/4/90,
     * and the body is returned as a String.
     */
    @GET("/api/Web/confirmationMobile/{MEDORG_ID}/{IDR}")
    suspend fun confirmRecord(
        @Path("MEDORG_ID") medorgId: Int,
        @Path("IDR") idr: Int,
    ): String

    /**
     * Returns the same CreateOrderResponse type as createWebOrder, but through the reception
     * endpoint and with default headers.
     */
    @POST("/api/reception/CreateOrder")
    suspend fun createReceptionOrder(@Body request: CreateOrderRequest): CreateOrderResponse

    /**
     * Confirms a record through the reception endpoint. It returns an unparsed body, unlike
     * confirmRecord, which returns a typed response.
     */
    @POST("/api/reception/ConfirmRecord")
    suspend fun userConfirmRecord(@Body request: ConfirmRecordRequest): ResponseBody

    /**
     * Returns a CreateActionResponse rather than medical data in the body.
     */
    @POST("/api/reception/GetMedicalData")
    suspend fun getMedicalData(@Body request: GetMedicalDataRequest): CreateActionResponse

    /**
     * Reads transfer data; deleteTransferData below removes it and returns only a raw body.
     */
    @POST("/api/reception/GetTransferData")
    suspend fun getTransferData(@Body request: GetTransferDataRequest): GetTransferDataResponse

    @POST("/api/reception/DeleteTransferData")
    suspend fun deleteTransferData(@Body request: DeleteTransferDataRequest): ResponseBody

    /**
     * Registers the device. Its only result is HTTP success.
     */
    @POST("/api/system/RegisterDevice")
    suspend fun registerDevice(@Body request: RegisterDeviceRequest): ResponseBody

    /**
     * Sent with Authorization: none, so it does not depend on a user token.
     */
    @Headers("Authorization: none")
    @POST("/api/system/GetMobileAppData")
    suspend fun getMobileAppData(@Body request: GetMobileAppDataRequest): GetMobileAppDataResponse

    /**
     * Reads options through a GetOptionsRequest and returns GetOptionsResponse.
     */
    @POST("/api/system/GetOptions")
    suspend fun getOptions(@Body request: GetOptionsRequest): GetOptionsResponse

    /**
     * Takes no parameters and returns a bare list of MedicalCardServiceType.
     */
    @GET("/api/Web/medicalCardServiceType")
    suspend fun getEMRTypes(): List<MedicalCardServiceType>

    // APP DATA -------------------------------------------------------------------

    @POST("/api/system/GetFromAppData")
    suspend fun getFromAppData(@Body request: GetFromAppDataRequest): GetFromAppDataResponse

    /**
     * This call is the write side of getFromAppData. Its only result is HTTP success.
     */
    @POST("/api/system/AddToAppData")
    suspend fun addToAppData(@Body request: AddToAppDataRequest): ResponseBody

    // LOG ------------------------------------------------------------------------
    @POST("/api/system/AddToLog")
    suspend fun addToLog(@Body request: AddToLogRequest): ResponseBody


    // AUTHORIZATION --------------------------------------------------------------
    @Headers("Authorization: none")
    @POST("/api/registration/CheckAuthorization")
    suspend fun checkAuthorization(@Body request: ActionGUID): CheckAuthorizationResponse

    // QUESTIONARY -----------------------------------------------------------------------------
    @POST("/api/questionary/QuestionnairesList")
    suspend fun getQuestionnairesList(@Body request: QuestionnairesListRequest): QuestionnairesListResponse

    /**
     * Returns one completed form. getCompletedForms below returns several in a wrapper.
     */
    @POST("/api/questionary/CompletedForm")
    suspend fun getCompletedForm(@Body request: CompletedFormRequest): CompletedFormResponse

    @POST("/api/questionary/CompletedForms")
    suspend fun getCompletedForms(@Body request: CompletedFormsRequest): CompletedFormsResponse

    /**
     * Lists completed forms tied to a reception rather than to the client as a whole.
     */
    @POST("/api/questionary/CompletedFormsForReception")
    suspend fun getCompletedFormsForReception(@Body request: CompletedFormsForReceptionRequest): CompletedFormsForReceptionResponse

    /**
     * The path has no leading slash, so it resolves against the base URL's path, unlike the other
     * questionary endpoints.
     */
    @POST("api/questionary/QuestionnairesListForReception")
    suspend fun getQuestionnairesListForReception(@Body request: QuestionnairesListForReceptionRequest): QuestionnairesListForReceptionResponse


    /**
     * Получение токена
     */
    @FormUrlEncoded
    @Headers(
        "Authorization: none",
        "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"
    )
    /**
     * This method is not suspend: it returns a Call that the caller must run with execute, which
     * blocks, or with enqueue. grantType comes first and has a default, so username and password
     * must be passed by name. For example, username a and password b send
     * grant_type=password&username=a&password=b, with each value URL-encoded.
     */
    @POST("/token")
    fun getToken(
        @Field("grant_type") grantType: String = "password",
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<TokenModel>

    /**
     * Получение токена
     */
    @FormUrlEncoded
    @Headers(
        "Authorization: none",
        "Content-Type: application/x-www-form-urlencoded; charset=UTF-8"
    )
    /**
     * Sends the same form request as getToken, but as a suspend call. It returns TokenModel
     * directly and throws HttpException on a non-2xx status.
     */
    @POST("/token")
    suspend fun getTokenAsync(
            @Field("grant_type") grantType: String = "password",
            @Field("username") username: String,
            @Field("password") password: String
    ): TokenModel

    /**
     * Signs a reception document and returns a CreateActionResponse.
     */
    @POST("/api/reception/SignReceptionDocument")
    suspend fun signReceptionDocument(@Body request: SignReceptionDocumentRequest): CreateActionResponse

    /**
     * Submits a review for a reception. Its only result is HTTP success.
     */
    @POST("/api/reception/SetReview")
    suspend fun setReceptionReview(@Body request: SetReviewRequest): ResponseBody

    // PERSONAL DATA
    @POST("/api/ClientProfile/GetInsuranceOrganizations")
    suspend fun getInsuranceOrganizations(@Body request: GetInsuranceOrganizationsRequest): GetInsuranceOrganizationsResponse

    /**
     * The endpoint is spelled HazActiveDMSPolicy in the path; the result is wrapped in
     * HasActiveDMSPolicyResponse.
     */
    @POST("/api/ClientProfile/HazActiveDMSPolicy")
    suspend fun checkActiveDMSPolicy(@Body request: HasActiveDMSPolicyRequest): HasActiveDMSPolicyResponse

    /**
     * Submits identity data and returns the shared CreateActionResponse type.
     */
    @POST("/api/ClientProfile/SendIdentityData")
    suspend fun sendClientIdentityData(@Body request: SendIdentityDataRequest): CreateActionResponse

    /**
     * This call and confirmEmail below both return SuccessResponse. They are the send and confirm
     * halves of email handling.
     */
    @POST("/api/ClientProfile/SendEmailRequest")
    suspend fun sendEmail(@Body request: SendEmailRequest): SuccessResponse

    @POST("/api/ClientProfile/ConfirmEmail")
    suspend fun confirmEmail(@Body request: ConfirmEmailRequest): SuccessResponse

    /**
     * Fetches the personal agreement print form with Authorization: none.
     */
    @Headers("Authorization: none")
    @POST("/api/printForm/PersonalAgreement")
    suspend fun getPersonalAgreement(@Body request: PersonalAgreementRequest): PersonalAgreementResponse

    /**
     * Requests a confirmation code for signing a document. The code is submitted with
     * sendSignDocumentConfirmationCode.
     */
    @POST("/api/mobile/SignDocumentSec")
    suspend fun requestSignDocumentConfirmationCode(@Body request: SignDocumentRequest): SignDocumentResponse

    /**
     * Submits the signing confirmation code and returns SignDocumentConfirmationRequestResponse.
     */
    @POST("/api/mobile/SignDocumentConfirmation")
    suspend fun sendSignDocumentConfirmationCode(@Body request: SignDocumentConfirmationRequest): SignDocumentConfirmationRequestResponse

    /**
     * Requests a print form. The matching signing call is signPersonContract, which returns a
     * CreateActionResponse.
     */
    @POST("/api/printForm/PersonContract")
    suspend fun requestPersonContract(@Body request: PersonContractRequest): PersonContractResponse

    /**
     * Requests the EGISZ refusal print form. It is signed through signEGISZContract.
     */
    @POST("/api/printForm/EGISZRefusal")
    suspend fun requestEGISZContract(@Body request: EGISZRefusalRequest): EGISZRefusalResponse

    /**
     * Signs the person contract and returns a CreateActionResponse.
     */
    @POST("/api/ClientProfile/SignPersonDogovor")
    suspend fun signPersonContract(@Body request: SignPersonDogovorRequest): CreateActionResponse

    /**
     * Signs the EGISZ refusal and returns a CreateActionResponse.
     */
    @POST("/api/ClientProfile/SignEGISZRefusal")
    suspend fun signEGISZContract(@Body request: SignEGISZRefusalRequest): CreateActionResponse

    /**
     * Reads taxation data, yet returns the generic CreateActionResponse rather than a dedicated
     * type.
     */
    @POST("/api/ClientProfile/GetTaxation")
    suspend fun getTaxation(@Body request: GetTaxationRequest): CreateActionResponse

    //Actions
    @POST("/api/action/CheckActionForMobile")
    suspend fun checkAction(@Body request: CheckActionForMobileRequest): CheckActionsForMobileResponse

    /**
     * Checks several actions at once. It returns the same CheckActionsForMobileResponse type as
     * the single-action checkAction above.
     */
    @POST("/api/action/CheckActionsForMobile")
    suspend fun checkActions(@Body request: CheckActionsForMobileRequest): CheckActionsForMobileResponse

    //PREPARE
    @POST("/api/Web/PrepareInternetEntryServices")
    suspend fun prepareInternetEntryServices(@Body request: PrepareInternetEntryServicesRequest): PrepareInternetEntryServicesResponse

    /**
     * Prepares a reception basket through the reception endpoint, whereas
     * prepareInternetEntryServices uses the Web endpoint.
     */
    @POST("/api/reception/PrepareInternetEntryBasket")
    suspend fun prepareReceptionBasket(@Body request: PrepareInternetEntryBasketRequest): PrepareInternetEntryBasketResponse

    /**
     * This is the request step of account deletion; deleteUserConfirm near the top is the
     * confirmation step. It returns DeleteUserResponse.
     */
    @POST("/api/Mobile/DeleteUser")
    suspend fun deleteUserRequest(@Body request: DeleteUserRequest): DeleteUserResponse


}
