/*
 * Binds visit rows to rows inflated from lawatanq_list, where each visit row is a map of string
 * columns such as Sync, LTLawatan and LLawatanBersama. getView reuses views through a Holder kept
 * in the view tag and sets the fields it uses on every call, so a recycled row does not keep text
 * or visibility from the row it showed before. Unsynced rows get their own background and ID text.
 * The visit text falls back to a not-yet-sent note, and the extra officer lines appear only for
 * joint visits. addItems appends rows and swaps in a new pressed list.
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
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;

public class LawatanQList extends BaseAdapter {
    private Context mContext;
    private DBHelper mDBHelper;
    private ArrayList<HashMap<String,String>> mData;
    /**
     * Static, so all instances share one inflater, and each constructor replaces it with one from
     * its own context.
     */
    private static LayoutInflater inflater=null;
    //selected Kes
    private ArrayList mKesPressed = new ArrayList();

    public LawatanQList(Context context, ArrayList<HashMap<String,String>> aItems) {
        mContext    = context;

        // Initiate Database
        mDBHelper   = DBHelper.getInstance(mContext);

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
        // Returns the position itself, not the row map; getItemId does likewise.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Appends to the current rows, or adopts aItems when there are none yet, and always replaces
     * mKesPressed with aKesPressed.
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

        // Sync, LTLawatan, LPegawai, LCatitan and LLawatanBersama must be present, plus LLocalID
        // when Sync is "0", LLawatanMasa when LTLawatan is non-empty, and LPegawaiLain2 on joint
        // visits; a missing one throws below.
        lDataSet = mData.get(i);

        if (view == null) {
            view = inflater.inflate(R.layout.lawatanq_list, parent, false);

            holder = new Holder();

            holder.ltxtID                   = (TextView) view.findViewById(R.id.txtID);
            holder.ltxtType                 = (TextView) view.findViewById(R.id.txtType);
            holder.ltxtLawatan              = (TextView) view.findViewById(R.id.txtLawatan);
            holder.ltxtLawatanMasa          = (TextView) view.findViewById(R.id.txtLawatanMasa);
            holder.ltxtPegawai              = (TextView) view.findViewById(R.id.txtPegawai);
            holder.ltxtCatitan              = (TextView) view.findViewById(R.id.txtCatitan);
            holder.ltxtLain1                = (TextView) view.findViewById(R.id.txtLain1);
            holder.ltxtLain2                = (TextView) view.findViewById(R.id.txtLain2);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Only unsynced rows ("0") carry the ID text, which opens them for editing, and the new
        // background. Other rows clear both, as a recycled view may hold an unsynced row's.
        if(lDataSet.get("Sync").equals("0")){
            holder.ltxtID.setText(lDataSet.get("LLocalID").toString());
            //put background depending on uploaded or not.
            view.setBackground(view.getResources().getDrawable(R.drawable.bg_list_selector_new));
        }else{
            holder.ltxtID.setText("");
            view.setBackground(view.getResources().getDrawable(R.drawable.bg_list_selector));
        }

        // A non-empty LTLawatan shows that text together with LLawatanMasa; an empty one shows the
        // not-sent note instead and hides the time line.
        if(!lDataSet.get("LTLawatan").equals("")) {
            holder.ltxtLawatan.setText(lDataSet.get("LTLawatan").toString());
            holder.ltxtLawatanMasa.setVisibility(View.VISIBLE);
            holder.ltxtLawatanMasa.setText(lDataSet.get("LLawatanMasa").toString());
        }else{
            holder.ltxtLawatan.setText("Belum hantar ke server.");
            holder.ltxtLawatanMasa.setVisibility(View.GONE);
        }
        holder.ltxtPegawai.setText(lDataSet.get("LPegawai").toString());
        holder.ltxtCatitan.setText(lDataSet.get("LCatitan").toString());
        // Only "Y" marks a joint visit. In that case the first other officer always shows, and the
        // second shows only when LPegawaiLain2 is non-empty. Otherwise a dash fills the first line
        // and the second line is hidden.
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

    public class Holder
    {
        TextView ltxtID;
        TextView ltxtType;
        TextView ltxtLawatan;
        TextView ltxtLawatanMasa;
        TextView ltxtPegawai;
        TextView ltxtCatitan;
        TextView ltxtLain1;
        TextView ltxtLain2;
    }

}
