// Part of the local replacement backend (see StubServer): the users' registered devices, their
// push tokens, the device check at login and device removal.
package stubs.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DevicesApi {
    /** A device registered for an account. */
    private static final class Device {
        final String id = UUID.randomUUID().toString();
        final Account account;
        volatile String pushToken;

        Device(Account account) {
            this.account = account;
        }
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        for (String path : new String[] {"user-api/devices", "user-api/devices/with-os/ANDROID"}) {
            s.on("PUT", path, DevicesApi::putToken);
            s.on("GET", path, DevicesApi::check);
            s.on("DELETE", path, DevicesApi::remove);
        }
    }

    /** Registers a new device for the account and returns its id. */
    public static String addDevice(Account account) {
        Device device = new Device(account);
        devices.put(device.id, device);
        return device.id;
    }

    public static boolean isRegistered(String deviceId) {
        return deviceId != null && devices.containsKey(deviceId);
    }

    /** The push token of the account's device, or null. */
    static String pushToken(Account account) {
        Device device = deviceOf(account, false);
        return device == null ? null : device.pushToken;
    }

    /** The account's device; one that signed in with a password alone registers when asked to. */
    private static synchronized Device deviceOf(Account account, boolean register) {
        for (Device d : devices.values()) {
            if (d.account == account) {
                return d;
            }
        }
        return register ? devices.get(addDevice(account)) : null;
    }

    private static void putToken(Exchange x) throws Exception {
        if (x.account() == null || x.jsonBody() == null || !x.jsonBody().hasNonNull("token")) {
            x.error(400, "invalid_request", "A signed-in user and a token are needed");
            return;
        }
        deviceOf(x.account(), true).pushToken = x.jsonBody().get("token").asText();
        x.empty(204);
    }

    /** The device must still be registered, to the signed-in user. */
    private static void check(Exchange x) throws Exception {
        Device device = devices.get(x.query().getOrDefault("deviceId", ""));
        if (device == null || device.account != x.account()) {
            x.error(404, "device_not_found", "The device is not registered");
            return;
        }
        x.empty(204);
    }

    /** Any valid token may remove a device by its id; a user's token only the user's own. */
    private static void remove(Exchange x) throws Exception {
        Device device = devices.get(x.query().getOrDefault("deviceId", ""));
        if (device == null || (x.account() != null && device.account != x.account())) {
            x.error(404, "device_not_found", "The device is not registered");
            return;
        }
        devices.remove(device.id);
        x.empty(204);
    }
}
