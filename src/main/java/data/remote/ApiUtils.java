package data.remote;

import com.lorletro.ovrhead.systemVars;

/**
 * Manage the base URL and the API service
 */

public class ApiUtils {

    private ApiUtils() {
        //Exist to defeat instantiation
    }

    /**
     * Retrofit rejects a base URL that does not end in a slash.
     */
    public static final String BASE_URL = systemVars.BASE_URL;


    public static APIService getAPIService() {

        return RetrofitClient.getClient(BASE_URL).create(APIService.class);
    }
}
