package it.rawfish.virtualphone;

public class Global {

    // Host of the service (and of the endpoint lookup); the system property iafy.server points it elsewhere.
    public static final String SERVER = System.getProperty("iafy.server", "203.0.113.10");

    // The service's scheme; the system property iafy.scheme sets http for a server without TLS, such as the stub.
    public static final String ENDPOINT_START = System.getProperty("iafy.scheme", "https") + "://" + SERVER + "/IAFY2WSAPP";

    public static final String FIRST_TIME = "FirstTime";
    public static final String DEVICE_TOKEN = "DeviceToken";
    public static final String ENDPOINT_GIVE = "EndPointGive";

    public static final String USER_TELEPHONE = "Telefono";

    public static final String IAFY_NEW_UPDATE = "IafyNewUpdate";
    public static final String APP_VERSION_PORTAL = "appVersionPortal";

    public static final String APP_SITO_WEB_DOWNLOAD = "http://www.iafy.example/APKAndroid9/APKAndroid9.html";

    public static final String APP_SITO_WEB = "SW";
    public static final String APP_PLAY_STORE = "PS";

    public static final String URL_GETENDPOINT = "http://" + SERVER + "/IAFY_PRO/IAFYManager/URLServer.php?mobile=";

    //++ CONFIGURAZIONE PAGAMENTO ++
    public static final String STRIPE_TEST_KEY = "YOUR_STRIPE_TEST_KEY"; // Chiave Stripe TEST
    public static final String STRIPE_LIVE_KEY = "YOUR_STRIPE_LIVE_KEY"; // Chiave Stripe LIVE

    public static final String URL_STRIPE_CHECKOUT = "purchaseCC4AppGetData?st="; // URL Request post
    public static final String URL_STRIPE_CHECKOUT_OK = "purchaseCC4AppOK?st="; // URL Response OK
    public static final String URL_STRIPE_CHECKOUT_KO = "purchaseCC4AppKO?st="; // URL Response KO
    //-- CONFIGURAZIONE PAGAMENTO --

    public static final String JSON_TEXT = "text";
    public static final String JSON_ENDPOINT = "endPoint";
    public static final String JSON_CODICE = "code";
    public static final String JSON_MESSAGE = "message";

    public static final String MESSAGE_OK = "OK";

    public static final String USER_FATTURA = "RichiestaFattura";

    public static final String FATTURA_SI = "OK";
    public static final String FATTURA_NO = "KO";

    public static final String URL_FAQANDROID = "http://www.iafy.example/faqAndroid.htm";

    public static final String PAGAMENTO_PAYPAL = "PAYPAL";
    public static final String PAGAMENTO_CARD = "CARD";
    public static final String PAGAMENTO_BONIFICO = "BONIFICO";

}
