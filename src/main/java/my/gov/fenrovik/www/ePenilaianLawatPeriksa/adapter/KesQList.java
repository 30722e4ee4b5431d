/*
 * Binds a list of case rows to rows inflated from kesq_list, where each case row is a map of
 * string columns keyed by names such as VHID, New and VHStatus. getView recycles views through a
 * Holder kept in the view tag and fills the text fields. It sets a background in two steps: first
 * from the New flag and the pressed positions in mKesPressed, then again from the status letter.
 * addItems appends rows and swaps in a new pressed list. Drawing the final position also writes
 * that row's VHID into KesActivity.mnLastVHID.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;

public class KesQList extends BaseAdapter {
    private Context mContext;
    private DBHelper mDBHelper;
    private ArrayList<HashMap<String,String>> mData;
    /**
     * Static, so every instance shares one inflater, and each constructor replaces it with one
     * built from its own context.
     */
    private static LayoutInflater inflater=null;
    /**
     * Row positions, matched by parsing each element's text as an integer; new-case rows at these
     * positions get the plain selector instead of the new one.
     */
    private ArrayList mKesPressed = new ArrayList();

    public KesQList(Context context, ArrayList<HashMap<String,String>> aItems) {
        mContext    = context;

        // Initiate Database
        mDBHelper   = DBHelper.getInstance(mContext);

        // The caller's list reference is stored, so rows appended later through addItems land in
        // that same list object.
        mData = aItems;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the row map; getItemId below does the same.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Appends to the current rows, or adopts aItems when there are none yet, and in both cases
     * replaces the pressed positions with aKesPressed.
     */
    public void addItems(ArrayList aItems, ArrayList aKesPressed){
        if (mData != null) {
            mData.addAll(aItems);
        } else {
            mData = aItems;
        }

        mKesPressed = aKesPressed;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {

        HashMap<String, String> lDataSet = new HashMap<String, String>();
        Holder holder;

        // Missing VHID, New, VHNoDaftar, VHKesNilaiSemula, VHStatus or VHNoRumah keys throw, since
        // each value is dereferenced below.
        lDataSet = mData.get(i);

        if (view == null) {
            view = inflater.inflate(R.layout.kesq_list, parent, false);

            holder = new Holder();

            holder.ltxtVHID                 = (TextView) view.findViewById(R.id.txtID);
            holder.ltxtType                 = (TextView) view.findViewById(R.id.txtType);
            holder.ltxtNoDaftar             = (TextView) view.findViewById(R.id.txtNoDaftar);
            holder.ltxtKesNilaiSemula       = (TextView) view.findViewById(R.id.txtKesNilaiSemula);
            holder.ltxtStatus               = (TextView) view.findViewById(R.id.txtStatus);
            holder.ltxtNoRumah              = (TextView) view.findViewById(R.id.txtLot);
            holder.ltxtAlamat               = (TextView) view.findViewById(R.id.txtAlamat);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        holder.ltxtVHID.setText(lDataSet.get("VHID").toString());
        holder.ltxtType.setText(lDataSet.get("New").toString());

        //put background depending on new or old kes
        if(lDataSet.get("New").toString().equals("1")){
            //New
            view.setBackground(view.getResources().getDrawable(R.drawable.bg_list_selector_new));
            //find pressed kes from get selectedkes arraylist and put bg color
            if(!mKesPressed.isEmpty()){
                // Example: with mKesPressed holding "2" and "5", a new case at position 5 gets
                // bg_list_selector, while one at position 3 keeps the new selector.
                for (int x = 0; x < mKesPressed.size(); x++) {
                    if (Integer.valueOf(mKesPressed.get(x).toString()) == i) {
                        view.setBackground(view.getResources().getDrawable(R.drawable.bg_list_selector));
                        break;
                    }
                }
            }

        }else{
            //Old
            view.setBackground(view.getResources().getDrawable(R.drawable.bg_list_selector));
        }

        holder.ltxtNoDaftar.setText(lDataSet.get("VHNoDaftar").toString());
        //Nilaian Baru or Pindaan kepada Senarai Nilaian
        String lsTemp = "";
        // Only "N" reads as a new property valuation; any other value, empty included, is shown as
        // an amendment to the valuation list.
        if(lDataSet.get("VHKesNilaiSemula").equals("N")){
            lsTemp          = "Penilaian Harta Baru";
        }else{
            lsTemp          = "Pindaan Kepada Senarai Nilaian";
        }
        holder.ltxtKesNilaiSemula.setText(lsTemp);

        //Status Kes
        switch(lDataSet.get("VHStatus").toString()){
            // For these five status letters, the colour set here replaces the background chosen
            // from the New flag above; any other letter keeps that background and shows an empty
            // status.
            case "B":
                //Baru
                lsTemp      = "Kes Baru";
                view.setBackground(view.getResources().getDrawable(R.color.white));
                break;
            case "P":
                //Proses
                lsTemp      = "Kes Sedang Diproses";
                view.setBackground(view.getResources().getDrawable(R.color.aqua));
                break;
            case "L":
                //Lulus
                lsTemp          = "Kes Proses Kelulusan";
                view.setBackground(view.getResources().getDrawable(R.color.lightblue));
                break;
            case "R":
                //Kadaran
                lsTemp      = "Kes Kadaran";
                view.setBackground(view.getResources().getDrawable(R.color.lightgreen));
                break;
            case "S":
                //Siap
                lsTemp      = "Kes Siap";
                view.setBackground(view.getResources().getDrawable(R.color.lightgray));
                break;
            default:
                lsTemp      = "";
                break;
        }

        holder.ltxtStatus.setText(lsTemp);
        //No Rumah
        if(!lDataSet.get("VHNoRumah").equals("")) {
            holder.ltxtNoRumah.setVisibility(View.VISIBLE);
            holder.ltxtNoRumah.setText(lDataSet.get("VHNoRumah"));
        }else{
            holder.ltxtNoRumah.setVisibility(View.GONE);
        }

        //Alamat
        holder.ltxtAlamat.setText(lDataSet.get("VHAlamat"));

        // Example: with 20 rows, drawing position 19 parses that row's VHID and stores it; a VHID
        // that is not a whole number throws here.
        if (i == getCount() - 1)
        {
            KesActivity.mnLastVHID  = Integer.parseInt(lDataSet.get("VHID").toString());
        }

        return view;
    }

    /**
     * Caches the row's views in the view tag so a recycled row skips the findViewById lookups.
     */
    public class Holder
    {
        TextView ltxtVHID;
        TextView ltxtType;
        TextView ltxtNoDaftar;
        TextView ltxtKesNilaiSemula;
        TextView ltxtStatus;
        TextView ltxtNoRumah;
        TextView ltxtAlamat;
    }

}
