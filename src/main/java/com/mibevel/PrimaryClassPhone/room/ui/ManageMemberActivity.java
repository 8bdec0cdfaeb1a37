/*
 * Lists the members of one SDK group and changes each member's mic state. loadMembers queries
 * groupId, keeps the list, marks members found in RoomActivity.onlineAccounts "online", and
 * refreshList shows them through MemberAdapter. Tapping a row other than groupOwner opens a dialog
 * that sends a GrantMicRequest or LeaveMicTask for confId and sets the speak status; kick also
 * deletes the member. Responses update the remark and RoomActivity's online set through forMember,
 * and the right header button takes every role-3 member off at once. onDestroy cancels pending
 * requests.
 */
package com.mibevel.PrimaryClassPhone.room.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.base.BaseActivity;
import com.base.BaseApplication;
import com.util.log.Logger;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.room.adapter.MemberAdapter;
import com.mibevel.PrimaryClassPhone.room.request.GrantMicRequest;
import com.mibevel.PrimaryClassPhone.room.request.LeaveMicTask;
import com.view.TipDialogUtil;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 成员管理界面
 */
public class ManageMemberActivity extends BaseActivity {

	private ImageView headLeft, headRight;
	private TextView headTitle;
	/**
	 * Null until the first successful query, which batchOffMic and the row listener both check;
	 * the adapter holds this same list object, so setRemark changes show once notifyDataSetChanged
	 * runs.
	 */
	private List<ECGroupMember> members;
	private ListView memberList;
	private MemberAdapter adapter;
	private String groupId;
	private String confId;
	private String groupOwner;
	private String groupDeclare;
	/**
	 * Set by a row tap and read by the dialog buttons; forMember swaps in the member each request
	 * was sent for while its response listener runs.
	 */
	private ECGroupMember selectedMember;
	/** 踢出、下麦异步请求 */
	private LeaveMicTask kickRequest, offMicRequest;
	/** 上麦异步请求 */
	private GrantMicRequest onMicRequest;
	/** 批量下麦异步请求*/
	private LeaveMicTask batchOffRequest;

	@Override
	protected void initLayout() {
		setContentView(R.layout.room_activity_member);
	}

