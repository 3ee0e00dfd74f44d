/*
 * Screen for adding a parcel record: the courier name comes from an autocomplete field or a
 * spinner of commonly used couriers, and the number is typed or filled in from a scanner activity.
 * The spinner and autocomplete keep each other in step, and three push-notice checkboxes are
 * linked so the "all" box mirrors the other two. A tap on either button runs checkForm, then
 * insertQueryRecord, and then either returns RESULT_OK or opens the detail screen before
 * finishing. Courier and number text are always read trimmed, so stored and looked-up values
 * match.
 */
package net.fenrerel.kdc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jjyy.android.zxing.capture.CaptureActivity;

import net.fenrerel.kdc.comp.ExpSelectAdapter;
import net.fenrerel.kdc.model.ExpType;
import net.fenrerel.kdc.model.QueryRecord;
import net.fenrerel.kdc.query.QueryManager;
import net.fenrerel.kdc.utils.ExpStatusEnum;

public class QueryActivity extends Activity {

    /**
     * Request code for the scanner activity; onActivityResult only handles results that carry this
     * code.
     */
    public static final int REQUEST_CODE_SCANNER = 0;

    private AutoCompleteTextView actxtExpType;
    private Spinner spCommonUseExp;
    private EditText etExpNo;
    private EditText etRemark;
    private Button btnSave;
    private Button btnQuery;
    private ImageButton ibScan;
    private ExpSelectAdapter<String> adapterExpTypes;
    private ArrayAdapter<String> listCommonUseExpAdapter;
    private CheckBox cbPushNotice_all;
    private CheckBox cbPushNotice_pj;
    private CheckBox cbPushNotice_qs;

