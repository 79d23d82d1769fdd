package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kleine Erdkunde: Entfernung zwischen zwei Orten auf der Kugel, Punkt in
 * Land finden, den nächsten Punkt des Landes liefern und den 180°-Rand
 * behandeln. Alles ohne Android-Abhängigkeit.
 */
final class Geo {

    private Geo() {}

    static final double R = 6371.0088; // mittlerer Erdradius in km

    /** Entfernung in Kilometern (Haversine auf der Kugel). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        // No wrapping is needed here. sin² of half the difference repeats every 360°, so 179° and
        // -179° come out 2° apart.
        double dP = Math.toRadians(lat2 - lat1), dL = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dP / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.pow(Math.sin(dL / 2), 2);
        // Rounding can push sqrt(a) just above 1 near antipodes, and the clamp keeps asin from
        // returning NaN.
        return 2 * R * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // --- Punkte im Raum: für "nächster Punkt des Landes" ---

    private static double[] vec(double lat, double lon) {
        double p = Math.toRadians(lat), l = Math.toRadians(lon);
        return new double[]{Math.cos(p) * Math.cos(l), Math.cos(p) * Math.sin(l), Math.sin(p)};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Nächster Punkt zu `point` auf dem kürzeren Großkreisbogen A–B (alles Einheitsvektoren). */
    static double[] closestOnArc(double[] point, double[] a, double[] b) {
        // A near-zero normal means A and B coincide or are antipodal, so the endpoint fallback is
        // used.
        double[] n = cross(a, b);
        double len = Math.sqrt(dot(n, n));
        if (len > 1e-12) {
            n = new double[]{n[0] / len, n[1] / len, n[2] / len};
            double d = dot(point, n); // Seitenabstand
            // Projects the point into the arc's plane. The length is zero when the point is a pole
            // of that great circle.
            double[] moved = new double[]{point[0] - n[0] * d, point[1] - n[1] * d, point[2] - n[2] * d};
            double mlen = Math.sqrt(dot(moved, moved));
            if (mlen > 1e-12) {
                double[] p = new double[]{moved[0] / mlen, moved[1] / mlen, moved[2] / mlen};
                // liegt das Lot zwischen A und B, so ist es der Bogenpunkt
                if (dot(cross(a, p), n) >= 0 && dot(cross(p, b), n) >= 0) {
                    return p;
                }
            }
        }
        return dot(point, a) >= dot(point, b) ? a : b; // Fallback: näherer Endpunkt
    }

    /** Ein Land: mehrere Ringe, je Ring [lon,lat]-Paare. */
    static final class Country {

        final String code;
        final List<double[][]> rings;

        Country(String code, List<double[][]> rings) {
            this.code = code;
            this.rings = Collections.unmodifiableList(rings);
        }

        /** Liegt (lat, lon) innerhalb (Innenringe zählen als Loch)? */
        boolean contains(double lat, double lon) {
            // Uses the even-odd rule over all rings together, so an inner ring flips the state
            // back and forms a hole. Lon/lat are treated as a flat plane.
            boolean in = false;
            for (double[][] ring : rings) {
                for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                    double xi = ring[i][0], yi = ring[i][1], xj = ring[j][0], yj = ring[j][1];
                    // Horizontal edges fail the first test, so yj - yi is never zero in the
                    // division.
                    if ((yi > lat) != (yj > lat)
                            && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                        in = !in;
                    }
                }
            }
            return in;
        }

        /** Nächster Punkt des Landes am Großkreis (Rand jedes Rings). */
        double[] nearest(double lat, double lon) {
            if (contains(lat, lon)) {
                return new double[]{lat, lon, 0};
            }
            double[] p = vec(lat, lon);
            // This is below any dot product of unit vectors, so the first edge always sets best.
            double bestDot = -2;
            double[] best = null;
            for (double[][] ring : rings) {
                // Starting at the last point makes the first edge the closing one. Rings must not
                // be empty.
                double[] prev = vec(ring[ring.length - 1][1], ring[ring.length - 1][0]);
                for (double[] pt : ring) { // Punkte sind [lon, lat]
                    double[] cur = vec(pt[1], pt[0]);
                    double[] c = closestOnArc(p, prev, cur);
                    double dp = dot(p, c); // größtes Punktprodukt = nächster Punkt
                    if (dp > bestDot) {
                        bestDot = dp;
                        best = c;
                    }
                    prev = cur;
                }
            }
            if (best == null) {
                return new double[]{lat, lon, 0}; // Land ohne Ringe
            }
            double lat2 = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, best[2]))));
            double lon2 = Math.toDegrees(Math.atan2(best[1], best[0]));
            return new double[]{lat2, lon2, km(lat, lon, lat2, lon2)};
        }
    }

    /** Alle Länder aus dem JSON-Objekt "laender": code → [ring, ...]. */
    static Map<String, Country> countries(String json) throws IOException {
        try {
            JSONObject laender = new JSONObject(json).getJSONObject("laender");
            Map<String, Country> out = new HashMap<>();
            Iterator<String> codes = laender.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                JSONArray rings = laender.getJSONArray(code);
                List<double[][]> polys = new ArrayList<>();
                for (int i = 0; i < rings.length(); i++) {
                    JSONArray ringJson = rings.getJSONArray(i);
                    double[][] ring = new double[ringJson.length()][];
                    for (int j = 0; j < ringJson.length(); j++) {
                        JSONArray pt = ringJson.getJSONArray(j);
                        ring[j] = new double[]{pt.getDouble(0), pt.getDouble(1)};
                    }
                    // Fewer than three points enclose no area.
                    if (ring.length >= 3) {
                        polys.add(ring);
                    }
                }
                // A country whose rings were all dropped stays listed, and its nearest() then
                // returns the input point.
                out.put(code, new Country(code, polys));
            }
            return out;
        } catch (JSONException e) {
            // Only the message of the JSON error is carried over.
            throw new IOException("Länderdatei ist kaputt: " + e.getMessage());
        }
    }

    /** Bringt einen Längengrad in den Bereich -180..180; +180 bleibt am ±180°-Rand erhalten. */
    static double wrap(double lon) {
        // Java's % keeps the dividend's sign, hence the +360 and a second %. For example, 190
        // gives -170, -190 gives 170, and 540 gives -180, which the check below turns into 180.
        double w = ((lon + 180) % 360 + 360) % 360 - 180;
        if (w == -180 && lon > 0) {
            w = 180;
        }
        return w;
    }
}
