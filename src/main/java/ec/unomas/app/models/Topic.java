/*
 * Data holder for a topic with its id, owner user_id, name, portada, member count and a joined
 * flag. Each accessor reads or writes one field directly.
 */
package ec.unomas.app.models;

public class Topic {
    private String id;
    private String user_id;
    private String name;
    private String portada;
    /**
     * members is a boxed Integer, so it can be null. Assigning getMembers() to an int while it is
     * null throws a NullPointerException.
     */
    private Integer members;
    /**
     * joined defaults to false until setJoined(true) is called.
     */
    private boolean joined;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortada() {
        return portada;
    }

    public void setPortada(String portada) {
        this.portada = portada;
    }

    public Integer getMembers() {
        return members;
    }

    public void setMembers(Integer members) {
        this.members = members;
    }

    public boolean getJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

}
