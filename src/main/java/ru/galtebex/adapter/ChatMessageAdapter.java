/*
 * Lists chat messages, choosing an incoming or outgoing row layout per message from its isIncome
 * flag. Each body is rendered from HTML with web addresses made clickable, and the date string is
 * shown as given.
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

import ru.galtebex.Util;
import ru.galtebex.model.ChatMessage;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<ChatMessage> items;
    /**
     * getItemViewType returns these values and onCreateViewHolder reads them back to pick the
     * layout.
     */
    public final int MSG_OUTCOME = 0;
    public final int MSG_INCOME = 1;

    public ChatMessageAdapter(ArrayList<ChatMessage> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any type other than MSG_OUTCOME gets the incoming layout.
        if (viewType==MSG_OUTCOME) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvi_chat_outcome, parent, false);
        }
        else{
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvi_chat_income, parent, false);
        }
        return new ChatMessageHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        if (pos<0 || pos>=items.size()) return;
        ChatMessageHolder chatMessageHolder = (ChatMessageHolder) holder;
        ChatMessage item = items.get(pos);

        // The link mask is applied when text is set, so it must precede setText.
        chatMessageHolder.tvBody.setAutoLinkMask(Linkify.WEB_URLS);
        chatMessageHolder.tvBody.setText(Util.fromHtml(item.body));
        // Without a movement method the link spans render but do not react to taps.
        chatMessageHolder.tvBody.setMovementMethod(LinkMovementMethod.getInstance());
        chatMessageHolder.tvDate.setText(item.msgDate);
    }

    @Override
    public int getItemViewType(int pos) {
        // An out-of-range position falls back to the incoming type rather than throwing.
        if (pos<0 || pos>=items.size()) return MSG_INCOME;
        ChatMessage item = items.get(pos);
        if (item.isIncome){
            return MSG_INCOME;
        }
        else{
            return MSG_OUTCOME;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ChatMessageHolder extends RecyclerView.ViewHolder{

        TextView tvBody, tvDate;

        public ChatMessageHolder(@NonNull View itemView) {
            super(itemView);

            tvBody = itemView.findViewById(R.id.tvBody);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
