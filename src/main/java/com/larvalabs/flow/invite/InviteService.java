/*
 * Declares the invite server's three calls as asynchronous Retrofit endpoints. Each sends its
 * arguments as query parameters and hands the decoded FlowServerResponse to the given callback,
 * not as a return value.
 */
package com.larvalabs.flow.invite;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface InviteService {

    @GET("/checkAccess")
    void getUserDetails(@Query("email") String email, Callback<FlowServerResponse> cb);

    @POST("/newUser")
    void createUser(@Query("email") String email, Callback<FlowServerResponse> cb);

    @POST("/useInviteCode")
    void useInviteCode(@Query("email") String email, @Query("inviteCode") String inviteCode, Callback<FlowServerResponse> cb);

}
