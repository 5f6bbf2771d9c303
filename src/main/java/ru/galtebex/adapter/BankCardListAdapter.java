/*
 * Binds bank cards to rows of a RecyclerView, showing each card's masked code and expiry date from
 * a list the caller owns. Each row holder reports taps to the shared listener with the row's
 * layout position. A tap on the row goes to onItemClick, and a tap on the delete icon or the
 * right-hand block goes to onDelClick.
 */
package ru.galtebex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.admin.testserviece2.R;

import java.util.ArrayList;
import java.util.List;

import ru.galtebex.model.BankCard;

public class BankCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    OnItemClickListener onItemClickListener;
    public interface OnItemClickListener{
        void onItemClick(View view, int pos);
        void onDelClick(View view, int pos);
    }

    /**
     * Held by reference, so the caller changes it in place and must notify the adapter itself.
     */
    public ArrayList<BankCard> items;

    public BankCardListAdapter(ArrayList<BankCard> items, OnItemClickListener onItemClickListener) {
        this.items = items;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvi_bank_card, parent, false);
        return new BankCardHolder(v, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, pos, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        if (pos<0 || pos>=items.size()) return;
        // The cast holds because onCreateViewHolder creates only BankCardHolder.
        BankCardHolder cardHolder = (BankCardHolder) holder;
        BankCard item = items.get(pos);
        cardHolder.tvCardCode.setText(item.maskedCode);
        cardHolder.tvExpiryDate.setText(item.expiryDate);
    }

    public static class BankCardHolder extends RecyclerView.ViewHolder{
        TextView tvCardCode;
        TextView tvExpiryDate;
        ImageView imgDelete;
        LinearLayout linRight;

        BankCardHolder(View v, OnItemClickListener onItemClickListener){
            super(v);
            tvCardCode = v.findViewById(R.id.tvCardCode);
            tvExpiryDate = v.findViewById(R.id.tvExpiryDate);
            v.setOnClickListener(view -> {
                if(onItemClickListener != null) {
                    // Layout position reflects the last layout pass and can lag the list after a
                    // change that is pending or was never notified.
                    onItemClickListener.onItemClick(view, getLayoutPosition());
                }
            });
            // One listener serves both the icon and the right-hand block, so they behave
            // identically.
            View.OnClickListener delListener = view -> {
                if(onItemClickListener != null) {
                    onItemClickListener.onDelClick(view, getLayoutPosition());
                }
            };

            imgDelete = v.findViewById(R.id.imgDelete);
            imgDelete.setOnClickListener(delListener);
            linRight = v.findViewById(R.id.linRight);
            linRight.setOnClickListener(delListener);

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
