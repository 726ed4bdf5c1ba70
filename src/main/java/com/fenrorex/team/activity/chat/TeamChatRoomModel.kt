/*
 * Backs a team chat room screen. It holds the current channel, turns team actions (leave,
 * dissolve, rename, mute, language) into request objects pushed through the shared message
 * service, and keeps the local channel, nickname and language-history tables in step. Voice
 * messages follow a fixed path: startRecognizer opens an AMR encoder fed by the recorder callback
 * and parks a message in messageArray under a new session id. stopRecognizer then measures the
 * duration, uploads the file and arms a timeout, and the upload result or the timeout decides
 * whether the message is sent or dropped. Text messages skip the upload, and each successful send
 * is also queued on the report instance.
 */
package com.fenrorex.team.activity.chat

import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import com.fenrorex.intercom.common.ICMConstant
import com.fenrorex.intercom.common.ICMUtils
import com.fenrorex.intercom.common.TeamICMEventMSG
import com.fenrorex.intercom.database.TeamICMChannelDB
import com.fenrorex.intercom.database.TeamICMLanguageDB
import com.fenrorex.intercom.database.TeamNicknameDB
import com.fenrorex.intercom.entity.TeamICMChannel
import com.fenrorex.intercom.entity.TeamICMLanguageHistory
import com.fenrorex.intercom.entity.TeamICMMessage
import com.fenrorex.intercom.entity.TeamICMReqExit
import com.fenrorex.intercom.entity.TeamICMReqGname
import com.fenrorex.intercom.entity.TeamICMReqNickname
import com.fenrorex.intercom.entity.TeamICMReqSetChannelCfg
import com.fenrorex.intercom.entity.TeamNicknameEntity
import com.fenrorex.intercom.entity.TeamUploadBody
import com.fenrorex.intercom.model.SynthesisModel
import com.fenrorex.intercom.model.UploadModel
import com.fenrorex.intercom.service.ICallback
import com.fenrorex.library.codec.Encoder
import com.fenrorex.logger.Logger
import com.fenrorex.model.common.http.callback.api.HttpAbsCallbackApi
import com.fenrorex.model.common.http.client.HttpRequestClient
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.utils.HttpUtils
import com.fenrorex.team.application.TeamInitManager
import com.fenrorex.team.entity.MessageBean
import com.fenrorex.team.entity.SynthRequestEntity
import com.fenrorex.team.utils.MessageReportUtil
import com.fenrorex.team.utils.MessageServiceUtil
import com.fenrorex.universal.record.IRecordCallback
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.thread.TimeoutManager
import com.fenrorex.universal.utils.ConfigUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus

/**
 * Construction calls CommonApplication.getmApplication() for every database and the synthesis
 * model, so that application must already exist when the model is created.
 */
open class TeamChatRoomModel : ITeamChatRoomContract.ITeamChatRoomModel {

    private var mSynthesisModel: SynthesisModel? = null
    private var mLanguageDB: TeamICMLanguageDB? = null
    private var mEncoder: Encoder? = null
    private var mRecorder: Recorder? = null

    /**
     * True only between startRecognizer and stopRecognizer; stopRecognizer does nothing while it
     * is false, so a stop without a start, or a second stop, is ignored.
     */
    private var isRecognition = false
    /**
     * One counter numbers both voice and text messages; its values are the keys of messageArray
     * and of timeoutManager tasks.
     */
    private val mSessionId = AtomicInteger(0)
    /**
     * Starts as an empty channel and is replaced by setTeam and by every getConfig call; several
     * methods dereference it with !!, so a null passed to setTeam makes them throw.
     */
    private var mChannel: TeamICMChannel? = null
    /**
     * Pending messages keyed by session id; a voice entry leaves on upload result, on timeout or
     * when stopRecognizer measures a zero duration.
     */
    private var messageArray: SparseArray<TeamICMMessage>? = null
    private var timeoutManager: TimeoutManager<Int>? = null
    private var mChannelDB: TeamICMChannelDB? = null
    private var mNicknameDB: TeamNicknameDB? = null

    /**
     * Every message that sendMessage pushes successfully is also added to this instance's
     * mMessgaeList.
     */
    private val mReportMessageInstance = MessageReportUtil()

    private var recordCallback: IRecordCallback? = null

