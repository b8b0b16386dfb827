/*
 * Shows a list of Double values as single-choice rows, each drawn as text in the custom_range
 * layout. The selected row is stored in selectedPos, and each bind marks the row equal to it. A
 * tap on a row's text calls the registered listener, then moves selectedPos to that row and
 * redraws the old and new rows, so at most one row is marked.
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

public class DoubleRangeAdapter extends RecyclerView.Adapter<DoubleRangeAdapter.MyViewHolder> {

    ArrayList<Double> sArrayList = new ArrayList<>();
    Context context;
    View view;
    /**
     * NO_POSITION is -1 and equals no row index, so every row starts unmarked.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    itemClickListener listener;

    public DoubleRangeAdapter(Context context, ArrayList<Double> sArrayList) {
        this.context = context;
        this.sArrayList = sArrayList;
    }


    /**
     * Stores the index without redrawing, so the caller has to notify the adapter for visible rows
     * to update.
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;

    }

    @Override
    public DoubleRangeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(context).inflate(R.layout.custom_range, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.itemView.setSelected(selectedPos == position);
        // String.valueOf keeps Java's double format: 2.5 shows as "2.5" and 3.0 as "3.0", not "3".
        holder.tvRange.setText(String.valueOf(sArrayList.get(position)));
        holder.tvRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the listener directly, so setClickOnInterface has to come before the first
                // tap.
                listener.setClickOnParticularItem(position, view);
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
