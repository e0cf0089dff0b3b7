/*
 * Holds one settings record as a mutable bean: its own id, a vehiculo_id reference, a list of
 * phone strings, an Integer time, a Double kmh and a series of Boolean flags. Every field is
 * private and is reached only through its getter and setter pair, and no setter validates or
 * converts its input. The constructor starts the phone list empty, while every boxed field starts
 * null, so an unset flag reads back as null rather than false.
 */
package ec.unomas.app.models;

import java.util.ArrayList;

public class VehiculoConfig {
    private  String id;
    /**
     * Stored under this snake_case name but exposed as getVehiculoId and setVehiculoId, so code
     * that maps fields by name sees a different spelling than code that uses the accessors.
     */
    private String vehiculo_id;
    private ArrayList<String> phones;
    /**
     * Boxed types are used throughout, so each of these values can be null until a setter is
     * called.
     */
    private Integer time;
    private Boolean speed;
    private Double kmh;
    private Boolean move;
    private Boolean arm;
    private Boolean stop;
    private Boolean quickstop;
    private Boolean silent;
    private Boolean tracker;
    private Boolean lessgprs;
    private Boolean lowbattery;
    private Boolean extpower;
    private Boolean acc;

    /**
     * Only the phone list gets a starting value, so getPhones is non-null until setPhones is given
     * null.
     */
    public VehiculoConfig(){
        this.phones=new ArrayList<>();
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVehiculoId() {
        return vehiculo_id;
    }

    public void setVehiculoId(String vehiculo_id) {
        this.vehiculo_id = vehiculo_id;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this
     * object's phones directly.
     */
    public ArrayList<String> getPhones() {
        return phones;
    }

    /**
     * Keeps the reference it is given, including null, replacing the list created by the
     * constructor.
     */
    public void setPhones(ArrayList<String> phones) {
        this.phones = phones;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public Boolean getSpeed() {
        return speed;
    }

    public void setSpeed(Boolean speed) {
        this.speed = speed;
    }

    public Double getKmh() {
        return kmh;
    }

    public void setKmh(Double kmh) {
        this.kmh = kmh;
    }

    public Boolean getMove() {
        return move;
    }

    public void setMove(Boolean move) {
        this.move = move;
    }

    public Boolean getArm() {
        return arm;
    }

    public void setArm(Boolean arm) {
        this.arm = arm;
    }

    public Boolean getStop() {
        return stop;
    }

    public void setStop(Boolean stop) {
        this.stop = stop;
    }

    public Boolean getQuickstop() {
        return quickstop;
    }

    public void setQuickstop(Boolean quickstop) {
        this.quickstop = quickstop;
    }

    public Boolean getSilent() {
        return silent;
    }

    public void setSilent(Boolean silent) {
        this.silent = silent;
    }

    public Boolean getTracker() {
        return tracker;
    }

    public void setTracker(Boolean tracker) {
        this.tracker = tracker;
    }

    public Boolean getLessgprs() {
        return lessgprs;
    }

    public void setLessgprs(Boolean lessgprs) {
        this.lessgprs = lessgprs;
    }

    public Boolean getLowbattery() {
        return lowbattery;
    }

    public void setLowbattery(Boolean lowbattery) {
        this.lowbattery = lowbattery;
    }

    public Boolean getExtpower() {
        return extpower;
    }

    public void setExtpower(Boolean extpower) {
        this.extpower = extpower;
    }

    public Boolean getAcc() {
        return acc;
    }

    public void setAcc(Boolean acc) {
        this.acc = acc;
    }
}
