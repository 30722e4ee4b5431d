/*
 * Binds rows waiting for upload to rows inflated from uploaddataq_list, each with its own
 * checkbox. Each row is a map of columns such as VHID, VHNoDaftar and the visit's officers. The
 * checked rows are kept in kesList as VHIDs rather than in the views, and getView reads that list
 * back on every draw, so a recycled view does not carry a tick over to another row. setChecked
 * rebuilds the list to tick all rows or none. The session's auto-upload flag decides whether the
 * checkboxes show at all.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;

public class UploadDataQList extends BaseAdapter {
    private Context mContext;
    private DBHelper mDBHelper;
    private SessionManager mSession;
    private ArrayList<HashMap<String,String>> mData;
    /**
     * Static, so all instances share one inflater, and each constructor replaces it with one from
     * its own context.
     */
    private static LayoutInflater inflater=null;
    /**
     * The VHIDs of the checked rows; the upload screen adds and removes tapped rows here.
     */
    private ArrayList<String> kesList = new ArrayList<>();

    public UploadDataQList(Context context, ArrayList<HashMap<String,String>> aItems) {
        mContext    = context;

        // Initiate Database
        mDBHelper   = DBHelper.getInstance(mContext);

        //Initiate Session
        mSession      = new SessionManager(mContext);

        // Stores the caller's list reference, so addItems appends into that same list object.
        mData = aItems;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Appends to the current rows or adopts aItems, leaving kesList unchanged, so rows added after
     * setChecked(true) start unchecked.
     */
    public void addItems(ArrayList aItems){
        if (mData != null) {
            mData.addAll(aItems);
        } else {
            mData = aItems;
        }
    }

    /**
     * Starts a fresh list, holding every row when checked, whether drawn yet or not.
     */
    public void setChecked(Boolean abChecked){
        // Creates a new list object, so a list fetched earlier from getKesList stops tracking the
        // checked rows after this call. Example: three rows with VHIDs 7, 8 and 9 and abChecked
        // true give [7, 8, 9], while false gives an empty list.
        kesList  = new ArrayList<>();
        if (abChecked) {
            for (HashMap<String, String> lRow : mData) kesList.add(lRow.get("VHID"));
        }
    }

    public ArrayList<String> getKesList(){
        // Returns the live list, not a copy, so adding or removing VHIDs through it changes which
        // boxes getView ticks on the next draw.
        return kesList;
    }
    @Override
    public View getView(final int i, View view, ViewGroup parent) {

        HashMap<String, String> lDataSet = new HashMap<String, String>();
        Holder holder;

        lDataSet = mData.get(i);

        if (view == null) {
            view = inflater.inflate(R.layout.uploaddataq_list, parent, false);

            holder = new Holder();

            holder.lchkKes                  = (CheckBox) view.findViewById(R.id.chkKes);
            holder.ltxtID                   = (TextView) view.findViewById(R.id.txtID);
            holder.ltxtNoDaftar             = (TextView) view.findViewById(R.id.txtNoDaftar);
            holder.ltxtAlamat               = (TextView) view.findViewById(R.id.txtAlamat);
            holder.ltxtLain1                = (TextView) view.findViewById(R.id.txtLain1);
            holder.ltxtLain2                = (TextView) view.findViewById(R.id.txtLain2);
            holder.ltxtPegawai              = (TextView) view.findViewById(R.id.txtPegawai);
            holder.ltxtCatitan              = (TextView) view.findViewById(R.id.txtCatitan);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        //If auto upload is not "1", then show checkbox
        if(mSession.getIsAutoUpLoad().equals("1")){
            holder.lchkKes.setVisibility(View.GONE);
        }else {
            holder.lchkKes.setVisibility(View.VISIBLE);
            // A row is checked while its VHID is in kesList.
            holder.lchkKes.setChecked(kesList.contains(lDataSet.get("VHID")));
        }

        // VHID, VHNoDaftar, VHAlamat, LPegawai, LCatitan and LLawatanBersama must be present,
        // since a missing one makes toString throw.
        holder.ltxtID.setText(lDataSet.get("VHID").toString());
        holder.ltxtNoDaftar.setText(lDataSet.get("VHNoDaftar").toString());
        holder.ltxtAlamat.setText(lDataSet.get("VHAlamat").toString());
        holder.ltxtPegawai.setText(lDataSet.get("LPegawai").toString());
        holder.ltxtCatitan.setText(lDataSet.get("LCatitan").toString());

        // Only "Y" marks a joint visit, with the second other officer shown only when
        // LPegawaiLain2 is non-empty. Any other value puts a dash in the first line and hides the
        // second.
        if(lDataSet.get("LLawatanBersama").toString().equals("Y")){
            holder.ltxtLain1.setText(lDataSet.get("LPegawaiLain1"));

            if(!lDataSet.get("LPegawaiLain2").equals("") ) {
                holder.ltxtLain2.setVisibility(View.VISIBLE);
                holder.ltxtLain2.setText(lDataSet.get("LPegawaiLain2"));
            }else{
                holder.ltxtLain2.setVisibility(View.GONE);
            }
        }else{
            holder.ltxtLain1.setText(" - ");
            holder.ltxtLain2.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Caches the row's views in the view tag so a recycled row skips the findViewById lookups.
     */
    public class Holder
    {
        CheckBox     lchkKes;
        TextView ltxtID;
        TextView ltxtNoDaftar;
        TextView ltxtAlamat;
        TextView ltxtLain1;
        TextView ltxtLain2;
        TextView ltxtPegawai;
        TextView ltxtCatitan;
    }

}
