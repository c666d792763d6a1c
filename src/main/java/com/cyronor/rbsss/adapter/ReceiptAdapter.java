/*
 * Lists saved receipts, one row each with customer code, name and amount, taken from parallel
 * lists the fragment passes in; the receipt numbers are kept alongside in rvNumber. Each row's
 * delete control opens a confirmation dialog. On Yes, the receipt is deleted from the database by
 * its number and its entry is removed from all four lists. The total is then recomputed from the
 * remaining amounts, passed to the fragment, and the list is redrawn.
 */
package com.cyronor.rbsss.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronor.rbsss.R;
import com.cyronor.rbsss.fragment.ReceiptsFragment;
import com.cyronor.rbsss.utils.DatabaseHelper;

import java.util.ArrayList;

public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.MyViewHolder> {

    private ReceiptsFragment fragment;
    /**
     * Receipt numbers, parallel to the other three lists; this is the key passed to deleteReceipt.
     */
    private ArrayList<Integer> rvNumber;
    private ArrayList<String> custCode, custName, amtRec;

    /**
     * Controls whether each row shows its delete control. Rows already bound keep their visibility
     * until they are bound again.
     */
    private boolean isDelete = true;

    public ReceiptAdapter(ReceiptsFragment fragment, ArrayList<Integer> rvNumber, ArrayList<String> custCode, ArrayList<String> custName, ArrayList<String> amtRec) {
        this.fragment = fragment;
        this.rvNumber = rvNumber;
        this.custCode = custCode;
        this.custName = custName;
        this.amtRec = amtRec;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_row, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.customerCode.setText(custCode.get(position));
        holder.customerName.setText(custName.get(position));
        holder.amount.setText(amtRec.get(position));

        if(isDelete)
            holder.delete.setVisibility(View.VISIBLE);
        else
            holder.delete.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // The row count comes from custCode, so all four lists must stay the same length.
        return custCode.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView customerCode, customerName, amount;
        public View delete;

        public MyViewHolder(View view) {
            super(view);

            customerCode = view.findViewById(R.id.customer_id);
            customerName = view.findViewById(R.id.name);
            amount = view.findViewById(R.id.amount);
            delete = view.findViewById(R.id.delete);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
        }

        private void confirm() {
            // Uses the fragment's context. The dialog cannot be cancelled, so the user has to
            // answer Yes or No.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getContext());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle("Delete Receipt").setMessage("Sure to delete?");

            alertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            // The database row is deleted first, by the number at the current
                            // adapter position. The four removals that follow use that same
                            // position, which still holds because the adapter is only notified
                            // after them.
                            DatabaseHelper.getHelper(fragment.getContext()).deleteReceipt(rvNumber.get(getAdapterPosition()));

                            rvNumber.remove(getAdapterPosition());
                            custCode.remove(getAdapterPosition());
                            custName.remove(getAdapterPosition());
                            amtRec.remove(getAdapterPosition());
                            // Sums the amounts that remain. For example, "200" and "50" give 250.
                            // Each amount must parse as an int.
                            int total = 0;
                            for (String str: amtRec) {
                                total += Integer.parseInt(str);
                            }
                            fragment.setTotal(total);
                            // A full refresh is needed because every row after the removed one
                            // moves up by one position.
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });

            alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertd = alertDialogBuilder.create();
            alertd.show();
        }
    }

    /**
     * Only read during binding, so the caller must refresh the adapter for rows already on screen
     * to change.
     */
    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }
}
