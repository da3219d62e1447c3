/*
 * Assembles the networking stack: an OkHttp client with logging, a cookie jar and Stetho
 * inspection, wrapped in a Gson-backed Retrofit bound to Constants.BASE_URL. provideApiService
 * turns that Retrofit into an APIService. Every call rebuilds the whole chain instead of reusing
 * one.
 */
package `in`.ixrotor.service

import com.facebook.stetho.okhttp3.StethoInterceptor

import `in`.ixrotor.utils.Constants
import `in`.ixrotor.utils.CookieStore

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Injection {
    companion object {

        fun getOkHttpClient(): OkHttpClient {
            val logInterceptor = HttpLoggingInterceptor()
            // NONE keeps the interceptor in the chain but makes it log nothing.
            logInterceptor.level = HttpLoggingInterceptor.Level.NONE
            val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                    .addInterceptor(logInterceptor)
                    .cookieJar(CookieStore())
                    .addNetworkInterceptor(StethoInterceptor()).build()
            return okHttpClient
        }

        fun provideRetrofit(): Retrofit {
            val okHttpClient: OkHttpClient = getOkHttpClient()
            val retrofit: Retrofit = Retrofit.Builder()
                    .baseUrl(Constants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build()
            return retrofit
        }

        fun provideApiService(): APIService {
            return provideRetrofit().create(APIService::class.java)
        }
    }
}