    init {
        // The timeout callback reads messageArray only when a task fires, so creating the manager
        // before messageArray is assigned is harmless.
        initTimeoutManager()
        mChannel = TeamICMChannel()
        mRecorder = Recorder
        messageArray = SparseArray()
        mLanguageDB = TeamICMLanguageDB(CommonApplication.getmApplication().applicationContext)
        mChannelDB = TeamICMChannelDB(CommonApplication.getmApplication())
        mNicknameDB = TeamNicknameDB(CommonApplication.getmApplication())
        mSynthesisModel = SynthesisModel(CommonApplication.getmApplication())
        mReportMessageInstance?.startReportMessage()
        //语音数据回调,编码成 AMR 格式
        recordCallback = object : IRecordCallback {
            override fun onFinish() {

            }

            // Each recorded chunk goes to whichever encoder is current; chunks that arrive before
            // any encoder has been built are dropped.
            override fun onAudio(audio: ByteArray) {
                if (null != mEncoder) {
                    mEncoder!!.putAudio(audio)
                }
            }

            override fun onError(code: Int) {
            }

            override fun onStarted() {
            }
        }
    }



    /**
     * Later sends and config changes use the channel set here.
     */
    override fun setTeam(team: TeamICMChannel?) {
        this.mChannel = team
    }

    /**
     * The push result is not checked, so the caller is not told whether the exit request went out.
     */
    override fun backTeam(gid: String?) {
        val msg = TeamICMReqExit().apply {
            deviceId = ICMUtils.getDeviceId(CommonApplication.getmApplication())
            this.gid = gid
        }
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.exit", msg, 103)
    }

    /**
     * Uses the same exit request as backTeam; only the topic string and the code 116 differ.
     */
    override fun dissolutionTeam(gid: String?) {
        val msg = TeamICMReqExit().apply {
            deviceId = ICMUtils.getDeviceId(CommonApplication.getmApplication())
            this.gid = gid
        }
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.dissolution", msg, 116)
    }

    /**
     * An empty id or no matching row gives null; when several rows match, the first one returned
     * by the query wins.
     */
    override fun getNicknameEntity(deviceId: String) :TeamNicknameEntity? {
        //获取名字信息
        if (!TextUtils.isEmpty(deviceId)) {
            val list: MutableList<TeamNicknameEntity>? = mNicknameDB?.queryWithDeviceId(deviceId)
            if (list!=null && list.size > 0) {
                return list[0]
            }
        }
        return null
    }


    override fun startTranslate(message: TeamICMMessage?): Int {
        var result = 0
        if (null != message) {
            // With no translated text, a translation is requested only if none is in flight; the
            // service's code is returned, and isTranslating is set only when that code is 0.
            if (TextUtils.isEmpty(message.target)) {
                if (!message.isTranslating) {
                    message.targetLang = mChannel!!.languageId
                    result = MessageServiceUtil.getMessageServiceInstance().translate(message)
                    if (0 == result) {
                        message.isTranslating = true
                    }
                }
            } else {
                // With translated text, an existing audio file at filePath is played and 0 is
                // returned. Otherwise synthesis into a new temp mp3 starts and 5003 is returned.
                // For example, an empty filePath gives isExist false, so the code synthesizes. A
                // null message returns 0.
                var isExist = false
                val filePath = message.getFilePath()
                if (!TextUtils.isEmpty(filePath)) {
                    val file = File(filePath)
                    isExist = file.exists()
                }
                if (!isExist) {
                    message.isTranslating = false
                    val languageEntity = SynthRequestEntity()
                    languageEntity.sessionId = message.id.toInt()
                    // The temp file is named by the current millisecond, e.g. 1700000000000.mp3.
                    languageEntity.dstFilePath = getConvTempPath(System.currentTimeMillis().toString() + ".mp3")
                    languageEntity.value = message.target
                    languageEntity.type = SynthRequestEntity.Synthesis_Type.MSG_SYNTHESIS_ONLY
                    languageEntity.language = ConfigUtils.getLanguage(CommonApplication.getmApplication(), message.getTargetLang())
                    mSynthesisModel?.startSynthesis(languageEntity)
                    result = 5003
                } else {
                    // playMessage sets audioType 0 before the same play call; this path sets 1.
                    message.audioType = 1
                    play(message)
                }
            }
        }
        return result
    }

    /**
     * Builds the path in a fixed team folder under external storage, creating the folder and an
     * empty file in advance. The path is returned even when creation fails.
     */
    private fun getConvTempPath(fileName: String): String {
        val fileBasePath = Environment.getExternalStorageDirectory().absolutePath + "/fenrorex/team"
        val file = File(fileBasePath)
        if (!file.exists()) {
            file.mkdirs()
        }
        val path = fileBasePath + File.separator + fileName
        if (!File(path).exists()) {
            // Storage that cannot be written leaves the synthesis to fail on its own.
            try {
                File(path).createNewFile()
            } catch (e: IOException) {
                Logger.w("team_module: $e")
            }
        }
        Log.d("TAG", "==========>$path")
        return path
    }

