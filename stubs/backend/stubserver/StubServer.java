// Stand-in for the app's web service (not to be had here): a loopback HTTP server with its state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the endpoint lookup, the app API below each handed-out endpoint (/u/&lt;token&gt;, or
 * /IAFY2WSAPP when the app has none yet), the uploaded media (/data/...), the phone network's part
 * (/network/...) and the mailbox's part (/mail/...). Start alone with
 * {@code java -cp <classes>:<gson.jar> stubserver.StubServer [port]}; it prints its base URL.
 */
public class StubServer {
    static final long DAY = 24L * 3600 * 1000;
    static final int BASIC_TRIAL_DAYS = 30;
    static final int BADGE_DAYS = 7;
    static final int FRIEND_REGISTERED_DAYS = 1;
    static final String[] SOCIALS = {"fb", "tw", "gp"};
    static final String[] SOCIAL_BADGES = {"ConnectedFB", "ConnectedTW", "ConnectedGP"};

    /** One user of the service, by number. Test code may change its licence fields directly. */
    public static class User {
        public String number;
        public int agentID;
        public String authKey;
        public String ivrCode;
        public int active;
        public String password;
        public String name, surname, eMail, gender, city, job, company, role, avatar, birthDate;
        public int eMailValidated;
        public String friendCode;
        public User invitedBy;
        public String deviceToken;
        public Map<String, String> socials = new LinkedHashMap<>();
        public Map<String, Integer> rewards = new LinkedHashMap<>();
        public int rewardDays;
        public int licenceType = 3;
        public Long dateActivation;
        public long dateExpiry;
        public int isRenewable;
        public int purchaseStatus;
        public int paymentType;
        public String btTrn;
        public int stockType;
        public long stockMillis;
        public Map<String, Integer> pendingPayments = new HashMap<>();
        public Map<String, String> invoice;
        public List<Group> groups = new ArrayList<>();
        public List<Notification> notifications = new ArrayList<>();
        /** The API paths this user called, as they arrived. */
        public List<String> calls = new CopyOnWriteArrayList<>();
    }

    public static class Group {
        public long id;
        public int type;
        public String name;
        public List<String> numbers = new ArrayList<>();
        public String text;
        public String audioName, audioField;
        public int audioLength;
        public long dateLocal;
    }

