/*
 * Stand-in for the Remote Config server (Firebase's backend, which can't be had here): the template
 * that the operator has published, which FirebaseRemoteConfig's fetch and real-time updates bring
 * to the app. Keys it leaves out keep the app's in-app defaults (res/xml/remote_config_defaults.xml).
 */
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteConfigServer {
    private RemoteConfigServer() {}

    /** Parameters the operator has published since, over the template (as a test's operator does), until cleared. */
    public static final Map<String, String> CHANGED = new ConcurrentHashMap<>();

    /** The published parameters, as the console holds them: key and value, as text. */
    static final Map<String, String> TEMPLATE = Map.of(
            "find_parking_enabled", "true",
            "nearby_zones_enabled", "true",
            "is_search_by_address_enabled", "true",
            // The map's start without a location: the city centre, where the backend stand-in's zones are.
            "parking_city_center", "49.2820,-123.1200",
            // The places shown on the map beside the zones (GeoJSON): a garage that takes bookings.
            "mapbox_poi_json", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                    + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[-123.1000,49.2990]},\"properties\":"
                    + "{\"name\":\"Harbour Garage\",\"address\":\"12 Water St\",\"spaces\":120,"
                    + "\"link\":\"https://example.org/book\",\"link_title\":{\"en\":\"Book a space\"}}}]}",
            // The support line that the support menu and the report-a-problem screen call.
            "contact_us_mobile_number", "+16045550100",
            // What the operator offers besides parking in a zone: gated parking, licence plate entry and
            // EV charging, paid from the account's wallet (the gate pass also to Google Wallet), and quick park.
            "feature_flags", "{\"gated_parking_enabled\":true,\"licence_plate_entry_enabled\":true,"
                    + "\"ev_charging_enabled\":true,\"gated_funding_option_type\":\"wallet\","
                    + "\"show_download_qr_code\":true,\"tsa_quick_park_enabled\":true}",
            // The "ends soon" warning, by session length in seconds: 10 minutes before the end, an hour
            // before the end of a session longer than a day (lead in minutes).
            "session_notification_json", "[{\"session\":0,\"notification\":10},{\"session\":86400,\"notification\":60}]",
            // The account menu's Resources and its links (report a problem's FAQ button opens the one titled FAQ).
            "in_app_links_enabled", "true",
            "in_app_links_json", "[{\"header\":\"Parking in the city\",\"links\":["
                    + "{\"title\":\"FAQ\",\"url\":\"https://example.org/faq\"},"
                    + "{\"title\":\"Parking rules\",\"url\":\"https://example.org/rules\"}]}]");
}
