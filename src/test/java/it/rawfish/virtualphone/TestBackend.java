package it.rawfish.virtualphone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.services.IAFYService;
import it.rawfish.virtualphone.settings.AppSettings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test support: the stub backend on the port that the build reserves (system property iafy.server,
 * which also points the app at it), fresh app singletons for each test, and the steps of sign-up as
 * the app's screens take them.
 */
public class TestBackend {
    private static StubServer sServer;
    private static int sNumbers;

    public static synchronized StubServer server() throws Exception {
        if (sServer == null) {
            String server = System.getProperty("iafy.server");
            sServer = StubServer.start(Integer.parseInt(server.substring(server.indexOf(':') + 1)));
        }
        return sServer;
    }

    /**
     * Starts the stub if needed, forgets the singletons that held an earlier test's app and gives
     * the phone an empty contact book.
     */
    public static Context setUp() throws Exception {
        server();
        for (Class<?> type : new Class<?>[]{AppSettings.class, IAFYBackend.class, MySingleton.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric has no contacts provider: the phone's contact book is empty
        shadowOf(context.getContentResolver()).setCursor(new RoboCursor());
        // what home asks for, granted as on a phone where the user has answered once
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        return context;
    }

    /** The host's part of bindService: Robolectric creates no bound service by itself. */
    public static IAFYService hostService(Context context) {
        IAFYService.startService(context);
        IAFYService service = Robolectric.buildService(IAFYService.class).create().get();
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, IAFYService.class), service.onBind(null));
        return service;
    }

    /** The contact picker's answer: a contact Uri that the phone's contact book answers with this row. */
    public static Intent picked(Context context, long id, String name, String number) {
        Uri uri = Uri.parse("content://com.android.contacts/data/" + id);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DATA1, ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        row.setResults(new Object[][]{{name, number, id}});
        shadowOf(context.getContentResolver()).setCursor(uri, row);
        return new Intent().setData(uri);
    }

    /** An app on the phone, as the social sign-ins look for theirs. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static String newNumber() {
        return "33312345" + (10 + sNumbers++);
    }

    /** What LoginRegistrationFragment does with the lookup's reply. */
    public static IAFYBackend lookup(Context context, String number) throws Exception {
        try (InputStream in = new URL(Global.URL_GETENDPOINT + number).openStream()) {
            JSONObject result = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result");
            Preferenze preferenze = new Preferenze(context);
            preferenze.putStringByLabel(Global.ENDPOINT_GIVE, result.getString("endPoint"));
            preferenze.putStringByLabel(Global.USER_TELEPHONE, number);
            preferenze.putStringByLabel(Global.FIRST_TIME, "OK");
        }
        return IAFYBackend.instance(context, true);
    }

    /** Lookup, then the registration form's call. */
    public static IAFYBackend register(Context context, String number) throws Exception {
        IAFYBackend backend = lookup(context, number);
        backend.registration("YOUR_APP_ID", "Mario", "mario@example.com", "");
        waitFor(() -> AppSettings.instance(context).apiPersonalAuthKey.get(null) != null);
        return backend;
    }

    /** Registration, the IVR call, then the profile that says the number is active. */
    public static IAFYBackend registerAndActivate(Context context, String number) throws Exception {
        IAFYBackend backend = register(context, number);
        assertNull(server().activateNumber(number, AppSettings.instance(context).apiIVRCode.get(null)));
        backend.getUserProfile();
        waitFor(() -> AppSettings.instance(context).profileActivated.get(0) > 0);
        return backend;
    }

    /** Runs the main looper until done holds: Retrofit and Volley answer there. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Counts a backend callback's answers; await gives 1 for success, else the failure's reason. */
    public static class Outcome implements IAFYBackend.OnSuccessFailure {
        final AtomicInteger calls = new AtomicInteger();
        int code;

        @Override
        public void onSuccess() {
            code = 1;
            calls.incrementAndGet();
        }

        @Override
        public void onFailure(int reason) {
            code = reason;
            calls.incrementAndGet();
        }

        public int await() throws InterruptedException {
            waitFor(() -> calls.get() > 0);
            calls.set(0);
            return code;
        }
    }
}
