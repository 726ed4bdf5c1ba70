/*
 * Shows a list of chat messages. Each message's getMsgType value is used directly as its view
 * type: 0 is a right row, 1 a left row, and 2 a time row. Binding fills the ChatViewHolder and
 * gives it a per-row ChatViewHolder.Callback that forwards taps to the adapter's ICallback. When a
 * message changes, notifyItemChanged(TeamICMMessage) finds its position through ICMUtils.getItemAt
 * and redraws that row, or the whole list if the message is not found.
 */
package com.fenrorex.intercom.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrorex.intercom.R;
import com.fenrorex.intercom.common.ICMUtils;
import com.fenrorex.intercom.entity.TeamICMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ICMChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {

    /**
     * The caller's list, held by reference. The caller must follow any change it makes with a
     * notify call.
     */
    private List<TeamICMMessage> messages;
    /**
     * May be null. Every forward below checks it before calling.
     */
    private ICallback mCallback;

    public interface ICallback{
        void onTranslateClick(TeamICMMessage message);
        void onClick(TeamICMMessage message);
    }

    public ICMChatAdapter(Context context, List<TeamICMMessage> datas){
        messages = datas;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        ChatViewHolder holder = null;

        // viewType comes from getItemViewType, which is the message's msgType.
        switch (viewType) {
            case 0://right
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icm_msg_right_item,parent,false);
                break;
            case 1://left
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icm_msg_left_item,parent,false);
                break;
            case 2://time
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.icm_msg_time_item,parent,false);
                break;
            default:
                break;
        }

        if(itemView != null){
            holder = new ChatViewHolder(itemView,viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // When the list or the element is null, binding returns early and the holder keeps
        // whatever it showed before.
        TeamICMMessage message = messages !=null?messages.get(position):null;
        if(null == message){
            return;
        }
        switch (getItemViewType(position)){
            case 2://time
                holder.setMsgTime(getFormatClock(message.getSendTime()));
                break;
            case 0://right
                // A right row with no audio URL shows the source text in the duration label and
                // hides the play icon.
                holder.setUserId(message.getSerialNumber());

                if (TextUtils.isEmpty(message.getAudioUrl())) {
                    holder.setOneselfText(message.getSource());
                    holder.setPlayImageVisible(false);
                    holder.setCallback(message, null);
                }else{
                    holder.setPlayImageVisible(true);
                    // Only audioType 0 can animate, and only while isPlaying is true. Every other
                    // case shows the static frame.
                    if(message.getAudioType() == 0) {
                        if (message.isPlaying()) {
                            holder.setPlayAnim(true, R.drawable.icm_right_play_anim);
                        } else {
                            holder.setPlayAnim(false, R.mipmap.icm_right_playing_3);
                        }
                    } else {
                        holder.setPlayAnim(false, R.mipmap.icm_right_playing_3);
                    }
                    // Right items get a click callback only when they have audio; text-only rows
                    // clear it, so a reused holder sends no click.
                    holder.setCallback(message, new ChatViewHolder.Callback() {
                        @Override
                        public void onMessageClick(TeamICMMessage message) {
                            if(mCallback != null){
                                mCallback.onClick(message);
                            }
                        }

                        @Override
                        public void onTranslateClick(TeamICMMessage message) {

                        }
                    });
                    // Sizes the bubble from the message's seconds; see ChatViewHolder.setDuration.
                    holder.setDuration(message.getDuration());
                }
                break;
            case 1://left
                holder.setUserId(message.getSerialNumber());

                if (TextUtils.isEmpty(message.getAudioUrl())) {
                    holder.setOneselfText(message.getSource());
                    holder.setPlayImageVisible(false);
                }else{
                    holder.setPlayImageVisible(true);
                    if(message.getAudioType() == 0) {
                        if (message.isPlaying()) {
                            holder.setPlayAnim(true, R.drawable.icm_play_anim);
                        } else {
                            holder.setPlayAnim(false, R.mipmap.icm_playing_3);
                        }
                    } else {
                        holder.setPlayAnim(false, R.mipmap.icm_playing_3);
                    }
                    holder.setDuration(message.getDuration());
                }
                // The target text chooses one of three states. While translating, the translation
                // area shows the loading icon. An empty target hides the area. Otherwise the
                // target is shown as the message text.
                String text = message.getTarget();
                if (message.isTranslating()) {
                    holder.showTranslate(true);
                } else {
                    if(TextUtils.isEmpty(text)){
                        holder.showTranslate(false);
                    }else {
                        holder.setMsgText(text);
                    }
                }
                // Left rows always get a fresh callback, so a reused holder never keeps a previous
                // row's message or listener.
                holder.setCallback(message, new ChatViewHolder.Callback() {
                    @Override
                    public void onMessageClick(TeamICMMessage message) {
                        if(mCallback != null){
                            mCallback.onClick(message);
                        }
                    }

                    @Override
                    public void onTranslateClick(TeamICMMessage message) {
                        if(mCallback != null){
                            mCallback.onTranslateClick(message);
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // msgType is used unchanged, so it must be 0, 1 or 2 for onCreateViewHolder to inflate a
        // layout.
        return messages.get(position).getMsgType();
    }

    /**
     * When getItemAt returns a negative position, the whole list is redrawn and that negative
     * value is still returned. Callers can use the result to tell whether the message was found.
     */
    public int notifyItemChanged(TeamICMMessage message){
        int position = ICMUtils.getItemAt(messages,message);
        if (position >= 0){
            notifyItemChanged(position);
        }else{
            notifyDataSetChanged();
        }
        return position;
    }

    public void setCallback(ICallback callback){
        mCallback = callback;
    }

    /**
     * The position is not checked against the list size. A null list returns null.
     */
    public TeamICMMessage getItemAtPosition(int position){
        return messages !=null? messages.get(position):null;
    }

    private String getFormatClock(long time) {
        // Formats the time as a two-digit month and day, a non-breaking space that keeps the date
        // and time on one line, and then hours and minutes in 24-hour form, in the default locale
        // and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd\u00a0HH:mm" , Locale.getDefault());
        return format.format(new Date(time));
    }
}
