/*
 * Shows one row per account of the selected customer and binds the name, type, file number and
 * balance from four parallel lists that the fragment owns and refills. Each row gets its own view
 * type, equal to its position. Its holder is stored in the public views array, so the fragment can
 * later read each typed amount by index. A watcher on every row's amount field adds up the amounts
 * of all stored holders and writes the sum into the fragment's total view.
 */
package com.cyronor.rbsss.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyronor.rbsss.R;
import com.cyronor.rbsss.fragment.CollectionFragment;

import java.util.ArrayList;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.MyViewHolder> {

    /**
     * Holders indexed by row position. The fragment replaces this array with one of the new list
     * size whenever it reloads the lists. A slot stays null until its row has been created.
     */
    public MyViewHolder[] views;
    private CollectionFragment fragment;
    private ArrayList<String> accName, accType, fileNo, balance;

    public CollectionAdapter(CollectionFragment fragment, ArrayList<String> accName, ArrayList<String> accType, ArrayList<String> fileNo, ArrayList<String> balance) {
        this.fragment = fragment;
        this.accName = accName;
        this.accType = accType;
        this.fileNo = fileNo;
        this.balance = balance;
        views = new MyViewHolder[accName.size()];
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_row, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MyViewHolder holder = new MyViewHolder(view);
        // Keeps the holder out of the recycle pool, so a holder and its typed amount stay tied to
        // one position in views.
        holder.setIsRecyclable(false);

        // view type equals position, so each row keeps its own holder
        if(views[viewType] == null)
            views[viewType] = holder;

        // Hands back the first holder stored for this position, so a later call with the same type
        // returns that holder and the new one is dropped.
        return views[viewType];
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // All four lists are read at the same index, so each needs at least position + 1 entries.
        // The amount field is not touched here and keeps whatever was typed.
        holder.account.setText(accName.get(position));
        holder.accountType.setText(accType.get(position));
        holder.fileNo.setText(fileNo.get(position));
        holder.balance.setText(balance.get(position));
    }

    @Override
    public int getItemCount() {
        return accName.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Making every position its own view type is what lets onCreateViewHolder use viewType as
        // the index into views.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView account, accountType, fileNo, balance;
        public EditText amount;

        public MyViewHolder(View view) {
            super(view);

            account = view.findViewById(R.id.account);
            accountType = view.findViewById(R.id.account_type);
            fileNo = view.findViewById(R.id.file_no);
            balance = view.findViewById(R.id.balance);
            amount = view.findViewById(R.id.amount);
            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The sum is rebuilt from scratch on every keystroke. For example, fields
                    // "150", "" and "40" give 190. Empty fields are skipped, and any other text
                    // must parse as an int or parseInt throws.
                    int total = 0;

                    for(CollectionAdapter.MyViewHolder holder : views) {
                        if (holder != null && holder.amount.getText().length() > 0)
                            total += Integer.parseInt(holder.amount.getText().toString());
                    }

                    // The total view is the one validate and saveReceipt later parse.
                    fragment.total.setText(String.valueOf(total));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
}
