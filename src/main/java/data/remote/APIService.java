package data.remote;

import data.model.LoginTokenRequest;
import data.model.VerifyEmailAddress;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Define API Service for Retrofit2
 */

public interface APIService {

    /**
     * The leading slash resolves against the host root, so any path in the base URL is dropped.
     * Both calls post to this same path.
     */
    @FormUrlEncoded
    @POST("/apptest/public.php")
    Call<LoginTokenRequest> loginTokenRequestPost(@Field("email") String email, @Field("token") String token, @Field("a") String a);

    //For Verifying the token and login the user
    @FormUrlEncoded
    @POST("/apptest/public.php")
    Call<VerifyEmailAddress> verifyTokenLoginPost(@Field("code") String code, @Field("token") String token, @Field("a") String a);

}
