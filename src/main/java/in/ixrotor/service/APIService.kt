/*
 * Declares the Retrofit endpoints for login, logout, and the get, add, edit and delete operations
 * on cases, courts, case types, clients and party payments. Every endpoint is a POST that takes a
 * RequestBody the caller has already built, so the request's content and content type are decided
 * outside this interface. Responses are converted into the model types, or into a Result for
 * deletes and logout. Each returned Call does nothing until it is executed or enqueued.
 */
package `in`.ixrotor.service

import `in`.ixrotor.models.Case
import `in`.ixrotor.models.CaseType
import `in`.ixrotor.models.Client
import `in`.ixrotor.models.Court
import `in`.ixrotor.models.PartyPayment
import `in`.ixrotor.models.Result
import `in`.ixrotor.models.User

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface APIService {


    /**
     * On success the body is a User carrying its nested UserRole.
     */
    @POST("rest/user/login")
    fun userLogin(@Body request: RequestBody): Call<User>

    @POST("rest/cases/get")
    fun getCaseList(@Body request: RequestBody): Call<ArrayList<Case>>

    @POST("rest/court/get")
    fun getCourtsList(@Body request: RequestBody): Call<ArrayList<Court>>

    @POST("rest/court/add")
    fun createCourt(@Body request: RequestBody): Call<Court>

    @POST("rest/caseType/get")
    fun getCaseTypeList(@Body request: RequestBody): Call<ArrayList<CaseType>>

    @POST("rest/caseType/add")
    fun createCaseType(@Body request: RequestBody): Call<CaseType>

    @POST("rest/court/edit")
    fun updateCourt(@Body request: RequestBody): Call<Court>

    @POST("rest/caseType/edit")
    fun updateCaseType(@Body request: RequestBody): Call<CaseType>

    /**
     * Deletes answer with a Result, not the removed Court.
     */
    @POST("rest/court/delete")
    fun deleteCourt(@Body request: RequestBody): Call<Result>

    @POST("rest/caseType/delete")
    fun deleteCaseType(@Body request: RequestBody): Call<Result>

    /**
     * The leading slash makes Retrofit resolve this path against the host of BASE_URL. Any path
     * segment in the base URL is dropped, unlike the relative paths used by every other endpoint
     * here.
     */
    @POST("/LawyerDiary/rest/cases/getByClientMobileNo1")
    fun getCasesByMobileNumber(@Body request: RequestBody): Call<ArrayList<Case>>

    /**
     * Unlike the other list calls, this one yields plain strings rather than model objects.
     */
    @POST("rest/cases/getForPartyEntries")
    fun getForPartyList(@Body request: RequestBody): Call<ArrayList<String>>

    @POST("rest/client/get")
    fun getClientList(@Body request: RequestBody): Call<ArrayList<Client>>

    @POST("rest/client/add")
    fun createClient(@Body request: RequestBody): Call<Client>

    @POST("rest/client/edit")
    fun updateClient(@Body request: RequestBody): Call<Client>

    @POST("rest/client/delete")
    fun deleteClient(@Body request: RequestBody): Call<Result>

    @POST("rest/cases/add")
    fun createCase(@Body request: RequestBody): Call<Case>

    @POST("rest/cases/edit")
    fun updateCase(@Body request: RequestBody): Call<Case>

    @POST("rest/cases/delete")
    fun deleteCase(@Body request: RequestBody): Call<Result>

    @POST("rest/partypayment/get")
    fun getPartyPaymentsList(@Body request: RequestBody): Call<ArrayList<PartyPayment>>

    @POST("rest/partypayment/add")
    fun createPartyPayment(@Body request: RequestBody): Call<PartyPayment>

    @POST("rest/partypayment/edit")
    fun updatePartyPayment(@Body request: RequestBody): Call<PartyPayment>

    @POST("rest/partypayment/delete")
    fun deletePartyPayment(@Body request: RequestBody): Call<Result>

    @POST("rest/user/logout")
    fun logoutUser(@Body request: RequestBody): Call<Result>
}