    override fun playMessage(message: TeamICMMessage) {
        message.audioType = 0
        play(message)
    }

    /**
     * All playback, for both playMessage and translated audio, goes through the message service,
     * and its code is returned.
     */
    fun play(message: TeamICMMessage):Int {
        //这块做个统一处理
        return MessageServiceUtil.getMessageServiceInstance().play(message)
    }

    /**
     * The report instance started in init is stopped here, and this room's listeners are removed
     * from the message service and the shared recorder; the encoder is not released.
     */
    open fun onDestroy() {
        if(mReportMessageInstance!=null){
            mReportMessageInstance.destory()
        }
        // setCallback registers under this same toString() key, which is how this call finds the
        // listener to remove.
        MessageServiceUtil.getMessageServiceInstance().delCallback(toString())
        mRecorder?.setCallback(null)
    }


    /**
     * A null gid throws at the !! before any request is made. The device id and gid are posted to
     * the business server, and the response goes only to the given callback.
     */
    override fun queryTeamList(gid: String?,callback: HttpAbsCallbackApi?) {
        val data = HashMap<String,String>()
        data["deviceId"] = ICMUtils.getDeviceId(CommonApplication.getmApplication())
        data["gid"] = gid!!
        HttpRequestClient.getInstance().httpPost(CommonApplication.getmApplication(),ICMConstant.bizUrl() + "/mono-biz-app/team/getelectricfence",HttpUtils.getAllParams(data),callback)
    }

    /**
     * Only an existing channel row is renamed; an unknown gid changes nothing.
     */
    override fun updateTeamDBName(gid: String?, gname: String?) {
        val entity = mChannelDB?.query(gid)
        if(entity!=null){
            entity.gname = gname
            mChannelDB?.update(entity)
        }
    }

    /**
     * With no nickname row for the device, a new one is inserted; otherwise only the first row's
     * nickname is replaced and written back.
     */
    override fun updateMySelfDBName(deviceId: String?, name: String?) {
        val query = mNicknameDB?.queryWithDeviceId(deviceId)
        if(query==null || query.size == 0){
            val entity = TeamNicknameEntity().apply{
                this.deviceId = deviceId
                this.nickname = name
            }
            mNicknameDB?.insertOrUpdate(entity)
        }else{
            query[0].nickname = name
            mNicknameDB?.insertOrUpdate(query[0])
        }
    }

    /**
     * Only the server request is sent; the local channel row is changed separately by
     * updateTeamDBName.
     */
    override fun updateTeamName(deviceId: String?, gid: String?, gname: String?) {
        val setGname = TeamICMReqGname().apply {
            this.gname = gname
            this.deviceId = deviceId
            this.gid = gid
        }
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.setgname", setGname, 114)
    }

    /**
     * The new name travels in the request's serialNumber field; the local row is changed
     * separately by updateMySelfDBName.
     */
    override fun updateMySelfName(deviceId: String?, name: String?) {
        val setName = TeamICMReqNickname().apply {
            this.deviceId = deviceId
            this.serialNumber = name
        }
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.setserialnumber", setName, 113)
    }

    override fun getVoice(): Int? {
        // Returns the channel's mute value, or 1 when setTeam has cleared the channel.
        return if (mChannel != null) mChannel?.mute else 1
    }

    override fun setVoice(voice: Int?) {
        if (mChannel != null) {
            // getConfig rereads the stored channel first, so the request carries the stored values
            // with only mute replaced; a null voice throws at the !!.
            val configProperty = getConfig()
            configProperty.mute = voice!!
            MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.setprivateconfiguration", configProperty, 106)
        }
    }

    override fun setLanguage(value: Int?) {
        if (mChannel != null) {
            val configProperty = getConfig()
            configProperty.languageId = value!!
            // The push result is not checked; a history row is inserted on every call after the
            // push.
            MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.setprivateconfiguration", configProperty, 106)
            val history = TeamICMLanguageHistory()
            history.langId = value
            mLanguageDB?.insert(history)
        }
    }

    /**
     * Returns null rather than an empty list when there is no history, with ids in the order the
     * query gives them.
     */
    override fun getLanguageHistory(): ArrayList<Int>? {
        var list: MutableList<TeamICMLanguageHistory>? = mLanguageDB?.query()
        var ids: ArrayList<Int>? = null
        if (list != null && list.isNotEmpty()) {
            ids = ArrayList()
            for (history in list) {
                ids.add(history.langId)
            }
        }
        return ids
    }

