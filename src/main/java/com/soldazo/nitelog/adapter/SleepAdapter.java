/*
 * Lists sleep time options, each row showing a name and a check or uncheck icon taken from the
 * model's isEnabled flag. A tap anywhere on the row's llMain container passes the row position and
 * view to the itemClick listener. The adapter never changes isEnabled itself. The listener's owner
 * must update the model and notify the adapter for the icon to change.
 */
package com.soldazo.nitelog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.model.SleepModel;

import java.util.ArrayList;

public class SleepAdapter extends RecyclerView.Adapter<SleepAdapter.MyViewHolder> {
    itemClick listener;
    ArrayList<SleepModel> arrayList = new ArrayList<>();
    Context context;
    View view;

    public SleepAdapter(Context context, ArrayList<SleepModel> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(context).inflate(R.layout.custm_sleep_time, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The click listener is replaced on every bind, so a recycled row reports the position of
        // the item bound to it last.
        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Calls the listener directly, so setInterfaceClick must run before the first tap.
                listener.selectTime(position, view);

            }
        });


        // Both branches set an icon, so a recycled row never keeps the previous item's check
        // state. Context.getDrawable(int) needs API level 21 or later.
        if (arrayList.get(position).isEnabled()) {
            holder.ivCheck.setImageDrawable(context.getDrawable(R.drawable.check));
        } else {
            holder.ivCheck.setImageDrawable(context.getDrawable(R.drawable.uncheck));
        }

        // The text comes from getName, which holds the shown label for the time option.
        holder.tvTime.setText(arrayList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCheck;
        TextView tvTime;
        LinearLayout llMain;

        public MyViewHolder(View itemView) {
            super(itemView);
            ivCheck = (ImageView) itemView.findViewById(R.id.ivCheck);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            llMain = (LinearLayout) itemView.findViewById(R.id.llMain);


        }
    }

    /**
     * Stores the listener used by every row. A later call replaces it for all rows, bound or not.
     */
    public void setInterfaceClick(itemClick listener) {
        this.listener = listener;
    }

    public interface itemClick {
        void selectTime(int pos, View view);

    }
}
