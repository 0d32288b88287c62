/*
 * Declares the app's HTTP endpoints as a Retrofit interface: each method maps to one GET or POST
 * path, and its arguments go out as query parameters, path segments, form fields or multipart
 * parts. Methods whose last argument is a Callback run asynchronously and pass the parsed reply to
 * success or the error to failure. Methods that return a Resp type instead run on the calling
 * thread, return the parsed body and throw RetrofitError on failure, so they must stay off the
 * main thread. Null @Query arguments are dropped from the URL.
 */
package it.rawfish.virtualphone.api;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface IAFYApi
{
    /**
     * Root GET that yields a raw JsonObject rather than one of the Resp classes.
     */
    @GET("/")
    void test(Callback<JsonObject> rep);

    /**
     * Recovery is keyed on lastDigitsNumber plus eMail; an argument left null is dropped from the
     * query rather than sent empty.
     */
    @GET("/passwordRecovery")
    void passwordRecovery(@Query("lastDigitsNumber") String lastDigitsNumber, @Query("eMail") String email, Callback<RespAuthCode> rep);

    /**
     * This call and the ones after it up to getIVRCode, except sendAppVersion, send no parameters
     * of their own, only the path.
     */
    @GET("/logout")
    void logout(Callback<RespAuthCode> resp);

    @GET("/setLikeFB")
    void setLikeFB(Callback<RespAuthCode> rep);

    @GET("/setPlusoneGP")
    void setPlusoneGP(Callback<RespAuthCode> rep);

    @GET("/setFollowTW")
    void setFollowTW(Callback<RespAuthCode> rep);

    @GET("/setSharedOnSocial")
    void setSharedOnSocial(Callback<RespAuthCode> rep);

    /**
     * Unlike its neighbours, this returns a RespRegistrationRequest rather than a RespAuthCode.
     */
    @GET("/setAppVersion")
    void sendAppVersion(@Query("appVersion") String appVersion, Callback<RespRegistrationRequest> rep);

    @GET("/setAppRated")
    void setAppRated(Callback<RespAuthCode> rep);

    @GET("/resendEMailValidation")
    void resendEMailValidation(Callback<RespAuthCode> rep);

    @GET("/getIVRCode")
    void getIVRCode(Callback<RespAuthCode> rep);

    @GET("/registrationByAccess")
    void registrationByAccess(@Query("registrationAuthKey") String registrationAuthKey,
                              @Query("appVersion") String appVersion, Callback<RespRegistrationRequest> rep);

    @FormUrlEncoded
    @POST("/registrationByNumber")
    void registrationByNumber(@Query("registrationAuthKey") String registrationAuthKey,
                              @Query("lastDigitsNumber") String lastDigitsNumber,
                              @Field("password") String password, @Query("appVersion") String appVersion, Callback<RespRegistrationRequest> rep);

    /**
     * Fixed ns segment; registrationSocial below puts a caller-chosen segment in the same place.
     */
    @GET("/registration/ns")
    void registration(@Query("registrationAuthKey") String registrationAuthKey,
                      @Query("name") String name, @Query("email") String email, @Query("friendCode") String friendCode, Callback<RespRegistrationRequest> rep);

    /**
     * social replaces {social} in the path and is URL-encoded by Retrofit; a null value makes
     * Retrofit throw instead of building the request.
     */
    @GET("/registration/{social}")
    void registrationSocial(@Path("social") String social, @Query("registrationAuthKey") String registrationAuthKey,
                            @Query("name") String name, @Query("email") String email,
                            @Query("friendCode") String friendCode, @Query("socialID") String socialID,
                            @Query("socialAuthToken") String socialAuthToken,
                            Callback<RespRegistrationRequest> rep);

    /**
     * Same {social} substitution as registrationSocial, with socialID and socialAuthToken in the
     * query.
     */
    @GET("/setSocialNetwork/{social}")
    void profileSetSocialNetwork(@Path("social") String social, @Query("socialID") String socialID,
                                 @Query("socialAuthToken") String socialAuthToken,
                                 Callback<RespAuthCode> rep);

    @GET("/deleteSocialNetwork")
    void profileDeleteSocialNetwork(@Query("acronym") String acronym, Callback<RespUserProfile> rep);

    /**
     * Ten invoice values, all sent as query parameters of a GET; any left null are omitted from
     * the URL.
     */
    @GET("/sendInvoiceData")
    void sendInvoiceData(@Query("ragioneSociale") String ragioneSociale,
                         @Query("partitaIVA") String partitaIVA, @Query("codiceFiscale") String codiceFiscale,
                         @Query("via") String via,
                         @Query("numeroCivico") String numeroCivico,
                         @Query("cap") String cap, @Query("citta") String citta, @Query("provincia") String provincia,
                         @Query("sdi") String sdi, @Query("pec") String pec, Callback<RespAuthCode> rep);

    //GROUPS

    @GET("/getGroups")
    void getGroups(Callback<RespGroups> rep);

    /**
     * Three createGroup overloads share one path: one with numbers, one without numbers, and a
     * blocking form that returns RespGroups directly.
     */
    @GET("/createGroup")
    void createGroup(@Query("type") int type, @Query("name") String name, @Query("numbers") String numbers,
                     Callback<RespGroups> rep);

    @GET("/createGroup")
    void createGroup(@Query("type") int type, @Query("name") String name, Callback<RespGroups> rep);

    @GET("/createGroup")
    RespGroups createGroup(@Query("type") int type, @Query("name") String name, @Query("numbers") String numbers);

    /**
     * POST with a form body: groupId fills the path, and name and numbers are fields; a null field
     * is left out of the body.
     */
    @FormUrlEncoded
    @POST("/updateGroup/{groupId}")
    void updateGroup(@Path("groupId") int groupID, @Field("name") String name, @Field("numbers") String numbers,
                     Callback<RespGroups> rep);

    /**
     * Blocking twin of the method above.
     */
    @FormUrlEncoded
    @POST("/updateGroup/{groupId}")
    RespGroups updateGroup(@Path("groupId") int groupID, @Field("name") String name, @Field("numbers") String numbers);

    /**
     * Multipart call with one audioMessage file part; the overload below sends a textMessage
     * string part to the same path instead. Java picks between them by the TypedFile or
     * TypedString argument, so passing a bare null literal there fails to compile as ambiguous.
     */
    @Multipart
    @POST("/updateGroupMessage/{groupId}")
    void updateGroupMessage(@Path("groupId") int groupID, @Part("audioMessage") TypedFile audioMessage, Callback<RespGroups> rep);

    @Multipart
    @POST("/updateGroupMessage/{groupId}")
    void updateGroupMessage(@Path("groupId") int groupID, @Part("textMessage") TypedString textMessage, Callback<RespGroups> rep);

    /**
     * groupIDs carries every id in one string, so the caller builds that string before the call.
     */
    @GET("/deleteGroups")
    void groupDelete(@Query("groupIDs") String IDs, Callback<RespGroups> resp);

    @GET("/deleteGroups")
    RespGroups groupDelete(@Query("groupIDs") String IDs);

    //NOTIFICATIONS

    @GET("/getNotificationsForward")
    RespNotifications notificationsGetForward(@Query("lastNotificationID") long lastNotificationID);

    /**
     * Async twin of the blocking notificationsGetForward declared just above it.
     */
    @GET("/getNotificationsForward")
    void notificationsGetForward(@Query("lastNotificationID") long lastNotificationID,
                                 Callback<RespNotifications> rep);

    /**
     * Backward fetch bounded by limit, available in blocking and async forms.
     */
    @GET("/getNotificationsBack")
    RespNotifications notificationsGetBack(@Query("lastNotificationID") long lastNotificationID,
                                           @Query("limit") int limit);

    @GET("/getNotificationsBack")
    void notificationsGetBack(@Query("lastNotificationID") long lastNotificationID,
                              @Query("limit") int limit, Callback<RespNotifications> rep);

    /**
     * This call and the two read-state calls after it take notificationIDs as one string and reply
     * with RespNotifications.
     */
    @GET("/setDeletedNotifications")
    void notificationsDelete(@Query("notificationIDs") String notificationIDs,
                             Callback<RespNotifications> rep);

    @GET("/setReadNotifications")
    void notificationsMarkAsRead(@Query("notificationIDs") String notificationIDs,
                                 Callback<RespNotifications> rep);

    @GET("/setNotReadNotifications")
    void notificationsMarkAsNotRead(@Query("notificationIDs") String notificationIDs,
                                    Callback<RespNotifications> rep);

    /**
     * Postpones one notification, using a single notificationID plus datePostponement, both long.
     */
    @GET("/setNotificationPostponement")
    void notificationsPostponement(@Query("notificationID") long notificationID,
                                   @Query("datePostponement") long datePostponement,
                                   Callback<RespNotifications> rep);

    //PROFILE

    @GET("/getUserProfile")
    void getUserProfile(Callback<RespUserProfile> rep);

    /**
     * Profile update sent as a GET with nine query values; birthdate is passed as a string, so the
     * caller sets its format.
     */
    @GET("/updateUserProfile")
    void putUserProfile(@Query("name") String name, @Query("surname") String surname,
                        @Query("email") String email, @Query("birthdate") String birthdate,
                        @Query("gender") String gender, @Query("city") String city,
                        @Query("job") String job, @Query("company") String company,
                        @Query("role") String role, Callback<RespUserProfile> rep);

    /**
     * Multipart upload of the avatar file as the single avatar part.
     */
    @Multipart
    @POST("/setUserAvatar")
    void postUserAvatar(@Part("avatar") TypedFile file, Callback<RespUserProfile> resp);

    @GET("/activatesPremiumDays")
    void activatesPremiumDays(Callback<RespUserProfile> rep);

    @GET("/getSubscriptionTypes")
    void getSubscriptions(Callback<RespSubscriptions> rep);

    /**
     * Bank transfer is split over two calls: this one with the subscription type, and
     * purchaseBankTransferTRN with the trn string.
     */
    @GET("/purchaseBT")
    void purchaseBankTransfer(@Query("subscriptionType") int subscriptionType, Callback<RespUserProfile> rep);

    @GET("/purchaseBTSendTRN")
    void purchaseBankTransferTRN(@Query("trn") String trn, Callback<RespUserProfile> rep);

    @GET("/purchasePP")
    void purchasePayPal(@Query("subscriptionType") int subscriptionType, Callback<RespUserProfile> rep);

    @GET("/purchaseCC")
    void purchaseCreditCard(@Query("subscriptionType") int subscriptionType, @Query("number") String number,
                            @Query("fullName") String fullName, @Query("expirationMonth") int expirationMonth,
                            @Query("expirationYear") int expirationYear, @Query("cvv") String cvv,
                            Callback<RespUserProfile> rep);

    /**
     * Here the Java names differ from the wire names: subscriptionType is sent as st and
     * callbackStatus as cs, as in the two calls after it; disableRenewal also uses st.
     */
    @GET("/purchaseCC4AppOK")
    void purchaseCC4AppOK(@Query("st") int subscriptionType, @Query("cs") String callbackStatus, Callback<RespUserProfile> rep);

    @GET("/purchaseCC4AppCancel")
    void purchaseCC4AppCancel(@Query("st") int subscriptionType, Callback<RespUserProfile> rep);

    @GET("/purchaseCC4AppKO")
    void purchaseCC4AppKO(@Query("st") int subscriptionType, @Query("cs") String callbackStatus, Callback<RespUserProfile> rep);

    @GET("/disableRenewal")
    void disableRenewal(@Query("st") int subscriptionType, Callback<RespUserProfile> rep);

    @GET("/getText")
    void getText(@Query("type") int type, Callback<RespTextMessage> rep);

    @GET("/setDeviceToken")
    void setDeviceToken(@Query("deviceToken") String deviceToken, Callback<RespAuthCode> rep);

    @GET("/getTransferCodes")
    void getTransferCodes(Callback<RespTransferCodes> rep);
}