    //获取对讲频道当前语言ID
    override fun getLanguageId(): Int? {
        return mChannel?.languageId
    }


    override fun setCallback(callback: ICallback?) {
        MessageServiceUtil.getMessageServiceInstance().addCallback(toString(), callback)
    }

    /**
     * 停止语音识别
     */
    override fun stopRecognizer() {
        if (isRecognition) {
            isRecognition = false
            if (null != mRecorder) {
                // The current counter value is taken as the recording's session; sendTextMessage
                // draws from the same counter.
                val session :Int= mSessionId.get()
                mRecorder?.stopRecord()
                stopEncoder()
                val message = messageArray?.get(session)
                // Both readings come from uptimeMillis and are truncated to whole seconds.
                // Starting at 10000 and stopping at 12700 gives 2 s and an upload; stopping at
                // 10900 gives 0, so the message is dropped.
                val time = ((SystemClock.uptimeMillis() - message!!.sendTime) / 1000).toInt()
                if (time > 0) {
                    message.duration = time
                    val path = message.getFilePath()
                    uploadAudio(session, path)
                    // If the upload result has not arrived 6000 ms after the upload starts, the
                    // timeout deletes the recording.
                    timeoutManager?.addTask(session, 6000)
                } else {
                    messageArray?.remove(session)
                }
            }
            EventBus.getDefault().post(TeamICMEventMSG(4, false))
        }
    }

    /**
     * 开始语音识别
     */
    override fun startRecognizer(): Int? {
        // 10003 is returned only when there is no recorder; otherwise 0.
        var result = 10003
        mRecorder?.setCallback(recordCallback)
        if (null != mRecorder) {
            // The same path is given to the encoder and stored as the message's filePath, so
            // stopRecognizer uploads the file the encoder wrote.
            val path = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + ".amr"
            startEncoder(path)
            // The shared recorder may already be running; it is not restarted, and only its
            // callback is switched to this room's.
            if (!mRecorder!!.isRecording){
                mRecorder?.startRecord()
            }
            isRecognition = true
            EventBus.getDefault().post(TeamICMEventMSG(4, true))
            val session = getSessionId()
            val message = TeamICMMessage().apply {
                mid = session
                filePath = path
                deviceId = Build.SERIAL
                gid = mChannel?.gid
                // Channel type 1 takes meNickname and type 0 takes serialNumber; any other type
                // leaves serialNumber unset.
                if (mChannel!=null && mChannel!!.type == 1) {
                    serialNumber = mChannel?.meNickname
                } else if(mChannel!=null && mChannel!!.type == 0){
                    serialNumber = mChannel?.serialNumber
                }
                // Uptime is stored here because stopRecognizer computes the duration from it;
                // sendMessage later overwrites sendTime with wall-clock milliseconds.
                sendTime = SystemClock.uptimeMillis()
                sourceLang = mChannel!!.languageId
                uniqueId = Build.SERIAL + "_" + System.currentTimeMillis()
            }
            messageArray?.put(session,message)
            result = 0
        }
        return result
    }

    /**
     * The message is pushed at once with no upload or timeout, and the send result is not
     * returned.
     */
    override fun sendTextMessage(content: String) {
        val session = getSessionId()
        val message = TeamICMMessage().apply {
            mid = session
            source = content
            deviceId = Build.SERIAL
            gid = mChannel?.gid
            if (mChannel!=null && mChannel!!.type == 1) {
                serialNumber = mChannel?.meNickname
            } else if(mChannel!=null && mChannel!!.type == 0){
                serialNumber = mChannel?.serialNumber
            }
            sendTime = SystemClock.uptimeMillis()
            sourceLang = mChannel!!.languageId
            uniqueId = Build.SERIAL + "_" + System.currentTimeMillis()
        }
        messageArray?.put(session,message)
        sendMessage(message)
    }

    /**
     * 开启编码器
     *
     * @param path 文件保存路径
     */
    private fun startEncoder(path: String) {
        // An encoder still open from an unfinished recording is closed first.
        mEncoder?.destroy()
        // Records 16 kHz mono AMR at the low quality setting into path, with no callback methods
        // overridden.
        mEncoder = Encoder.build(TeamInitManager.icontext, Encoder.AUDIO_FORMAT_AMR)
            .sampleRate(Encoder.SAMPLE_RATE_16K)
            .channel(Encoder.CHANNEL_ONE)
            .brate(Encoder.AUDIO_QUALITY_LOW)
            .fileSavePath(path)
            .callback(object : Encoder.Callback {
            })
        mEncoder?.start()
    }
    /**
     * 关闭编码器
     */
    private fun stopEncoder() {
        if (null != mEncoder) {
            mEncoder?.destroy()
        }
    }

