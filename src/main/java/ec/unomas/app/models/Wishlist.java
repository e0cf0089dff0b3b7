/*
 * Holds one wishlist entry: its type plus a publication and an item reference, each with getter
 * and setter. The id, user, reference, business and creation fields can only be set.
 */
package ec.unomas.app.models;

public class Wishlist {
    private String type;
    private Publication pub;
    private Item item;
    private String id;
    private String user_id;
    private String ref_id;
    private String biz_id;
    private String created;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Publication getPub() {
        return pub;
    }

    public void setPub(Publication pub) {
        this.pub = pub;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setRef_id(String ref_id) {
        this.ref_id = ref_id;
    }

    public void setBiz_id(String biz_id) {
        this.biz_id = biz_id;
    }

    public void setCreated(String created) {
        this.created = created;
    }

}
