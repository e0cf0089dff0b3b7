/*
 * Single-method contract through which models report a hasMore flag.
 */
package ec.unomas.app.models;

public interface CursorModel {

    boolean hasMore();

}
