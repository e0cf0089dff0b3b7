/*
 * Holds one transfer request: the requesting user, a biz, a cajero and their bank accounts, the
 * amounts and currencies on each side, a percentage, a number, hash and estado, plus start and
 * creation times, each with a getter and setter. It implements CursorModel with a cursor fixed to
 * MORE_CURSOR, so hasMore always reports true. No method derives one field from another.
 */
package ec.unomas.app.models;

import android.text.TextUtils;

public class TransferRequest implements CursorModel {
    private String id;
    private User user;
    private Business biz;
    private User cajero;
    /**
     * Object references start null. bank_account_id is a separate string that setBankAccount does
     * not update, so the id and the object can differ.
     */
    private BankAccount bankAccount;
    private BankAccount cajeroBankAccount;
    private String bank_account_id;
    private String tipo;
    private String voucher;
    private String motivo;
    /**
     * amount and moneda sit beside amount_to_send/amount_to_receive and
     * moneda_send/moneda_receive. None of them is computed from the others or from porcent, so
     * callers must set every value they read. Unset doubles read 0.0.
     */
    private double amount;
    private String moneda;
    private double amount_to_send;
    private double amount_to_receive;
    private String moneda_send;
    private String moneda_receive;
    /**
     * This is an int starting at 0, so any fractional percentage must be rounded before it is set.
     */
    private int porcent;
    private String nro;
    private String hash;
    /**
     * estado is free text, and no set of allowed values is checked here. start_at and created_at
     * are raw strings, not parsed dates.
     */
    private String estado;
    private String start_at;
    private String created_at;

    public static final String MORE_CURSOR = "more_cursor";
    /**
     * Unlike TrackingNotification, no getter exposes this cursor; hasMore is its only use.
     */
    private final String mCursor = MORE_CURSOR;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Business getBiz() {
        return biz;
    }

    public void setBiz(Business biz) {
        this.biz = biz;
    }

    public User getCajero() {
        return cajero;
    }

    public void setCajero(User cajero) {
        this.cajero = cajero;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public double getAmountToSend() {
        return amount_to_send;
    }

    public void setAmountToSend(double amount_to_send) {
        this.amount_to_send = amount_to_send;
    }

    public double getAmountToReceive() {
        return amount_to_receive;
    }

    public void setAmountToReceive(double amount_to_receive) {
        this.amount_to_receive = amount_to_receive;
    }

    public String getMonedaSend() {
        return moneda_send;
    }

    public void setMonedaSend(String moneda_send) {
        this.moneda_send = moneda_send;
    }

    public String getMonedaReceive() {
        return moneda_receive;
    }

    public void setMonedaReceive(String moneda_receive) {
        this.moneda_receive = moneda_receive;
    }

    public int getPorcent() {
        return porcent;
    }

    public void setPorcent(int porcent) {
        this.porcent = porcent;
    }

    public String getNro() {
        return nro;
    }

    public void setNro(String nro) {
        this.nro = nro;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getStartAt() {
        return start_at;
    }

    public void setStartAt(String start_at) {
        this.start_at = start_at;
    }

    public String getBankAccountId() {
        return bank_account_id;
    }

    public void setBankAccountId(String bank_account_id) {
        this.bank_account_id = bank_account_id;
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }

    public BankAccount getCajeroBankAccount() {
        return cajeroBankAccount;
    }

    public void setCajeroBankAccount(BankAccount cajeroBankAccount) {
        this.cajeroBankAccount = cajeroBankAccount;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    @Override
    public boolean hasMore() {
        // mCursor is the final, non-empty MORE_CURSOR, so TextUtils.isEmpty is false and this
        // returns true for every instance.
        return !TextUtils.isEmpty(mCursor);
    }
}
