/*
 * Holds a grid of 24 string slots, named by the letters a, m, n, o, s and u with suffixes 1 to 4,
 * plus id and nro strings and three more set through setBingoId, setEstado and setUserId. Each
 * slot has a parallel boolean with the same name prefixed by an underscore, read through is_ and
 * written through set_ accessors. A slot's text and its flag are separate fields, so setting one
 * never changes the other. All flags start false and all strings start null.
 */
package ec.unomas.app.models;

public class Cartilla {

    /**
     * String slots come in groups of four per letter, and there is no index-based access, so code
     * covering the whole grid must call all 24 getters or setters by name.
     */
    private String a1;
    private String a2;
    private String a3;
    private String a4;
    private String id;
    private String m1;
    private String m2;
    private String m3;
    private String m4;
    private String n1;
    private String n2;
    private String n3;
    private String n4;
    /**
     * nro is text, so ordering by it compares characters: "10" sorts before "9" unless it is
     * parsed to a number first.
     */
    private String nro;
    private String o1;
    private String o2;
    private String o3;
    private String o4;
    private String s1;
    private String s2;
    private String s3;
    private String s4;
    private String u1;
    private String u2;
    private String u3;
    private String u4;
    /**
     * Each slot has one flag, false until set; a flag is linked to its slot only by name, so
     * changing a slot's string leaves the flag as it was.
     */
    private boolean _a1;
    private boolean _a2;
    private boolean _a3;
    private boolean _a4;
    private boolean _m1;
    private boolean _m2;
    private boolean _m3;
    private boolean _m4;
    private boolean _n1;
    private boolean _n2;
    private boolean _n3;
    private boolean _n4;
    private boolean _o1;
    private boolean _o2;
    private boolean _o3;
    private boolean _o4;
    private boolean _s1;
    private boolean _s2;
    private boolean _s3;
    private boolean _s4;
    private boolean _u1;
    private boolean _u2;
    private boolean _u3;
    private boolean _u4;
    /**
     * bingo_id, estado and user_id are plain strings, null until their setters run.
     */
    private String bingo_id;
    private String estado;
    private String user_id;

    /**
     * Returns the stored string or null with no default or trimming applied, and the same holds
     * for every slot getter below.
     */
    public String getA1() {
        return a1;
    }

    public void setA1(String a1) {
        this.a1 = a1;
    }

    public String getA2() {
        return a2;
    }

    public void setA2(String a2) {
        this.a2 = a2;
    }

    public String getA3() {
        return a3;
    }

    public void setA3(String a3) {
        this.a3 = a3;
    }

    public String getA4() {
        return a4;
    }

    public void setA4(String a4) {
        this.a4 = a4;
    }

    /**
     * id is separate from nro; the class keeps both and ties neither to the other.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * m1 to m4 follow the same get and set pattern as the a slots.
     */
    public String getM1() {
        return m1;
    }

    public void setM1(String m1) {
        this.m1 = m1;
    }

    public String getM2() {
        return m2;
    }

    public void setM2(String m2) {
        this.m2 = m2;
    }

    public String getM3() {
        return m3;
    }

    public void setM3(String m3) {
        this.m3 = m3;
    }

    public String getM4() {
        return m4;
    }

    public void setM4(String m4) {
        this.m4 = m4;
    }

    /**
     * The n slots follow the same pattern; values are stored exactly as passed, including null or
     * empty text.
     */
    public String getN1() {
        return n1;
    }

    public void setN1(String n1) {
        this.n1 = n1;
    }

    public String getN2() {
        return n2;
    }

    public void setN2(String n2) {
        this.n2 = n2;
    }

    public String getN3() {
        return n3;
    }

    public void setN3(String n3) {
        this.n3 = n3;
    }

    public String getN4() {
        return n4;
    }

    public void setN4(String n4) {
        this.n4 = n4;
    }

    public String getNro() {
        return nro;
    }

    public void setNro(String nro) {
        this.nro = nro;
    }

    /**
     * The o slots follow the same pattern, and each is independent of the o flags.
     */
    public String getO1() {
        return o1;
    }

    public void setO1(String o1) {
        this.o1 = o1;
    }

    public String getO2() {
        return o2;
    }

    public void setO2(String o2) {
        this.o2 = o2;
    }

    public String getO3() {
        return o3;
    }

    public void setO3(String o3) {
        this.o3 = o3;
    }

    public String getO4() {
        return o4;
    }

    public void setO4(String o4) {
        this.o4 = o4;
    }

    /**
     * s slots; setters overwrite any earlier value without checking for duplicates across slots.
     */
    public String getS1() {
        return s1;
    }

    public void setS1(String s1) {
        this.s1 = s1;
    }

    public String getS2() {
        return s2;
    }

    public void setS2(String s2) {
        this.s2 = s2;
    }

