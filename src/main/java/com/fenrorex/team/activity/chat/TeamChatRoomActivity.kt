/*
 * Acts as the screen side of a team chat room: setupActivityComponent creates a
 * TeamChatRoomPresenter, passes this activity to it and looks up the main views, and initData
 * wires listeners and starts loading data. Taps, IME send, drawer opening, pull-to-refresh,
 * load-more and the intercom key are all forwarded to the presenter. The presenter can update the
 * screen through overrides such as setTeamName, leader, refreshTeamList, setAdapter and
 * scrollToBottom. The ?. calls in initData do nothing unless setupActivityComponent has already
 * assigned mPresenter and mChatRecyclerView. Results from the language and name screens come back
 * through onActivityResult, keyed by 129 and REQUEST.
 */
package com.fenrorex.team.activity.chat

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.ArrayMap
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenrorex.intercom.R
import com.fenrorex.intercom.view.ICMChatAdapter
import com.fenrorex.langcommon.util.DialogHelper
import com.fenrorex.langcommon.view.CommonDialog
import com.fenrorex.mappen.activity.MainMapPenActivity
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.model.common.freshview.view.PullToRefreshRecyclerView
import com.fenrorex.moui.common.utils.Device

class TeamChatRoomActivity : ITeamChatRoomContract.ITeamChatRoomView(), View.OnClickListener, DrawerLayout.DrawerListener {
    /**
     * Returns the last visible item index recorded by the scroll listener; it stays 0 until the
     * first scroll state change.
     */
    override fun getBottomMsgPosition(): Int {
        return lastShowPosition
    }

