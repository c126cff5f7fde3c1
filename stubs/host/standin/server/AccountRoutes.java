/*
 * Part of the stand-in for the cloud server (see CloudServer): the routes of DuCommunicator for
 * devices and accounts. registerDevice registers the device's keys and mails a pass code
 * (printed); the account is made or joined when the pass code comes back (SessionRoutes).
 */
package standin.server;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import standin.MQSignatures;

final class AccountRoutes {

    /** The pass-code mails that one address may get within MAIL_WINDOW_MS; more answer 270. */
    static final int MAIL_LIMIT = 10;
    static final long MAIL_WINDOW_MS = 60 * 1000L;

    /** The app's own check (android.util.Patterns.EMAIL_ADDRESS). */
    private static final Pattern MAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "("
                    + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"
                    + ")+");

    /** registerDevice's type: a new account with a name (and picture). */
    private static final String TYPE_NEW_ACCOUNT = "1";
    /** registerDevice's type: by mail address only, the address's account or a new one. */
    private static final String TYPE_MAIL = "2";
    /** getDeviceList's type: the devices of the session's account. */
    private static final String DEVICE_LIST_OWN = "2";
    /** getDeviceList's type: the devices through which another owner owns a lock. */
    private static final String DEVICE_LIST_OWNER = "3";

    private AccountRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addApi("api/registerDevice", AccountRoutes::registerDevice);
        server.addApi("api/releaseDevice", AccountRoutes::releaseDevice);
        server.addAccountApi("api/getAccountInfo", AccountRoutes::getAccountInfo);
        server.addAccountApi("api/editAccountInfo", AccountRoutes::editAccountInfo);
        server.addAccountApi("api/getDeviceList", AccountRoutes::getDeviceList);
        server.addAccountApi("api/getDeviceInfo", AccountRoutes::getDeviceInfo);
        server.addAccountApi("api/deleteAccountInfo", AccountRoutes::deleteAccountInfo);
        server.addAccountApi("api/registerPushDevice", AccountRoutes::registerPushDevice);
    }

    /**
     * Registers the device with its keys for a mail address and mails the address a pass code:
     * {account_name, mail_address, account_image_url} of the account that the pass code will make
     * or join. 100: a parameter is malformed (the mail address), or a new account is asked for an
     * address that has one; 220: the device is registered already (the app releases it and
     * tries again); 270: too many mails to the address of late.
     */
    private static JsonObject registerDevice(ApiCall call) {
        State state = call.state();
        String type = call.text("type");
        String mailAddress = call.text("mail_address");
        String accountName = call.text("account_name");
        String deviceName = call.text("device_name");
        String deviceId = uuid(call.text("device_id"));
        PublicKey rsaPublicKey = rsaPublicKey(call.text("rsa_pk"));
        PublicKey oaepPublicKey = rsaPublicKey(call.text("oaep_pk"));
        byte[] mqPublicKey = mqPublicKey(call.text("mq_pk"));
        Integer language = number(call.text("language"), -1);
        if (!(TYPE_NEW_ACCOUNT.equals(type) || TYPE_MAIL.equals(type))
                || mailAddress == null || !MAIL_ADDRESS.matcher(mailAddress).matches()
                || (TYPE_NEW_ACCOUNT.equals(type) && (accountName == null || accountName.isEmpty()))
                || deviceName == null || deviceId == null || rsaPublicKey == null || oaepPublicKey == null
                || mqPublicKey == null || language == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        if (state.devices.containsKey(deviceId)) {
            return JsonObject.status(ApiCall.ALREADY_REGISTERED);
        }
        Account account = state.accountByMail(mailAddress);
        if (TYPE_NEW_ACCOUNT.equals(type) && account != null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        String mailKey = mailAddress.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        List<Long> mailTimes = state.mailTimes.computeIfAbsent(mailKey, k -> new ArrayList<>());
        mailTimes.removeIf(time -> now - time > MAIL_WINDOW_MS);
        if (mailTimes.size() >= MAIL_LIMIT) {
            return JsonObject.status(ApiCall.TOO_MANY_REQUESTS);
        }

        String imageName = null;
        byte[] image = call.binary("account_image");
        if (TYPE_NEW_ACCOUNT.equals(type) && image != null && image.length > 0) {
            imageName = state.putImage(image);
        }
        if (TYPE_MAIL.equals(type)) {
            // An account made by mail address alone is named by the address's local part.
            accountName = mailAddress.substring(0, mailAddress.indexOf('@'));
        }
        String passCode = String.format("%04d", state.random.nextInt(10000));

        Device device = new Device(deviceId, deviceName, rsaPublicKey, mqPublicKey, oaepPublicKey);
        device.signUp = new Device.SignUp(mailAddress, accountName, imageName, language, passCode, now);
        state.devices.put(device.id, device);

        mailTimes.add(now);
        state.lastPassCodes.put(mailKey, passCode);
        call.server().mail(mailAddress, "your pass code is " + passCode);

        if (account != null) {
            return JsonObject.status(ApiCall.OK)
                    .put("account_name", account.name)
                    .put("mail_address", account.mailAddress)
                    .put("account_image_url", call.imageUrl(account.imageName));
        }
        return JsonObject.status(ApiCall.OK)
                .put("account_name", accountName)
                .put("mail_address", mailAddress)
                .put("account_image_url", call.imageUrl(imageName));
    }

    /**
     * Forgets a device: the session's own (also before it belongs to an account, as after a 220)
     * or one of its account's. 200: no such device of the caller's.
     */
    private static JsonObject releaseDevice(ApiCall call) {
        State state = call.state();
        Session session = call.session();
        if (session == null || session.deviceId == null) {
            return JsonObject.status(ApiCall.NO_SESSION);
        }
        String deviceId = uuid(call.text("device_id"));
        Device device = deviceId == null ? null : state.devices.get(deviceId);
        if (device == null || !(device.id.equals(session.deviceId)
                || (session.accountId != null && session.accountId.equals(device.accountId)))) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        state.removeDevice(device);
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * {account_name, mail_address (null when it is another account's and not published),
     * account_image_url, facebook_name, facebook_link, mail_is_publishing, facebook_is_publishing}.
     * 200: no such account.
     */
    private static JsonObject getAccountInfo(ApiCall call, Account caller) {
        String accountId = call.text("account_id");
        Account account = accountId == null ? null : call.state().accounts.get(accountId);
        if (account == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        boolean showMail = account == caller || account.mailIsPublishing == 1;
        // No account is linked to Facebook here (the Facebook sign-up is not served).
        return JsonObject.status(ApiCall.OK)
                .put("account_name", account.name)
                .put("mail_address", showMail ? account.mailAddress : null)
                .put("account_image_url", call.imageUrl(account.imageName))
                .put("facebook_name", null)
                .put("facebook_link", null)
                .put("mail_is_publishing", account.mailIsPublishing)
                .put("facebook_is_publishing", account.facebookIsPublishing);
    }

    /**
     * Changes the given fields of the session's account. 100: a field is malformed, or the mail
     * address is another account's.
     */
    private static JsonObject editAccountInfo(ApiCall call, Account account) {
        State state = call.state();
        String name = call.text("account_name");
        String mailAddress = call.text("mail_address");
        Integer mailIsPublishing = flag(call.text("mail_is_publishing"));
        Integer facebookIsPublishing = flag(call.text("facebook_is_publishing"));
        Integer deleteFacebookToken = flag(call.text("delete_facebook_token"));
        Integer language = number(call.text("language"), account.language);
        byte[] image = call.binary("account_image");
        Account other = mailAddress == null ? null : state.accountByMail(mailAddress);
        if ((name != null && name.isEmpty())
                || (mailAddress != null && !MAIL_ADDRESS.matcher(mailAddress).matches())
                || (other != null && other != account)
                || mailIsPublishing == null || facebookIsPublishing == null || deleteFacebookToken == null
                || language == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        if (name != null) {
            account.name = name;
        }
        if (mailAddress != null) {
            account.mailAddress = mailAddress;
        }
        if (mailIsPublishing >= 0) {
            account.mailIsPublishing = mailIsPublishing;
        }
        if (facebookIsPublishing >= 0) {
            account.facebookIsPublishing = facebookIsPublishing;
        }
        if (image != null && image.length > 0) {
            account.imageName = state.putImage(image);
        }
        account.language = language;
        return JsonObject.status(ApiCall.OK);
    }

    /**
     * {device_list: [{device_id, device_name, is_cloud_device}]}: of the session's account (type
     * 2), or those through which owner_account_id registered as owner of lock_id, a lock that
     * the session's account owns too (type 3). 200: no such lock of the account's, or
     * owner_account_id does not own it.
     */
    private static JsonObject getDeviceList(ApiCall call, Account account) {
        State state = call.state();
        List<Device> devices;
        if (DEVICE_LIST_OWN.equals(call.text("type"))) {
            devices = state.devicesOf(account.id);
        } else if (DEVICE_LIST_OWNER.equals(call.text("type"))) {
            String lockId = uuid(call.text("lock_id"));
            String ownerAccountId = call.text("owner_account_id");
            if (lockId == null || ownerAccountId == null) {
                return JsonObject.status(ApiCall.INVALID_PARAMETER);
            }
            Lock lock = state.locks.get(lockId);
            Owner owner = lock == null || !lock.owners.containsKey(account.id) ? null : lock.owners.get(ownerAccountId);
            if (owner == null) {
                return JsonObject.status(ApiCall.NOT_FOUND);
            }
            devices = new ArrayList<>();
            for (String deviceId : owner.deviceIds) {
                Device device = state.devices.get(deviceId);
                if (device != null && ownerAccountId.equals(device.accountId)) {
                    devices.add(device);
                }
            }
        } else {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        List<JsonObject> list = new ArrayList<>();
        for (Device device : devices) {
            // Devices that registerDevice registers are phones, not cloud devices.
            list.add(new JsonObject()
                    .put("device_id", device.id)
                    .put("device_name", device.name)
                    .put("is_cloud_device", 0));
        }
        return JsonObject.status(ApiCall.OK)
                .put("device_list", list);
    }

    /**
     * {device_id, device_name, account_id, is_cloud_device} of a registered device. 200: no
     * such device.
     */
    private static JsonObject getDeviceInfo(ApiCall call, Account account) {
        String deviceId = uuid(call.text("device_id"));
        if (deviceId == null) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Device device = call.state().devices.get(deviceId);
        if (device == null || device.accountId == null) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        return JsonObject.status(ApiCall.OK)
                .put("device_id", device.id)
                .put("device_name", device.name)
                .put("account_id", device.accountId)
                .put("is_cloud_device", 0);
    }

    /**
     * Deletes the session's account (d, its id): its devices and their sessions go, it owns no
     * lock any more, its key groups are deleted and its devices' keys too; its mail address may
     * sign up anew. 200: d is not the session's account.
     */
    private static JsonObject deleteAccountInfo(ApiCall call, Account account) {
        State state = call.state();
        if (!account.id.equals(call.text("d"))) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        for (EKeyGroup group : state.ekeyGroups.values()) {
            for (EKey ekey : state.ekeysOf(group, account.id)) {
                ekey.status = EKey.STATUS_DELETED;
            }
            if (account.id.equals(group.accountId)) {
                group.status = EKeyGroup.STATUS_DELETED;
            }
        }
        for (Lock lock : state.locks.values()) {
            lock.owners.remove(account.id);
        }
        for (Device device : state.devicesOf(account.id)) {
            state.removeDevice(device);
        }
        state.accounts.remove(account.id);
        return JsonObject.status(ApiCall.OK);
    }

    /** Keeps the push token of one of the account's devices. 200: no such device of the account's. */
    private static JsonObject registerPushDevice(ApiCall call, Account account) {
        String deviceId = uuid(call.text("device_id"));
        String token = call.text("amazon_token");
        if (deviceId == null || token == null || token.isEmpty()) {
            return JsonObject.status(ApiCall.INVALID_PARAMETER);
        }
        Device device = call.state().devices.get(deviceId);
        if (device == null || !account.id.equals(device.accountId)) {
            return JsonObject.status(ApiCall.NOT_FOUND);
        }
        device.pushToken = token;
        return JsonObject.status(ApiCall.OK);
    }

    /** A UUID in upper case, as the app sends device ids, or null when malformed. */
    static String uuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text).toString().toUpperCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** An RSA public key in PEM (X.509 SubjectPublicKeyInfo, Base64 in lines), or null. */
    private static PublicKey rsaPublicKey(String pem) {
        if (pem == null) {
            return null;
        }
        String base64 = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        try {
            byte[] encoded = Base64.getMimeDecoder().decode(base64);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            return null;
        }
    }

    /** A 16-byte MQ public key in Base64, or null. */
    static byte[] mqPublicKey(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] key = Base64.getMimeDecoder().decode(base64);
            return key.length == MQSignatures.KEY_LEN ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A number, the default when absent, or null when malformed. */
    static Integer number(String text, int absent) {
        if (text == null) {
            return absent;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 0 or 1, -1 when absent, or null when anything else. */
    static Integer flag(String text) {
        Integer value = number(text, -1);
        return value == null || value < -1 || value > 1 ? null : value;
    }
}
