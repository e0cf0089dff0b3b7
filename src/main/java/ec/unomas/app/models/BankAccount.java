/*
 * Holds a bank account: account number, the Bank it belongs to, beneficiario, id, identification
 * and type.
 */
package ec.unomas.app.models;

public class BankAccount {

    private String account;
    /**
     * A nested Bank, so the bank's name and image are read through getBank(), which returns null
     * until setBank runs.
     */
    private Bank bank;
    private String beneficiario;
    private String id;
    private String identification;
    /**
     * Kept as the string given, with no check against a fixed set of values.
     */
    private String type;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public String getBeneficiario() {
        return beneficiario;
    }

    public void setBeneficiario(String beneficiario) {
        this.beneficiario = beneficiario;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
