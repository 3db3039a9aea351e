// Stand-in for the Exchange agent app's MDM interface (another app's AIDL, not served): parcelable declaration.
package com.mdm.android.aidl;

parcelable RegisterRequest;
