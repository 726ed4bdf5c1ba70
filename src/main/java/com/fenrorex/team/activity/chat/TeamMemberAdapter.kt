/*
 * Binds team member records to a single row layout, showing a name and a status line for each. The
 * name falls back to the device ID when memberName is empty. memberType "0" shows the leader icon
 * with the leader label in blue. For any other type the icon is hidden, and beyond chooses between
 * a blue normal label and a differently coloured label that includes the beyond value.
 */
package com.fenrorex.team.activity.chat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.fenrorex.intercom.R
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.team.base.CommonDataAdapter
import com.fenrorex.team.base.CommonViewHolder

/**
 * Hands the base adapter null as the initial data and one layout resource.
 */
class TeamMemberAdapter(context: Context): CommonDataAdapter<MainPenModel.BodyBean.TeamElectricMemberBean>(context, null, intArrayOf(R.layout.team_module_adapter_team_member_item)) {

    override fun convert(type: Int, holder: CommonViewHolder, data: MainPenModel.BodyBean.TeamElectricMemberBean?, position: Int) {
        // TextUtils.isEmpty is true for both null and "", so a null record also lands here and
        // sets the name to "".
        if(TextUtils.isEmpty(data?.memberName)){
            holder.setText(R.id.tv_name, data?.memberDeviceId?:"")
        }else{
            holder.setText(R.id.tv_name, data?.memberName?:"")
        }

        // Types are compared as strings; a null record or type falls to the else branch.
        when(data?.memberType){
            //成员类型 0：队长
            "0" -> {
                val iv_leader = holder.getViewByResourceId(R.id.iv_leader) as ImageView?
                iv_leader?.visibility = View.VISIBLE

                val tv_state = holder.getViewByResourceId(R.id.tv_state) as TextView?
                tv_state?.setTextColor(ContextCompat.getColor(context!!, R.color.commonmodel_module_main_blue))
                tv_state?.setText(context!!.getString(R.string.team_module_leader))
            }
            else ->{
                // The icon is hidden explicitly here rather than left to the layout default.
                val iv_leader = holder.getViewByResourceId(R.id.iv_leader) as ImageView?
                iv_leader?.visibility = View.GONE
                // A null beyond also takes the else branch.
                when(data?.beyond){
                    //超距 0：正常  其他：超距
                    "0" -> {
                        val tv_state = holder.getViewByResourceId(R.id.tv_state) as TextView?
                        tv_state?.setTextColor(ContextCompat.getColor(context!!, R.color.commonmodel_module_main_blue))
                        tv_state?.setText(context!!.getString(R.string.team_module_success))
                    }
                    else -> {
                        val tv_state = holder.getViewByResourceId(R.id.tv_state) as TextView?
                        tv_state?.setTextColor(ContextCompat.getColor(context!!, R.color.create_icm_validity_text_color))
                        // The beyond value is inserted into the format string, for example "3"
                        // when beyond is "3".
                        tv_state?.setText(String.format(context!!.getString(R.string.team_module_beyang), data?.beyond))
                    }
                }
            }
        }
    }

}
