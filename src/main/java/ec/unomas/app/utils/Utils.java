package ec.unomas.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: dates as the server sends them ("yyyy-MM-dd HH:mm:ss"),
 * images and files as base64 for the upload parameters, and small checks of user input.
 */
public class Utils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final int MAX_PHOTO_SIDE = 1280;
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]+$");
    private static final Pattern BITCOIN_ADDRESS =
            Pattern.compile("^([13][a-km-zA-HJ-NP-Z1-9]{25,34}|bc1[a-z0-9]{39,59})$");

    /** Parses a server date: "yyyy-MM-dd HH:mm:ss", without seconds or time, or ISO 8601 in UTC. */
    private static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim();
        String[] patterns = {DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        if (text.contains("T")) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return iso.parse(text.length() > 19 ? text.substring(0, 19) : text);
            } catch (ParseException e) {
                return null;
            }
        }
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** Whether a field of a server answer is empty or holds a JSON null read as the text "null". */
    public static boolean isEmptyField(String value) {
        return value.equals("") || value.equals("null");
    }

    /** The number that a text holds, or 0 when it is missing or not a number. */
    public static double toDouble(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** How long ago (or how long until) the date, in Spanish: "hace 5 minutos", "en 2 días". */
    public static String timeAgo(String date) {
        Date then = parseDate(date);
        if (then == null) {
            return date == null ? "" : date;
        }
        long diff = System.currentTimeMillis() - then.getTime();
        boolean future = diff < 0;
        long seconds = Math.abs(diff) / 1000;
        if (seconds < 60) {
            return future ? "en un momento" : "hace un momento";
        }
        String amount;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 60) {
            amount = plural(minutes, "minuto", "minutos");
        } else if (hours < 24) {
            amount = plural(hours, "hora", "horas");
        } else if (days < 30) {
            amount = plural(days, "día", "días");
        } else if (days < 365) {
            amount = plural(days / 30, "mes", "meses");
        } else {
            amount = plural(days / 365, "año", "años");
        }
        return (future ? "en " : "hace ") + amount;
    }

    private static String plural(long n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /** The hour of a server date, "HH:mm". */
    public static String getTime(String date) {
        Date d = parseDate(date);
        return d == null ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(d);
    }

    /** A server date as shown on screen, "dd/MM/yyyy HH:mm". */
    public static String getDateTime(String date) {
        Date d = parseDate(date);
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(d);
    }

    public static Date getDateObj(String date) throws ParseException {
        return new SimpleDateFormat(DATE_TIME, Locale.US).parse(date);
    }

    /** The date in a Calendar; an unreadable date gives the current time. */
    public static Calendar getDateTimeObj(String date) {
        Calendar calendar = Calendar.getInstance();
        Date d = parseDate(date);
        if (d != null) {
            calendar.setTime(d);
        }
        return calendar;
    }

    /** Whole days from start to end. */
    public static long getDiff(Date start, Date end) {
        return (end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000);
    }

    /**
     * The time from start to end as a clock shows it: "hours" the whole hours, "minutes" the
     * minutes past them and "seconds" the seconds past the minutes (2 h 5 min 9 s gives 2, 5, 9).
     */
    public static long getDiff(Date start, Date end, String unit) {
        long seconds = (end.getTime() - start.getTime()) / 1000;
        switch (unit) {
            case "hours":
                return seconds / 3600;
            case "minutes":
                return seconds / 60 % 60;
            case "seconds":
                return seconds % 60;
            default:
                return seconds / 86400;
        }
    }

    /** Great-circle distance between two points: "K" kilometres, "N" nautical miles, else miles. */
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        dist = Math.toDegrees(Math.acos(Math.min(1, Math.max(-1, dist))));
        double miles = dist * 60 * 1.1515;
        if ("K".equals(unit)) {
            return miles * 1.609344;
        } else if ("N".equals(unit)) {
            return miles * 0.8684;
        }
        return miles;
    }

    /** The image at a file Uri as a JPEG in base64, as the upload endpoints take it. */
    public static String getStringImage(Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** The MIME type of a file from its name. */
    public static String getContentType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    public static String convertFileToBase64String(File file) throws FileNotFoundException {
        try (InputStream in = new FileInputStream(file)) {
            return Base64.encodeToString(readAll(in), Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Callers handle an unreadable file as a missing one.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** The content behind a content Uri (a picked image, for instance) in base64. */
    public static String getFileFromContentProvider(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("No se puede leer " + uri);
            }
            return Base64.encodeToString(readAll(in), Base64.DEFAULT);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Shrinks a photo in place so its longer side is at most 1280 px, saved as JPEG. */
    public static void saveScaledPhotoToFile(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("No es una imagen: " + file);
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= MAX_PHOTO_SIDE) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("No es una imagen: " + file);
        }
        float scale = (float) MAX_PHOTO_SIDE / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Letters, digits and underscore only. */
    public static boolean isValidUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    public static boolean isValidInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Digits only, at least one. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    /** The form of a Bitcoin address: legacy (1…, 3…) or bech32 (bc1…). */
    public static boolean isValidBitcoinAddress(String address) {
        return address != null && BITCOIN_ADDRESS.matcher(address).matches();
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean whatsappInstalledOrNot(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A random number from min to max, both included. */
    public static int randomNumber(int min, int max) {
        return min + new Random().nextInt(max - min + 1);
    }

    public static String join(String delimiter, List<String> parts) {
        return android.text.TextUtils.join(delimiter, parts);
    }

    /** Background colours of the text posts on which the text is black. */
    public static String[] lightColors() {
        return new String[]{"#FFFFFF", "#BDBDBD", "#FE9A2E", "#FACC2E", "#F7FE2E", "#C8FE2E",
                "#9AFE2E", "#64FE2E", "#2EFE2E", "#2EFEC8", "#2EFEF7", "#2ECCFA"};
    }

    /** Background colours of the text posts on which the hint is grey. */
    public static String[] darkColors() {
        return new String[]{"#1f2329", "#2c333d", "#464a53", "#2E2EFE"};
    }
}