	@Override
	protected void readExtras() {
		// context is inherited; the dialogs, tips and adapter in this class all use it.
		context = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras all four stay null; the row listener calls groupOwner.equals, so
			// groupOwner must be supplied.
			confId = extras.getString("confid");
			groupId = extras.getString("groupId");
			groupOwner = extras.getString("groupOwner");
			groupDeclare = extras.getString("groupDeclare");
		}
	}

	@Override
	protected void bindListeners() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
		memberList.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void findViews() {
		headLeft = (ImageView) findViewById(R.id.head_left);
		headRight = (ImageView) findViewById(R.id.head_right);
		headTitle = (TextView) findViewById(R.id.head_title);
		memberList = (ListView) findViewById(R.id.memberListView);
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void initData() {
		headTitle.setText("课堂成员");
		headRight.setVisibility(View.VISIBLE);
		// The right header button becomes the batch off-mic trigger handled in onClick.
		headRight.setImageResource(R.drawable.title_btn_limit);
		loadMembers();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.head_right:
			showBatchDownDialog();
			break;

		}
		// Runs after the switch for every click, including both header buttons.
		super.onClick(v);
	}

	/**
	 * 批量下麦
	 */
	private void showBatchDownDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("温馨提示").setMessage("确定批量下麦吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				batchOffMic();
			}
		});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * 刷新成员列表
	 */
	private void refreshList(){
		// The first call builds the adapter on the list members holds then; later calls only
		// notify it, so they show edits to that same list object, not a list assigned to members
		// afterwards.
		if (adapter == null) {
			adapter = new MemberAdapter(context, members);
			memberList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 批量下麦
	 */
	private void batchOffMic() {
		// Does nothing until members are loaded. The owner and the groupDeclare account are always
		// left untouched.
		if (members == null) {
			return;
		}
		for (ECGroupMember member : members) {
			// 不操作群主
			if (member.getVoipAccount().equals(groupOwner)) {
				continue;
			}

			if (member.getVoipAccount().equals(groupDeclare)) {
				continue;
			}

			
			// Only members whose role equals 3 are changed; the rest get no request.
			if (3 == member.getRole()) {
				RoomActivity.removeOnlineAccount(member.getVoipAccount());
				
				//修改 成员备注（呼叫状态）
				member.setRemark("offline");
				
				// Each request asks MyApplication for a queue, named by a random long.
				RequestQueue queue = MyApplication.newRequestQueue(String.valueOf(new Random().nextLong()));
				// Both listeners are null, so the remark and online set are changed before sending
				// and stay changed whatever the server answers.
				batchOffRequest = new LeaveMicTask(queue, confId, member.getVoipAccount(), null, null);
				BaseApplication.getInstance().addToRequestQueue(batchOffRequest, tag);
			}
		}
		// One refresh after the loop redraws all changed rows, or builds the adapter if none
		// exists yet.
		refreshList();
	}

	/**
	 * 加载成员
	 */
	public void loadMembers() {

		RoomSdkManager.getGroupManager().queryGroupMembers(groupId, new ECGroupManager.OnQueryGroupMembersListener() {

			@Override
			public void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> curGroupMembers) {
				// Any error code other than 200 shows a tip and leaves the screen.
				if (error.errorCode == 200) {
					// A null or empty list is handled like a failure: a tip, then back.
					if (null != curGroupMembers && curGroupMembers.size() >= 1) {
						members = curGroupMembers;
						// The count is appended to the title, e.g. 12 members gives "课堂成员 12".
						headTitle.setText("课堂成员 " + members.size());
						//检查在线用户，并修改备注remark
						if(RoomActivity.onlineAccounts != null){
							// Every online account is compared with every member, so 3 accounts
							// and 40 members take 120 comparisons; unmatched members keep the
							// remark the SDK returned.
							for (String onlineAccount : RoomActivity.onlineAccounts) {
								for (ECGroupMember member : members) {
									if(member.getVoipAccount().equals(onlineAccount)){
										member.setRemark("online");
									}
								}
							}
						}
						
						refreshList();

					} else {
						TipDialogUtil.show(context, R.drawable.tips_error, "没有成员");
						onBackPressed();
					}

				} else {
					TipDialogUtil.show(context, R.drawable.tips_error, "查询成员失败");
					onBackPressed();
				}

			}
		});
	}

	private Response.Listener<JSONObject> onMicListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			// optInt gives 0 when "code" is absent, so such a response counts as failure.
			if (null != json && json.optInt("code") == 200) {
				
				// Updates selectedMember, which the sender sets to the request's member while this
				// runs. A body code other than 200 shows no tip and changes nothing.
				RoomActivity.addOnlineAccount(selectedMember.getVoipAccount());
				
				//修改 成员备注（呼叫状态）
				selectedMember.setRemark("online");
				
				refreshList();
				
				TipDialogUtil.show(context, R.drawable.tips_success, "上麦操作成功");
			}
		}
	};

	private Response.ErrorListener onMicErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TipDialogUtil.show(context, R.drawable.tips_error, "上麦操作失败，请重试");
		}
	};

	private Response.Listener<JSONObject> offMicListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			// Removes the account from RoomActivity's online set and marks the member "offline";
			// the kick button uses this listener as well.
			if (null != json && json.optInt("code") == 200) {
				
				RoomActivity.removeOnlineAccount(selectedMember.getVoipAccount());
				
				//修改 成员备注（呼叫状态）
				selectedMember.setRemark("offline");
				
				refreshList();
				
				TipDialogUtil.show(context, R.drawable.tips_success, "下麦操作成功");
			}

		}
	};

	/**
	 * Runs listener with selectedMember set to target, the member the request was sent for.
	 */
	private Response.Listener<JSONObject> forMember(final ECGroupMember target, final Response.Listener<JSONObject> listener) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Example: tap A and send on-mic, then tap B; when A's response arrives the
				// listener sees A, and selectedMember goes back to B so B's dialog still acts on
				// B.
				ECGroupMember current = selectedMember;
				selectedMember = target;
				listener.onResponse(json);
				selectedMember = current;
			}
		};
	}

	private Response.ErrorListener offMicErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TipDialogUtil.show(context, R.drawable.tips_error, "下麦操作失败，请重试");
		}
	};
	private ListView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (null != members) {
				// position indexes members directly, so the adapter rows must be in the list's
				// order.
				selectedMember = members.get(position);
				if (null != selectedMember) {
					// Tapping the groupOwner row opens no dialog.
					if(!groupOwner.equals(selectedMember.getVoipAccount())){
						//针对非群主的成员操作
						showMemberDialog();
					}
				}
			}
		}
	};

	/**
	 * 成员操作对话框
	 */
	private void showMemberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("温馨提示").setMessage("对 " + selectedMember.getVoipAccount() + " 的操作");
		builder.setPositiveButton("上麦", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ECGroupManager groupManager = RoomSdkManager.getGroupManager();
				// 上麦：发送上麦请求并解除禁言
				RequestQueue queue = MyApplication.newRequestQueue(String.valueOf(new Random().nextLong()));
				onMicRequest = new GrantMicRequest(queue, confId, selectedMember.getVoipAccount(), onMicErrorListener, forMember(selectedMember, onMicListener));
				BaseApplication.getInstance().addToRequestQueue(onMicRequest, tag);
				// The speak-status call has a null callback, so its result is not seen here; the
				// remark changes only from the grant response.
				groupManager.forbidMemberSpeakStatus(groupId, selectedMember.getVoipAccount(), ECGroupManager.ESpeakStatus.ENABLE_SPEAK, null);
			}
		});
		builder.setNeutralButton("下麦", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ECGroupManager groupManager = RoomSdkManager.getGroupManager();
				// 下麦：发送下麦请求并禁言
				RequestQueue queue = MyApplication.newRequestQueue(String.valueOf(new Random().nextLong()));
				offMicRequest = new LeaveMicTask(queue, confId, selectedMember.getVoipAccount(), offMicErrorListener, forMember(selectedMember, offMicListener));
				BaseApplication.getInstance().addToRequestQueue(offMicRequest, tag);
				// Same steps as 上麦, but with LeaveMicTask and PROHIBIT_SPEAK.
				groupManager.forbidMemberSpeakStatus(groupId, selectedMember.getVoipAccount(), ECGroupManager.ESpeakStatus.PROHIBIT_SPEAK, null);
				
			}
		});
		builder.setNegativeButton("踢出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ECGroupManager groupManager = RoomSdkManager.getGroupManager();
				// 踢出：发送下麦请求、禁言并移出群组
				RequestQueue queue = MyApplication.newRequestQueue(String.valueOf(new Random().nextLong()));
				// Kick reuses offMicListener, so a success shows the off-mic tip as well as the
				// kick tip from the delete callback.
				kickRequest = new LeaveMicTask(queue, confId, selectedMember.getVoipAccount(), offMicErrorListener, forMember(selectedMember, offMicListener));
				BaseApplication.getInstance().addToRequestQueue(kickRequest, tag);
				groupManager.forbidMemberSpeakStatus(groupId, selectedMember.getVoipAccount(), ECGroupManager.ESpeakStatus.PROHIBIT_SPEAK, null);

				// The member stays in members and on screen after deletion, since the list is not
				// queried again.
				RoomSdkManager.getGroupManager().deleteGroupMember(groupId, selectedMember.getVoipAccount(), new ECGroupManager.OnDeleteGroupMembersListener() {

					@Override
					public void onDeleteGroupMembersComplete(ECError error, String groupId, String member) {
						if (error.errorCode == 200) {
							TipDialogUtil.show(context, R.drawable.tips_success, "踢出成功");
						} else {
							// A failed delete is only logged; no tip is shown.
							Logger.logError(tag, "踢出群组失败,errorCode=" + error.errorCode);
						}
					}
				});

			}
		});

		builder.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels everything added under tag, then each request still held in a field; clearing
		// the fields drops the activity's references to them.
		MyApplication.getInstance().cancelPendingRequests(tag);
		if (onMicRequest != null) {
			onMicRequest.cancel();
		}
		onMicRequest = null;
		if (kickRequest != null) {
			kickRequest.cancel();
		}
		kickRequest = null;
		if (offMicRequest != null) {
			offMicRequest.cancel();
		}
		offMicRequest = null;
		if (batchOffRequest != null) {
			batchOffRequest.cancel();
		}
		batchOffRequest = null;
	}
}
