/*
 * Lists countries with name, code and flag, and narrows the list by a search text. The constructor
 * keeps the caller's list as countryList, which the rows are drawn from, and copies its items into
 * countryArrayList as the full set. filter empties countryList and refills it from that copy. A
 * row tap passes the tapped row's adapter position to the Click set through open.
 */
package com.soldazo.nitelog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.utils.NewCountry;

import java.util.ArrayList;

public class NewCountryAdapter extends RecyclerView.Adapter<NewCountryAdapter.ViewHolder> {
    /**
     * countryList is the caller's own list object, and filter clears and refills it in place, so
     * the caller's list changes as well. countryArrayList is a separate list holding every country
     * given at construction.
     */
    ArrayList<NewCountry> countryList, countryArrayList = new ArrayList<>();
    Context context;

    Click click;

    public NewCountryAdapter(Context context, ArrayList<NewCountry> countryList) {
        this.context = context;

        this.countryList = countryList;
        countryArrayList.clear();
        countryArrayList.addAll(countryList);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.countryadapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.countryNameText.setText(countryList.get(position).getName());
        holder.code.setText(countryList.get(position).getCode());

        // -1 marks a country without a flag resource; its row shows no image, not a recycled one.
        if (countryList.get(position).getFlag() != -1) {
            holder.countryFlagImageView.setImageResource(countryList.get(position).getFlag());
        } else {
            holder.countryFlagImageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return countryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView countryFlagImageView;
        private TextView countryNameText;
        private TextView code;

        public ViewHolder(View itemView) {
            super(itemView);
            countryFlagImageView = itemView.findViewById(R.id.country_flag);
            countryNameText = itemView.findViewById(R.id.country_title);
            code = itemView.findViewById(R.id.code);

            // The click listener is set once per holder, so after recycling it still reports
            // whichever item the row now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition indexes countryList as it is now. After filtering it
                    // points into the narrowed list, not the full one. For example, if two
                    // countries remain, a tap on the second passes 1.
                    click.fetchData(getAdapterPosition(),v);
                }
            });
        }

    }


    /**
     * Matches case-insensitively against the name only, never the code. For example, "ind" keeps
     * every country whose name contains "ind" in any case. An empty string restores all countries
     * in their original order. notifyDataSetChanged redraws every row because any positions may
     * have shifted.
     */
    public void filter(String s) {
        countryList.clear();
        if (s.isEmpty()) {
            countryList.addAll(countryArrayList);
        } else {
            s = s.toLowerCase();
            for (NewCountry country : countryArrayList) {
                if (country.getName().toLowerCase().contains(s)) {
                    countryList.add(country);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void open(Click click) {
        this.click = click;
    }

    public interface Click {
        void fetchData(int position, View view);


    }
}