    public static class Notification {
        public long id;
        public String ani;
        public String text;
        public String audioName, audioField;
        public int audioLength;
        public long date;
        public int read, deleted, postponements;
        public long postponeUntil;
    }

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, byte[]> mMedia = new HashMap<>();
    private final Map<String, User> mMailTokens = new HashMap<>();
    private final List<String> mOutbox = new ArrayList<>();
    private final String mServiceNumber = System.getProperty("stub.serviceNumber", "0200000000");
    /** The number that a user calls to key the IVR code in (the call that /network/ivr plays). */
    private final String mIvrNumber = System.getProperty("stub.ivrNumber", "0200000001");
    private final String mPublishableKey;
    private int mNextAgent = 1001;
    private long mNextGroup = 1;
    private long mNextNotification = 1;
    private int mNextPayment = 1;
    /** The newest app version the portal offers, sent with every profile; test code sets it. */
    public volatile String appVersionPortal;

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mPublishableKey = "pk_test_" + random(24);
    }

    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized User user(String number) {
        return mUsers.get(clean(number));
    }

    public synchronized List<String> mails() {
        return new ArrayList<>(mOutbox);
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] data;
        String location;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(ex.getRequestURI().getRawPath(), q, ex.getRequestHeaders(), body);
            }
        } catch (RuntimeException e) {
            reply = json(result(null, 0, "Bad request: " + e));
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        if (reply.data == null) {
            reply.data = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.data);
        }
    }

    private Reply route(String path, Map<String, String> q, Headers h, byte[] body) {
        if (path.equals("/IAFY_PRO/IAFYManager/URLServer.php")) {
            return json(lookup(q.get("mobile")));
        }
        if (path.startsWith("/data/")) {
            return media(path.substring("/data/".length()));
        }
        if (path.startsWith("/network/")) {
            return json(network(path.substring("/network/".length()), q, body));
        }
        if (path.startsWith("/mail/validate/")) {
            User u = mMailTokens.remove(path.substring("/mail/validate/".length()));
            if (u != null) {
                u.eMailValidated = 1;
            }
            return page(u != null ? "E-mail address confirmed." : "This link is not valid.");
        }
        String number = null;
        String rest;
        if (path.startsWith("/u/")) {
            int slash = path.indexOf('/', 3);
            number = mTokens.get(path.substring(3, slash < 0 ? path.length() : slash));
            if (number == null) {
                return notFound();
            }
            rest = slash < 0 ? "/" : path.substring(slash);
        } else if (path.startsWith("/IAFY2WSAPP/")) {
            rest = path.substring("/IAFY2WSAPP".length());
        } else {
            return notFound();
        }
        return api(number, rest, q, h, body);
    }

    private Reply api(String number, String path, Map<String, String> q, Headers h, byte[] body) {
        switch (path) {
            case "/registration/ns":
            case "/registration/fb":
            case "/registration/tw":
                return json(registration(number, path.substring("/registration/".length()), q));
            case "/registrationByAccess":
                return json(access(number == null ? null : mUsers.get(number), q));
            case "/registrationByNumber":
                return json(access(findUser(q.get("lastDigitsNumber"), null, parseForm(new String(body, StandardCharsets.UTF_8)).get("password")), q));
            case "/passwordRecovery":
                return json(passwordRecovery(q.get("lastDigitsNumber"), q.get("eMail")));
            case "/paypal":
                return payPal(number, q.get("st"));
            case "/paypal/ReturnPageKO":
                return page("PayPal cannot be reached: no payment was made.");
        }
        User u = null;
        for (User x : mUsers.values()) {
            if (String.valueOf(x.agentID).equals(h.getFirst("agentID"))) {
                u = x;
            }
        }
        if (u == null || u.authKey == null || !u.authKey.equals(h.getFirst("personalAuthKey"))) {
            return json(result(null, 2, "Not authorized"));
        }
        refreshLicence(u);
        u.calls.add(path);
        if (path.startsWith("/setSocialNetwork/")) {
            return json(setSocial(u, path.substring("/setSocialNetwork/".length()), q.get("socialID"), q.get("socialAuthToken")));
        }
        if (path.startsWith("/updateGroup/")) {
            return json(updateGroup(u, path.substring("/updateGroup/".length()), parseForm(new String(body, StandardCharsets.UTF_8))));
        }
        if (path.startsWith("/updateGroupMessage/")) {
            return json(updateGroupMessage(u, path.substring("/updateGroupMessage/".length()), multipart(h.getFirst("Content-Type"), body)));
        }
        switch (path) {
            case "/getIVRCode":
                Map<String, Object> r = result(u, 1, "OK");
                r.put("IVRCode", u.ivrCode);
                r.put("phone", mIvrNumber);
                return json(r);
            case "/getUserProfile":
                return json(profile(u, 1, "OK"));
            case "/updateUserProfile":
                return json(updateProfile(u, q));
            case "/setUserAvatar":
                return json(setAvatar(u, multipart(h.getFirst("Content-Type"), body).get("avatar")));
            case "/resendEMailValidation":
                if (u.eMail == null || u.eMail.isEmpty() || u.eMailValidated > 0) {
                    return json(result(u, 0, "No address awaits confirmation"));
                }
                sendValidationMail(u);
                return json(result(u, 1, "OK"));
            case "/deleteSocialNetwork":
                return json(u.socials.remove(q.get("acronym")) != null ? profile(u, 1, "OK") : profile(u, 0, "Not connected"));
            case "/setLikeFB":
                return json(badge(u, "LikeFB"));
            case "/setPlusoneGP":
                return json(badge(u, "PlusoneGP"));
            case "/setFollowTW":
                return json(badge(u, "FollowTW"));
            case "/setSharedOnSocial":
                return json(badge(u, "SharedOnSocial"));
            case "/setAppRated":
                return json(badge(u, "AppRated"));
            case "/activatesPremiumDays":
                return json(activatePremiumDays(u));
            case "/getText":
                return json(text(u, q.get("type")));
            case "/getSubscriptionTypes":
                Map<String, Object> s = result(u, 1, "OK");
                s.put("subscriptions", catalogue(u, h.getFirst("currency")));
                return json(s);
            case "/purchaseCC4AppGetData":
                return json(cardCheckout(u, q.get("st"), h.getFirst("currency")));
            case "/purchaseCC4AppOK":
                // Stripe cannot be asked whether the payment went through: nothing is granted.
                return json(u.pendingPayments.containsKey(q.get("cs"))
                        ? profile(u, 0, "The payment could not be verified")
                        : profile(u, 0, "Unknown payment"));
            case "/purchaseCC4AppKO":
                return json(u.pendingPayments.remove(q.get("cs")) != null ? profile(u, 1, "OK") : profile(u, 0, "Unknown payment"));
            case "/purchaseBTSendTRN":
                return json(bankTransfer(u, q.get("trn")));
            case "/disableRenewal":
                if (u.isRenewable == 0 || !String.valueOf(u.licenceType).equals(q.get("st"))) {
                    return json(profile(u, 0, "No renewal to disable"));
                }
                u.isRenewable = 0;
                return json(profile(u, 1, "OK"));
            case "/sendInvoiceData":
                return json(invoice(u, body));
            case "/getTransferCodes":
                return json(transferCodes(u, h.getFirst("mcc"), h.getFirst("mnc")));
            case "/setDeviceToken":
                u.deviceToken = q.get("deviceToken");
                return json(result(u, u.deviceToken == null ? 0 : 1, u.deviceToken == null ? "No token" : "OK"));
            case "/getGroups":
                return json(groups(u, 1, "OK"));
            case "/createGroup":
                return json(createGroup(u, q));
            case "/deleteGroups":
                return json(deleteGroups(u, q.get("groupIDs")));
            case "/getNotificationsForward":
                return json(notifications(u, Long.parseLong(q.get("lastNotificationID")), true, Integer.MAX_VALUE));
            case "/getNotificationsBack":
                return json(notifications(u, Long.parseLong(q.get("lastNotificationID")), false, Integer.parseInt(q.get("limit"))));
            case "/setDeletedNotifications":
            case "/setReadNotifications":
            case "/setNotReadNotifications":
                return json(flagNotifications(u, path, q.get("notificationIDs")));
            case "/setNotificationPostponement":
                return json(postpone(u, Long.parseLong(q.get("notificationID")), Long.parseLong(q.get("datePostponement"))));
        }
        return notFound();
    }

    // ---------------------------------------------------------------- lookup and registration

    private Map<String, Object> lookup(String mobile) {
        Map<String, Object> result = new LinkedHashMap<>();
        String number = clean(mobile);
        if (number.isEmpty()) {
            result.put("message", "NO_NUMBER");
            result.put("endPoint", "");
        } else {
            result.put("message", mUsers.containsKey(number) ? "OK" : "NEW");
            result.put("endPoint", endPoint(number));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", result);
        return r;
    }

    private String endPoint(String number) {
        for (Map.Entry<String, String> e : mTokens.entrySet()) {
            if (e.getValue().equals(number)) {
                return mBaseUrl + "/u/" + e.getKey();
            }
        }
        String token = random(16);
        mTokens.put(token, number);
        return mBaseUrl + "/u/" + token;
    }

    private Map<String, Object> registration(String number, String social, Map<String, String> q) {
        if (number == null) {
            return result(null, 0, "No number: look the number up first");
        }
        if (isEmpty(q.get("registrationAuthKey")) || isEmpty(q.get("name")) || isEmpty(q.get("email"))) {
            return result(null, 0, "Missing fields");
        }
        if (!social.equals("ns") && (isEmpty(q.get("socialID")) || isEmpty(q.get("socialAuthToken")))) {
            return result(null, 0, "Missing social credentials");
        }
        User u = mUsers.get(number);
        if (u != null && u.dateActivation != null) {
            return result(null, 0, "Number already registered");
        }
        if (u == null) {
            u = new User();
            u.number = number;
            u.agentID = mNextAgent++;
            u.friendCode = random(6).toUpperCase(Locale.ROOT);
            u.dateExpiry = System.currentTimeMillis() + BASIC_TRIAL_DAYS * DAY;
            for (int type = 0; type < 3; type++) {
                u.groups.add(newGroup(type, null));
            }
            mUsers.put(number, u);
        }
        u.name = q.get("name").trim();
        u.eMail = q.get("email").trim();
        u.eMailValidated = 0;
        sendValidationMail(u);
        String friendCode = q.get("friendCode");
        for (User other : mUsers.values()) {
            if (other != u && friendCode != null && friendCode.trim().equalsIgnoreCase(other.friendCode)) {
                u.invitedBy = other;
            }
        }
        if (!social.equals("ns")) {
            setSocial(u, social, q.get("socialID"), q.get("socialAuthToken"));
        }
        return registrationReply(u);
    }

    private Map<String, Object> access(User u, Map<String, String> q) {
        if (u == null || isEmpty(q.get("registrationAuthKey"))) {
            return result(null, 0, "Unknown user");
        }
        return registrationReply(u);
    }

    /** A new key for the device; the number must be proved again by the IVR call. */
    private Map<String, Object> registrationReply(User u) {
        u.authKey = random(32);
        u.ivrCode = digits(6);
        u.active = 0;
        Map<String, Object> r = result(u, 1, "OK");
        r.put("agentTypeID", 1);
        r.put("personalAuthKey", u.authKey);
        r.put("IVRCode", u.ivrCode);
        r.put("phone", mIvrNumber);
        return r;
    }

    private User findUser(String lastDigits, String eMail, String password) {
        if (lastDigits == null || lastDigits.trim().length() < 5) {
            return null;
        }
        User found = null;
        for (User u : mUsers.values()) {
            if (u.number.endsWith(lastDigits.trim())
                    && (eMail == null || eMail.trim().equalsIgnoreCase(u.eMail))
                    && (password == null || password.equals(u.password))) {
                if (found != null) {
                    return null;
                }
                found = u;
            }
        }
        return found;
    }

    private Map<String, Object> passwordRecovery(String lastDigits, String eMail) {
        User u = isEmpty(eMail) ? null : findUser(lastDigits, eMail, null);
        if (u == null) {
            return result(null, 0, "No account with these details");
        }
        u.password = random(8);
        mail(u.eMail, "Your new IAFY password is " + u.password);
        return result(u, 1, "OK");
    }

    private void sendValidationMail(User u) {
        mMailTokens.values().remove(u);
        String token = random(20);
        mMailTokens.put(token, u);
        mail(u.eMail, "Confirm your address: " + mBaseUrl + "/mail/validate/" + token);
    }

    private void mail(String to, String text) {
        // No e-mail is sent: each message only goes to the outbox that mails() returns and to
        // standard output.
        String line = "to " + to + ": " + text;
        mOutbox.add(line);
        System.out.println("[mail] " + line);
    }

    // ---------------------------------------------------------------- phone network and media

    private Map<String, Object> network(String what, Map<String, String> q, byte[] body) {
        Map<String, Object> r = new LinkedHashMap<>();
        String error;
        if (what.equals("ivr")) {
            error = activateNumber(q.get("caller"), q.get("code"));
        } else if (what.equals("call")) {
            long id = recordCall(q.get("to"), q.get("from"), q.get("text"), q.get("file"), body.length > 0 ? body : null);
            error = id < 0 ? "Number not served" : null;
            r.put("notificationID", id);
        } else {
            error = "Unknown request";
        }
        r.put("result", error == null ? "OK" : "KO");
        if (error != null) {
            r.put("message", error);
        }
        return r;
    }

    /** The IVR call: the user dials in from their number and keys the code. Returns an error or null. */
    public synchronized String activateNumber(String caller, String code) {
        User u = mUsers.get(clean(caller));
        if (u == null || u.ivrCode == null || !u.ivrCode.equals(code)) {
            return "Wrong number or code";
        }
        u.active = 1;
        u.ivrCode = digits(6);
        if (u.dateActivation == null) {
            u.dateActivation = System.currentTimeMillis();
            u.dateExpiry = u.dateActivation + BASIC_TRIAL_DAYS * DAY;
            if (u.invitedBy != null) {
                count(u.invitedBy, "FriendRegistered");
                u.invitedBy.rewardDays += FRIEND_REGISTERED_DAYS;
            }
        }
        return null;
    }

    /** A call forwarded to the service for {@code to}; {@code from} empty when the caller hid the number. */
    public synchronized long recordCall(String to, String from, String text, String fileName, byte[] audio) {
        User u = mUsers.get(clean(to));
        if (u == null || u.dateActivation == null) {
            return -1;
        }
        refreshLicence(u);
        if (u.licenceType == 7) {
            return -1;
        }
        Notification n = new Notification();
        n.id = mNextNotification++;
        n.ani = from == null ? "" : clean(from);
        n.text = text;
        n.date = System.currentTimeMillis() / 1000;
        if (audio != null) {
            n.audioName = store("audio/", fileName, audio);
            n.audioField = audioField(n.audioName);
            n.audioLength = audioLength(audio);
        }
        u.notifications.add(n);
        return n.id;
    }

    private Reply media(String name) {
        byte[] data = mMedia.get(name);
        if (data == null) {
            return notFound();
        }
        Reply r = new Reply();
        String ext = ext(name);
        r.type = name.startsWith("images/") ? "image/" + (ext.equals("png") ? "png" : "jpeg")
                : ext.equals("mp3") ? "audio/mpeg" : ext.equals("wav") ? "audio/wav" : ext.equals("flac") ? "audio/flac" : "audio/3gpp";
        r.data = data;
        return r;
    }

    private String store(String folder, String fileName, byte[] data) {
        String ext = ext(fileName == null ? "" : fileName);
        String name = random(16) + (ext.isEmpty() ? "" : "." + ext);
        mMedia.put(folder + name, data);
        return name;
    }

    private static String audioField(String name) {
        switch (ext(name)) {
            case "mp3":
                return "Mp3";
            case "flac":
                return "Flac";
            case "wav":
                return "Wav";
            default:
                return "Threegp";
        }
    }

    /** Milliseconds read from a WAV header or an MP4/3GP movie header; 0 for other formats. */
    static int audioLength(byte[] a) {
        int data = indexOf(a, "data".getBytes(StandardCharsets.ISO_8859_1), 12);
        if (indexOf(a, "WAVE".getBytes(StandardCharsets.ISO_8859_1), 0) == 8 && data > 0) {
            long byteRate = le(a, indexOf(a, "fmt ".getBytes(StandardCharsets.ISO_8859_1), 12) + 16);
            return byteRate > 0 ? (int) (le(a, data + 4) * 1000 / byteRate) : 0;
        }
        int mvhd = indexOf(a, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (mvhd < 0 || mvhd + 32 > a.length) {
            return 0;
        }
        boolean v1 = a[mvhd + 4] == 1;
        int at = mvhd + (v1 ? 24 : 16);
        long scale = be(a, at, 4);
        long duration = be(a, at + 4, v1 ? 8 : 4);
        return scale > 0 ? (int) (duration * 1000 / scale) : 0;
    }

    // ---------------------------------------------------------------- profile, rewards, licence

    private static int completion(User u) {
        String[] fields = {u.name, u.surname, u.eMail, u.birthDate, u.gender, u.city, u.job, u.company, u.role, u.avatar};
        int filled = 0;
        for (String f : fields) {
            filled += isEmpty(f) ? 0 : 1;
        }
        return filled * 100 / fields.length;
    }

    private Map<String, Object> profile(User u, int code, String message) {
        Map<String, Object> r = result(u, code, message);
        r.put("agentTypeID", 1);
        r.put("completionPercentage", completion(u));
        r.put("active", u.active);
        r.put("eMailValidated", u.eMailValidated);
        r.put("subscriptionType", u.licenceType);
        r.put("isRenewable", u.isRenewable);
        r.put("purchaseStatus", u.purchaseStatus);
        r.put("totalRewardDays", u.rewardDays);
        r.put("friendCode", u.friendCode);
        r.put("eMail", u.eMail);
        r.put("name", u.name);
        r.put("surname", u.surname);
        r.put("role", u.role);
        r.put("company", u.company);
        r.put("job", u.job);
        r.put("gender", u.gender);
        r.put("city", u.city);
        r.put("mobile", u.number);
        r.put("endPoint", endPoint(u.number));
        r.put("appVersionPortal", appVersionPortal);
        r.put("avatar", u.avatar);
        r.put("wsDataAudioURL", mBaseUrl + "/data/audio/");
        r.put("wsDataImagesURL", mBaseUrl + "/data/images/");
        r.put("birthDate", u.birthDate);
        r.put("dateActivation", u.dateActivation == null ? null : iso(u.dateActivation));
        r.put("dateExpiry", iso(u.dateExpiry));
        r.put("rewards", u.rewards);
        List<Object> socials = new ArrayList<>();
        for (String acronym : u.socials.keySet()) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("Type", Arrays.asList(SOCIALS).indexOf(acronym) + 1);
            s.put("SocialID", u.socials.get(acronym));
            socials.add(s);
        }
        r.put("socialNetworks", socials);
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("Type", u.paymentType);
        payment.put("BTTRN", u.btTrn);
        r.put("payment", payment);
        Map<String, Object> subscription = new LinkedHashMap<>();
        subscription.put("Type", u.licenceType);
        subscription.put("StockType", u.stockType);
        subscription.put("PaymentType", u.paymentType);
        r.put("subscription", subscription);
        return r;
    }

    private Map<String, Object> updateProfile(User u, Map<String, String> q) {
        String eMail = q.get("email");
        if (!isEmpty(eMail) && !eMail.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return profile(u, 0, "Invalid e-mail address");
        }
        String birthDate = q.get("birthdate");
        if (birthDate != null) {
            try {
                SimpleDateFormat in = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
                in.setLenient(false);
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                out.setTimeZone(in.getTimeZone());
                // A date, not an instant: the app reads it as that day's local midnight in any zone.
                u.birthDate = out.format(in.parse(birthDate));
            } catch (java.text.ParseException e) {
                return profile(u, 0, "Invalid birth date");
            }
        }
        if (eMail != null && !eMail.trim().equalsIgnoreCase(String.valueOf(u.eMail))) {
            u.eMail = eMail.trim();
            u.eMailValidated = 0;
            if (!u.eMail.isEmpty()) {
                sendValidationMail(u);
            }
        }
        u.name = q.getOrDefault("name", u.name);
        u.surname = q.getOrDefault("surname", u.surname);
        u.gender = q.getOrDefault("gender", u.gender);
        u.city = q.getOrDefault("city", u.city);
        u.job = q.getOrDefault("job", u.job);
        u.company = q.getOrDefault("company", u.company);
        u.role = q.getOrDefault("role", u.role);
        checkProfileComplete(u);
        return profile(u, 1, "OK");
    }

    private Map<String, Object> setAvatar(User u, Part part) {
        if (part == null || part.data.length < 4) {
            return profile(u, 0, "No image");
        }
        byte[] d = part.data;
        boolean jpeg = (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8;
        boolean png = (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
        if (!jpeg && !png) {
            return profile(u, 0, "Not a JPEG or PNG image");
        }
        if (u.avatar != null) {
            mMedia.remove("images/" + u.avatar);
        }
        u.avatar = store("images/", png ? "a.png" : "a.jpg", d);
        checkProfileComplete(u);
        return profile(u, 1, "OK");
    }

    private void checkProfileComplete(User u) {
        if (completion(u) == 100) {
            badge(u, "ProfileCompletion");
        }
    }

    private Map<String, Object> setSocial(User u, String social, String socialID, String token) {
        int i = Arrays.asList(SOCIALS).indexOf(social);
        if (i < 0 || isEmpty(socialID) || isEmpty(token)) {
            return result(u, 0, "Unknown social network or missing credentials");
        }
        u.socials.put(social, socialID);
        badge(u, SOCIAL_BADGES[i]);
        return result(u, 1, "OK");
    }

    /** Each badge is earned once and adds the week its text promises. */
    private Map<String, Object> badge(User u, String key) {
        if (u.rewards.getOrDefault(key, 0) > 0) {
            return result(u, 0, "Badge already earned");
        }
        count(u, key);
        u.rewardDays += BADGE_DAYS;
        return result(u, 1, "OK");
    }

    private static void count(User u, String key) {
        u.rewards.put(key, u.rewards.getOrDefault(key, 0) + 1);
    }

    /** The texts the app shares: type 1 tells of the app, type 2 comes before the friend code. */
    private static Map<String, Object> text(User u, String type) {
        String[] texts = {"IAFY turns my missed calls into messages. Try it!", "Sign up to IAFY with my friend code and get a premium day:"};
        if (!"1".equals(type) && !"2".equals(type)) {
            return result(u, 0, "Unknown text type");
        }
        Map<String, Object> r = result(u, 1, "OK");
        r.put("type", Integer.parseInt(type));
        r.put("text", texts[Integer.parseInt(type) - 1]);
        return r;
    }

    private Map<String, Object> activatePremiumDays(User u) {
        if (u.rewardDays <= 0 || u.dateActivation == null) {
            return profile(u, 0, "No premium days to activate");
        }
        long now = System.currentTimeMillis();
        if ((u.licenceType == 3 || u.licenceType == 4) && u.dateExpiry > now) {
            u.stockType = u.licenceType;
            u.stockMillis = u.dateExpiry - now;
        }
        if (u.licenceType != 6 && u.licenceType != 5) {
            u.licenceType = 6;
            u.dateExpiry = now;
        }
        u.dateExpiry = Math.max(u.dateExpiry, now) + u.rewardDays * DAY;
        u.rewardDays = 0;
        return profile(u, 1, "OK");
    }

    /** A premium-days period gives back the stocked licence; an ended licence is type 7. */
    private static void refreshLicence(User u) {
        long now = System.currentTimeMillis();
        if (u.dateActivation == null || u.dateExpiry > now || u.licenceType == 7) {
            return;
        }
        if (u.licenceType == 6 && u.stockType != 0) {
            u.licenceType = u.stockType;
            u.dateExpiry += u.stockMillis;
            u.stockType = 0;
            u.stockMillis = 0;
            refreshLicence(u);
        } else {
            u.licenceType = 7;
            u.isRenewable = 0;
        }
    }

    // ---------------------------------------------------------------- plans and payments

    private List<Object> catalogue(User u, String currency) {
        String cur = isEmpty(currency) ? "EUR" : currency;
        Object[][] plans = {
                {3, "IAFY Basic", 99, "Basic service, renewed every month"},
                {4, "IAFY Premium", 299, "Custom greetings for every caller, renewed every month"},
                {5, "IAFY Premium 1 Anno", 2499, "Custom greetings for every caller for one year"},
                {6, "IAFY Premium Rewards", 0, "Premium days earned with rewards"}};
        List<Object> list = new ArrayList<>();
        for (Object[] p : plans) {
            Map<String, Object> s = new LinkedHashMap<>();
            int cents = (Integer) p[2];
            s.put("Type", p[0]);
            s.put("Name", p[1]);
            s.put("Price", String.format(Locale.ROOT, "%d.%02d %s", cents / 100, cents % 100, cur));
            s.put("PriceCent", cents);
            s.put("Currency", cur);
            s.put("Description", p[3]);
            s.put("URLPP", cents > 0 ? endPoint(u.number) + "/paypal?st=" + p[0] : null);
            list.add(s);
        }
        return list;
    }

    private Map<String, Object> cardCheckout(User u, String st, String currency) {
        for (Object plan : catalogue(u, currency)) {
            Map<?, ?> p = (Map<?, ?>) plan;
            if (String.valueOf(p.get("Type")).equals(st) && ((Integer) p.get("PriceCent")) > 0) {
                // The client secret is made up here and names no PaymentIntent at Stripe, and the
                // publishable key is random too, so the Stripe SDK cannot confirm a payment with
                // them.
                String secret = "pi_stub" + (mNextPayment++) + "_secret_" + random(24);
                u.pendingPayments.put(secret, (Integer) p.get("Type"));
                Map<String, Object> payment = new LinkedHashMap<>();
                payment.put("StripePublishableKey", mPublishableKey);
                payment.put("StripeClientSecret", secret);
                Map<String, Object> r = result(u, 1, "OK");
                r.put("payment", mGson.toJson(payment));
                return r;
            }
        }
        return result(u, 0, "Unknown plan");
    }

    /** The PayPal page cannot reach PayPal: it ends on the return address for a failed payment. */
    private Reply payPal(String number, String st) {
        if (number == null || !mUsers.containsKey(number)) {
            return notFound();
        }
        Reply r = new Reply();
        r.status = 302;
        r.location = endPoint(number) + "/paypal/ReturnPageKO?st=" + st;
        return r;
    }

    /** The CRO is kept and waits for a verification that only the bank could give. */
    private Map<String, Object> bankTransfer(User u, String trn) {
        if (trn == null || trn.trim().length() < 11) {
            return profile(u, 0, "Invalid CRO");
        }
        u.btTrn = trn.trim();
        u.paymentType = 3;
        u.purchaseStatus = 1;
        return profile(u, 1, "OK");
    }

    private Map<String, Object> invoice(User u, byte[] body) {
        Map<?, ?> data;
        try {
            data = mGson.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        } catch (RuntimeException e) {
            data = null;
        }
        String[] keys = {"ragioneSociale", "partitaIVA", "codiceFiscale", "via", "numeroCivico", "cap", "citta", "provincia", "sdipec"};
        Map<String, String> invoice = new LinkedHashMap<>();
        for (String k : keys) {
            Object v = data == null ? null : data.get(k);
            if (v == null || v.toString().trim().isEmpty()) {
                return result(u, 0, "Missing field " + k);
            }
            invoice.put(k, v.toString().trim());
        }
        u.invoice = invoice;
        return result(u, 1, "OK");
    }

    /** Standard GSM call forwarding codes (3GPP TS 22.030) to the service number. */
    private Map<String, Object> transferCodes(User u, String mcc, String mnc) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("OperatorID", (mcc + mnc).matches("\\d{1,9}") ? Integer.parseInt(mcc + mnc) : 0);
        op.put("MCC", mcc);
        op.put("MNC", mnc);
        String[][] kinds = {{"Busy", "67"}, {"NoReply", "61"}, {"Unreachable", "62"}, {"Anyway", "21"}};
        for (String[] k : kinds) {
            op.put("Code" + k[0] + "Enable", "**" + k[1] + "*" + mServiceNumber + "#");
            op.put("Code" + k[0] + "Disable", "##" + k[1] + "#");
            op.put("Code" + k[0] + "Check", "*#" + k[1] + "#");
        }
        op.put("CodeAllDisable", "##002#");
        Map<String, Object> r = result(u, 1, "OK");
        r.put("mobileOperator", op);
        return r;
    }

    // ---------------------------------------------------------------- groups

    private Group newGroup(int type, String name) {
        Group g = new Group();
        g.id = mNextGroup++;
        g.type = type;
        g.name = name;
        g.dateLocal = System.currentTimeMillis() / 1000;
        return g;
    }

    private Group group(User u, String id) {
        for (Group g : u.groups) {
            if (String.valueOf(g.id).equals(id.trim())) {
                return g;
            }
        }
        return null;
    }

    private Map<String, Object> groups(User u, int code, String message) {
        Map<String, Object> r = result(u, code, message);
        List<Object> list = new ArrayList<>();
        for (Group g : u.groups) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("GroupID", g.id);
            m.put("AgentID", u.agentID);
            m.put("Name", g.name);
            m.put("Numbers", g.numbers);
            m.put("Text", g.text);
            m.put("Type", g.type);
            m.put("AudioFile", audioFile(g.audioField, g.audioName, g.dateLocal, g.audioLength));
            list.add(m);
        }
        r.put("groups", list);
        return r;
    }

    private Map<String, Object> createGroup(User u, Map<String, String> q) {
        int type = Integer.parseInt(q.get("type"));
        if (type != 3 && type != 4) {
            return groups(u, 0, "Only user and named groups can be created");
        }
        Group g = newGroup(type, q.get("name"));
        g.numbers = parseList(q.get("numbers"));
        u.groups.add(g);
        return groups(u, 1, "OK");
    }

    private Map<String, Object> updateGroup(User u, String id, Map<String, String> form) {
        Group g = group(u, id);
        if (g == null || (g.type != 3 && g.type != 4)) {
            return groups(u, 0, "No such group");
        }
        g.name = form.getOrDefault("name", g.name);
        if (form.containsKey("numbers")) {
            g.numbers = parseList(form.get("numbers"));
        }
        return groups(u, 1, "OK");
    }

    private Map<String, Object> updateGroupMessage(User u, String id, Map<String, Part> parts) {
        Group g = group(u, id);
        Part audio = parts.get("audioMessage");
        Part text = parts.get("textMessage");
        if (g == null || (audio == null && text == null) || (audio != null && audio.data.length == 0)) {
            return groups(u, 0, "No such group or no message");
        }
        if (g.audioName != null) {
            mMedia.remove("audio/" + g.audioName);
        }
        g.dateLocal = System.currentTimeMillis() / 1000;
        if (audio != null) {
            g.audioName = store("audio/", audio.fileName, audio.data);
            g.audioField = audioField(g.audioName);
            g.audioLength = audioLength(audio.data);
            g.text = null;
        } else {
            g.text = new String(text.data, StandardCharsets.UTF_8);
            g.audioName = null;
            g.audioField = null;
            g.audioLength = 0;
        }
        return groups(u, 1, "OK");
    }

    private Map<String, Object> deleteGroups(User u, String ids) {
        List<Group> doomed = new ArrayList<>();
        for (String id : parseList(ids)) {
            Group g = group(u, id);
            if (g == null || (g.type != 3 && g.type != 4)) {
                return groups(u, 0, "No such group: " + id);
            }
            doomed.add(g);
        }
        if (doomed.isEmpty()) {
            return groups(u, 0, "No group given");
        }
        u.groups.removeAll(doomed);
        for (Group g : doomed) {
            if (g.audioName != null) {
                mMedia.remove("audio/" + g.audioName);
            }
        }
        return groups(u, 1, "OK");
    }

    private static Map<String, Object> audioFile(String field, String name, long dateLocal, int length) {
        Map<String, Object> a = new LinkedHashMap<>();
        for (String f : new String[]{"Mp3", "Threegp", "Flac", "Wav"}) {
            a.put(f, f.equals(field) ? name : "");
        }
        a.put("DateLocal", dateLocal);
        a.put("Length", length);
        return a;
    }

    // ---------------------------------------------------------------- notifications

    private Map<String, Object> notifications(User u, long last, boolean forward, int limit) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : u.notifications) {
            if (n.deleted == 0 && (forward ? n.id > last : n.id < last)) {
                found.add(forward ? found.size() : 0, n);
            }
        }
        return notificationsReply(u, 1, "OK", found.subList(0, Math.min(Math.max(limit, 0), found.size())));
    }

    private Map<String, Object> notificationsReply(User u, int code, String message, List<Notification> list) {
        Map<String, Object> r = result(u, code, message);
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (Notification n : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("ANI", n.ani);
            call.put("AniPrivate", n.ani.isEmpty() ? 1 : 0);
            m.put("NotificationID", n.id);
            m.put("Text", n.text);
            m.put("Call", call);
            m.put("InPostpone", n.postponeUntil > now ? 1 : 0);
            m.put("Blocked", 0);
            m.put("Pushed", 0);
            m.put("DatePushedLocal", n.date);
            m.put("DatePostponementLocal", n.postponeUntil);
            m.put("NumberPostponements", n.postponements);
            m.put("Read", n.read);
            m.put("Deleted", n.deleted);
            m.put("AudioFile", audioFile(n.audioField, n.audioName, n.date, n.audioLength));
            out.add(m);
        }
        r.put("notifications", out);
        return r;
    }

    private Notification notification(User u, long id) {
        for (Notification n : u.notifications) {
            if (n.id == id && n.deleted == 0) {
                return n;
            }
        }
        return null;
    }

    private Map<String, Object> flagNotifications(User u, String path, String ids) {
        List<Notification> list = new ArrayList<>();
        for (String id : parseList(ids)) {
            Notification n = notification(u, Long.parseLong(id));
            if (n == null) {
                return notificationsReply(u, 0, "No such notification: " + id, new ArrayList<>());
            }
            list.add(n);
        }
        for (Notification n : list) {
            if (path.equals("/setDeletedNotifications")) {
                n.deleted = 1;
            } else {
                n.read = path.equals("/setReadNotifications") ? 1 : 0;
            }
        }
        return notificationsReply(u, list.isEmpty() ? 0 : 1, list.isEmpty() ? "No notification given" : "OK", list);
    }

    private Map<String, Object> postpone(User u, long id, long until) {
        Notification n = notification(u, id);
        if (n == null || until * 1000 <= System.currentTimeMillis()) {
            return notificationsReply(u, 0, "No such notification or time already past", new ArrayList<>());
        }
        n.postponeUntil = until;
        n.postponements++;
        List<Notification> list = new ArrayList<>();
        list.add(n);
        return notificationsReply(u, 1, "OK", list);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> result(User u, int code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("message", message);
        r.put("agentID", u == null ? 0 : u.agentID);
        return r;
    }

    private Reply json(Object o) {
        Reply r = new Reply();
        r.data = mGson.toJson(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply page(String text) {
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        r.data = ("<!DOCTYPE html><html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply notFound() {
        Reply r = page("Not found");
        r.status = 404;
        return r;
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private String random(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(mRandom.nextInt(10));
        }
        return sb.toString();
    }

    /** A number as typed, without spaces, dots, dashes or brackets. */
    static String clean(String number) {
        return number == null ? "" : number.replaceAll("[\\s.()\\-/]", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** A list sent in List.toString() form, e.g. "[5, 6]"; empty or absent gives no items. */
    static List<String> parseList(String s) {
        List<String> list = new ArrayList<>();
        if (s != null) {
            for (String item : s.replace("[", "").replace("]", "").split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static class Part {
        String fileName;
        byte[] data;
    }

    /** Splits a multipart body at its boundary into parts by name. */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headerEnd = indexOf(body, blank, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            part.fileName = headerValue(headers, "filename");
            String name = headerValue(headers, "name");
            if (name != null) {
                parts.put(name, part);
            }
            pos = next;
        }
        return parts;
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static long le(byte[] a, int at) {
        return at < 0 || at + 4 > a.length ? 0 : (a[at] & 0xffL) | (a[at + 1] & 0xffL) << 8 | (a[at + 2] & 0xffL) << 16 | (a[at + 3] & 0xffL) << 24;
    }

    private static long be(byte[] a, int at, int n) {
        long v = 0;
        for (int i = 0; i < n && at + i < a.length; i++) {
            v = v << 8 | (a[at + i] & 0xffL);
        }
        return v;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
