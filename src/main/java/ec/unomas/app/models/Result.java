/*
 * Wraps one result entry: index and type strings, an id and a Source object holding that entry's
 * fields.
 */
package ec.unomas.app.models;

public class Result {
    private String index;
    private String type;
    /**
     * getSource returns the stored Source itself, so changes made through it alter this Result.
     */
    private Source source;
    private String id;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
