/*
 * Tests the profile screen against the stub server for a freshly registered and activated number.
 * answers() counts broadcasts carrying the profile-info update extra. open() uses that count to
 * wait first for the app's own profile refresh, then for the one the screen requests when built,
 * so the fields are filled before assertions. Tests edit fields and read the stub user after
 * pause, cover invalid and unconfirmed email, pick and crop an avatar by answering the screen's
 * started activities, and read the licence views and the arc colour the subscription status view
 * draws.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.DatePickerFragment;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.views.ProfileImageWithStatus;
import it.rawfish.virtualphone.views.SubscriptionStatusView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The profile screen against the stub backend, for a registered and activated number. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * Milliseconds in a day: 86 400 000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Context mContext;
    private IAFYBackend mBackend;
    private StubServer mServer;
    /**
     * The stub's user record: tests preset its fields before opening the screen and read them
     * after edits are sent.
     */
    private StubServer.User mUser;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mServer = TestBackend.server();
        String number = TestBackend.newNumber();
        mBackend = TestBackend.registerAndActivate(mContext, number);
        mUser = mServer.user(number);
        TestBackend.hostService(mContext);
    }

    private int answers() {
        int n = 0;
        // Counts every broadcast sent so far with the profile-info extra set to true. The list
        // only grows, so callers compare against an earlier count, not a fixed number.
        for (Intent i : shadowOf((Application) mContext).getBroadcastIntents()) {
            n += i.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false) ? 1 : 0;
        }
        return n;
    }

    /** The app's copy of the profile brought up to date (its service does that), then the screen opened on it. */
    private ActivityController<ProfileActivity> open() throws Exception {
        int before = answers();
        mBackend.getUserProfile();
        // The first answer is the app's own refresh, requested explicitly above.
        TestBackend.waitFor(() -> answers() > before);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        // the screen asks for the profile too
        TestBackend.waitFor(() -> answers() > before + 1);
        // Idling runs the main-thread handling of the answer, which fills the fields.
        idle();
        return controller;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsReachTheServerOnPauseAndComeBack() throws Exception {
        // Set on the stub before opening, so the screen's value can only come from the server.
        mUser.city = "Roma";
        ActivityController<ProfileActivity> controller = open();
        ProfileActivity a = controller.get();
        assertEquals("Roma", text(a, R.id.edit_city));
        assertEquals("Mario", text(a, R.id.edit_name));
        assertEquals("mario@example.com", text(a, R.id.edit_email));
        assertEquals(mUser.number, text(a, R.id.edit_number));

        type(a, R.id.edit_name, "Luigi");
        type(a, R.id.edit_surname, "Verdi");
        type(a, R.id.edit_email, "luigi@example.com");
        type(a, R.id.edit_job, "Idraulico");
        type(a, R.id.edit_company, "Verdi srl");
        type(a, R.id.edit_role, "Titolare");
        type(a, R.id.edit_city, "Milano");
        // Female is sent as "F", as checked below.
        a.findViewById(R.id.radio_female).performClick();
        a.findViewById(R.id.edit_birthday).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(DatePickerFragment.TAG_NAME)).getDialog();
        // DatePicker months are zero-based, so 4 is May and the stored date is 1980-05-17.
        picker.updateDate(1980, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pausing the screen is what sends the edits.
        controller.pause();

        // Polls on the city, since the update arrives asynchronously, then checks the other fields
        // directly.
        TestBackend.waitFor(() -> "Milano".equals(mUser.city));
        assertEquals("Luigi", mUser.name);
        assertEquals("Verdi", mUser.surname);
        assertEquals("luigi@example.com", mUser.eMail);
        assertEquals("Idraulico", mUser.job);
        assertEquals("Verdi srl", mUser.company);
        assertEquals("Titolare", mUser.role);
        assertEquals("F", mUser.gender);
        // Only the first ten characters, the date part, are compared, whatever follows in the
        // stored value.
        assertEquals("1980-05-17", mUser.birthDate.substring(0, 10));
        // the server's answer comes back: all but the avatar filled in
        SubscriptionStatusView status = a.findViewById(R.id.subscription_status);
        // The percentage is polled because the server's answer is applied asynchronously.
        TestBackend.waitFor(() -> status.getPercentage() == 90);
        // The birthday field shows the date in Joda's long date format for the default locale.
        assertEquals(new DateTime(1980, 5, 17, 0, 0).toString(DateTimeFormat.longDate()), text(a, R.id.edit_birthday));
    }

    @Test
    public void invalidEmailKeepsTheOldOne() throws Exception {
        ActivityController<ProfileActivity> controller = open();
        ProfileActivity a = controller.get();
        // "luigi@" sets the invalid-email error on the field. The valid name edit is still sent on
        // pause, but the stub keeps the old email and the field goes back to it.
        type(a, R.id.edit_email, "luigi@");
        type(a, R.id.edit_name, "Luigi");
        assertEquals(mContext.getString(R.string.error_invalid_email), ((EditText) a.findViewById(R.id.edit_email)).getError());
        controller.pause();

        TestBackend.waitFor(() -> "Luigi".equals(mUser.name));
        assertEquals("mario@example.com", mUser.eMail);
        TestBackend.waitFor(() -> text(a, R.id.edit_email).equals("mario@example.com"));
    }

    @Test
    public void invalidEmailBeforeAnyProfileIsCachedKeepsTheServersOne() throws Exception {
        // Clearing profileResp leaves no cached profile. Holding the stub's monitor means the
        // edits and the pause happen before any profile has arrived, and the stub must still keep
        // its email.
        AppSettings.instance(mContext).profileResp.set(null);
        synchronized (mServer) { // the screen's own profile request waits until it is left
            ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
            type(controller.get(), R.id.edit_email, "luigi@");
            type(controller.get(), R.id.edit_name, "Luigi");
            controller.pause();
        }
        TestBackend.waitFor(() -> "Luigi".equals(mUser.name));
        assertEquals("mario@example.com", mUser.eMail);
    }

    /**
     * A profile refresh arriving while a field is being edited must not overwrite the typed name,
     * and the name must still reach the server on pause.
     */
    @Test
    public void profileUpdateWhileEditingKeepsTheEdits() throws Exception {
        ActivityController<ProfileActivity> controller = open();
        type(controller.get(), R.id.edit_name, "Luigi");
        int before = answers();
        mBackend.getUserProfile();
        TestBackend.waitFor(() -> answers() > before);
        idle();
        assertEquals("Luigi", text(controller.get(), R.id.edit_name));
        controller.pause();
        TestBackend.waitFor(() -> "Luigi".equals(mUser.name));
    }

    @Test
    public void unconfirmedEmailMarkResendsTheValidation() throws Exception {
        ProfileActivity a = open().get();
        ImageView mark = a.findViewById(R.id.image_email_validated);
        // The alert drawable marks an unconfirmed email. Confirming the dialog sends a new
        // validation mail, recorded at the index the list had before the click.
        assertEquals(R.drawable.alert, shadowOf(mark.getDrawable()).getCreatedFromResId());
        int mails = mServer.mails().size();

        mark.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mContext.getString(R.string.toast_email_send_ok), ShadowToast.getTextOfLatestToast());
        String mail = mServer.mails().get(mails);
        assertTrue(mail.startsWith("to mario@example.com"));

        // the link confirms the address: the screen then shows the other mark, which does nothing
        new URL(mail.substring(mail.indexOf("http"))).openStream().close();
        a = open().get();
        mark = a.findViewById(R.id.image_email_validated);
        assertEquals(R.drawable.notification_read_swipe, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertFalse(mark.hasOnClickListeners());
    }

    /** Finds the first view of a type under root. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks root before its children. It returns null when no view of
        // the type is under root.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an image on the profile screen and plays the crop screen, which writes cropped bytes. */
    private void pickAndCrop(ProfileActivity a, byte[] cropped) throws Exception {
        // Clicking the profile image starts an ACTION_GET_CONTENT pick. The test answers it with a
        // file URI in the cache dir.
        a.findViewById(R.id.view_profile_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri source = Uri.fromFile(new File(mContext.getCacheDir(), "camera.jpg"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(source));

        // The screen then starts the crop activity with the picked source, a 1:1 aspect, and a
        // 256×256 maximum.
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        assertEquals(source, crop.getData());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
        assertEquals(256, crop.getIntExtra("max_x", 0));
        assertEquals(256, crop.getIntExtra("max_y", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the bytes where EXTRA_OUTPUT points and returns RESULT_OK, as the crop
        // screen would.
        Files.write(new File(output.getPath()).toPath(), cropped);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    @Test
    public void drawerAvatarOpensTheProfileWhereAPickedAndCroppedImageBecomesTheAvatar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer avatar is the first ProfileImageWithStatus under the main screen's decor
        // view, and clicking it starts the profile screen.
        find(main.getWindow().getDecorView(), ProfileImageWithStatus.class).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 256×256 JPEG serves as the cropped image.
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] cropped = jpeg.toByteArray();
        pickAndCrop(a, cropped);

        AppSettings settings = AppSettings.instance(mContext);
        // The upload is done once the stub's avatar name matches the one the app stored.
        TestBackend.waitFor(() -> mUser.avatar != null && mUser.avatar.equals(settings.profileAvatar.get(null)));
        String url = settings.wsDataImagesURL.get(null) + mUser.avatar;
        // The stub serves the avatar at the images base URL plus its name, and the bytes must
        // match those uploaded.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(cropped, in.readAllBytes());
        }
        ImageView shown = a.findViewById(R.id.view_profile_image).findViewById(R.id.image_profile);
        // Picasso hands over what it loaded in batches, 200 ms apart on the clock
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Succeeds once the shown drawable is the loaded 256 px wide bitmap.
            return shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 256;
        });
    }

    @Test
    public void imageTheServerRefusesLeavesTheAvatarAsItWas() throws Exception {
        // Bytes that are not an image are refused by the stub. A generic error toast appears, and
        // neither the stub nor the settings hold an avatar.
        pickAndCrop(open().get(), "not an image".getBytes());
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mContext.getString(R.string.progress_error_generic), ShadowToast.getTextOfLatestToast());
        assertNull(mUser.avatar);
        assertNull(AppSettings.instance(mContext).profileAvatar.get(null));
    }

    /**
     * Draws the subscription status view on a shadowed canvas and returns the paint colour of the
     * first arc drawn.
     */
    private static int colour(Activity a) {
        Canvas canvas = new Canvas();
        a.findViewById(R.id.subscription_status).draw(canvas);
        return shadowOf(canvas).getDrawnArc(0).paint.getColor();
    }

    /**
     * The licence type name shown on the screen needs the subscriptions stored in settings.
     */
    private void loadSubscriptions() throws Exception {
        mBackend.getSubscriptions();
        TestBackend.waitFor(() -> AppSettings.instance(mContext).subscriptions.get(null) != null);
    }

    @Test
    public void licenceViewsShowBeginEndTypeAndColourOfTheProfile() throws Exception {
        loadSubscriptions();
        ProfileActivity a = open().get();
        assertEquals("IAFY Basic", text(a, R.id.text_licence_type));
        // Begin and end show the stub's activation and expiry dates in Joda's medium date format.
        assertEquals(new DateTime(mUser.dateActivation).toString(DateTimeFormat.mediumDate()), text(a, R.id.text_licence_begin));
        assertEquals(new DateTime(mUser.dateExpiry).toString(DateTimeFormat.mediumDate()), text(a, R.id.text_licence_end));
        assertEquals(mContext.getString(R.string.label_licence_date_begin), text(a, R.id.text_label_begin));
        assertEquals(mContext.getString(R.string.label_licence_date_end), text(a, R.id.text_label_end));
        assertEquals(mContext.getColor(R.color.jade), colour(a));
        // The days-left text stays hidden while the licence is not near its end.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.text_days).getVisibility());
    }

    @Test
    public void licenceNearItsEndOrEndedShowsAsTheRulesSay() throws Exception {
        loadSubscriptions();
        // Five days and one hour ahead: the extra hour keeps the whole-day count at 5 while the
        // test runs.
        mUser.dateExpiry = System.currentTimeMillis() + 5 * DAY + 3600 * 1000;
        ProfileActivity a = open().get();
        assertEquals(mContext.getColor(R.color.yellowTimeToBuy), colour(a));
        assertEquals(mContext.getString(R.string.text_days_left, 5), text(a, R.id.text_days));
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_renew_message).getVisibility());

        // a basic licence that renews itself needs no reminder
        mUser.isRenewable = 1;
        a = open().get();
        // With renewal on, the arc is jade again and the end label reads as a renewal date.
        assertEquals(mContext.getColor(R.color.jade), colour(a));
        assertEquals(mContext.getString(R.string.label_licence_date_renew), text(a, R.id.text_label_end));

        // One day past expiry: red arc, the type replaced by the ended text, an empty days field,
        // and the renew message shown.
        mUser.dateExpiry = System.currentTimeMillis() - DAY;
        a = open().get();
        assertEquals(mContext.getColor(R.color.redTimeToBuy), colour(a));
        assertEquals(mContext.getString(R.string.text_licence_ended), text(a, R.id.text_licence_type));
        assertEquals("", text(a, R.id.text_days));
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_renew_message).getVisibility());
    }
}
