/*
 * Extends the get-password result with a checkout lifetime and a coid; updateResult sets all three
 * at once and stores the password through the parent's setter.
 */
package com.telravio.android.rest.data;

public class AccountCheckoutResult extends AccountGetPasswordResult {
    private int checkoutLife;
    private String coid;

    public void updateResult(int checkoutLife, String password, String coid) {
        this.checkoutLife = checkoutLife;
        setPassword(password);
        this.coid = coid;
    }

    public int getCheckoutLife() {
        return checkoutLife;
    }

    public String getCoid() {
        return coid;
    }
}
