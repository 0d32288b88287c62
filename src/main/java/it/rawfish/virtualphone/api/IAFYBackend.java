/*
 * Wraps the app's REST backend in one shared Retrofit client, built once per process and reached
 * through instance(). Each public method starts an asynchronous API call and hands it a
 * ResponseCallback. Replies carrying code 1 reach onGoodResponse, which writes results into
 * AppSettings, Preferenze or ActiveAndroid models and then broadcasts an UpdateHelper signal so
 * listeners can re-read them. Other codes and transport errors reach onBadResponse and the
 * optional OnSuccessFailure. Every request first passes through intercept, which adds the
 * platform, SIM, locale and currency headers, plus the agent ID and personal auth key once
 * registration has stored them. The endpoint is read from preferences only when an instance is
 * built, so a new endpoint takes effect only after instance(context, true) rebuilds it.
 */
package it.rawfish.virtualphone.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.squareup.okhttp.OkHttpClient;

import it.rawfish.virtualphone.BuildConfig;
import it.rawfish.virtualphone.Global;
import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.model.PhoneNumbers;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

import java.io.File;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Acts as its own Retrofit RequestInterceptor: the constructor registers this, so intercept runs
 * for every call made through mApi.
 */
public class IAFYBackend implements RequestInterceptor {
    /**
     * Thirty seconds, in milliseconds. The constructor applies it only as the read timeout; the
     * connect timeout keeps the client's default.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    public static final String REGISTRATION_AUTH_KEY = "YOUR_REGISTRATION_AUTH_KEY";

    /**
     * Header names that intercept adds to every request; the agent ID and personal auth key are
     * added only once stored.
     */
    private static final String HEADER_MNC = "mnc";
    private static final String HEADER_MCC = "mcc";
    private static final String HEADER_LOCALE = "locale";
    private static final String HEADER_CURRENCY = "currency";
    private static final String HEADER_AGENT_ID = "agentID";
    private static final String HEADER_PERSONAL_AUTH_KEY = "personalAuthKey";
    private static final String HEADER_PLATFORM_TYPE = "platformType";

    /**
     * Value sent in the platformType header on every request.
     */
    private static final String PLATFORM_TYPE_ANDROID = "1";

    public static final String QUERY_REGISTRATION_AUTH_KEY = "registrationAuthKey";
    public static final String QUERY_EMAIL = "email";
    public static final String QUERY_NAME = "name";
    public static final String QUERY_FRIEND_CODE = "friendCode";
    public static final String QUERY_SOCIAL_ID = "socialID";
    public static final String QUERY_SOCIAL_AUTH_TOKEN = "socialAuthToken";

    public static final String SOCIAL_FB = "fb";
    public static final String SOCIAL_TW = "tw";
    public static final String SOCIAL_GP = "gp";

    /**
     * Values matched against Group.Type in updateGroups. Types 0 to 2 each fill a single fixed set
     * of AppSettings entries, type 3 attaches a message to one contact, and type 4 builds a named
     * MessageGroup shared by several numbers.
     */
    public static final int GROUP_TYPE_STANDARD = 0;
    public static final int GROUP_TYPE_ANONYMOUS = 1;
    public static final int GROUP_TYPE_FOREIGN = 2;
    public static final int GROUP_TYPE_USER = 3;
    public static final int GROUP_TYPE_GROUP = 4;

    private static final String TAG = IAFYBackend.class.getSimpleName();

    private Context mContext;
    /**
     * Handler on a background HandlerThread. In this class it is used only so that
     * instance(context, true) can quit the old thread's looper.
     */
    private Handler mHandler;
    /**
     * Same Gson that the Retrofit converter uses, so JSON stored in AppSettings via toJson has the
     * same field names and date format as the wire data.
     */
    private Gson mGson;
    private RestAdapter mRest;
    private TelephonyManager mTelephonyManager;
    private IAFYApi mApi;

    /**
     * Shared by every registration variant. On success it stores the credentials through
     * updateRegistrationData. On failure it sends the same registration signal as on success, so
     * listeners must check AppSettings to tell whether new credentials arrived.
     */
    private ResponseCallback<RespRegistrationRequest> mRegistrationCallback = new ResponseCallback<RespRegistrationRequest>() {
        @Override
        void onGoodResponse(RespRegistrationRequest data, Response response) {
            Log.d(TAG, data.toString());
            updateRegistrationData(data);
        }

        @Override
        void onBadResponse(RetrofitError error) {
            UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_registration");
        }
    };

    /**
     * sendAppVersion is fire-and-forget: both outcomes of the reply are ignored.
     */
    private ResponseCallback<RespRegistrationRequest> mAppVersionCallback = new ResponseCallback<RespRegistrationRequest>() {
        @Override
        void onGoodResponse(RespRegistrationRequest data, Response response) {

        }

        @Override
        void onBadResponse(RetrofitError error) {

        }
    };

    /**
     * Routes Retrofit outcomes. A null body is dropped with no call at all, and so is a body that
     * is not a RespInterface. Code 1 calls mCallback.onSuccess before onGoodResponse, so a
     * listener runs before any state that onGoodResponse writes. Any other code calls onFailure
     * with that code, then onBadResponse(null). A transport failure calls onFailure(-1), then
     * onBadResponse with the error. A null error therefore means the server rejected the call, not
     * that the network failed.
     */
    private abstract class ResponseCallback<T> implements Callback<T> {
        /**
         * Leaves mCallback null. Anonymous subclasses built this way call their outer method's
         * listener themselves, usually as onFailure(-1), so the server's code is not passed on.
         */
        public ResponseCallback() {
        }

        public ResponseCallback(OnSuccessFailure callback) {
            mCallback = callback;
        }

