/*
 * Hosts the intercom chat screen: it binds the list, title, hint banner and volume animation
 * views, then hands the launching intent to the presenter, which drives the screen back through
 * the view methods here. Pull-to-refresh is routed through a handler message that asks the
 * presenter for more messages and stops the spinner. Holding the intercom hardware key starts
 * speech recognition and shows the volume animation, and releasing it stops both. Scroll-state
 * changes record the last visible row, which the presenter reads through getBottomMsgPosition.
 */
package com.fenrorex.intercom.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorex.intercom.R;
import com.fenrorex.intercom.activity.IntercomTitleActivity;
import com.fenrorex.intercom.view.CatchLinearLayoutManager;
import com.fenrorex.langcommon.entity.Device;
import com.fenrorex.universal.dagger.component.AppComponent;

import java.lang.ref.WeakReference;

/**
 * description: 圈聊
 */
public class ICMChatActivity extends IntercomTitleActivity<ICMChatPresenter> implements ICMChatContract.IICMChatView, View.OnClickListener {

    private TextView msgHintView;
    private RecyclerView chatListView;
    private TextView titleView;
    private EditText editContent;
    private ImageView moreView, animView;
    private View volumeAnimLayout;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Key code read from Device in initData; -1 until then, which matches no key code, so
     * dispatchKeyEvent passes every key to the superclass.
     */
    private int intercomKey = -1;
    private MyHandler myHandler;
    private final static int MSG_REFRESH_VIEW = 0x18;

    /**
     * Static and holding only a weak reference, so a queued refresh message does not keep a
     * finished activity reachable; it is created in initData, so it uses the looper of the thread
     * that runs initData.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ICMChatActivity> mWeak;

        public MyHandler(ICMChatActivity activity) {
            mWeak = new WeakReference<ICMChatActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_VIEW:
                    ICMChatActivity activity = mWeak.get();
                    if (null != activity) {
                        // Skipped when the activity has already been collected, so a late message
                        // does nothing.
                        activity.showMoreMessage();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updated on every scroll-state change and returned by getBottomMsgPosition; stays 0 until the
     * user first scrolls.
     */
    private int lastShowPosition = 0;

    /**
     * Loads more history through the presenter, then clears the pull-to-refresh spinner that
     * onRefresh left running.
     */
    private void showMoreMessage(){
        mPresenter.showMoreMessage();
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void setupActivityComponent(AppComponent appComponent) {

    }

    @Override
    public int initContextView(Bundle savedInstanceState) {
        return R.layout.icm_chat_activity;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        intercomKey = Device.build().getKEY_INTERCOM();
        myHandler =new MyHandler(this);
        msgHintView = findViewById(R.id.intercom_msg_hint);
        volumeAnimLayout = findViewById(R.id.team_module_intercom_anim_layout);
        animView = findViewById(R.id.icm_anim_view);
        chatListView = findViewById(R.id.icm_chat_list);
        swipeLayout = findViewById(R.id.swipe_layout);
        titleView = findViewById(R.id.tv_title);
        moreView = findViewById(R.id.img_right);
        moreView.setOnClickListener(this);
        findViewById(R.id.linear_left).setOnClickListener(this);
        // Vertical layout, so findLastVisibleItemPosition below gives the lowest visible row.
        final LinearLayoutManager linearLayoutManager = new CatchLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatListView.setLayoutManager(linearLayoutManager);
        chatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                    // Returns RecyclerView.NO_POSITION (-1) when no row is visible, so
                    // getBottomMsgPosition can report -1.
                    lastShowPosition = linearManager.findLastVisibleItemPosition();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // A zero change duration makes item updates redraw in place without the default
        // cross-fade.
        chatListView.getItemAnimator().setChangeDuration(0);
        msgHintView.setOnClickListener(this);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh is posted to the handler rather than run inline; showMoreMessage
                // then runs from the handler's queue.
                myHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
            }
        });
        // The presenter is initialised from the launching intent only after the views and
        // listeners above are bound.
        mPresenter.initContextView(getIntent());
        setLeftIamgeBack();

        editContent = findViewById(R.id.edit_content);
        editContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves every editor action to the default handling.
                return false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null != mPresenter) {
            // A relaunch that reuses this activity reinitialises the presenter with the new
            // intent; the null check covers a call before a presenter exists.
            mPresenter.initContextView(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myHandler=null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.intercom_msg_hint) {
            mPresenter.showHintMessage();
        } else if (id == R.id.linear_left) {
            finish();
        } else if (id == R.id.img_right) {
            mPresenter.showMoreView();
        }
    }

    /**
     * Posts to the UI thread, so the presenter may call it from any thread; the banner stays
     * visible until hideHintView.
     */
    @Override
    public void setHintView(final int backResId, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgHintView.setVisibility(View.VISIBLE);
                msgHintView.setText(text);
                msgHintView.setBackgroundResource(backResId);
            }
        });
    }

    @Override
    public void hideHintView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgHintView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setMainTitleText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitleText(text);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike setMainTitleText, which posts this same call to the UI
     * thread.
     */
    @Override
    public void setTitleText(String text) {
        titleView.setText(text);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        chatListView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only the team room's result with RESULT_OK is forwarded; any other result is ignored.
            if (requestCode == ICMChatPresenter.REQUEST_MORE) {
                mPresenter.onActivityResult(data);
            }
        }
    }

    @Override
    public int getBottomMsgPosition() {
        return lastShowPosition;
    }

    @Override
    public void scrollToBottom() {
        try {
            if (null != chatListView) {
                // Index of the last row: with 5 items it scrolls to 4; with one item count is 0,
                // so no scroll happens.
                int count = chatListView.getAdapter().getItemCount() - 1;
                if (count > 0) {
                    chatListView.smoothScrollToPosition(count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scrollToPosition(final int position) {
        if (null != chatListView) {
            int count = chatListView.getAdapter().getItemCount();
            // Positions at or past the item count are ignored, e.g. position 5 with 5 items.
            if (position < count){
                chatListView.smoothScrollToPosition(position);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Push-to-talk: the intercom key is consumed here in every case and never reaches the
        // superclass.
        if (keyCode == intercomKey) {
            if (action == KeyEvent.ACTION_DOWN) {
                // Holding a key repeats ACTION_DOWN; comparing with the last action starts
                // recognition only on the first press of each hold.
                if (keyOkAction != action) {
                    showVolumeAnim();
                    mPresenter.startRecognizer();
                }
                keyOkAction = action;
            } else if (action == KeyEvent.ACTION_UP) {
                // Release always stops the animation and the recognizer, and resets keyOkAction so
                // the next press starts again.
                hideVolumeAnim();
                mPresenter.stopRecognizer();
                keyOkAction = action;
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Last intercom key action seen, -1 before any press; lets dispatchKeyEvent ignore repeated
     * down events.
     */
    private int keyOkAction = -1;

    private void showVolumeAnim() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                volumeAnimLayout.setVisibility(View.VISIBLE);
                // The cast requires the image's drawable to be an AnimationDrawable set in the
                // layout.
                AnimationDrawable frameAnim = (AnimationDrawable) animView.getDrawable();
                frameAnim.start();
            }
        });
    }

    private void hideVolumeAnim() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                volumeAnimLayout.setVisibility(View.GONE);
                AnimationDrawable frameAnim = (AnimationDrawable) animView.getDrawable();
                frameAnim.stop();
            }
        });
    }

}
