/*
 * Binds a list of RecyclerViewClass rows into cards showing a student name, badges for the total
 * and new video counts, and two buttons. Both buttons start VideoViewer with the row's date, class
 * id and student id, and a NEW extra of "0" for all videos or "1" for new ones. A card click goes
 * to the studentClick listener only for rows whose class id is 0. Changing the long-press flag
 * rebinds every row. When the Context implements UpdateMainClass, the constructor keeps it as a
 * callback.
 */
package com.lorletro.ovrhead.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletro.ovrhead.R;
import com.lorletro.ovrhead.Utils.RecyclerViewClass;
import com.lorletro.ovrhead.VideoViewer;
import com.lorletro.ovrhead.studentClick;

import java.util.List;

public class CustomAdaptor extends RecyclerView.Adapter<CustomAdaptor.CustomRecyclerViewHolder> {

    Context mContext;
    List<RecyclerViewClass> mItems;
    boolean onLongPressReceived = false;
    UpdateMainClass updateMainClass;
    studentClick studentClickListener;

    public interface UpdateMainClass {
        void updateItemList(int index);
        void updateListBackground(int index, boolean status);
    }

    /**
     * notifyDataSetChanged makes RecyclerView rebind all visible rows after the flag changes.
     */
    public void setOnLongPressStatus(boolean value){
        onLongPressReceived = value;
        notifyDataSetChanged();
    }

    public boolean getLongPressStatus(){
        return onLongPressReceived;
    }

    public CustomAdaptor(Context mContext, List<RecyclerViewClass> items, studentClick studentClick){

        this.mContext = mContext;
        // Keeps the caller's list reference. After changing that list, call a notify method so the
        // view matches it.
        mItems = items;
        this.studentClickListener = studentClick;
        // If the Context does not implement the interface, updateMainClass stays null.
        if (mContext instanceof UpdateMainClass) {
            this.updateMainClass = (UpdateMainClass) mContext;
        }
    }

    @Override
    public CustomRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.custom_recylerview_layout,parent,false);
        return new CustomRecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomRecyclerViewHolder holder, final int position) {

        holder.studentName.setText(mItems.get(position).getStudentName());

        //Badge Stuff
        if (mItems.get(position).getVideoCount() > 0) {
            holder.allBadge.setText(Integer.toString(mItems.get(position).getVideoCount()));
            // Holders are recycled, so restore the state a previous item may have changed
            holder.allBadge.setVisibility(View.VISIBLE);
            holder.buttonAll.setEnabled(true);
            holder.buttonAll.setAlpha(1f);
        } else {
            holder.allBadge.setVisibility(View.INVISIBLE);
            holder.buttonAll.setEnabled(false);
            holder.buttonAll.setAlpha(0.5f);
        }
        if (mItems.get(position).getVideoCountNew() > 0) {
            holder.newBadge.setText(Integer.toString(mItems.get(position).getVideoCountNew()));
            holder.newBadge.setVisibility(View.VISIBLE);
            holder.buttonNew.setEnabled(true);
            holder.buttonNew.setAlpha(1f);
        } else {
            holder.newBadge.setVisibility(View.INVISIBLE);
            holder.buttonNew.setEnabled(false);
            holder.buttonNew.setAlpha(0.5f);
        }

        //All Button
        holder.buttonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, VideoViewer.class);
                intent.putExtra("CURDATE", mItems.get(position).getCurrentDate());
                // The ids are sent as strings; Integer.toString unboxes them, so a null class id
                // or student id throws here.
                intent.putExtra("CLASSID", Integer.toString(mItems.get(position).getClassId()));
                intent.putExtra("STUDENTID",Integer.toString(mItems.get(position).getStudentId()));
                intent.putExtra("NEW","0");
                mContext.startActivity(intent);
            }
        });

        //New Button
        holder.buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newsDate = mItems.get(position).getCurrentDate();
                Log.d("NEW VIDS DATE",newsDate);
                Intent intent = new Intent(mContext, VideoViewer.class);
                intent.putExtra("CURDATE",newsDate);
                intent.putExtra("CLASSID", Integer.toString(mItems.get(position).getClassId()));
                intent.putExtra("STUDENTID",Integer.toString(mItems.get(position).getStudentId()));
                intent.putExtra("NEW","1");
                mContext.startActivity(intent);
            }
        });

        //Card View
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // equals(0) compares the boxed class id with an autoboxed 0, so a null class id
                // gives false and the click does nothing.
                if (mItems.get(position).getClassId().equals(0)){
                    studentClickListener.studentClicked(mItems.get(position).getStudentId(),mItems.get(position).getStudentName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so rebinding a recycled holder does not
     * repeat findViewById.
     */
    public class CustomRecyclerViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private TextView studentName;
        private Button buttonAll;
        private Button buttonNew;
        private TextView allBadge;
        private TextView newBadge;
        private CardView cardView;

        public CustomRecyclerViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.text_holder_layout);
            studentName = itemView.findViewById(R.id.kidsName);
            buttonAll = itemView.findViewById(R.id.allvids);
            buttonNew = itemView.findViewById(R.id.newvids);
            allBadge = itemView.findViewById(R.id.badge_all);
            newBadge = itemView.findViewById(R.id.badge_new);
            cardView = itemView.findViewById(R.id.card_holder);
        }
    }
}
