/*
 * Lists CustomSpinnerModel items as single-choice text rows, showing each item's display value in
 * the custom_range layout. The selected row is held in selectedPos. Binding marks the row that
 * matches it. A tap on a row's text reports the position to the listener, then moves the mark to
 * that row by redrawing the previously marked row and the new one.
 */
package com.soldazo.nitelog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.model.CustomSpinnerModel;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends RecyclerView.Adapter<CustomSpinnerAdapter.MyViewHolder> {

   ArrayList<CustomSpinnerModel> sArrayList = new ArrayList<>();
   Context context;
   View view;
    /**
     * Starts at NO_POSITION (-1), which equals no row index, so no row is marked at first.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    itemClickListener listener;

    public CustomSpinnerAdapter(Context context, ArrayList<CustomSpinnerModel> sArrayList) {
        this.context = context;
        this.sArrayList = sArrayList;
    }


    /**
     * Only stores the index, so rows already shown keep their old look until the caller notifies
     * the adapter.
     */
    public void setSelectedPosition(int pos) {
        selectedPos = pos;

    }

    @Override
    public CustomSpinnerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(context).inflate(R.layout.custom_range, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.itemView.setSelected(selectedPos == position);
        holder.tvRange.setText(sArrayList.get(position).getDisplayValue());
        holder.tvRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before selectedPos moves, so it runs while the previous
                // choice is still stored. setClickOnInterface must have been called before this
                // runs.
                listener.setClickOnParticularItem(position, view);
                // Example: moving from row 0 to row 2 rebinds row 0 unmarked, sets selectedPos to
                // 2, then rebinds row 2 marked.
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