        @Override
        public void success(T respData, Response response) {
            // An empty body does not count as success or failure, so neither listener method
            // fires.
            if (respData == null) {
                return;
            }
            RespInterface resp = null;
            if (respData instanceof  RespInterface) {
                resp = (RespInterface) respData;
                if (resp.getCode() == 1) {
                    if (mCallback != null) {
                        mCallback.onSuccess();
                    }
                    onGoodResponse(respData, response);
                } else {
                    if (mCallback != null) {
                        mCallback.onFailure(resp.getCode());
                    }
                    // Passing null lets overrides tell a rejection by the server from a
                    // RetrofitError.
                    onBadResponse(null);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (mCallback != null) {
                mCallback.onFailure(-1);
            }
            onBadResponse(error);
        }

        abstract void onGoodResponse(T data, Response response);

        /**
         * Optional hook; the default ignores failures.
         */
        void onBadResponse(RetrofitError error) { }

        /**
         * Set only by the constructor; null when the no-argument constructor was used.
         */
        public OnSuccessFailure mCallback;
    }

    /**
     * Gives callers that only need an OnSuccessFailure a concrete callback whose onGoodResponse
     * does nothing. Subclasses override it when the reply should also update local state.
     */
    private class ResponseCallbackDummy<T> extends ResponseCallback<T> {
        public ResponseCallbackDummy() {
            super();
        }

        public ResponseCallbackDummy(OnSuccessFailure callback) {
            super(callback);
        }

        @Override
        void onGoodResponse(T data, Response response) {
        }
    }

    /**
     * Through the ResponseCallback constructor, reason is the server's code (anything but 1), or
     * -1 on a transport failure. Hand-written callbacks in this class pass -1 in both cases.
     */
    public interface OnSuccessFailure {
        void onSuccess();
        void onFailure(int reason);
    }

    private static IAFYBackend sInstance;
    /**
     * Lazily creates the singleton around the application context, so no Activity is retained.
     * There is no synchronization, so the first call should come from one thread.
     */
    public static IAFYBackend instance(Context context) {
        if (sInstance == null) {
            sInstance = new IAFYBackend(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Rebuilding rereads the endpoint and the preferences. The old instance's handler looper is
     * quit before it is dropped. Because forceReinit is unboxed, it must not be null once an
     * instance exists.
     */
    public static IAFYBackend instance(Context context, Boolean forceReinit) {
        if (sInstance == null || forceReinit) {
            if (sInstance != null) {
                sInstance.mHandler.getLooper().quit();
            }
            sInstance = new IAFYBackend(context.getApplicationContext());
        }
        return sInstance;
    }

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setSslSocketFactory(sslSocketFactory);

            okHttpClient.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return hostname.equals("203.0.113.10");
                }
            });

            return okHttpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public IAFYBackend(Context context) {
        mContext = context;

        // The thread must be started before getLooper, which otherwise returns null and would
        // leave the Handler without a looper.
        HandlerThread handlerThread = new HandlerThread("IAFY Backend thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        // Gson
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapter(DateTime.class, new DateTimeConverter())
                .create();

        mGson = gson;

        // OKHTTP Client
        OkHttpClient client = getUnsafeOkHttpClient();
        // Only the read timeout is set here; the other client settings come from the factory
        // method above.
        client.setReadTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

        // Rest adapter
        Preferenze preferenze = new Preferenze(context);
        // Preferenze.getStringByLabel must return an empty string rather than null for an unset
        // label, because equals is called on the result.
        String endPointVal = preferenze.getStringByLabel("EndPointGive");
        String firstTime = preferenze.getStringByLabel("FirstTime");
        // Falls back to Global.ENDPOINT_START only when no endpoint is stored and FirstTime is
        // also unset. If FirstTime is set, an empty stored endpoint is kept as it is.
        if (endPointVal.equals("") && firstTime.equals("")) endPointVal=Global.ENDPOINT_START;
        Log.i("IAFY Back",endPointVal);
        if (endPointVal.endsWith("/")) {
            endPointVal = endPointVal.substring(0, endPointVal.length() - 1);
        }

        // Logging is off, every request passes through intercept, and bodies are converted with
        // the shared Gson.
        mRest = new RestAdapter.Builder()
                .setEndpoint(endPointVal)
                .setRequestInterceptor(this)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(client))
                .build();

        // Read by intercept on each request to find the SIM operator codes.
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mApi = mRest.create(IAFYApi.class);
    }

    public Gson getGson() {
        return mGson;
    }

    public IAFYApi getApi() {
        return mApi;
    }

    public void test() {
        mApi.test(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public String getAudioUrl(String baseName) {
        final AppSettings appSettings = AppSettings.instance(mContext);
        return String.format("%s%s", appSettings.wsDataAudioURL.get(null), baseName);
    }

    /**
     * Same joining as getAudioUrl, using the image base URL that the profile reply stores.
     */
    public String getImageUrl(String baseName) {
        final AppSettings appSettings = AppSettings.instance(mContext);
        return String.format("%s%s", appSettings.wsDataImagesURL.get(null), baseName);
    }

    /**
     * There is no per-call listener. The outcome reaches callers only as the registration update
     * signal and the credentials that mRegistrationCallback writes.
     */
    public void registration(String registrationAuthKey, String name, String email, String friendCode) {
        if (!canBackend()) {
            return;
        }

        mApi.registration(registrationAuthKey, name, email, friendCode, mRegistrationCallback);
    }

    /**
     * Shares mRegistrationCallback, so success stores the same credential set as the other
     * registration calls.
     */
    public void registrationByNumber(String registrationAuthKey, String lastDigitsNumber, String password, String appVersion) {
        if (!canBackend()) {
            return;
        }

        mApi.registrationByNumber(registrationAuthKey, lastDigitsNumber, password, appVersion, mRegistrationCallback);
    }

    public void registrationByAccess(String registrationAuthKey, String appVersion) {
        if (!canBackend()) {
            return;
        }

        mApi.registrationByAccess(registrationAuthKey, appVersion, mRegistrationCallback);
    }

    /**
     * The reply is discarded by mAppVersionCallback; nothing local changes.
     */
    public void sendAppVersion(String appVersion) {
        if (!canBackend()) {
            return;
        }

        mApi.sendAppVersion(appVersion, mAppVersionCallback);
    }

    /**
     * Social variant of registration; the outcome again arrives only through
     * mRegistrationCallback.
     */
    public void registrationSocial(String social, String registrationAuthKey, String name, String email, String friendCode, String socialID, String socialAuthToken) {
        if (!canBackend()) {
            return;
        }

        mApi.registrationSocial(social, registrationAuthKey, name, email, friendCode, socialID, socialAuthToken, mRegistrationCallback);
    }

    /**
     * Stores the agent ID and personal auth key. From then on, intercept adds them as headers to
     * every request. The IVR code's timestamp is the device's current time, not a value from the
     * server.
     */
    private void updateRegistrationData(RespRegistrationRequest data) {
        Log.d(TAG, "registrationData" + " " + data);

        AppSettings.instance(mContext).apiAgentId.set(data.agentID);

        AppSettings.instance(mContext).apiPersonalAuthKey.set(data.personalAuthKey);
        AppSettings.instance(mContext).apiIVRCode.set(data.IVRCode);
        AppSettings.instance(mContext).apiIVRCodeDateTime.set(new DateTime().toString());
        AppSettings.instance(mContext).apiPhoneActivation.set(data.phone);
        UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_registration");
    }

    /**
     * Refreshes the IVR code, its timestamp and the activation phone without touching the
     * credentials, and signals with its own extra so listeners can tell it from registration.
     */
    public void getIVRCode() {
        if (!canBackend()) {
            return;
        }

        mApi.getIVRCode(new ResponseCallback<RespAuthCode>() {
            @Override
            void onGoodResponse(RespAuthCode data, Response response) {
                Log.d(TAG, data.toString());

                AppSettings.instance(mContext).apiIVRCode.set(data.IVRCode);
                AppSettings.instance(mContext).apiIVRCodeDateTime.set(new DateTime().toString());
                AppSettings.instance(mContext).apiPhoneActivation.set(data.phone);
                UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_ivr_code");
            }
        });
    }

    public void getUserProfile() {
        if (!canBackend()) {
            return;
        }

        // Skips the call until AppSettings reports a valid user, because the profile belongs to a
        // registered account.
        if (!AppSettings.instance(mContext).isValidUser()) {
            return;
        }

        mApi.getUserProfile(new ResponseCallback<RespUserProfile>() {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                Log.d(TAG, data.toString());
                updateUserProfile(data);
            }
        });
    }
    
    /**
     * birthDate is sent as dd/MM/yyyy text, or as null when it is absent. The callback is built
     * without a listener, so a server rejection reaches the caller as onFailure(-1), not as the
     * server's code.
     */
    public void putUserProfile(PostUserProfile profile, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.putUserProfile(profile.name, profile.surname, profile.eMail,
                profile.birthDate != null ? profile.birthDate.toString("dd/MM/yyyy") : null, profile.gender, profile.city,
                profile.job, profile.company, profile.role,
                new ResponseCallback<RespUserProfile>() {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                Log.d(TAG, data.toString());
                updateUserProfile(data);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

                    @Override
                    void onBadResponse(RetrofitError error) {
                        if(callback != null) {
                            callback.onFailure(-1);
                        }
                    }
                });
    }

    /**
     * Copies a profile reply into AppSettings and Preferenze, then sends the profile signal.
     * dateExpiry, payment and subscription are read without null checks, so every profile reply
     * must carry them. name, mobile, endPoint, appVersionPortal and avatar only overwrite stored
     * values when present, so an absent one keeps the previous value. The other fields are always
     * overwritten.
     */
    private void updateUserProfile(RespUserProfile data) {
        final Preferenze preferenze = new Preferenze(mContext);
        AppSettings.instance(mContext).apiAgentTypeId.set(data.agentTypeID);
        // Keeps the whole reply as JSON so the profile can be read back later with the same Gson.
        AppSettings.instance(mContext).profileResp.set(mGson.toJson(data));
        AppSettings.instance(mContext).profileCompletionPercentage.set(data.completionPercentage);
        AppSettings.instance(mContext).profileActivated.set(data.active);
        AppSettings.instance(mContext).profileFriendCode.set(data.friendCode);
        AppSettings.instance(mContext).profileEmail.set(data.eMail);
        // The server sends an integer; any value above zero counts as validated.
        AppSettings.instance(mContext).profileEmailValidated.set(data.eMailValidated > 0);
        AppSettings.instance(mContext).wsDataAudioURL.set(data.wsDataAudioURL);
        AppSettings.instance(mContext).wsDataImagesURL.set(data.wsDataImagesURL);

        if (data.name != null) {
            AppSettings.instance(mContext).profileName.set(data.name);
        }

        if (data.mobile != null) {
            AppSettings.instance(mContext).profileNumber.set(data.mobile);
            // a recovered account has no lookup behind it: its number is the one the filter registers
            if (preferenze.getStringByLabel(Global.USER_TELEPHONE).equals("")) preferenze.putStringByLabel(Global.USER_TELEPHONE, data.mobile);
        }

        // A non-empty endPoint is saved for the next time an instance is built; the running
        // RestAdapter keeps its current endpoint.
        if (data.endPoint != null) {
            if (!data.endPoint.equals("")) preferenze.putStringByLabel(Global.ENDPOINT_GIVE, data.endPoint);
        }

        if (data.appVersionPortal != null && !data.appVersionPortal.equals("")) {
            preferenze.putStringByLabel("appVersionPortal",data.appVersionPortal);
        }

        if(data.avatar != null) {
            AppSettings.instance(mContext).profileAvatar.set(data.avatar);
        }

        AppSettings.instance(mContext).profileLicenceExpiry.set(data.dateExpiry.toString());
        AppSettings.instance(mContext).profileLicenceType.set(data.subscriptionType);
        AppSettings.instance(mContext).profilePurchaseRenewable.set(data.isRenewable > 0);
        AppSettings.instance(mContext).profilePurchaseStatus.set(data.purchaseStatus);
        // True when the payment's BTTRN is neither null nor empty.
        AppSettings.instance(mContext).profileHasCro.set(!TextUtils.isEmpty(data.payment.BTTRN));
        // Only stock types 3 and 4 set this flag.
        boolean h = (data.subscription.StockType == 3 || data.subscription.StockType == 4);
        AppSettings.instance(mContext).profileHasStockType.set(h);
        AppSettings.instance(mContext).profilePaymentType.set(data.subscription.PaymentType);
        AppSettings.instance(mContext).profilePremiumDays.set(data.totalRewardDays);
        AppSettings.instance(mContext).profileRewards.set(mGson.toJson(data.rewards));
        UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_profile_info");
    }

    /**
     * Reports the outcome only to the listener; with no local listener on the callback, a server
     * rejection shows as onFailure(-1).
     */
    public void sendEmailForPasswordRecovery(String lastDigitsNumber, String email, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.passwordRecovery(lastDigitsNumber, email, new ResponseCallback<RespAuthCode>() {
            @Override
            void onGoodResponse(RespAuthCode data, Response response) {
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void onBadResponse(RetrofitError error) {
                if(callback != null) {
                    callback.onFailure(-1);
                }
            }
        });
    }

    /**
     * Uploads the file at path as a multipart body. The reply is a full profile, so
     * updateUserProfile refreshes the avatar and every other stored profile field.
     */
    public void setUserAvatar(String path, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.postUserAvatar(new TypedFile("multipart/form-data", new File(path)), new ResponseCallback<RespUserProfile>() {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                updateUserProfile(data);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void onBadResponse(RetrofitError error) {
                if(callback != null) {
                    callback.onFailure(-1);
                }
            }
        });
    }

    /**
     * Links a social account on the server. Nothing local is stored; only the listener hears the
     * result.
     */
    public void profileSetSocialNetwork(String social, String socialID, String socialAuthToken, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.profileSetSocialNetwork(social, socialID, socialAuthToken, new ResponseCallback<RespAuthCode>() {
            @Override
            void onGoodResponse(RespAuthCode data, Response response) {
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void onBadResponse(RetrofitError error) {
                if(callback != null) {
                    callback.onFailure(-1);
                }
            }
        });
    }

    /**
     * Only the reply is logged; no local setting changes and no signal is sent.
     */
    public void profileDeleteSocialNetwork(String social) {
        if (!canBackend()) {
            return;
        }

        mApi.profileDeleteSocialNetwork(social, new ResponseCallback<RespUserProfile>() {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                Log.d(TAG, data.toString());
            }
        });
    }

    /**
     * The token and the registration flags are stored only after the server accepts it. A
     * rejection or transport failure stores nothing, so the previous values stay.
     */
    public void setDeviceToken(final String token) {
        if (!canBackend()) {
            return;
        }

        mApi.setDeviceToken(token, new ResponseCallback<RespAuthCode>() {
            @Override
            void onGoodResponse(RespAuthCode data, Response response) {
                Log.d(TAG, data.toString());
                // What MyFirebaseMessagingService.onNewToken checks before sending a token again.
                AppSettings.instance(mContext).registrationOn.set(true);
                AppSettings.instance(mContext).registrationId.set(token);
                // Records the app build that registered the token alongside it.
                AppSettings.instance(mContext).iafyVersion.set(BuildConfig.VERSION_CODE);
            }

            @Override
            void onBadResponse(RetrofitError error) {
            }
        });
    }

    /**
     * Invoice data goes to the server as given. The result is only logged, so the caller receives
     * no outcome.
     */
    public void sendInvoiceData(String ragioneSociale, String partitaIVA, String codiceFiscale, String via, String numeroCivico, String cap, String citta, String provincia, String sdi, String pec) {
        if (!canBackend()) {
            return;
        }

        mApi.sendInvoiceData(ragioneSociale, partitaIVA, codiceFiscale, via, numeroCivico, cap, citta, provincia, sdi, pec, new ResponseCallback<RespAuthCode>() {
            @Override
            void onGoodResponse(RespAuthCode data, Response response) {
                Log.d(TAG, data.toString());
            }

            @Override
            void onBadResponse(RetrofitError error) {
                Log.d(TAG, String.valueOf(error));
            }
        });
    }

    /**
     * On success, marks the transfer codes as loaded and stores each operator code. The listener
     * is called on success only; a rejection or transport failure leaves it uncalled.
     */
    public void getTransferCodes(final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.getTransferCodes(new ResponseCallback<RespTransferCodes>() {
            @Override
            void onGoodResponse(RespTransferCodes data, Response response) {
                Log.d(TAG, data.toString());
                AppSettings.instance(mContext).transferCodesOk.set(true);
                AppSettings.instance(mContext).codeAllDisable.set(data.mobileOperator.CodeAllDisable);
                AppSettings.instance(mContext).codeUnreachableEnable.set(data.mobileOperator.CodeUnreachableEnable);
                AppSettings.instance(mContext).codeUnreachableDisable.set(data.mobileOperator.CodeUnreachableDisable);
                AppSettings.instance(mContext).codeAnywayEnable.set(data.mobileOperator.CodeAnywayEnable);
                AppSettings.instance(mContext).codeAnywayDisable.set(data.mobileOperator.CodeAnywayDisable);
                AppSettings.instance(mContext).codeBusyEnable.set(data.mobileOperator.CodeBusyEnable);
                AppSettings.instance(mContext).codeBusyDisable.set(data.mobileOperator.CodeBusyDisable);
                AppSettings.instance(mContext).codeNoReplyEnable.set(data.mobileOperator.CodeNoReplyEnable);
                AppSettings.instance(mContext).codeNoReplyDisable.set(data.mobileOperator.CodeNoReplyDisable);

                UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_transfer_codes");
                if(callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * A null or empty subscription list keeps the previously stored JSON, but the signal is still
     * sent.
     */
    public void getSubscriptions() {
        if (!canBackend()) {
            return;
        }

        mApi.getSubscriptions(new ResponseCallback<RespSubscriptions>() {
            @Override
            void onGoodResponse(RespSubscriptions data, Response response) {
                Log.d(TAG, data.toString());
                if (data.subscriptions != null && data.subscriptions.length > 0) {
                    AppSettings.instance(mContext).subscriptions.set(mGson.toJson(data.subscriptions));
                }
                UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_subscriptions");
            }
        });
    }

    public void getGroups() {
        if (!canBackend()) {
            return;
        }

        mApi.getGroups(new ResponseCallback<RespGroups>() {
            @Override
            void onGoodResponse(RespGroups data, Response response) {
                Log.d(TAG, data.toString());
                updateGroups(data);
            }
        });
    }

    /**
     * Rebuilds every local group from a full server group list. A reply with fewer than three
     * groups is ignored before anything is cleared. Otherwise all custom-message flags and every
     * MessageGroup are wiped first, then each group with audio is written back. Public because
     * replies to create, update, message and delete calls are handled the same way.
     */
    public void updateGroups(RespGroups data) {
        if (data.groups == null || data.groups.length < 3) {
            return;
        }

        Contact.removeAllHasCustomMessage();
        MessageGroup.deleteAll();
        // Clears ActiveAndroid's cache so that model objects cached before the deletes are not
        // reused while rebuilding.
        ActiveAndroid.clearCache();

        for(int i = 0; i < data.groups.length; ++i) {
            Group g = data.groups[i];
            // A group without AudioFile is skipped whatever its type. Since everything was wiped
            // above, its contacts end up with no message.
            if (g.AudioFile == null) {
                continue;
            }

            switch (g.Type) {
                case GROUP_TYPE_STANDARD:
                    AppSettings.instance(mContext).groupStandardId.set((int) g.GroupID);
                    AppSettings.instance(mContext).groupStandardMessage.set(g.Text);
                    AppSettings.instance(mContext).groupStandardUrl.set(g.AudioFile.getValidUrl());
                    // DateLocal is multiplied by 1000 as a long, so large values do not overflow
                    // int: 1000 becomes 1000000 ms. Length is divided by 1000 with truncation, so
                    // 2500 gives 2. The three fixed groups store their time in UTC.
                    AppSettings.instance(mContext).groupStandardDatetime.set(new DateTime(1000L * g.AudioFile.DateLocal, DateTimeZone.UTC).toString());
                    AppSettings.instance(mContext).groupStandardDuration.set(g.AudioFile.Length / 1000);
                    break;
                case GROUP_TYPE_ANONYMOUS:
                    AppSettings.instance(mContext).groupAnonymousId.set((int) g.GroupID);
                    AppSettings.instance(mContext).groupAnonymousMessage.set(g.Text);
                    AppSettings.instance(mContext).groupAnonymousUrl.set(g.AudioFile.getValidUrl());
                    AppSettings.instance(mContext).groupAnonymousDatetime.set(new DateTime(1000L * g.AudioFile.DateLocal, DateTimeZone.UTC).toString());
                    AppSettings.instance(mContext).groupAnonymousDuration.set(g.AudioFile.Length / 1000);
                    break;
                case GROUP_TYPE_FOREIGN:
                    AppSettings.instance(mContext).groupForeignId.set((int) g.GroupID);
                    AppSettings.instance(mContext).groupForeignMessage.set(g.Text);
                    AppSettings.instance(mContext).groupForeignUrl.set(g.AudioFile.getValidUrl());
                    AppSettings.instance(mContext).groupForeignDatetime.set(new DateTime(1000L * g.AudioFile.DateLocal, DateTimeZone.UTC).toString());
                    AppSettings.instance(mContext).groupForeignDuration.set(g.AudioFile.Length / 1000);
                    break;
                case GROUP_TYPE_GROUP:
                    addGroupGroup(g);
                    break;
                case GROUP_TYPE_USER:
                    addGroupUser(g);
                    break;
            }
        }

        // Cleared again so that reads triggered by the signals below load the rows just saved.
        ActiveAndroid.clearCache();
        UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_groups",
                "it.rawfish.virtualphone.iafy_updated_extra_contacts");
    }

    /**
     * A user group applies to one contact, so only the first number is used. The contact is found
     * among saved contacts first, then in the device contacts, and otherwise created with just the
     * local number. hasCustomMessage true marks a per-contact message, unlike group membership.
     */
    private void addGroupUser(Group curGroup) {
        Log.d(TAG, "addGroupUser START " + curGroup);

        if (curGroup.Numbers == null || curGroup.Numbers.length == 0) {
            return;
        }

        String number = PhoneNumbers.getLocalPhoneNumber(curGroup.Numbers[0]);
        Contact contact = Contact.getContactForNumber(number);
        if (contact == null) {
            contact = Contact.getContactFromNumberInContacts(mContext, number);
        }

        if (contact == null) {
            contact = new Contact(number, null, null);
        }

        // Unnamed MessageGroup; unlike the fixed groups, its time uses the default zone and is
        // left unset when DateLocal is not positive.
        MessageGroup mg = new MessageGroup(null, curGroup.GroupID, curGroup.Text, curGroup.AudioFile.getValidUrl());
        mg.duration = curGroup.AudioFile.Length / 1000;
        if (curGroup.AudioFile.DateLocal > 0) {
            mg.dateTime = new DateTime(curGroup.AudioFile.DateLocal * 1000L);
        }
        Log.d(TAG, "addGroupUser " + contact);
        Log.d(TAG, "addGroupUser " + mg);
        // The MessageGroup is saved before the contact that references it.
        mg.save();

        contact.hasCustomMessage = true;
        contact.messageGroup = mg;
        contact.save();
    }

    /**
     * Creates one named MessageGroup and points every listed number's contact at it. An empty
     * Numbers array still saves the group with no members; only null returns early. A number
     * already in an earlier group is reassigned, so the last group in the server's order wins.
     */
    private void addGroupGroup(Group curGroup) {
        Log.d(TAG, "addGroupGroup START " + curGroup);

        if (curGroup.Numbers == null) {
            return;
        }

        MessageGroup mg = new MessageGroup(curGroup.Name, curGroup.GroupID, curGroup.Text, curGroup.AudioFile.getValidUrl());
        mg.duration = curGroup.AudioFile.Length / 1000;
        if (curGroup.AudioFile.DateLocal > 0) {
            mg.dateTime = new DateTime(curGroup.AudioFile.DateLocal * 1000L);
        }
        // Saved before the loop so that each contact can reference it.
        mg.save();

        for (String number : curGroup.Numbers) {
            number = PhoneNumbers.getLocalPhoneNumber(number);
            Contact contact = Contact.getContactForNumber(number);
            if (contact == null) {
                contact = Contact.getContactFromNumberInContacts(mContext, number);
            }

            if (contact == null) {
                contact = new Contact(PhoneNumbers.getLocalPhoneNumber(number), null, null);
            }

            // False marks plain membership of a shared group, as opposed to the per-contact
            // message set by addGroupUser.
            contact.hasCustomMessage = false;
            contact.messageGroup = mg;
            contact.save();
        }
    }

    /**
     * Sends an empty string as the third field. The reply is the full group list, which
     * updateGroups rebuilds locally before the listener hears of success.
     */
    public void groupCreate(int type, String caption, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.createGroup(type, caption, "", new ResponseCallback<RespGroups>() {
            @Override
            void onGoodResponse(RespGroups data, Response response) {
                Log.d(TAG, data.toString());
                updateGroups(data);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void onBadResponse(RetrofitError error) {
                if(callback != null) {
                    callback.onFailure(-1);
                }
            }
        });
    }

    /**
     * numbers is sent as the caller formatted it. Success rebuilds the groups; the caller receives
     * no outcome.
     */
    public void updateGroup(int groupId, String name, String numbers) {
        if (!canBackend()) {
            return;
        }

        mApi.updateGroup(groupId, name, numbers, new ResponseCallback<RespGroups>() {
            @Override
            void onGoodResponse(RespGroups data, Response response) {
                Log.d(TAG, data.toString());
                updateGroups(data);
            }
        });
    }

    /**
     * Sends the message as text. The audio variant below calls the same API method with a file
     * body.
     */
    public void updateGroupMessage(int groupId, String message, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.updateGroupMessage(groupId, new TypedString(message), new ResponseCallback<RespGroups>() {
            @Override
            void onGoodResponse(RespGroups data, Response response) {
                Log.d(TAG, data.toString());
                updateGroups(data);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void onBadResponse(RetrofitError error) {
                if(callback != null) {
                    callback.onFailure(-1);
                }
            }
        });
    }

    /**
     * Uploads the file at path as multipart; the reply rebuilds all groups, as the text variant
     * does.
     */
    public void updateGroupMessageAudio(int groupId, String path, final OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        Log.d(TAG, "updateGroupMessageAudio: " + path);
        mApi.updateGroupMessage(groupId, new TypedFile("multipart/form-data", new File(path)), new ResponseCallback<RespGroups>() {
            @Override
            void onGoodResponse(RespGroups data, Response response) {
                Log.d(TAG, data.toString());
                updateGroups(data);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            void onBadResponse(RetrofitError error) {
                if(callback != null) {
                    callback.onFailure(-1);
                }
            }
        });
    }

    /**
     * The ids go as List.toString, so [4, 7] is sent as "[4, 7]", with a space after each comma.
     */
    public void groupDelete(List<Long> groupList) {
        if (!canBackend()) {
            return;
        }

        mApi.groupDelete(groupList.toString(), new ResponseCallback<RespGroups>() {
            @Override
            void onGoodResponse(RespGroups data, Response response) {
                Log.d(TAG, data.toString());
                updateGroups(data);
            }
        });
    }

    /**
     * Both notification refreshes run UpdateNotificationsAsyncTask; they differ only in the flag
     * passed to execute.
     */
    public void notificationsUpdate() {
        new UpdateNotificationsAsyncTask(mContext).execute(false);
    }

    public void notificationsGetOldNotifications() {
        new UpdateNotificationsAsyncTask(mContext).execute(true);
    }

    /**
     * Fetches notifications after id and stores them through saveNotifications, which skips any
     * already saved.
     */
    public void notificationsGetForward(long id) {
        if (!canBackend()) {
            return;
        }

        mApi.notificationsGetForward(id, new ResponseCallback<RespNotifications>() {
            @Override
            void onGoodResponse(RespNotifications data, Response response) {
                Log.d(TAG, data.toString());
                saveNotifications(data, false);
            }
        });
    }

    /**
     * Asks for the one newest notification and records its ID as the highest saved, without
     * storing the notification itself.
     */
    public void notificationsGetLastNotificationId() {
        mApi.notificationsGetBack(UpdateNotificationsAsyncTask.NEWEST_NOTIFICATION_ID, 1, new ResponseCallback<RespNotifications>() {
            @Override
            void onGoodResponse(RespNotifications data, Response response) {
                if(data != null && data.notifications.length > 0) {
                    JsonNotification n = data.notifications[0];
                    AppSettings.instance(mContext).notificationsLastMaxSaved.set((int)n.NotificationID);
                    Log.d(TAG, "Last notification ID: " + n.NotificationID);
                }
            }
        });
    }

    /**
     * Saves unseen notifications and advances the stored highest ID. Each notification is checked
     * against the database, so a repeated reply adds nothing. The inserts share one transaction,
     * and endTransaction runs in finally so a failure rolls them all back. maxId counts IDs that
     * were already saved as well: a stored 40 with reply IDs 41 and 39 gives 41. With null data or
     * no notifications, the old value is rewritten and the signal is still sent.
     */
    protected void saveNotifications(RespNotifications data, boolean sendSignal) {
        long maxId = AppSettings.instance(mContext).notificationsLastMaxSaved.get(0);
        if (data != null && data.notifications.length != 0) {
            try {
                ActiveAndroid.beginTransaction();
                for (JsonNotification jsonNotification : data.notifications) {
                    if (Notification.queryRemoteNotification(jsonNotification.NotificationID) == 0L) {
                        Notification n = Notification.fromJsonNotification(mContext, jsonNotification);
                        // An anonymous notification, while anonymous notifications are blocked, is
                        // saved as read and blocked. Otherwise, a caller whose saved contact
                        // blocks notifications only has it marked read.
                        if (n.isPrivate && AppSettings.instance(mContext).anonymousNotificationsBlocked.get(false)) {
                            n.read = true;
                            n.isBlocked = true;
                        } else {
                            Contact contact = Contact.getContactForNumber(n.callerNumber);
                            if (contact != null && contact.blockedNotifications) {
                                n.read = true;
                            }
                        }
                        n.save();
                    }

                    if (jsonNotification.NotificationID > maxId) {
                        maxId = jsonNotification.NotificationID;
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        // The narrowing cast wraps IDs above Integer.MAX_VALUE.
        AppSettings.instance(mContext).notificationsLastMaxSaved.set((int)maxId);
        UpdateHelper.sendUpdateSignal(mContext, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    public void notificationDelete(long id) {
        if (!canBackend()) {
            return;
        }

        // Formats one ID in the same bracketed shape as the Collection overload: 5 becomes "[5]".
        mApi.notificationsDelete(String.format("[%d]", id), new ResponseCallback<RespNotifications>() {
            @Override
            void onGoodResponse(RespNotifications data, Response response) {
                Log.d(TAG, data.toString());
            }
        });
    }

    /**
     * Collection.toString gives the bracketed list, as "[5, 6]".
     */
    public void notificationDelete(Collection<Long> notificationIds) {
        if (!canBackend()) {
            return;
        }

        mApi.notificationsDelete(notificationIds.toString(), new ResponseCallback<RespNotifications>() {
            @Override
            void onGoodResponse(RespNotifications data, Response response) {
                Log.d(TAG, data.toString());
            }
        });
    }

    /**
     * asRead picks between the read and unread endpoints. Only the reply is logged, and there is
     * no canBackend check.
     */
    public void notificationMarkAsRead(long id, boolean asRead) {
        if (asRead) {
            mApi.notificationsMarkAsRead(String.format("[%d]", id), new ResponseCallback<RespNotifications>() {
                @Override
                void onGoodResponse(RespNotifications data, Response response) {
                    Log.d(TAG, data.toString());
                }
            });
        } else {
            mApi.notificationsMarkAsNotRead(String.format("[%d]", id), new ResponseCallback<RespNotifications>() {
                @Override
                void onGoodResponse(RespNotifications data, Response response) {
                    Log.d(TAG, data.toString());
                }
            });
        }
    }

    /**
     * List form of the method above; the IDs are sent as "[5, 6]".
     */
    public void notificationMarkAsRead(List<Long> notificationIds, boolean asRead) {
        if (asRead) {
            mApi.notificationsMarkAsRead(notificationIds.toString(), new ResponseCallback<RespNotifications>() {
                @Override
                void onGoodResponse(RespNotifications data, Response response) {
                    Log.d(TAG, data.toString());
                }
            });
        } else {
            mApi.notificationsMarkAsNotRead(notificationIds.toString(), new ResponseCallback<RespNotifications>() {
                @Override
                void onGoodResponse(RespNotifications data, Response response) {
                    Log.d(TAG, data.toString());
                }
            });
        }
    }

    /**
     * Sends the postponement for one notification; only the reply is logged.
     */
    public void notificationPostponement(long id, long datePostponement) {
        if (!canBackend()) {
            return;
        }

        mApi.notificationsPostponement(id, datePostponement, new ResponseCallback<RespNotifications>() {
            @Override
            void onGoodResponse(RespNotifications data, Response response) {
                Log.d(TAG, data.toString());
            }
        });
    }

    /**
     * ResponseCallback calls the listener's onSuccess before this onGoodResponse, so the listener
     * runs before the new profile is stored.
     */
    public void activatesPremiumDays(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.activatesPremiumDays(new ResponseCallbackDummy<RespUserProfile>(callback) {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                updateUserProfile(data);
            }
        });
    }

    /**
     * Card details are passed through unchanged, and the outcome reaches the caller only through
     * the listener, with the server's code on a rejection.
     */
    public void purchaseCreditCard(int subscriptionId, String ccNumber, String ccHolder, int ccMonth, int ccYear, String ccCode, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.purchaseCreditCard(subscriptionId, ccNumber, ccHolder, ccMonth, ccYear, ccCode, new ResponseCallbackDummy<>(callback));
    }

    /**
     * Reports a completed card transaction for purchaseId; the listener receives the server's code
     * or -1.
     */
    public void purchaseCCOK(int purchaseId, String creditCardTransactionId, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.purchaseCC4AppOK(purchaseId, creditCardTransactionId, new ResponseCallbackDummy<>(callback));
    }

    /**
     * Reports a failed card transaction; as with the OK variant, only the listener learns the
     * result.
     */
    public void purchaseCCKO(int purchaseId, String creditCardTransactionId, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.purchaseCC4AppKO(purchaseId, creditCardTransactionId, new ResponseCallbackDummy<>(callback));
    }

    /**
     * Cancels the card purchase for purchaseId; no local state changes.
     */
    public void purchaseCC4AppCancel(int purchaseId, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.purchaseCC4AppCancel(purchaseId, new ResponseCallbackDummy<>(callback));
    }

    /**
     * Starts a bank-transfer purchase; only the listener hears the result.
     */
    public void purchaseBankTransfer(int productId, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.purchaseBankTransfer(productId, new ResponseCallbackDummy<>(callback));
    }

    /**
     * Sends the transfer's transaction ID. The profile reply is stored after the listener's
     * onSuccess has run.
     */
    public void purchaseBankTransferTRN(String transactionId, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.purchaseBankTransferTRN(transactionId, new ResponseCallbackDummy<RespUserProfile>(callback) {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                updateUserProfile(data);
            }
        });
    }

    /**
     * A profile reply updates the stored renewal flags through updateUserProfile, again after the
     * listener is called.
     */
    public void disableRenewal(int productId, OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.disableRenewal(productId, new ResponseCallbackDummy<RespUserProfile>(callback) {
            @Override
            void onGoodResponse(RespUserProfile data, Response response) {
                updateUserProfile(data);
            }
        });
    }

    /**
     * Only tells the server; no stored credential or setting is cleared here.
     */
    public void logout(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.logout(new ResponseCallbackDummy<>(callback));
    }

    /**
     * Reports the action to the server and passes the result to the listener; the same holds for
     * the next four methods.
     */
    public void setLikeFB(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.setLikeFB(new ResponseCallbackDummy<>(callback));
    }

    public void setPlusoneGP(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.setPlusoneGP(new ResponseCallbackDummy<>(callback));
    }

    public void setFollowTW(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.setFollowTW(new ResponseCallbackDummy<>(callback));
    }

    public void setSharedOnSocial(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.setSharedOnSocial(new ResponseCallbackDummy<>(callback));
    }

    public void setAppRated(OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.setAppRated(new ResponseCallbackDummy<>(callback));
    }

    /**
     * Fetches two texts with two independent requests, which may finish in either order. Each
     * stores only its own setting, and neither sends a signal.
     */
    public void getTextMessages() {
        if (!canBackend()) {
            return;
        }

        mApi.getText(RespTextMessage.TEXT_FRIEND_CODE, new ResponseCallback<RespTextMessage>() {
            @Override
            void onGoodResponse(RespTextMessage data, Response response) {
                AppSettings.instance(mContext).v2_text_friend.set(data.text);
            }
        });

        mApi.getText(RespTextMessage.TEXT_SHARE_SOCIAL, new ResponseCallback<RespTextMessage>() {
            @Override
            void onGoodResponse(RespTextMessage data, Response response) {
                AppSettings.instance(mContext).v2_text_share.set(data.text);
            }
        });
    }

    public void resendEmailValidation( OnSuccessFailure callback) {
        if (!canBackend()) {
            return;
        }

        mApi.resendEMailValidation(new ResponseCallbackDummy<>(callback));
    }

    /**
     * Fills the request headers. When the SIM is ready, the operator string is split after three
     * characters: "22201" gives mcc "222" and mnc "01". A shorter string gives "0" for both. When
     * the SIM is not ready, both stay null and fall back to the defaults below.
     */
    @Override
    public void intercept(RequestFacade request) {
        String mnc = null;
        String mcc = null;

        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String carrierCode = mTelephonyManager.getSimOperator();
            if (carrierCode.length() >= 3) {
                mcc = carrierCode.substring(0, 3);
                mnc = carrierCode.substring(3);
            } else {
                mcc = "0";
                mnc = "0";
            }
        }

        if (mcc == null) {
            mcc = "222"; // Italy
        }
        if (mnc == null) {
            mnc = "43"; // Italy
        }

        request.addHeader(HEADER_PLATFORM_TYPE, PLATFORM_TYPE_ANDROID);
        request.addHeader(HEADER_MNC, mnc);
        request.addHeader(HEADER_MCC, mcc);
        // The locale uses a hyphen, so it_IT is sent as it-IT.
        request.addHeader(HEADER_LOCALE, Locale.getDefault().toString().replace('_', '-'));
        request.addHeader(HEADER_CURRENCY, currencyCode());
        // The agent ID header is added only once registration has stored one; -1 marks it as
        // absent.
        if (AppSettings.instance(mContext).apiAgentId.get(-1) != -1) {
            request.addHeader(HEADER_AGENT_ID, String.valueOf(AppSettings.instance(mContext).apiAgentId.get(-1)));
        }
        // Added only once a key is stored; the "" default below is never sent because of this null
        // check.
        if (AppSettings.instance(mContext).apiPersonalAuthKey.get(null) != null) {
            request.addHeader(HEADER_PERSONAL_AUTH_KEY, AppSettings.instance(mContext).apiPersonalAuthKey.get(""));
        }
    }

    /**
     * The currency header's value. A locale without a country has no currency of its own: Italy's
     * (EUR), as the other defaults of the headers.
     */
    public static String currencyCode() {
        return Currency.getInstance(Locale.getDefault().getCountry().isEmpty() ? Locale.ITALY : Locale.getDefault()).getCurrencyCode();
    }

    private boolean canBackend() {
        return true;
    }

    /**
     * Converts Joda DateTime to and from JSON strings for the shared Gson. JSON nulls never reach
     * it, because Gson's tree adapter handles them itself.
     */
    private static class DateTimeConverter implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {
        final public static String FORMAT_DATE = "dd/MM/yyyy";
        final DateTimeFormatter formatter = DateTimeFormat.forPattern(FORMAT_DATE);

        @Override
        public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // The DateTime string constructor parses ISO 8601 text. A string that fails to
                // parse becomes null instead of failing the whole response.
                return new DateTime(json.getAsJsonPrimitive().getAsString());
            } catch (IllegalArgumentException curEx) {
                return null;
            }
        }

        @Override
        public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
            // DateTime.toString writes ISO 8601 with milliseconds and zone offset, which
            // deserialize reads back.
            return new JsonPrimitive(src.toString());
        }
    }
}
