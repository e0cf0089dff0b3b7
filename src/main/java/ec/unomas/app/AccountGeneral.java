/*
 * Holds the account type string that identifies the app's accounts.
 */
package ec.unomas.app;

public class AccountGeneral {

    public static final String ACCOUNT_TYPE = "ec.unomas.app.account";
}
