package com.telravio.directcontrol.certauth;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.telravio.directcontrol.R;

import java.util.List;

/**
 * Rows of the certificate chooser: each certificate with a radio button that shows the list's
 * checked row. Certificates outside their validity period have it disabled, so they cannot be
 * chosen.
 */
public class DcCertificateListAdapter extends DcCertListAdapter {

    public DcCertificateListAdapter(List<DcCertAuthInfo> certs, Activity activity) {
        super(activity, certs, R.layout.dc_cert_chooser_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        RadioButton selected = (RadioButton) view.findViewById(R.id.cert_item_selected);
        selected.setEnabled(getItem(position).isValidCert());
        selected.setChecked(((ListView) parent).getCheckedItemPosition() == position);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isValidCert();
    }
}
