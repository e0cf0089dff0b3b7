/*
 * Holds a category as four independent strings (id, name, slug and type), each null until its
 * setter runs.
 */
package ec.unomas.app.models;

public class Category {

    private String id;
    private String name;
    private String slug;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The slug is stored as given; nothing here derives it from name, so the two can disagree.
     */
    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setType(String type) {
        this.type = type;
    }
}
