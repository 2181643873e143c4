// Stand-in for the weather back end: computes wind, pressure and temperature fields from the
// drifting pressure systems in seed.json. Used by the stand-in server only.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Weather {
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private final JsonArray systems;
    private final double base, perGradient, baseWind, breeze;

    Weather(JsonObject w) {
        systems = w.getAsJsonArray("systems");
        base = w.get("base_pressure").getAsDouble();
        perGradient = w.get("wind_per_gradient").getAsDouble();
        baseWind = w.get("base_wind").getAsDouble();
        breeze = w.get("breeze").getAsDouble();
    }

    static double hoursNow() {
        return System.currentTimeMillis() / 3600000.0;
    }

    /** Position, depth and radius of a system at hour t: it swings around its seed position. */
    static double[] system(JsonObject s, double t) {
        double w = 2 * Math.PI * t / s.get("period_h").getAsDouble();
        return new double[]{
                s.get("lat").getAsDouble() + s.get("amp_lat").getAsDouble() * Math.sin(w),
                s.get("lon").getAsDouble() + s.get("amp_lon").getAsDouble() * Math.cos(w),
                s.get("dp").getAsDouble() * (0.75 + 0.25 * Math.sin(w * 1.7)),
                s.get("radius_km").getAsDouble()};
    }

    JsonArray systems() {
        return systems;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    double pressure(double lat, double lon, double t) {
        double p = base;
        for (JsonElement e : systems) {
            double[] s = system(e.getAsJsonObject(), t);
            double d = km(lat, lon, s[0], s[1]) / s[3];
            p += s[2] * Math.exp(-d * d);
        }
        return p;
    }

    /** Wind vector {u east, v north} in mph around the pressure systems, scaled by bias. */
    double[] wind(double lat, double lon, double t, double bias) {
        double dy = 0.5, dx = 0.5 / Math.max(0.2, Math.cos(Math.toRadians(lat)));
        double gx = (pressure(lat, lon + dx, t) - pressure(lat, lon - dx, t)) / (2 * 55.6) * 100;
        double gy = (pressure(lat + dy, lon, t) - pressure(lat - dy, lon, t)) / (2 * 55.6) * 100;
        double h = lat >= 0 ? 1 : -1;
        double u = -h * gy * perGradient, v = h * gx * perGradient;
        // steady background flow: easterly trades, westerlies at mid latitudes, calmer towards the poles
        u += baseWind * Math.sin(Math.toRadians((Math.abs(lat) - 30) * 3));
        return new double[]{u * bias, v * bias};
    }

    /** Wind at a spot: exposure, an afternoon onshore breeze and a small station-specific wobble. */
    double[] spotWind(JsonObject spot, double t) {
        double lat = spot.get("lat").getAsDouble(), lon = spot.get("lon").getAsDouble();
        double[] w = wind(lat, lon, t, 1);
        double ex = spot.has("exposure") ? spot.get("exposure").getAsDouble() : 1;
        double solar = ((t % 24) + lon / 15 + 48) % 24;
        double b = breeze * Math.max(0, Math.sin(Math.PI * (solar - 10) / 9));
        double to = Math.toRadians((spot.has("onshore") ? spot.get("onshore").getAsDouble() : 270) + 180);
        double wobble = 1 + 0.08 * Math.sin(spot.get("spot_id").getAsInt() * 12.9898 + t * 2.1);
        return new double[]{(w[0] * ex + b * Math.sin(to)) * wobble, (w[1] * ex + b * Math.cos(to)) * wobble};
    }

    double temperature(double lat, double lon, double t) {
        double solar = ((t % 24) + lon / 15 + 48) % 24;
        double season = Math.cos(2 * Math.PI * ((t / 24 + 10) % 365.25) / 365.25) * (lat >= 0 ? -1 : 1);
        return 88 - 0.75 * Math.abs(lat) + 14 * season * Math.abs(lat) / 60
                + 8 * Math.sin(Math.PI * (solar - 9) / 12) - (pressure(lat, lon, t) - base) * 0.3;
    }

    double seaTemperature(double lat, double lon, double t) {
        double season = Math.cos(2 * Math.PI * ((t / 24 + 40) % 365.25) / 365.25) * (lat >= 0 ? -1 : 1);
        return 84 - 0.7 * Math.abs(lat) + 6 * season * Math.abs(lat) / 60 + 2 * Math.sin(lon / 9);
    }

    /** Rain intensity 0..1: deep low pressure with a banded pattern. */
    double rain(double lat, double lon, double t) {
        double low = Math.max(0, base - pressure(lat, lon, t) - 3) / 10;
        double bands = 0.5 + 0.5 * Math.sin(lat * 3.1 + lon * 2.3 + t * 0.7) * Math.cos(lon * 1.7 - t * 0.4);
        return Math.min(1, low * bands * 1.6);
    }

    double cloud(double lat, double lon, double t) {
        double low = Math.max(0, base - pressure(lat, lon, t) + 2) / 12;
        return Math.min(1, low * (0.6 + 0.4 * Math.sin(lat * 1.3 + t * 0.3) * Math.cos(lon * 1.1)));
    }

    static double speed(double[] uv) {
        return Math.hypot(uv[0], uv[1]);
    }

    /** Direction the wind blows from, degrees 0..359. */
    static int dirFrom(double[] uv) {
        return (int) Math.round((Math.toDegrees(Math.atan2(-uv[0], -uv[1])) + 360) % 360) % 360;
    }

    static String compass(double deg) {
        return COMPASS[(int) Math.round(((deg % 360) + 360) % 360 / 22.5) % 16];
    }

    /** mph to the unit the app asks for (mph, kts, kph, mps, bft). */
    static double toWind(double mph, String unit) {
        switch (unit == null ? "mph" : unit) {
            case "kts": return mph * 0.868976;
            case "kph": return mph * 1.609344;
            case "mps": return mph * 0.44704;
            case "bft": return Math.min(12, Math.round(Math.pow(mph * 0.44704 / 0.836, 2.0 / 3)));
            default: return mph;
        }
    }

    static double toTemp(double f, String unit) {
        return "C".equalsIgnoreCase(unit) ? (f - 32) * 5 / 9 : f;
    }
}
