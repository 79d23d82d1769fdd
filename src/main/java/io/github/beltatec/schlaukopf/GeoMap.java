/*
 * Converts latitude and longitude to pixel positions on three fixed map images, each WIDTH pixels
 * wide, and back again, and scores guesses by distance. Each constant computes its scale and
 * height once in the constructor and fills only the projection fields of its own branch, so the
 * others stay zero. toMap and toGeo are an inverse pair for each constant, and shows tests a point
 * against the pixel frame.
 */
package io.github.beltatec.schlaukopf;

/**
 * Projektionen für "Auf die Karte": jede Karte ist ihre eigene Projektion
 * (Welt nach Miller, Europa azimutal flächentreu, Deutschland lokal-metrisch).
 * Alles ohne Android-Abhängigkeit.
 */
enum GeoMap {
    WELT("welt", "Welt", 1500, 50, 12),
    EUROPA("europa", "Europa", 300, 15, 8),
    DEUTSCHLAND("deutschland", "Deutschland", 80, 5, 6);

    static final double WIDTH = 1000; // Breite jeder Karte in Pixeln

    final String id;
    final String name;
    final double scaleKm; // Punkteabfall in km
    final double hitKm;   // bis zu dieser Entfernung volle Punkte
    final int maxZoom;

    private double scale;  // Pixel pro Projektionseinheit
    final double height;   // Kartenhöhe in Pixeln
    // Projektionsparameter, gesetzt im Konstruktor, ausgegeben über params()
    private double cosLat, lonMin, latMax; // Deutschland
    private double lat0, lon0, xMin, yMax; // Europa
    private double topY;                   // Welt (Miller, in Einheiten)

    GeoMap(String id, String name, double scaleKm, double hitKm, int maxZoom) {
        this.id = id;
        this.name = name;
        this.scaleKm = scaleKm;
        this.hitKm = hitKm;
        this.maxZoom = maxZoom;
        // Deutschland: Daten-BBox 10.6° x 8.5°, Breitengrad-Korrektur cos(51.2°)
        // bewahrt die Entfernungen lokal
        if (id.equals("welt")) {
            // One full turn of longitude (2π units) fills the width, so lon -180 maps to x 0, lon
            // 0 to 500 and lon 180 to 1000.
            scale = WIDTH / (2 * Math.PI);
            topY = millerY(80);
            // The map spans latitude 80 down to -56; with millerY(80) ≈ 1.833 and millerY(-56) ≈
            // -1.096 the height comes to about 466 pixels.
            height = scale * (topY - millerY(-56));
        } else if (id.equals("europa")) {
            // lat0 and lon0 must be set before the laea calls below, because laea reads them.
            lat0 = 52;
            lon0 = 10;
            double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
            double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
            // These nine [lon, lat] outline points are projected and their bounding box becomes
            // the frame: xMin and yMax are the left and top edges, and the x span alone sets the
            // scale, so the height follows from the aspect ratio.
            for (double[] c : new double[][]{{-24, 63}, {-10, 33.5}, {12, 34.4},
                    {36, 32.5}, {46.5, 48.5}, {44, 56}, {32, 71.5}, {-9, 61}, {-24, 67}}) {
                double[] p = laea(c[0], c[1]);
                minx = Math.min(minx, p[0]);
                maxx = Math.max(maxx, p[0]);
                miny = Math.min(miny, p[1]);
                maxy = Math.max(maxy, p[1]);
            }
            xMin = minx;
            yMax = maxy;
            scale = WIDTH / (maxx - xMin);
            height = scale * (maxy - miny);
        } else {
            // With cos(51.2°) ≈ 0.627 the scale is about 1000 / (0.627 · 10.6) ≈ 150.6 pixels per
            // degree of latitude, and 8.5 degrees down from 55.4 gives a height of about 1280
            // pixels.
            cosLat = Math.cos(Math.toRadians(51.2));
            lonMin = 5.2;
            latMax = 55.4;
            scale = WIDTH / (cosLat * (15.8 - lonMin));
            height = scale * 8.5;
        }
    }

