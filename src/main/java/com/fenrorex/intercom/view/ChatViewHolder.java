/*
 * Holds the views of one chat row. The type passed to the constructor picks which fields are
 * looked up: 2 is a time label, 0 is a right-side message, and 1 is a left-side message with an
 * extra translation area. A field that the type does not use stays null, so callers must pick
 * setters that match the row type. The click listeners read mMessage and mCallback at click time,
 * so the values that setCallback stores while binding decide what a tap reports.
 */
package com.fenrorex.intercom.view;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorex.intercom.R;
import com.fenrorex.intercom.entity.TeamICMMessage;

public class ChatViewHolder extends RecyclerView.ViewHolder {

    /*all*/
    private int minWidth, maxWidth, maxTextWidth;
    /**
     * A duration of 20 seconds or more gives the bubble its full width.
     */
    private static final int MAX_SHOW_DURATION = 20;
    private TeamICMMessage mMessage;
    private Callback mCallback;
    /**
     * Stores the row's message and listener for the click handlers. A null callback makes taps do
     * nothing.
     */
    public void setCallback(TeamICMMessage message,Callback callback){
        mMessage = message;
        mCallback = callback;
    }
    public ChatViewHolder(View itemView, int type) {
        super(itemView);
        minWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.icm_chat_msg_min_width);
        maxWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.icm_chat_layout_max_width);
        maxTextWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.icm_chat_msg_max_width);
        // A time row looks up only msgTime. Every other field of this holder stays null.
        if(type == 2) { // time item
            msgTime = itemView.findViewById(R.id.msg_time);
        } else if(type == 0){ // right item
            userId = itemView.findViewById(R.id.msg_user_id);
            msgText = itemView.findViewById(R.id.msg_text);
            duration = itemView.findViewById(R.id.msg_duration);
            playAnim = itemView.findViewById(R.id.msg_play_icon);
            msgLayout = itemView.findViewById(R.id.msg_layout);
            msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCallback != null){
                        mCallback.onMessageClick(mMessage);
                    }
                }
            });
        } else if(type == 1){ // left item
            userId = itemView.findViewById(R.id.msg_user_id);
            msgText = itemView.findViewById(R.id.msg_text);
            duration = itemView.findViewById(R.id.msg_duration);
            playAnim = itemView.findViewById(R.id.msg_play_icon);

            // Only left rows look up the translation views and the translate button, so the
            // translation setters apply to type 1 only.
            divide = itemView.findViewById(R.id.msg_divide);
            translateLayout = itemView.findViewById(R.id.msg_translate_layout);
            loadding = itemView.findViewById(R.id.msg_logding);
            translate = itemView.findViewById(R.id.msg_translate);
            msgLayout = itemView.findViewById(R.id.msg_layout);
            msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCallback != null){
                        mCallback.onMessageClick(mMessage);
                    }
                }
            });
            translate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mCallback != null){
                        mCallback.onTranslateClick(mMessage);
                    }
                }
            });
        }
    }

    /*right*/
    private TextView userId;
    private TextView msgText;
    private TextView duration;
    private ImageView playAnim;

    /**
     * The text goes into the duration view, not msgText. A text-only message reuses the same label
     * that audio rows use for their length.
     */
    public void setOneselfText(String text) {
        duration.setText(text);
    }

    public void setPlayImageVisible(boolean isShow) {
        if(isShow) {
            playAnim.setVisibility(View.VISIBLE);
        } else {
            playAnim.setVisibility(View.GONE);
        }
    }

    interface Callback{
        void onMessageClick(TeamICMMessage message);
        void onTranslateClick(TeamICMMessage message);
    }

    public void setUserId(String strId) {
        userId.setText(strId);
    }

    /*base */
    private TextView msgTime;
    public void setMsgTime(String time){
        msgTime.setText(time);
    }

    /*left*/
    private ImageView loadding, translate;
    private View msgLayout, divide, translateLayout;
    /**
     * Both branches leave the loading icon visible and hide msgText. true also shows the divider
     * and translation layout, and false hides them, which keeps the whole translation area out of
     * sight.
     */
    public void showTranslate(boolean isShow){
        if(isShow) {
            divide.setVisibility(View.VISIBLE);
            translateLayout.setVisibility(View.VISIBLE);
            loadding.setVisibility(View.VISIBLE);
            msgText.setVisibility(View.GONE);
        } else {
            divide.setVisibility(View.GONE);
            translateLayout.setVisibility(View.GONE);
            loadding.setVisibility(View.VISIBLE);
            msgText.setVisibility(View.GONE);
        }
    }
    /**
     * showTranslate(true) first reveals the divider and layout. The next steps then swap the
     * loading icon for the text, capped at maxTextWidth.
     */
    public void setMsgText(String text) {
        showTranslate(true);
        loadding.setVisibility(View.GONE);
        msgText.setVisibility(View.VISIBLE);
        msgText.setMaxWidth(maxTextWidth);
        msgText.setText(text);
    }

    public void showLoadding(boolean isShow) {
        showTranslate(isShow);
    }

    /**
     * Scales the bubble linearly with the seconds. With maxWidth 400 and seconds 5, the width is
     * 5*400/20 = 100. Multiplying before dividing matters, because 5/20 in int math is 0. Results
     * below minWidth, including zero or negative seconds, are raised to minWidth, and 25 seconds
     * gives 400. The label shows the seconds followed by an apostrophe.
     */
    public void setDuration(int seconds) {
        int width;
        if (seconds  >= MAX_SHOW_DURATION) {
            width = maxWidth;
        } else {
            width = seconds * maxWidth/MAX_SHOW_DURATION;
            if (width < minWidth) {
                width = minWidth;
            }
        }
        msgLayout.setMinimumWidth(width);
        duration.setText(seconds +"\'");
    }

    /**
     * play audio msg animation
     * @param isAnim whether the animation should run
     * @param res drawable resource to show
     */
    public void setPlayAnim(boolean isAnim, int res) {
        // Stops a running animation on the current drawable before setImageResource replaces it.
        if(!isAnim) {
            Drawable drawable = playAnim.getDrawable();
            if(drawable instanceof AnimationDrawable && ((AnimationDrawable) drawable).isRunning()) {
                ((AnimationDrawable) drawable).stop();
            }
        }

        playAnim.setImageResource(res);

        // The animation starts only if the new resource is an AnimationDrawable that is not yet
        // running. A plain image is simply shown.
        if(isAnim) {
            Drawable drawable = playAnim.getDrawable();
            if(drawable instanceof AnimationDrawable && !((AnimationDrawable) drawable).isRunning()) {
                ((AnimationDrawable) drawable).start();
            }
        }
    }
}
