/*
 * Carries a Knox domain filter rule through a Parcel: a package name with deny and allow domain
 * lists. The Knox constructor and getDomainFilterRule convert between this class and
 * DomainFilterRule. The Parcel constructor reads the three values back in the order writeToParcel
 * writes them.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterRule;

import java.util.List;

public class DomainFilterRuleSAFE implements Parcelable {

    public static final Parcelable.Creator<DomainFilterRuleSAFE> CREATOR = new Parcelable.Creator<DomainFilterRuleSAFE>() {
        @Override
        public DomainFilterRuleSAFE createFromParcel(Parcel in) {
            return new DomainFilterRuleSAFE(in);
        }

        @Override
        public DomainFilterRuleSAFE[] newArray(int size) {
            return new DomainFilterRuleSAFE[size];
        }
    };
    private String packageName;
    private List<String> denyDomainList;
    private List<String> allowDomainList;

    @Override
    public int describeContents() {
        return 0;
    }

    public DomainFilterRuleSAFE(String packageName, List<String> denyDomainList, List<String> allowDomainList) {
        this.packageName = packageName;
        this.denyDomainList = denyDomainList;
        this.allowDomainList = allowDomainList;
    }

    /**
     * Keeps only the package name from the rule's AppIdentity, so getDomainFilterRule rebuilds the
     * identity with a null second argument.
     */
    public DomainFilterRuleSAFE(DomainFilterRule rule) {
        this(rule.getApplication().getPackageName(), rule.getDenyDomains(), rule.getAllowDomains());
    }

    public DomainFilterRuleSAFE(Parcel in) {
        // Java evaluates arguments left to right, so the package name is read first, then the deny
        // list, then the allow list, which matches writeToParcel. A list written as null is read
        // back as null.
        this(in.readString(), in.createStringArrayList(), in.createStringArrayList());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeStringList(denyDomainList);
        dest.writeStringList(allowDomainList);
    }

    /**
     * Builds a new Knox rule from the held package name and lists.
     */
    public DomainFilterRule getDomainFilterRule() {
        return new DomainFilterRule(
                new AppIdentity(packageName, null),
                denyDomainList,
                allowDomainList);
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getDenyDomainList() {
        return denyDomainList;
    }

    public List<String> getAllowDomainList() {
        return allowDomainList;
    }

    @Override
    public String toString() {
        return "DomainFilterRuleSAFE{" +
                "packageName='" + packageName + '\'' +
                ", denyDomainList=" + denyDomainList +
                ", allowDomainList=" + allowDomainList +
                '}';
    }
}