    /**
     * Shared by both buttons. Nothing is saved unless checkForm passes, and the record is always
     * inserted before branching on the button id, so the detail screen is opened for a record that
     * already exists.
     */
    private OnClickListener onQueryClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (checkForm()) {
                insertQueryRecord();
                if (view.getId() == R.id.btnSave) {
                    setResult(RESULT_OK);
                } else if (view.getId() == R.id.btnQuery) {
                    Intent intent = new Intent();
                    // The detail activity is started from the application context cast to Kdc, so
                    // its result goes to Kdc under REQUEST_CODE_QUERY_DETAIL and not to this
                    // activity, which finishes right after.
                    intent.setClass(KdcApplication.mContext, QueryDetailActivity.class);
                    intent.putExtra("start_query", 1);
                    intent.putExtra("exp", actxtExpType.getText().toString().trim());
                    intent.putExtra("exp_no", etExpNo.getText().toString().trim());

                    ((Kdc) KdcApplication.mContext).startActivityForResult(intent, Kdc.REQUEST_CODE_QUERY_DETAIL);
                }
                finish();
            }
        }
    };

    private OnItemClickListener actxtExpTypeOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            // Maps the picked suggestion to its index in the spinner's adapter; a courier that is
            // not in the common list gives INVALID_POSITION and falls back to the placeholder at
            // index 0.
            int p = listCommonUseExpAdapter.getPosition(
                    adapterExpTypes.getItem(pos));

            // Detach the spinner listener while moving it, so the programmatic selection cannot
            // rewrite the text just picked. Selecting position 0 would otherwise clear the field.
            spCommonUseExp.setOnItemSelectedListener(null);
            if (p == ListView.INVALID_POSITION) {
                spCommonUseExp.setSelection(0, false);
            } else {
                spCommonUseExp.setSelection(p, false);
            }
            spCommonUseExp.setOnItemSelectedListener(spCommonUseExpOnItemSelectedListener);
        }
    };
    /**
     * Copies the chosen spinner entry into the courier field. The placeholder entry at index 0
     * clears the field instead of inserting its own text.
     */
    private OnItemSelectedListener spCommonUseExpOnItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
            String exp = av.getItemAtPosition(pos).toString();
            if (!"常用快递".equals(exp)) {
                actxtExpType.setText(exp);
            } else {
                actxtExpType.setText("");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        // find all components.
        // spinner of common use exps
        spCommonUseExp = (Spinner) findViewById(R.id.spCommonUseExp);
        // The spinner array is one longer than the saved list so the placeholder can sit at index
        // 0; with 3 saved couriers the array holds 4 items, and saved item i lands at index i + 1.
        List<String> listCUE = KdcApplication.dbUtil.listCUE();
        String[] cueArr = new String[listCUE.size() + 1];
        cueArr[0] = "常用快递";
        for (int i = 0; i < listCUE.size(); i++) {
            cueArr[i + 1] = listCUE.get(i);
        }
        listCommonUseExpAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, cueArr);
        listCommonUseExpAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCommonUseExp.setAdapter(listCommonUseExpAdapter);
        spCommonUseExp.setVisibility(View.VISIBLE);
        spCommonUseExp.setOnItemSelectedListener(spCommonUseExpOnItemSelectedListener);

        // autocompletetextview of exp type
        actxtExpType = (AutoCompleteTextView) findViewById(R.id.actxtExpType);
        // Suggestions appear after a single typed character.
        actxtExpType.setThreshold(1);

        // set autocomplete
        List<ExpType> listExpType = KdcApplication.dbUtil.listExpType();
        // Two parallel lists built in the same order, so index k of the names and of the
        // exp_value_idx values both describe the same ExpType.
        List<String> listExp = new ArrayList<String>();
        List<String> listExpValueIdx = new ArrayList<String>();
        for (ExpType et : listExpType) {
            listExp.add(et.getExp());
            listExpValueIdx.add(et.getExp_value_idx());
        }
        adapterExpTypes = new ExpSelectAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line,
                        listExp.toArray(new String[0]), listExpValueIdx.toArray(new String[0]));

        actxtExpType.setAdapter(adapterExpTypes);
        actxtExpType.setOnItemClickListener(actxtExpTypeOnItemClickListener);

        // editbox of exp no
        etExpNo = (EditText) findViewById(R.id.etExpNo);

        // button save
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(onQueryClickListener);

        // button query
        btnQuery = (Button) findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(onQueryClickListener);

        // button scanner
        ibScan = (ImageButton) findViewById(R.id.ibScan);
        ibScan.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QueryActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SCANNER);
            }
        });

        etRemark = (EditText) findViewById(R.id.etRemark);

        // get args from intent
        Bundle args = getIntent().getExtras();
        // Extras are optional; without an "exp" key the form starts empty and the spinner stays on
        // the placeholder.
        if (args != null) {
            if (args.containsKey("exp")) {
                String exp = args.getString("exp", "");
                actxtExpType.setText(exp);
                int p = listCommonUseExpAdapter.getPosition(exp);
                // Same as in the autocomplete click handler: detach the listener while selecting
                // the matching entry (or the placeholder), so it does not overwrite the text just
                // set from the intent.
                spCommonUseExp.setOnItemSelectedListener(null);
                if (p == ListView.INVALID_POSITION) {
                    spCommonUseExp.setSelection(0, false);
                } else {
                    spCommonUseExp.setSelection(p, false);
                }
                spCommonUseExp.setOnItemSelectedListener(spCommonUseExpOnItemSelectedListener);
            }
        }

        cbPushNotice_all = (CheckBox) findViewById(R.id.cbPushNotice_all);
        cbPushNotice_pj = (CheckBox) findViewById(R.id.cbPushNotice_pj);
        cbPushNotice_qs = (CheckBox) findViewById(R.id.cbPushNotice_qs);

        cbPushNotice_all.setOnCheckedChangeListener(onCheckedChangeListener_cbPushNotice_all);

        // Unchecking either child box also unchecks "all". The "all" listener is detached for that
        // call, because otherwise it would uncheck the other child too. Checking a child never
        // re-checks "all", even if both children end up checked.
        cbPushNotice_pj.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    cbPushNotice_all.setOnCheckedChangeListener(null);
                    cbPushNotice_all.setChecked(false);
                    cbPushNotice_all.setOnCheckedChangeListener(onCheckedChangeListener_cbPushNotice_all);
                }
            }
        });
        cbPushNotice_qs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    cbPushNotice_all.setOnCheckedChangeListener(null);
                    cbPushNotice_all.setChecked(false);
                    cbPushNotice_all.setOnCheckedChangeListener(onCheckedChangeListener_cbPushNotice_all);
                }
            }
        });
    }

    /**
     * Sets both child boxes to the new state. When it unchecks them, their own listeners fire and
     * set "all" to false again, which changes nothing.
     */
    private OnCheckedChangeListener onCheckedChangeListener_cbPushNotice_all = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            cbPushNotice_pj.setChecked(isChecked);
            cbPushNotice_qs.setChecked(isChecked);
        }
    };

    /**
     * Builds the record from the trimmed courier and number and the untrimmed remark, then stores
     * it through dbUtil.
     */
    private void insertQueryRecord() {
        // insert db
        String expNo = etExpNo.getText().toString().trim();
        String exp = actxtExpType.getText().toString().trim();
        QueryRecord qr = new QueryRecord(exp, expNo);
        qr.setRemark(etRemark.getText().toString());

        // When "all" is checked, auto query is turned on and pushNotice is left as the QueryRecord
        // constructor set it.
        if (cbPushNotice_all.isChecked()) {
            qr.setIsAutoQuery(1);
        } else {
            // Combines the idx values of the checked boxes with bitwise OR. With only the pj box
            // checked, pushNotice equals ExpStatusEnum.PJZ.getIdx(), and auto query is turned on
            // if that value is above 0.
            int pushNotice = 0;
            if (cbPushNotice_pj.isChecked()) {
                pushNotice |= ExpStatusEnum.PJZ.getIdx();
            }
            if (cbPushNotice_qs.isChecked()) {
                pushNotice |= ExpStatusEnum.YQS.getIdx();
            }
            if (pushNotice > 0) {
                qr.setIsAutoQuery(1);
                qr.setPushNotice(pushNotice);
            } else {
                // With neither box checked, auto query is turned off and pushNotice is stored as
                // 0.
                qr.setIsAutoQuery(0);
                qr.setPushNotice(pushNotice);
            }
        }

        KdcApplication.dbUtil.insertQueryRecord(qr);
    }

    /**
     * Returns true only when all of these hold: the number is non-empty, QueryManager.checkExp
     * returns an empty string for the courier, and dbUtil has no record with the same courier and
     * number. Each failure shows one toast and stops there.
     */
    private boolean checkForm() {
        boolean valid = false;
        // checkExp runs before the number is checked, but its message is shown only once the
        // number is non-empty.
        String checkExp = QueryManager.getInstance(this).checkExp(actxtExpType.getText().toString().trim());
        if ("".equals(etExpNo.getText().toString().trim())) {
            Toast.makeText(this, R.string.please_input_expno, Toast.LENGTH_SHORT).show();
        } else if (!"".equals(checkExp)) {
            // A non-empty checkExp result is taken as the error text and shown to the user as-is.
            Toast.makeText(this, checkExp, Toast.LENGTH_SHORT).show();
        } else {
            String expNo = etExpNo.getText().toString().trim();
            String exp = actxtExpType.getText().toString().trim();

            // Duplicate check: a record that already exists for this courier and number blocks the
            // save.
            QueryRecord qr = KdcApplication.dbUtil.getQueryRecord(exp, expNo);
            if (qr != null) {
                Toast.makeText(this, R.string.this_package_exist, Toast.LENGTH_SHORT).show();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SCANNER
                && resultCode == RESULT_OK) {
            // Only the number field is filled from the scan. The courier still has to be chosen by
            // hand.
            String contents = data.getStringExtra("SCAN_RESULT");
            etExpNo.setText(contents);
        }
    }
}
