/*
 * Carries one profession's id with a base name, a female_es form and one name_ field for each
 * suffix: en, pt, de, fr, it, ru and jp. Each value is stored on its own, and no getter falls back
 * to another field when one is missing.
 */
package ec.unomas.app.models;

public class Profession {
    private String id;
    private String name;
    /**
     * Set through setFemaleEs. getName never reads it, so callers wanting this form must ask for
     * it directly.
     */
    private String female_es;
    /**
     * Each suffixed name field stays null until its setter runs, so callers choosing one must
     * handle null.
     */
    private String name_en;
    private String name_pt;
    private String name_de;
    private String name_fr;
    private String name_it;
    private String name_ru;
    private String name_jp;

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

    public String getFemaleEs() {
        return female_es;
    }

    public void setFemaleEs(String female_es) {
        this.female_es = female_es;
    }

    public String getNameEn() {
        return name_en;
    }

    public void setNameEn(String name_en) {
        this.name_en = name_en;
    }

    public String getNamePt() {
        return name_pt;
    }

    public void setNamePt(String name_pt) {
        this.name_pt = name_pt;
    }

    public String getNameDe() {
        return name_de;
    }

    public void setNameDe(String name_de) {
        this.name_de = name_de;
    }

    public String getNameFr() {
        return name_fr;
    }

    public void setNameFr(String name_fr) {
        this.name_fr = name_fr;
    }

    public String getNameIt() {
        return name_it;
    }

    public void setNameIt(String name_it) {
        this.name_it = name_it;
    }

    public String getNameRu() {
        return name_ru;
    }

    public void setNameRu(String name_ru) {
        this.name_ru = name_ru;
    }

    public String getNameJp() {
        return name_jp;
    }

    public void setNameJp(String name_jp) {
        this.name_jp = name_jp;
    }

}
