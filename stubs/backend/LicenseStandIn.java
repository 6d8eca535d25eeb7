package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * STAND-IN for three outside services the app calls, which are not rebuilt here:
 * - the licence service: check_license_status.php says nobody has a licence (status "none");
 *   license_decode.php, request_license.php and request_trial.php always refuse. It issues no key.
 * - the billing page: get_payment_details.php serves stubs/data/payment_details.json as is.
 * - the ad service: mobile_apps_banner.php serves stubs/data/banners.json as is, and the promo
 *   logo stubs/data/logo.png at /uploads/logo.png (the banners give it as a relative url).
 */
public class LicenseStandIn {

    private static final File DATA = new File("stubs/data");

    public LicenseStandIn(BackendServer server) {
        server.route("/api/check_license_status.php", exchange -> BackendServer.sendJson(exchange, 200,
                new JSONObject().put("success", true).put("message", "No licence for this user")
                        .put("status", "none").put("license_key", "").put("remarks", "")));
        server.route("/api/license_decode.php", exchange -> refuse(exchange, "License key not recognised"));
        server.route("/api/request_license.php", exchange -> refuse(exchange, "License requests are not accepted"));
        server.route("/api/request_trial.php", exchange -> refuse(exchange, "Trial licenses are not available"));
        server.route("/api/get_payment_details.php", exchange -> sendFile(exchange, "payment_details.json",
                "application/json; charset=utf-8"));
        server.route("/api/mobile_apps_banner.php", exchange -> sendFile(exchange, "banners.json",
                "application/json; charset=utf-8"));
        server.route("/uploads/logo.png", exchange -> sendFile(exchange, "logo.png", "image/png"));
    }

    private static void refuse(HttpExchange exchange, String message) throws Exception {
        BackendServer.readBody(exchange);
        BackendServer.sendJson(exchange, 200, new JSONObject().put("success", false).put("message", message));
    }

    private static void sendFile(HttpExchange exchange, String name, String type) throws Exception {
        BackendServer.send(exchange, 200, type, Files.readAllBytes(new File(DATA, name).toPath()));
    }
}
