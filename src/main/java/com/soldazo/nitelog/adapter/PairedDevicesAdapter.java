/*
 * Shows paired devices as plain text rows in the custom_paired_devices layout. Each row shows the
 * device name from its PairedDevicesModel. Rows have no click handling and no selection state.
 */
package com.soldazo.nitelog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.model.PairedDevicesModel;

import java.util.ArrayList;

public class PairedDevicesAdapter extends RecyclerView.Adapter<PairedDevicesAdapter.MyViewHolder> {

   /**
    * Holds the caller's list object, replaced by the constructor, so items the caller adds or
    * removes show once it notifies the adapter.
    */
   ArrayList<PairedDevicesModel> pairedDevicesArrayList = new ArrayList<>();
   Context context;
   View view;

    public PairedDevicesAdapter(Context context, ArrayList<PairedDevicesModel> pairedDevicesArrayList) {
        this.context = context;
        this.pairedDevicesArrayList = pairedDevicesArrayList;
    }

    @Override
    public PairedDevicesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        view = LayoutInflater.from(context).inflate(R.layout.custom_paired_devices, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * The R.string resources are looked up through the stored context on every bind.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Swaps every occurrence of the z1 string for the soldazo string in the shown text only. The
        // model's device name is left unchanged.
        holder.tvDeviceName.setText(pairedDevicesArrayList.get(position).getDeviceName().replace(context.getString(R.string.z1), context.getString(R.string.soldazo)));
    }

    @Override
    public int getItemCount() {
        // Follows the list size, so an empty list shows no rows.
        return pairedDevicesArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvDeviceName;


        public MyViewHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);

        }
    }

}
