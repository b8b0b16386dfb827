/*
 * Shows a list of integers as single-choice rows in a RecyclerView, each value drawn as text in
 * the custom_range layout. The selected row is tracked in selectedPos. Binding marks the row whose
 * position equals it. A tap on a row's text first tells the registered listener, then moves
 * selectedPos and redraws the old and new rows so only one stays marked.
 */
package com.soldazo.nitelog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldazo.nitelog.R;

import java.util.ArrayList;

public class ComplianceRangeAdapter extends RecyclerView.Adapter<ComplianceRangeAdapter.MyViewHolder> {

    ArrayList<Integer> sArrayList = new ArrayList<>();
    Context context;
    View view;
    /**
     * NO_POSITION (-1) matches no row index, so no row is marked until a tap or
     * setSelectedPosition changes it.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    itemClickListener listener;

    public ComplianceRangeAdapter(Context context, ArrayList<Integer> sArrayList) {
        this.context = context;
        this.sArrayList = sArrayList;
    }


    /**
     * Only stores the index and redraws nothing, so rows already on screen change only after the
     * caller notifies the adapter.
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;

    }

    @Override
    public ComplianceRangeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(context).inflate(R.layout.custom_range, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.itemView.setSelected(selectedPos == position);
        holder.tvRange.setText(String.valueOf(sArrayList.get(position)));
        // The click handler calls the listener directly, so setClickOnInterface has to be called
        // before the first tap.
        holder.tvRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.setClickOnParticularItem(position, view);
                // Example: with row 1 marked and row 3 tapped, row 1 is rebound unselected,
                // selectedPos becomes 3, and row 3 is rebound selected.
                notifyItemChanged(selectedPos);
                selectedPos = holder.getLayoutPosition();
                view.setSelected(true);
                notifyItemChanged(selectedPos);
            }
        });

    }

    @Override
    public int getItemCount() {

        return sArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvRange;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvRange = itemView.findViewById(R.id.tvRange);
        }
    }

    public interface itemClickListener {
        void setClickOnParticularItem(int pos, View view);
    }


    public void setClickOnInterface(itemClickListener listener) {
        this.listener = listener;
    }


}
