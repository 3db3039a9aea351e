/*
 * Holds the checkout id and password from a checkout call. The constructor sets success to false,
 * so it stays false until other code sets it.
 */
package com.telravio.android.rest.data;

public class DeviceLapmCheckoutResult extends RestResult {
   private String coid;
   private String password;

   public DeviceLapmCheckoutResult(){
      success = false;
   }

   public String getCoid() {
      return coid;
   }

   public void setCoid(String coid) {
      this.coid = coid;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