    /**
     * Compares against id, not the enum name, and returns null when no constant matches.
     */
    static GeoMap byId(String id) {
        for (GeoMap m : values()) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Miller y on the unit sphere grows northward, so callers subtract it from topY to get pixel
     * rows that grow downward.
     */
    private static double millerY(double latDegrees) {
        return 1.25 * Math.log(Math.tan(Math.PI / 4 + 0.4 * Math.toRadians(latDegrees)));
    }

    /** Flächentreue azimutale Projektion (Lambert) um lon0/lat0. */
    private double[] laea(double lon, double lat) {
        double lam = Math.toRadians(lon - lon0), phi = Math.toRadians(lat);
        double p0 = Math.toRadians(lat0);
        double k = Math.sqrt(2 / (1 + Math.sin(p0) * Math.sin(phi)
                + Math.cos(p0) * Math.cos(phi) * Math.cos(lam)));
        return new double[]{k * Math.cos(phi) * Math.sin(lam),
                k * (Math.cos(p0) * Math.sin(phi) - Math.sin(p0) * Math.cos(phi) * Math.cos(lam))};
    }

    /** Geografische Koordinate auf Pixel der Karte. */
    double[] toMap(double lat, double lon) {
        // Returns [x, y] with y growing downward; points outside the frame are not clipped and
        // give values below 0 or beyond WIDTH and height.
        switch (this) {
            case WELT: {
                return new double[]{(Math.toRadians(lon) + Math.PI) * scale,
                        (topY - millerY(lat)) * scale};
            }
            case EUROPA: {
                double[] xy = laea(lon, lat);
                return new double[]{(xy[0] - xMin) * scale, (yMax - xy[1]) * scale};
            }
            default:
                return new double[]{(lon - lonMin) * cosLat * scale,
                        (latMax - lat) * scale};
        }
    }

    /** Karten-Pixel zurück auf Koordinaten (exakt, analytisch invertiert). */
    double[] toGeo(double x, double y) {
        // Returns [lat, lon], the reverse of the [x, y] order that toMap returns.
        switch (this) {
            case WELT: {
                return new double[]{
                        Math.toDegrees(2.5 * Math.atan(Math.exp(0.8 * (topY - y / scale)))
                                - 5 * Math.PI / 8),
                        Math.toDegrees(x / scale - Math.PI)};
            }
            case EUROPA: {
                double px = x / scale + xMin, py = yMax - y / scale;
                double p0 = Math.toRadians(lat0);
                double rho = Math.sqrt(px * px + py * py);
                // At the projection centre rho is zero and the formulas below would divide by it,
                // so the centre is returned directly.
                if (rho < 1e-12) {
                    return new double[]{lat0, lon0};
                }
                // Clamping to 1 keeps asin defined for pixels that lie beyond the area the
                // projection can reach.
                double c = 2 * Math.asin(Math.min(1, rho / 2));
                double phi = Math.asin(Math.cos(c) * Math.sin(p0)
                        + py * Math.sin(c) * Math.cos(p0) / rho);
                double lam = Math.toRadians(lon0) + Math.atan2(px * Math.sin(c),
                        rho * Math.cos(p0) * Math.cos(c) - py * Math.sin(p0) * Math.sin(c));
                return new double[]{Math.toDegrees(phi), Math.toDegrees(lam)};
            }
            default:
                return new double[]{latMax - y / scale, lonMin + x / (cosLat * scale)};
        }
    }

    /** Liegt der Punkt auf der Karte? */
    boolean shows(double lat, double lon) {
        double[] xy = toMap(lat, lon);
        return xy[0] >= 0 && xy[0] <= WIDTH && xy[1] >= 0 && xy[1] <= height;
    }

    /** Punkte für eine Entfernung: volle 100 bis hitKm, danach exponentiell fallend. */
    int points(double km) {
        // Example for WELT: 50 km gives 100, 51 km gives round(100·e^(-51/1500)) = 97, and 1500 km
        // gives round(36.8) = 37.
        if (km <= hitKm) {
            return 100;
        }
        return (int) Math.round(100 * Math.exp(-km / scaleKm));
    }

    /** Projektionsparameter der Karte. */
    double[] params() {
        // The length and order of the array differ from map to map, so callers must read it by map
        // type.
        switch (this) {
            case WELT: return new double[]{scale, topY};
            case EUROPA: return new double[]{lon0, lat0, xMin, yMax, scale};
            default: return new double[]{cosLat, lonMin, latMax, scale};
        }
    }
}
