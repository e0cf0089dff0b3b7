/*
 * Ties a Newsfeed to one option given by a code, an int icon and a name, all fixed by the
 * constructor and exposed through getters only.
 */
package ec.unomas.app.models;

public class NewsfeedOption {
    private int icon;
    private String name;
    private String code;
    private Newsfeed newsfeed;

    public NewsfeedOption(Newsfeed newsfeed, String code, int icon, String name) {
        this.newsfeed = newsfeed;
        this.code = code;
        this.icon = icon;
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Newsfeed getNewsfeed() {
        return newsfeed;
    }

}
