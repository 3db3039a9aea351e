package com.telravio.directcontrol.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.nfc.NfcUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Lists the NFC tags registered for unlocking the app. A tag held to the device while this screen
 * is shown is registered under a name the user gives; tapping a listed tag offers to remove it.
 */
public class NfcInfoActivity extends TelravioFragmentActivity {
    private static final String TAG = "NfcInfoActivity";

    private ArrayAdapter<String> mAdapter;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_info_activity);
        initToolBar();
        setToolBarTitle(getString(R.string.nfc_info_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mEmptyView = findViewById(R.id.nfc_empty);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = (ListView) findViewById(R.id.nfc_tag_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> promptRemoveTag(mAdapter.getItem(position)));
        refreshTags();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null || !NfcUtils.isNFCEnabled()) {
            Toast.makeText(this, R.string.nfc_disabled_error_message, Toast.LENGTH_LONG).show();
        } else {
            // Tags come back to this instance through onNewIntent.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            IntentFilter[] filters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && NfcUtils.isNFCEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String uidHash = tag == null ? null : NfcUtils.getNfcUidHashFromBytes(tag.getId());
            // A tag already registered is reported under its name and not added again.
            if (uidHash != null && !NfcUtils.isNfcTagPresent(uidHash, true)) {
                promptTagName(uidHash);
            }
        }
    }

    private void promptTagName(final String uidHash) {
        final EditText nameText = new EditText(this);
        nameText.setHint(R.string.nfc_tag_name_hint);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.nfc_tag_name_hint)
                .setView(nameText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        // The dialog stays open while the name is empty or taken.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameText.getText().toString().trim();
            if (StringUtils.isEmpty(name)) {
                nameText.setError(getString(R.string.nfc_tag_name_hint));
            } else if (NfcUtils.checkIfTagNameExists(name)) {
                nameText.setError(getString(R.string.nfc_tag_name_exists));
            } else {
                NfcUtils.storeNfcTag(name, uidHash);
                LogUtil.info(TAG, "NFC tag registered");
                refreshTags();
                dialog.dismiss();
            }
        });
    }

    private void promptRemoveTag(final String name) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.nfc_remove_tag_title, name))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    NfcUtils.removeNfcTag(name);
                    refreshTags();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void refreshTags() {
        List<String> names = new ArrayList<>();
        JSONObject tags = NfcUtils.getNFCRegisteredTags();
        if (tags != null) {
            for (Iterator<String> it = tags.keys(); it.hasNext();) {
                names.add(it.next());
            }
        }
        mAdapter.clear();
        mAdapter.addAll(names);
        mEmptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
