/*
 * Lets the user pick one of two report kinds, enter the period, and then opens ReportDActivity
 * with that choice. Report 1 hides the other button and shows both month and year inputs, while
 * report 2 shows only the year. The choice is kept in mnType: 0 means none, otherwise 1 or 2. Back
 * resets mnType and clears the inputs. Cari validates the choice and starts the activity with
 * Type, Month and Year passed as string extras.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.ClearableEditText;

public class ReportFragment extends Fragment {
    private static final String TAG = "ReportFragment";

    private LinearLayout mllReportInfo;
    private Button mbtnReport1;
    private Button mbtnReport2;
    private Spinner mspMonth;
    private ClearableEditText metYear;
    private Button mbtnBack;
    private Button mbtnCari;

    /**
     * Stays 0 until a report button is pressed; showReport forwards whatever value is here as the
     * Type extra.
     */
    private Integer mnType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report, container, false);

        mllReportInfo = (LinearLayout)v.findViewById(R.id.llReportInfo);
        mbtnReport1 = (Button)v.findViewById(R.id.btnReport1);
        mbtnReport2 = (Button)v.findViewById(R.id.btnReport2);
        mspMonth = (Spinner)v.findViewById(R.id.spMonth);
        metYear = (ClearableEditText)v.findViewById(R.id.etYear);
        mbtnBack = (Button)v.findViewById(R.id.btnBack);
        mbtnCari = (Button)v.findViewById(R.id.btnCari);

        mbtnReport1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mbtnReport2.setVisibility(View.GONE);
                mllReportInfo.setVisibility(View.VISIBLE);
                mspMonth.setVisibility(View.VISIBLE);
                metYear.setVisibility(View.VISIBLE);
                mnType = 1;
            }
        });

        mbtnReport2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mbtnReport1.setVisibility(View.GONE);
                mllReportInfo.setVisibility(View.VISIBLE);
                mspMonth.setVisibility(View.GONE);
                metYear.setVisibility(View.VISIBLE);
                mnType = 2;
            }
        });

        metYear.setHint("Tahun");

        mbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mbtnReport1.setVisibility(View.VISIBLE);
                mbtnReport2.setVisibility(View.VISIBLE);
                mllReportInfo.setVisibility(View.GONE);
                // Position 0 is the entry that showReport refuses as a month for type 1.
                mspMonth.setSelection(0);
                metYear.setText("");
                mnType = 0;
            }
        });

        mbtnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReport();
            }
        });
        
        return v;
    }

    private void showReport() {
        // Month position 0 counts as no month chosen, but only for type 1; type 2 skips this check
        // because its spinner is hidden.
        if (mnType == 1 && mspMonth.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), "Sila pilih bulan.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The year must be non-empty and all digits, with no length or range check, so "0" or
        // "20245" both pass.
        if (TextUtils.isEmpty(metYear.getText().toString()) || (!TextUtils.isDigitsOnly(metYear.getText().toString()))) {
            Toast.makeText(getActivity().getApplicationContext(), "Kesalahan tahun.", Toast.LENGTH_SHORT).show();
        } else {
            Intent in = new Intent(getActivity().getBaseContext(), ReportDActivity.class);
            // Sent as a string, for example "1" or "2".
            in.putExtra("Type", mnType.toString());
            // Month is sent for type 2 as well, taken from whatever the hidden spinner currently
            // holds.
            in.putExtra("Month", mspMonth.getSelectedItem().toString());
            in.putExtra("Year", metYear.getText().toString());
            startActivity(in);
        }
    }
}
