/*
 * REST result that adds one integer, authLife, to the fields RestResult provides.
 */
package com.telravio.android.rest.data;

public class AppPolicyResult extends RestResult{
    public int authLife;
}
