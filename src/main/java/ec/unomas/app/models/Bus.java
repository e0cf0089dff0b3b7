/*
 * Bus record with three private string fields and no accessors.
 */
package ec.unomas.app.models;

public class Bus {

    private String id;
    private String unidad;
    private String imei;

}
