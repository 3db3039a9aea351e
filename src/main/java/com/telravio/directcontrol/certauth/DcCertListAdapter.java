/*
 * Binds each derived credential certificate to one row. getView reuses or inflates the row layout,
 * then fills the name, subject, issuer and validity text views from the certificate at that
 * position, putting a localized label before each value except the name. Subclasses pass their own
 * layout through the protected constructor and build on the filled row.
 */
package com.telravio.directcontrol.certauth;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telravio.directcontrol.R;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists derived credential certificates with their display name, subject, issuer and validity
 * period.
 */
public class DcCertListAdapter extends ArrayAdapter<DcCertAuthInfo> {

    /**
     * Kept because getView inflates rows itself instead of leaving row binding to ArrayAdapter.
     */
    private final int mLayout;

    public DcCertListAdapter(Context context, List<DcCertAuthInfo> certs) {
        this(context, certs, R.layout.dc_cert_list_item);
    }

    /**
     * The layout must hold the four text views of dc_cert_list_item.
     */
    protected DcCertListAdapter(Context context, List<DcCertAuthInfo> certs, int layout) {
        super(context, layout, certs);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the four views, so it is refilled rather than inflated
        // again.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        DcCertAuthInfo cert = getItem(position);
        ((TextView) view.findViewById(R.id.dc_cert_name)).setText(cert.getDisplayName());
        ((TextView) view.findViewById(R.id.dc_cert_subject)).setText(
                getContext().getString(R.string.subject_name) + ": " + StringUtils.defaultString(cert.getSubject()));
        ((TextView) view.findViewById(R.id.issuer_text)).setText(
                getContext().getString(R.string.dc_cert_issuer) + ": " + StringUtils.defaultString(cert.getIssuer()));
        ((TextView) view.findViewById(R.id.dc_cert_validity)).setText(
                getContext().getString(R.string.validity_period) + ": " + formatDate(cert.getNotBeforeDate())
                        + " - " + formatDate(cert.getNotAfterDate()));
        return view;
    }

    /**
     * Formats with the device's locale date format. An unknown bound gives an empty string, so a
     * certificate without an end date reads "start - ".
     */
    private String formatDate(Date date) {
        return date != null ? DateFormat.getDateFormat(getContext()).format(date) : "";
    }
}
