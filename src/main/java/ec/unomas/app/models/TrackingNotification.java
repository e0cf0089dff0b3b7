/*
 * Holds one tracking event (a command, its args, a lat/lng position and a creation time) and turns
 * the command into a display title. As a CursorModel it answers hasMore from a cursor fixed to
 * MORE_CURSOR.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

public class TrackingNotification implements CursorModel {
    private String id;
    private String command;
    private String args;
    private double lat;
    private double lng;
    private String created_at;

    public static final String MORE_CURSOR = "more_cursor";
    /**
     * This field is final and set to the non-empty MORE_CURSOR constant, so hasMore returns true
     * for every instance.
     */
    private final String mCursor = MORE_CURSOR;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    /**
     * Matches command exactly, including case, against 16 known values. "speed" gives "EXCESO DE
     * VELOCIDAD", while "Speed" or any unknown command gives "". command must be non-null, because
     * the first check calls equals on it.
     */
    public String getTitle() {
        // ac_alarm and acc_alarm are separate values. Each branch tests for a whole string, so
        // reordering the branches would not change any result.
        if (this.command.equals("panic")) {
            return "BOTÓN DE PÁNICO PRESIONADO";
        } else if (this.command.equals("low_battery")) {
            return "BATERÍA BAJA";
        } else if (this.command.equals("move")) {
            return "MOVIMIENTO DETECTADO";
        } else if (this.command.equals("speed")) {
            return "EXCESO DE VELOCIDAD";
        } else if (this.command.equals("stockade")) {
            return "SOBREPASO DE PERÍMETRO";
        } else if (this.command.equals("ac_alarm")) {
            return "ALARMA DE CORTE DE ENERGÍA";
        } else if (this.command.equals("door_alarm")) {
            return "PUERTAS ABIERTAS";
        } else if (this.command.equals("sensor_alarm")) {
            return "ALARMA DEL SENSOR";
        } else if (this.command.equals("acc_alarm")) {
            return "MOTOR ENCENDIDO";
        } else if (this.command.equals("accident_alarm")) {
            return "ALARMA DE ACCIDENTE";
        } else if (this.command.equals("bonnet_alarm")) {
            return "ALARMA DE CAPÓ";
        } else if (this.command.equals("footbreak_alarm")) {
            return "ALARMA DE FRENOS";
        } else if (this.command.equals("temperature_alarm")) {
            return "ALARMA DE TEMPERATURA";
        } else if (this.command.equals("oil_leak_alarm")) {
            return "ALARMA DE FUGA DE ACEITE";
        } else if (this.command.equals("dtc")) {
            return "FALLA VEHICULAR";
        } else if (this.command.equals("service")) {
            return "NOTIFICACIÓN DE MANTENIMIENTO VEHICULAR";
        }
        return "";
    }

    @Override
    public boolean hasMore() {
        // TextUtils.isEmpty is true only for null or zero length. mCursor is never either, so this
        // always returns true.
        return !TextUtils.isEmpty(mCursor);
    }

    public static String getMoreCursor() {
        return MORE_CURSOR;
    }

    public String getmCursor() {
        return mCursor;
    }
}
