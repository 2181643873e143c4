// Stand-in image maker for the stand-in server: plain generated PNGs (map tiles, forecast maps,
// legends, wind bubbles, graphs, photos) coloured from the computed weather fields.
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Turns colour functions over latitude and longitude into PNG bytes. A Field gives an ARGB colour
 * for a point, and ramp mixes each RGB channel linearly between the two stops around a value,
 * holds the end colours outside the stops, and adds the given alpha. tile and map place a pixel
 * window on a Web Mercator world of size times 2^zoom pixels. paint samples the field once per 4×4
 * block, at the block's centre, and brings longitude back into range with a modulo of 360. legend,
 * bubble, bars and solid draw simpler pictures, and png encodes each one through ImageIO.
 */
final class Images {
    interface Field {
        /** ARGB colour at a point. */
        int argb(double lat, double lon);
    }

    static final double[][] WIND = {{0, 0x2b83ba}, {8, 0x64c2a6}, {14, 0xabdda4}, {20, 0xfdae61}, {28, 0xd7191c}, {40, 0x7b3294}};
    static final double[][] TEMP = {{20, 0x5e3c99}, {40, 0x2c7bb6}, {60, 0xabd9e9}, {75, 0xfdae61}, {95, 0xd7191c}};
    static final double[][] PRES = {{980, 0x542788}, {1000, 0x998ec3}, {1013, 0xf7f7f7}, {1025, 0xf1a340}, {1040, 0xb35806}};
    static final double[][] RAIN = {{0, 0x38a800}, {0.4, 0xffff00}, {0.7, 0xff8000}, {1, 0xe00000}};

    static int ramp(double[][] stops, double v, int alpha) {
        if (v <= stops[0][0]) return (alpha << 24) | (int) stops[0][1];
        for (int i = 1; i < stops.length; i++) {
            if (v <= stops[i][0]) {
                double f = (v - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]);
                int a = (int) stops[i - 1][1], b = (int) stops[i][1], c = 0;
                for (int sh = 0; sh <= 16; sh += 8) {
                    int x = (a >> sh) & 255, y = (b >> sh) & 255;
                    c |= ((int) Math.round(x + (y - x) * f)) << sh;
                }
                return (alpha << 24) | c;
            }
        }
        return (alpha << 24) | (int) stops[stops.length - 1][1];
    }

    static double[] mercator(double lat, double lon, double world) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return new double[]{(lon + 180) / 360 * world, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world};
    }

    static double[] unmercator(double x, double y, double world) {
        return new double[]{Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180};
    }

    /** A slippy-map tile x/y/z painted from the field, in 4-pixel blocks. */
    static byte[] tile(int x, int y, int z, int size, Field f) {
        double world = size * Math.pow(2, z);
        return paint(size, size, x * size, y * size, world, f);
    }

    /** A map image of w x h pixels centred on lat/lon at a (possibly fractional) zoom. */
    static byte[] map(double lat, double lon, double zoom, int w, int h, Field f) {
        double world = 256 * Math.pow(2, zoom);
        double[] c = mercator(lat, lon, world);
        return paint(w, h, c[0] - w / 2.0, c[1] - h / 2.0, world, f);
    }

    private static byte[] paint(int w, int h, double x0, double y0, double world, Field f) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int by = 0; by < h; by += 4) {
            for (int bx = 0; bx < w; bx += 4) {
                double[] ll = unmercator(x0 + bx + 2, y0 + by + 2, world);
                int c = f.argb(ll[0], ((ll[1] + 540) % 360) - 180);
                for (int yy = by; yy < Math.min(h, by + 4); yy++)
                    for (int xx = bx; xx < Math.min(w, bx + 4); xx++) img.setRGB(xx, yy, c);
            }
        }
        return png(img);
    }

    /** Colour bar of the scale, left to right. */
    static byte[] legend(double[][] stops, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        double lo = stops[0][0], hi = stops[stops.length - 1][0];
        for (int x = 0; x < w; x++) {
            int c = ramp(stops, lo + (hi - lo) * x / Math.max(1, w - 1), 255);
            for (int y = 0; y < h; y++) img.setRGB(x, y, c);
        }
        return png(img);
    }

    /** Round marker coloured by speed with a tail pointing where the wind comes from. */
    static byte[] bubble(double speed, double dirFrom, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double r = size / 2.0, a = Math.toRadians(dirFrom);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(Math.max(1, size / 12f)));
        g.drawLine((int) r, (int) r, (int) (r + Math.sin(a) * r), (int) (r - Math.cos(a) * r));
        g.setColor(new Color(ramp(WIND, speed, 255), true));
        int d = (int) (size * 0.6);
        g.fillOval((size - d) / 2, (size - d) / 2, d, d);
        g.dispose();
        return png(img);
    }

    /** Bars of the values, scaled to the largest, on a plain background. */
    static byte[] bars(double[] values, int w, int h, int bg) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(bg, true));
        g.fillRect(0, 0, w, h);
        double max = 1;
        for (double v : values) max = Math.max(max, v);
        double bw = (double) w / Math.max(1, values.length);
        for (int i = 0; i < values.length; i++) {
            int bh = (int) (values[i] / max * (h - 2));
            g.setColor(new Color(ramp(WIND, values[i], 255), true));
            g.fillRect((int) (i * bw), h - bh, Math.max(1, (int) bw - 1), bh);
        }
        g.dispose();
        return png(img);
    }

    static byte[] solid(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
