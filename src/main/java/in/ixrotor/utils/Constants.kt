package `in`.ixrotor.utils

class Constants {

    companion object {

        /**
         * The BASE_URL of the app for api requests; the JVM system property "ixrotor.baseUrl",
         * when set, takes its place (the tests point it at the stand-in server)
         */
        val BASE_URL: String = System.getProperty("ixrotor.baseUrl") ?: "https://api.example/LawyerDiary/"

        /**
         * Boolean intent extra keys read by UserDataService.onStartCommand. Each key set to true
         * triggers one list fetch.
         */
        const val GET_CASE_LIST = "GetCases"

        const val GET_CLIENTS_LIST = "GetClients"

        const val GET_COURTS_LIST = "GetCourts"

        const val GET_FOR_PARTIES_LIST = "GetForParties"

        const val GET_CASE_TYPE_LIST = "GetCaseTypes"

        const val GET_PAYMENTS_LIST = "GetPayments"
    }
}
