/*
 * Shows a list of strings, one TextView row each, as plain text or, when chosen at construction,
 * as HTML with optionally clickable web links. Row taps report the layout position to the
 * listener, if one was given.
 */
package ru.galtebex.adapter;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.admin.testserviece2.R;

import java.util.ArrayList;
import java.util.List;

import ru.galtebex.Util;

public class StringArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null; holders then attach no click handler at all.
     */
    OnItemClickListener onItemClickListener;
    public interface OnItemClickListener{
        void onItemClick(View view, int pos);
    }
    /**
     * Set only by the four-argument constructor; both default to plain text, and isLink has effect
     * only together with isHtml.
     */
    boolean isHtml = false;
    boolean isLink = false;

    /**
     * Held by reference; changes made by the caller need a matching notify call.
     */
    public ArrayList<String> items;

    public StringArrayAdapter(ArrayList<String> items, OnItemClickListener onItemClickListener) {
        this.items = items;
        this.onItemClickListener = onItemClickListener;
    }

    public StringArrayAdapter(ArrayList<String> items, OnItemClickListener onItemClickListener, boolean isHtml, boolean isLink) {
        this.items = items;
        this.onItemClickListener = onItemClickListener;
        this.isHtml = isHtml;
        this.isLink = isLink;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvi_string_array_item, parent, false);
        return new StringHolder(v, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, pos, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        if (pos<0 || pos>=items.size()) return;
        if(isHtml){
            if(isLink){
                StringHolder stringHolder = (StringHolder) holder;
                // The mask takes effect on the next setText, so it is set first.
                stringHolder.tv.setAutoLinkMask(Linkify.WEB_URLS);
                stringHolder.tv.setText(Util.fromHtml(items.get(pos)));
                stringHolder.tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                ((StringHolder) holder).tv.setText(Util.fromHtml(items.get(pos)));
            }
        }
        else {
            ((StringHolder) holder).tv.setText(items.get(pos));
        }
    }

    public static class StringHolder extends RecyclerView.ViewHolder{
        TextView tv;
        StringHolder(View v, OnItemClickListener onItemClickListener){
            super(v);
            // The row layout's root must itself be a TextView, or this cast throws
            // ClassCastException.
            tv = (TextView) v;
            if(onItemClickListener != null) {
                // Because the null check happens here, the lambda can call the listener directly.
                v.setOnClickListener(view -> onItemClickListener.onItemClick(view, getLayoutPosition()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