    override fun sendTeamMessage(gid: String?, msg: TeamICMMessage?) {
    }

    private fun getSessionId(): Int {
        // The counter is incremented before it is read, so the first id is 1, and concurrent
        // callers get distinct ids.
        return mSessionId.incrementAndGet()
    }


    private fun initTimeoutManager() {
        timeoutManager = TimeoutManager(object : TimeoutManager.ICallback<Int> {
            // The timeout deletes the message's recording and forgets the session, so a late
            // upload result for it finds no message and sends nothing.
            override fun onTimeout(session: Int) {
                Logger.w("ICM message timeout, session : $session")
                val msg = messageArray?.get(session)
                if (null != msg) {
                    ICMUtils.deleteFile(msg.getFilePath())
                }
                messageArray?.remove(session)
            }
        })
    }

    /**
     * 上传语音文件
     * @param session 会话ID
     * @param audioPath 语音文件路径
     */
    private fun uploadAudio(session: Int, audioPath: String) {
        // The session travels inside the body, so the result callback finds the message by
        // body.session and not by the captured parameter.
        val body = TeamUploadBody(session, audioPath)
        val upload = UploadModel(object : UploadModel.ICallback {
            override fun onResult(err: Int, body: TeamUploadBody) {
                // Only err 8000 counts as a successful upload; any other code logs the failure,
                // deletes the file at body.url and forgets the message, as the timeout would.
                if (err == 8000) {
                    val session = body.session
                    val message = messageArray?.get(session)
                    message?.let {
                        message.audioUrl = body.url
                        // If the push fails, the local recording is deleted; the session is
                        // removed on the next line either way.
                        val err = sendMessage(message)
                        if (err != 0) {
                            deleteMessage(message)
                        }
                    }
                    messageArray?.remove(session)
                } else {
                    Logger.w("intercom, upload audio failure: $err")
                    ICMUtils.deleteFile(body.url)
                    messageArray?.remove(body.session)
                }
                // The timeout task is cancelled after the result is handled, whether the upload
                // succeeded or not.
                timeoutManager?.cancel(body.session)
            }
        })
        upload.upload(body)
    }

    /**
     * Only the local audio file is deleted; the message's service and report entries are left
     * untouched.
     */
    private fun deleteMessage(message: TeamICMMessage?) {
        if (null != message) {
            val path = message.getFilePath()
            ICMUtils.deleteFile(path)
        }
    }

    /**
     * sendTime becomes epoch milliseconds and sourceLang the channel's current language just
     * before the push. On code 0 the message is added to the service's list and to the report
     * list. The push code is returned, and uploadAudio treats any nonzero value as failure.
     */
    private fun sendMessage(body : TeamICMMessage?) :Int?{
        body?.sendTime = System.currentTimeMillis()
        body?.sourceLang = mChannel!!.languageId
        val errorcode = MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.chat", body, 107)
        if (errorcode == 0) {
            MessageServiceUtil.getMessageServiceInstance()?.addMessage(body, false)
            if (mReportMessageInstance != null) mReportMessageInstance.mMessgaeList?.add(createMessageBean(body))
            Logger.i("team_module：发送对讲消息成功")
        } else {
            Logger.i("team_module：发送对讲消息失败")
        }
        return errorcode
    }

    /**
     * key 2 and mType 1 are fixed. msgTime is the epoch-millisecond sendTime just set by
     * sendMessage, written as a string.
     */
    private fun createMessageBean(body : TeamICMMessage?) : MessageBean {
        return MessageBean().apply {
            key = 2
            sourceId = body?.sourceLang
            targetId = body?.targetLang
            sourceData = body?.source
            targetData = body?.target
            msgTime = body?.sendTime?.toString()
            setmType(1)
            gid = body?.gid
            audioUrl = body?.audioUrl
        }
    }

    /**
     * As a side effect, mChannel is replaced by the row stored for its gid; if that query yields
     * null, the !! reads below throw.
     */
    private fun getConfig() :TeamICMReqSetChannelCfg{
        val configProperty = TeamICMReqSetChannelCfg()
        val channelDB = TeamICMChannelDB(CommonApplication.getmApplication())
        mChannel = channelDB.query(mChannel?.gid)
        configProperty.mute = mChannel!!.mute
        configProperty.gid = mChannel!!.gid
        configProperty.languageId = mChannel!!.languageId
        configProperty.deviceId = ICMUtils.getDeviceId(CommonApplication.getmApplication())
        return configProperty
    }
}