    public String getS3() {
        return s3;
    }

    public void setS3(String s3) {
        this.s3 = s3;
    }

    public String getS4() {
        return s4;
    }

    public void setS4(String s4) {
        this.s4 = s4;
    }

    /**
     * The u slots close the string grid, and the flag accessors come after u4.
     */
    public String getU1() {
        return u1;
    }

    public void setU1(String u1) {
        this.u1 = u1;
    }

    public String getU2() {
        return u2;
    }

    public void setU2(String u2) {
        this.u2 = u2;
    }

    public String getU3() {
        return u3;
    }

    public void setU3(String u3) {
        this.u3 = u3;
    }

    public String getU4() {
        return u4;
    }

    public void setU4(String u4) {
        this.u4 = u4;
    }

    /**
     * Flag accessors keep the underscore, which gives is_a1 and set_a1 rather than the getA1 style
     * of the string slots.
     */
    public boolean is_a1() {
        return _a1;
    }

    /**
     * Stores the flag only and leaves a1 itself untouched.
     */
    public void set_a1(boolean _a1) {
        this._a1 = _a1;
    }

    public boolean is_a2() {
        return _a2;
    }

    public void set_a2(boolean _a2) {
        this._a2 = _a2;
    }

    public boolean is_a3() {
        return _a3;
    }

    public void set_a3(boolean _a3) {
        this._a3 = _a3;
    }

    public boolean is_a4() {
        return _a4;
    }

    public void set_a4(boolean _a4) {
        this._a4 = _a4;
    }

    /**
     * The m flags follow the same pattern: is_ reads, set_ writes, and each is false until set.
     */
    public boolean is_m1() {
        return _m1;
    }

    public void set_m1(boolean _m1) {
        this._m1 = _m1;
    }

    public boolean is_m2() {
        return _m2;
    }

    public void set_m2(boolean _m2) {
        this._m2 = _m2;
    }

    public boolean is_m3() {
        return _m3;
    }

    public void set_m3(boolean _m3) {
        this._m3 = _m3;
    }

    public boolean is_m4() {
        return _m4;
    }

    public void set_m4(boolean _m4) {
        this._m4 = _m4;
    }

    /**
     * Setting one n flag never changes another, so marking all four n flags takes four separate
     * calls.
     */
    public boolean is_n1() {
        return _n1;
    }

    public void set_n1(boolean _n1) {
        this._n1 = _n1;
    }

    public boolean is_n2() {
        return _n2;
    }

    public void set_n2(boolean _n2) {
        this._n2 = _n2;
    }

    public boolean is_n3() {
        return _n3;
    }

    public void set_n3(boolean _n3) {
        this._n3 = _n3;
    }

    public boolean is_n4() {
        return _n4;
    }

    public void set_n4(boolean _n4) {
        this._n4 = _n4;
    }

    /**
     * The o flags are independent of the o strings and of each other.
     */
    public boolean is_o1() {
        return _o1;
    }

    public void set_o1(boolean _o1) {
        this._o1 = _o1;
    }

    public boolean is_o2() {
        return _o2;
    }

    public void set_o2(boolean _o2) {
        this._o2 = _o2;
    }

    public boolean is_o3() {
        return _o3;
    }

    public void set_o3(boolean _o3) {
        this._o3 = _o3;
    }

    public boolean is_o4() {
        return _o4;
    }

    public void set_o4(boolean _o4) {
        this._o4 = _o4;
    }

    /**
     * The s flags follow the same pattern.
     */
    public boolean is_s1() {
        return _s1;
    }

    public void set_s1(boolean _s1) {
        this._s1 = _s1;
    }

    public boolean is_s2() {
        return _s2;
    }

    public void set_s2(boolean _s2) {
        this._s2 = _s2;
    }

    public boolean is_s3() {
        return _s3;
    }

    public void set_s3(boolean _s3) {
        this._s3 = _s3;
    }

    public boolean is_s4() {
        return _s4;
    }

    public void set_s4(boolean _s4) {
        this._s4 = _s4;
    }

    /**
     * The u flags complete the 24 flags, one for each string slot.
     */
    public boolean is_u1() {
        return _u1;
    }

    public void set_u1(boolean _u1) {
        this._u1 = _u1;
    }

    public boolean is_u2() {
        return _u2;
    }

    public void set_u2(boolean _u2) {
        this._u2 = _u2;
    }

    public boolean is_u3() {
        return _u3;
    }

    public void set_u3(boolean _u3) {
        this._u3 = _u3;
    }

    public boolean is_u4() {
        return _u4;
    }

    public void set_u4(boolean _u4) {
        this._u4 = _u4;
    }

    /**
     * Stores the id string as given; no lookup or check happens here.
     */
    public void setBingoId(String bingo_id) {
        this.bingo_id = bingo_id;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }
}
