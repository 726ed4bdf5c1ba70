/*
 * An Android screen with two modes: it either shows a new channel's four-digit code with a start
 * button, or lets the user type a four-digit code on an on-screen keypad to join. The presenter is
 * created at construction and bound in setupActivityComponent. initData then finds the views,
 * wires the keypad and the text watchers, and hands the intent to the presenter. The shared cursor
 * inputIndex says which of the four digit cells the keypad writes to or deletes from, and both the
 * keypad callbacks and the watchers move it. Once all four cells hold text, checkPassword joins
 * them and passes the code to the presenter's joinTeam.
 */
package com.fenrorex.team.activity.create_or_join_team

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.fenrorex.intercom.R
import com.fenrorex.intercom.view.keyboard.ICMKeyboard
import com.fenrorex.intercom.view.keyboard.OnICMKeyListener
import com.fenrorex.moui.common.acitivity.MVPActivity
import com.fenrorex.view.UIProgressView
import java.util.concurrent.atomic.AtomicInteger

class CreateOrJoinTeamActivity : MVPActivity<ICreateOrJoinContract.ICreateOrJoinPresenter>(),
        ICreateOrJoinContract.ICreateOrJoinView, View.OnClickListener {

    /**
     * Display mode: shows the new-channel hint, puts the channel name in the title, hides the
     * keypad, disables the digit cells and enlarges their text.
     */
    override fun showNewChannel(name: String?) {
        newChannelHint!!.visibility = View.VISIBLE
        joinChannelHint!!.visibility = View.GONE
        setTitleBarText(name)
        startBtn!!.visibility = View.VISIBLE
        keyboardView!!.visibility = View.GONE
        password1!!.isEnabled = false
        password2!!.isEnabled = false
        password3!!.isEnabled = false
        password4!!.isEnabled = false
        password1!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size_big)
        password2!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size_big)
        password3!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size_big)
        password4!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size_big)
        startBtn!!.setText(R.string.team_module_join_team_s)
    }

    /**
     * Posts to the UI thread, so it may be called from another thread. Only a code of exactly four
     * characters is shown; null or any other length leaves the cells unchanged. Filling the cells
     * fires their watchers, so setting "1234" ends with checkPassword sending "1234" to the
     * presenter's joinTeam.
     */
    override fun setPassword(code: String?) {
        runOnUiThread {
            if (code != null && code.length == 4){
                password1?.text = code[0].toString()
                password2?.text = code[1].toString()
                password3?.text = code[2].toString()
                password4?.text = code[3].toString()
            }
        }
    }

    /**
     * Posted to the UI thread; a null text empties the label.
     */
    override fun setValidity(text: String?) {
        runOnUiThread {
            validityTimeText?.text = text
        }
    }

    private var validityTimeText: TextView? = null
    private var joinChannelHint: View? = null
    private var newChannelHint: View? = null
    private var startBtn: Button? = null
    private var password1: TextView? = null
    private var password2: TextView? = null
    private var password3: TextView? = null
    private var password4: TextView? = null
    private var keyboardView: ICMKeyboard? = null
    /**
     * Cursor over the digit cells, 0 to 3; any other value maps to no cell in getPwsdViewByIndex.
     */
    private val inputIndex = AtomicInteger(0)

    /**
     * Set by the fourth cell's onTextChanged to whether the inserted character count is between 2
     * and 8; a single typed digit gives count 1, so false.
     */
    private var canCommit: Boolean? = false


    /**
     * Creates the presenter during construction when none is set, so it exists before
     * setupActivityComponent dereferences it with !!.
     */
    init {
        if (mPresenter == null) {
            mPresenter = CreateOrJoinPresenter()
        }
    }

    override fun showLoading() = showDialog()

    override fun hideLoading() {
        loadingView?.dismiss()
        loadingView = null
    }

    private var loadingView: UIProgressView? = null

    /**
     * Reuses the dialog while it is showing and otherwise builds a new one. hideLoading nulls the
     * reference, so the next call always creates a fresh dialog.
     */
    fun showDialog() {
        runOnUiThread {
            if (loadingView == null || loadingView?.isShowing != true)
                loadingView = UIProgressView(this)
            loadingView!!.setCancelable(true).show()
        }
    }

    override fun setupActivityComponent() {
        mPresenter!!.settingView(this)
    }

    override fun initContextView(savedInstanceState: Bundle?): Int {
        return R.layout.team_module_activity_create_or_join
    }

    /**
     * Views must be looked up before initPassword and before the presenter gets the intent,
     * because the watchers and the view callbacks dereference them with !!.
     */
    override fun initData(savedInstanceState: Bundle?) {
        validityTimeText = findViewById<TextView>(R.id.validity_hint)
        startBtn = findViewById<Button>(R.id.create_icm)
        joinChannelHint = findViewById<View>(R.id.join_hint_layout)
        newChannelHint = findViewById<View>(R.id.hint_new_layout)
        findViewById<View>(R.id.linear_left).setOnClickListener(this)
        keyboardView = findViewById<ICMKeyboard>(R.id.input_keyboard)
        keyboardView!!.setOnICMKeyListener(object : OnICMKeyListener {
            // An empty key value is ignored. If the cell under the cursor already has text, the
            // cursor advances first, so the digit lands in the next cell. With all four cells full
            // and the cursor at 3, the cursor moves to 4, which matches no branch, so the digit is
            // dropped.
            override fun onKeyValue(value: String) {
                if (TextUtils.isEmpty(value))
                    return
                val index = inputIndex.get()
                val textView: TextView? = getPwsdViewByIndex(index)
                if (textView != null) {
                    val text = textView.text.toString()
                    if (!TextUtils.isEmpty(text))
                        inputIndex.incrementAndGet()
                }
                when (inputIndex.get()) {
                    0 -> password1!!.text = value
                    1 -> password2!!.text = value
                    2 -> password3!!.text = value
                    3 -> password4!!.text = value
                }
                if (inputIndex.get() > 4) {
                    clearPassword()
                }
            }

            // If the cell under the cursor is empty, the cursor steps back to the previous cell; a
            // cursor at 4 or beyond snaps to 3. That cell is cleared, and then the cursor moves
            // back one, never below 0. Example: cells "1","2","","" with cursor 2 leads to cursor
            // 1, clears "2", and ends with cursor 0.
            override fun onKeyDelete() {
                val index = inputIndex.get()
                val textView: TextView? = getPwsdViewByIndex(index)
                if (textView != null) {
                    val text = textView.text.toString()
                    if (TextUtils.isEmpty(text)) {
                        inputIndex.decrementAndGet()
                    }
                } else if (index >= 4) {
                    inputIndex.set(3)
                }
                when (inputIndex.get()) {
                    0 -> password1!!.text = ""
                    1 -> password2!!.text = ""
                    2 -> password3!!.text = ""
                    3 -> password4!!.text = ""
                }
                if (inputIndex.decrementAndGet() < 0) {
                    inputIndex.set(0)
                }
            }

        })
        password1 = findViewById<TextView>(R.id.password_1)
        password2 = findViewById<TextView>(R.id.password_2)
        password3 = findViewById<TextView>(R.id.password_3)
        password4 = findViewById<TextView>(R.id.password_4)
        password1!!.setOnClickListener(this)
        password2!!.setOnClickListener(this)
        password3!!.setOnClickListener(this)
         password4!!.setOnClickListener(this)
        startBtn!!.setOnClickListener(this)
        initPassword()

        mPresenter!!.initData(this.intent)
    }


    /**
     * Back finishes the screen and the start button asks the presenter to go on to chat. Clicks on
     * the digit cells also arrive here but match no branch.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.linear_left ->
                killMyself()
            R.id.create_icm ->
                mPresenter.toChatActivity()
        }
    }

    /****************  ICM join activity  */
    private fun getPwsdViewByIndex(index: Int): TextView? {
        // Returns null for indexes outside 0 to 3; the keypad callbacks use that to tell that the
        // cursor has moved past the last cell.
        when (index) {
            0 -> return password1
            1 -> return password2
            2 -> return password3
            3 -> return password4
        }
        return null
    }

    /**
     * When one of the first three cells gets text, the cursor and focus move to the next cell, and
     * a full code is then tried. The fourth cell only tries the code. Clearing a cell leaves its
     * length at 0, so its watcher does nothing.
     */
    private fun initPassword() {
        password1!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (editable.length > 0) {
                    inputIndex.set(1)
                    password2!!.requestFocus()
                    checkPassword()
                }
            }
        })

        password2!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (editable.length > 0) {
                    inputIndex.set(2)
                    password3!!.requestFocus()
                    checkPassword()
                }
            }
        })

        password3!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (editable.length > 0) {
                    inputIndex.set(3)
                    password4!!.requestFocus()
                    checkPassword()
                }
            }
        })

        password4!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                canCommit = count in 2..8
            }

            override fun afterTextChanged(editable: Editable) {
                if (editable.length > 0) {
                    checkPassword()
                }
            }
        })
    }

    /**
     * Returns at the first empty cell, so the presenter is called only when all four cells are
     * filled. "1","2","3","" sends nothing, and "1","2","3","4" sends "1234". It runs on every
     * non-empty change, so changing one cell while the other three are filled sends the code
     * again.
     */
    private fun checkPassword() {
        val sb = StringBuffer()
        val p1 = password1!!.text.toString()
        if (TextUtils.isEmpty(p1)) {
            return
        }
        sb.append(p1)
        val p2 = password2!!.text.toString()
        if (TextUtils.isEmpty(p2)) {
            return
        }
        sb.append(p2)
        val p3 = password3!!.text.toString()
        if (TextUtils.isEmpty(p3)) {
            return
        }
        sb.append(p3)
        val p4 = password4!!.text.toString()
        if (TextUtils.isEmpty(p4)) {
            return
        }
        sb.append(p4)
        mPresenter!!.joinTeam(sb.toString())
    }

    /**
     * Posted to the UI thread. The cursor is reset after the cells are emptied; the emptying does
     * not trigger the watchers, because they ignore empty text.
     */
    override fun clearPassword() {
        runOnUiThread {
            password1!!.text = ""
            password2!!.text = ""
            password3!!.text = ""
            password4!!.text = ""
            inputIndex.set(0)
        }

    }

    /**
     * Entry mode, the reverse of showNewChannel: shows the keypad, hides the start button, blanks
     * the title, enables the cells and uses the normal text size.
     */
    override fun joinTeam() {
        newChannelHint!!.visibility = View.GONE
        joinChannelHint!!.visibility = View.VISIBLE
        startBtn!!.visibility = View.GONE
        keyboardView!!.visibility = View.VISIBLE
        setTitleBarText("")
        password1!!.isEnabled = true
        password2!!.isEnabled = true
        password3!!.isEnabled = true
        password4!!.isEnabled = true
        password1!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size)
        password2!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size)
        password3!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size)
        password4!!.textSize = resources.getDimension(R.dimen.create_icm_input_text_size)
    }

    /**
     * Looks up the title view on every call rather than caching it.
     */
    private fun setTitleBarText(title: String?) {
        findViewById<TextView>(R.id.tv_title).text = title
    }

}