    /**
     * indexCount is itemCount - 1, so with 5 items it scrolls to index 4; with 0 or 1 item it is
     * at most 0 and no scroll happens. A missing adapter makes the !! throw, and the catch only
     * prints the stack trace.
     */
    override fun scrollToBottom() {
        try {
            if (null != this.mChatRecyclerView) {
                var indexCount = mChatRecyclerView?.refreshableView?.adapter!!.itemCount - 1

                if (indexCount > 0) {
                    mChatRecyclerView?.let {
                        it.refreshableView?.smoothScrollToPosition(indexCount)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Always reports RESULT_OK with the given intent and finishes only when isFinish is true; a
     * null isFinish throws at the !!.
     */
    override fun setResult(intent: Intent?, isFinish: Boolean?) {
        setResult(Activity.RESULT_OK, intent)
        if (isFinish!!)
            finish()
    }

    /**
     * Confirming asks the presenter to backTeam and then dismisses; the cancel button only
     * dismisses.
     */
    private fun confirmBackDialog() {
        val dialog = DialogHelper.createExitDialog(this)
        dialog.setText(R.id.tv_content, getString(R.string.icm_set_exitchannel_content))
        dialog.setText(R.id.tv_sure, getString(R.string.common_sure))
        dialog.setText(R.id.tv_cancel, getString(R.string.common_cancel))

        dialog.setOnClickListener(R.id.tv_sure, object : CommonDialog.onCommonDialogClickListener{
            override fun onClick(dialog: CommonDialog, view: View) {
                mPresenter?.backTeam()
                dialog.dismiss()
            }
        })
        dialog.setOnClickListener(R.id.tv_cancel, ConfirmBackDialogCancelListener())
    }

    private var mMenuImageView: ImageView? = null

    private var mChatRecyclerView: PullToRefreshRecyclerView? = null

    /**
     * Does nothing if setupActivityComponent has not yet assigned the recycler view.
     */
    override fun setAdapter(adapter: ICMChatAdapter) {
        mChatRecyclerView?.setAdapter(adapter)
    }

    override fun onDrawerStateChanged(newState: Int) {

    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }

    override fun onDrawerClosed(drawerView: View) {
    }

    /**
     * The member list is queried again on every drawer opening, not only once.
     */
    override fun onDrawerOpened(drawerView: View) {
        mPresenter?.queryTeamList()
    }

    /**
     * Leaders get the disband label with the member divider and container shown, and everyone else
     * gets the leave label with both hidden. A null isLeader throws at the !!, and after that
     * check it can be used as a plain Boolean.
     */
    override fun leader(isLeader: Boolean?) {
        val leaveView = findViewById<TextView>(R.id.team_module_join_dissalve)
        leaveView.text = if(isLeader!!) getString(R.string.team_module_jiesan) else getString(R.string.team_module_back)
        if(isLeader){ 
            mDividerView?.let {
                it.visibility = View.VISIBLE
            }
            mMerbersContains?.let {
                it.visibility = View.VISIBLE
            }
        }else{
            mDividerView?.let {
                it.visibility = View.GONE
            }
            mMerbersContains?.let {
                it.visibility = View.GONE
            }
        }
    }

    private var volumeAnimLayout: View? = null

    private var animView: ImageView? = null

    /**
     * Nothing happens before initData creates teamAdapter; a null list throws at the !!, and
     * otherwise the list is copied into a mutable list for the adapter.
     */
    override fun refreshTeamList(data: List<MainPenModel.BodyBean.TeamElectricMemberBean>?) {
        teamAdapter?.let {
            it.refresh(data!!.toMutableList())
        }
    }
    /**
     * REQUEST (1001) routes the editor's result to the branch in onActivityResult that reads TYPE
     * and data.
     */
    override fun startSetNameIntent(intent: Intent?) {
        startActivityForResult(intent, REQUEST)
    }

    override fun setTeamName(name: String?) {
        val view = findViewById<TextView>(R.id.team_name_decription)
        view.text = name
    }

    override fun setMyName(name: String?) {
        val view = findViewById<TextView>(R.id.team_nicename_decription)
        view.text = name
    }

    override fun setVoice(voice: Boolean?) {
        val box = findViewById<CheckBox>(R.id.audio_set_toggle)
        box.isChecked = voice!!
    }

    override fun setLanguage(language: String?) {
        val view = findViewById<TextView>(R.id.tv_language)
        view.text = language
    }


    /**
     * 129 must match the request code checked in onActivityResult, where CheckedLangId is read.
     */
    override fun startLanguageIntent(intent: Intent?) {
        startActivityForResult(intent, 129)
    }

    private var mDrawerLayout: DrawerLayout? = null

    private var mMapPenImageView: ImageView? = null

    private var editContent: EditText? = null

    /**
     * Key code used for push-to-talk in dispatchKeyEvent. It is read once when the activity is
     * constructed, and the !! throws if Device.build() returns null.
     */
    private val intercomKey = Device.build()?.KEY_INTERCOM!!

    /**
     * Last intercom key action seen, with -1 meaning none yet; it lets a held key start the
     * recognizer only once.
     */
    private var keyOkAction: Int = -1

    /**
     * rl_team passes 1 and rl_nickname passes 2 to startSetName; onActivityResult likewise treats
     * TYPE 1 as the team name and any other value as the nickname.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.add -> mDrawerLayout?.openDrawer(Gravity.END)
            R.id.team_module_map_pen -> launchActivityWithParams(MainMapPenActivity::class.java, ArrayMap())
            R.id.rl_language -> mPresenter?.startLanguageIntent()
            R.id.audio_set_toggle ->mPresenter?.setVoice()
            R.id.rl_root->mPresenter?.startLanguageIntent()
            R.id.rl_team ->mPresenter?.startSetName(1)
            R.id.rl_nickname ->mPresenter?.startSetName(2)
            R.id.requst_teamer -> mPresenter?.startInvitation()
            R.id.team_module_join_dissalve -> confirmBackDialog()
            R.id.rl_language-> mPresenter?.startLanguageIntent()
            R.id.audio_set_toggle ->mPresenter?.setVoice()
        }
    }

    /**
     * The presenter is created and linked to this view before any view lookup, because initData
     * reaches the presenter only through mPresenter.
     */
    override fun setupActivityComponent() {
        this.mPresenter = TeamChatRoomPresenter()
        mPresenter?.settingView(this)
        mChatRecyclerView = findViewById<PullToRefreshRecyclerView>(R.id.chat_list_recyclerview)
        volumeAnimLayout = findViewById(R.id.team_module_intercom_anim_layout)
        animView = findViewById(R.id.team_module_anim_view)
        mDividerView = findViewById(R.id.merbers_list_divider)
        mMerbersContains = findViewById(R.id.merbers_list_contains)
    }

    /**
     * Written only in onScrollStateChanged and returned by getBottomMsgPosition.
     */
    private var lastShowPosition = 0

    private var teamList: ListView? = null

    private var teamAdapter: TeamMemberAdapter? = null

    private var mDividerView: View? = null

    private var mMerbersContains: RelativeLayout? = null

    override fun initData(savedInstanceState: Bundle?) {
        initHeader("")
        // Created before the drawer list is bound so that refreshTeamList has an adapter to fill.
        teamAdapter = TeamMemberAdapter(this)

        mMenuImageView = findViewById<ImageView>(R.id.add)
        mMenuImageView?.let {
            it.visibility = View.VISIBLE
        }
        mMenuImageView?.let {
            it.setImageResource(R.mipmap.team_module_nav_more)
        }
        mDrawerLayout = findViewById<DrawerLayout>(R.id.drawerlayout)
        mMapPenImageView = findViewById<ImageView>(R.id.team_module_map_pen)
        editContent = findViewById<EditText>(R.id.context_edittext)
        // A send action with empty text returns false, so the event is not consumed. Otherwise the
        // text goes to the presenter and the field is cleared. Any other action returns true
        // without sending.
        editContent!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (TextUtils.isEmpty(editContent?.text.toString())) return false
                    mPresenter?.sendTextMessage(editContent?.text.toString())
                    editContent?.setText(null)
                }
                return true
            }
        })


        mMenuImageView?.let {
            it.setOnClickListener(this)
        }
        mMapPenImageView?.let { it.setOnClickListener(this) }
        findViewById<RelativeLayout>(R.id.rl_language).setOnClickListener(this)
        findViewById<CheckBox>(R.id.audio_set_toggle).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_team).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_nickname).setOnClickListener(this)
        mChatRecyclerView?.let {
            it.refreshableView?.layoutManager = LinearLayoutManager(mContext)
        }
        mChatRecyclerView?.let {
            // The last visible position is recorded whenever the scroll state changes, so
            // getBottomMsgPosition reflects where the list last settled.
            it.refreshableView?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val manager = recyclerView.layoutManager
                    if(manager is LinearLayoutManager) {
                        lastShowPosition = manager.findLastVisibleItemPosition()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                }
            })
        }

        mChatRecyclerView?.let {
            // Pulling down requests history and load-more requests the first record data; each
            // chained setter is applied only if the previous one returned a non-null wrapper.
            it.setOnRefreshListener(PullToRefreshRecyclerView.OnRefreshListener {
                mPresenter?.getHistotyChatData()
            })?.setOnLoadMoreListener(PullToRefreshRecyclerView.OnLoadMoreListener{
                mPresenter?.getFirstRecordChatData()
            })
                    ?.setMode(4)
        }

        mDrawerLayout?.let {
            it.addDrawerListener(this)
        }

        // The presenter is first given the launching intent, and then the initial history load is
        // requested.
        mPresenter?.initData(intent)
        mPresenter?.getHistotyChatData()
        findViewById<TextView>(R.id.requst_teamer).setOnClickListener(this)
        findViewById<TextView>(R.id.team_module_join_dissalve).setOnClickListener(this)
        teamList = findViewById<ListView>(R.id.lv_team)
        teamList!!.adapter = teamAdapter
        mPresenter?.initData(intent)
    }

    /**
     * Listener for the dialog's cancel button; it closes the dialog and nothing else.
     */
    private inner class ConfirmBackDialogCancelListener : CommonDialog.onCommonDialogClickListener {
        override fun onClick(dialog: CommonDialog, view: View) {
            dialog.dismiss()
        }
    }

    override fun initContextView(savedInstanceState: Bundle?): Int = R.layout.team_module_team_chat_room_layout

    /**
     * For 129, langId is null when data is null and 0 when the extra is missing. For REQUEST, TYPE
     * defaults to 1, so a result without TYPE updates the team name. A null data falls to the else
     * branch, where isEmpty(null) is true, so nothing is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 129) {//语言设置
            val langId = data?.getIntExtra("CheckedLangId", 0)
            mPresenter?.setLanguage(langId)
        } else if (requestCode == REQUEST) {//团队名是1 成员名是2
            if (data != null && data.getIntExtra("TYPE", 1) == 1) {
                if (!TextUtils.isEmpty(data.getStringExtra("data"))) this.setTeamName(data.getStringExtra("data"))
            } else {
                if (!TextUtils.isEmpty(data?.getStringExtra("data"))) this.setMyName(data?.getStringExtra("data"))
            }
        }

    }

    /**
     * The intercom key is always consumed, and other keys go to super. Example: the first
     * ACTION_DOWN (0) sees keyOkAction -1 and starts the animation and recognizer; repeat downs
     * see 0 and are skipped; ACTION_UP (1) always stops both and stores 1, so the next press
     * starts again.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val action = event.action
        if (keyCode == intercomKey) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyOkAction != action) {
                    showVolumeAnim()
                    mPresenter?.startRecognizer()
                }
                keyOkAction = action
            } else if (action == KeyEvent.ACTION_UP) {
                hideVolumeAnim()
                mPresenter?.stopRecognizer()
                keyOkAction = action
            }
            return true;
        }
        return super.dispatchKeyEvent(event)
    }


    /**
     * The work is posted with runOnUiThread so the views are touched on the UI thread. The cast
     * throws if animView is null or its background is not an AnimationDrawable.
     */
    private fun showVolumeAnim() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                if (volumeAnimLayout != null) {
                    volumeAnimLayout!!.visibility = View.VISIBLE
                }

                val animation = animView?.getBackground() as AnimationDrawable
                animation.start()

            }
        })
    }

    /**
     * Reverses showVolumeAnim: hides the layout and stops the same background animation, with the
     * same cast requirement.
     */
    private fun hideVolumeAnim() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                if (volumeAnimLayout != null) {
                    volumeAnimLayout!!.visibility = View.GONE
                }
                val animation = animView?.getBackground() as AnimationDrawable
                animation.stop()
            }
        })
    }

    companion object {
        /**
         * Request code for the name editor, kept apart from the language request code 129 in
         * onActivityResult.
         */
        const val REQUEST: Int = 1001
        const val TEAM_LANGUAGE_KEY = "team_language_key"
    }

}
