/*
 * Plain holder for a tag: a value string, a pub_id string and an int index, each stored exactly as
 * given with no checks.
 */
package ec.unomas.app.models;

public class Tag {
    private String pub_id;
    private String value;
    private int index;

    public String getPub_id() {
        return pub_id;
    }

    public void setPub_id(String pub_id) {
        this.pub_id = pub_id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
