/*
 * Collects a live class's name, date, time, teacher, member cap and group owner, creates an IM
 * group through the SDK group manager, and only when that succeeds posts the room, with the new
 * group id, to the server. On load it requests existing room info, fills the form from it, and
 * then queues a room-existence check whose reply decides whether date and time are cleared. The
 * teacher list is fetched on the first pick and kept in teachers for later picks. Leaving goes
 * through exitPage, which calls RoomSdkManager.exit and then has ExitHandler call onBackPressed
 * 500 ms later; onDestroy cancels pending requests.
 */
package com.mibevel.PrimaryClassPhone.room.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.base.BaseActivity;
import com.base.BaseApplication;
import com.util.NetworkUtil;
import com.util.StringUtil;
import com.util.log.Logger;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.model.room.Room;
import com.mibevel.PrimaryClassPhone.model.teacher.Teacher;
import com.mibevel.PrimaryClassPhone.room.request.CheckRoomExistRequest;
import com.mibevel.PrimaryClassPhone.room.request.CreateGroupRequest;
import com.mibevel.PrimaryClassPhone.room.request.RoomInfoRequest;
import com.mibevel.PrimaryClassPhone.room.request.TeacherListRequest;
import com.view.TipDialogUtil;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.im.ECGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 创建/编辑课堂
 * 
 */
public class ManageRoomActivity extends BaseActivity {
	private ImageView headRightView;
	private ImageView headLeftView;
	private TextView headTitleView;
	private TextView dateText;
	private TextView timeText;
	private TextView teacherText;
	private TextView scopeText;
	private TextView ownerText;
	private Button createRoomButton;

	/**
	 * Captured once in initData, so both pickers open at the moment the screen was created, not
	 * the time of the tap.
	 */
	private Calendar calendar;
	private int pickedYear;
	/**
	 * Holds the picker's zero-based month; only the text shown in dateText adds one.
	 */
	private int pickedMonth;
	private int pickedDay;
	private int pickedHour;
	private int pickedMinute;

	/**
	 * Index into scopeNames; createRoom maps 0 to 100 members and TEMP, 1 to 300 and NORMAL, and
	 * any other value to 500 and NORMAL_SENIOR.
	 */
	private int scopeIndex;
	/**
	 * Index shared by ownerNames and ownerPhones, so the two arrays must keep the same order and
	 * length.
	 */
	private int ownerIndex;
	// 超管、学校管理员
	private String[] ownerNames = new String[] { "超级管理员", "管理员" };
	private String[] ownerPhones = new String[] { "13800000001", "13800000002" };

	private String[] scopeNames = new String[] { "临时100人", "普通300人", "高级500人" };
	private EditText meetingNameEdit;
	/**
	 * Raw list of Teacher objects; it stays null until a non-empty list arrives, and is then
	 * reused so later picks send no request.
	 */
	private List teachers;
	/**
	 * Set only from the teacher dialog; createRoom needs it with a non-empty id even when
	 * teacherText already shows a name taken from room info.
	 */
	private Teacher selectedTeacher;

	/** 创建群组接口请求 **/
	private CreateGroupRequest createGroupRequest;
	/** 会议室信息请求 **/
	private RoomInfoRequest roomInfoRequest;
	/** 教师列表请求 **/
	private TeacherListRequest teacherListRequest;
	/** 检测房间是否已存在请求 **/
	private CheckRoomExistRequest checkRoomRequest;
	/**
	 * Set before the existence check is queued, because checkRoomCallback reads its start time.
	 */
	private Room roomInfo;

	/**
	 * Sent with the room info request and stored on each room that is created.
	 */
	public static final String COUNTRY_CODE = "86";

	private static final int EXIT_DELAY_MSG = 100;

	/**
	 * Passed to RoomSdkManager in loadContent and used by exitPage for the delayed close.
	 */
	private final Handler exitHandler = new ExitHandler(this);

	/**
	 * Holds the activity only weakly, so a delayed message still queued after the screen is gone
	 * does not keep it in memory; on EXIT_DELAY_MSG it calls onBackPressed if the activity still
	 * exists and ignores other codes.
	 */
	private static class ExitHandler extends Handler {
		private final WeakReference<ManageRoomActivity> activityRef;

		public ExitHandler(ManageRoomActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (activityRef.get() != null) {
				switch (msg.what) {
				case EXIT_DELAY_MSG:
					activityRef.get().onBackPressed();
					break;
				default:
					break;
				}
			}
		}
	}

	private Response.Listener<Room> roomInfoCallback = new Response.Listener<Room>() {

		@Override
		public void onResponse(Room room) {
			if (room != null) {
				roomInfo = room;
				// Each request gets the queue that MyApplication returns for a fresh random-number
				// key.
				RequestQueue requestQueue = MyApplication.getRequestQueue(String
						.valueOf(new Random().nextLong()));
				checkRoomRequest = new CheckRoomExistRequest(requestQueue,
						roomInfo.getRoomId(), checkRoomCallback);
				BaseApplication.getInstance().addToRequestQueue(checkRoomRequest, tag);
				meetingNameEdit.setText(roomInfo.getName());
				teacherText.setText(roomInfo.getTeacherName());
				// A start time of "-1" leaves the date and time fields alone; otherwise the text
				// before the first space fills the date and the next part fills the time, and text
				// with no space changes neither.
				if (!roomInfo.getStartTime().equals("-1")) {
					String[] sourceDate = roomInfo.getStartTime().split(" ");
					if (sourceDate.length > 1) {
						dateText.setText(sourceDate[0]);
						timeText.setText(sourceDate[1]);
					}
				}
			}
		}
	};

	/** 创建群组成功 **/
	private Response.Listener<JSONObject> createGroupSuccessCallback = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Hidden first so the loading state ends even when reading the JSON throws.
			hideLoading();
			try {
				String returnCode = response.getString("code");
				// Only code "200" counts as success: a 1-second tip shows and exitPage starts. Any
				// other code shows the server's msg, and a missing key throws into the catch,
				// which only prints the trace.
				if (returnCode != null && "200".equals(returnCode)) {
					TipDialogUtil.show(activity, R.drawable.tips_success,
							"创建成功", 1000);
					exitPage();
				} else {
					TipDialogUtil.show(activity, R.drawable.tips_error,
							"创建失败:" + response.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** 创建群组失败 **/
	private Response.ErrorListener createGroupErrorCallback = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			hideLoading();
			TipDialogUtil.show(activity, R.drawable.tips_error,
					"创建失败");
		}
	};

	/** 选择日期 **/
	private View.OnClickListener dateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerDialog datePickerDialog = new DatePickerDialog(
					ManageRoomActivity.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							pickedYear = year;
							pickedMonth = monthOfYear;
							pickedDay = dayOfMonth;
							// One is added to the zero-based month, and month and day are padded
							// to two digits; monthOfYear 2 with day 5 gives "…-03-05".
							dateText.setText(pickedYear
									+ "-"
									+ (pickedMonth + 1 < 10 ? "0"
											+ (pickedMonth + 1) : pickedMonth + 1)
									+ "-"
									+ (pickedDay < 10 ? "0" + pickedDay
											: pickedDay));
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		}
	};
	/** 选择时间 **/
	private View.OnClickListener timeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(
					ManageRoomActivity.this, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							pickedHour = hourOfDay;
							pickedMinute = minute;
							// Hour and minute are padded and seconds are always "00"; hour 9 with
							// minute 5 gives "09:05:00". The last picker argument selects 24-hour
							// mode.
							timeText.setText((pickedHour < 10 ? "0" + pickedHour
									: pickedHour)
									+ ":"
									+ (pickedMinute < 10 ? "0" + pickedMinute
											: pickedMinute) + ":" + "00");

						}
					}, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
		}
	};

	/** 教师列表数据请求成功 **/
	private Response.Listener<List> teacherListCallback = new Response.Listener<List>() {

		@Override
		public void onResponse(List response) {

			// A null or empty list leaves teachers as it was and opens no dialog, so the next tap
			// sends the request again.
			if (response != null && response.size() > 0) {
				teachers = response;
				showTeacherDialog();
			}
		}
	};

	/** 检测房间回调 **/
	private Response.Listener<String> checkRoomCallback = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			// Only the reply "200" means the room exists. Any other reply, empty included, asks
			// the user to create a new one and clears date and time when the stored start time is
			// "-1".
			if (StringUtil.isNotEmpty(response) && response.equals("200")) {
				TipDialogUtil.show(activity,
						R.drawable.tips_smile, "直播课已存在", 1000);
			} else {
				if (roomInfo.getStartTime().equals("-1")) {
					dateText.setText("");
					timeText.setText("");
				}
				TipDialogUtil.show(activity,
						R.drawable.tips_warning, "请新建直播课", 1000);
			}
		}
	};

	@Override
	protected void setLayout() {
		setContentView(R.layout.room_activity_manage);
	}

	@Override
	protected void initData() {
		activity = this;
		calendar = Calendar.getInstance();
		// Defaults are the middle scope (300 members, NORMAL) and the second owner entry, although
		// the scope and owner text views are not filled here.
		scopeIndex = 1;
		ownerIndex = 1;
	}

	@Override
	protected void setListeners() {
		headLeftView.setOnClickListener(this);
		createRoomButton.setOnClickListener(this);
		teacherText.setOnClickListener(this);
		teacherText.setOnClickListener(this);
		dateText.setOnClickListener(dateClickListener);
		timeText.setOnClickListener(timeClickListener);
		ownerText.setOnClickListener(this);
		scopeText.setOnClickListener(this);
	}

	@Override
	protected void findViews() {
		headRightView = (ImageView) findViewById(R.id.head_right);
		headLeftView = (ImageView) findViewById(R.id.head_left);
		headTitleView = (TextView) findViewById(R.id.head_title);

		dateText = (TextView) findViewById(R.id.meeting_date);
		timeText = (TextView) findViewById(R.id.meeting_time);
		teacherText = (TextView) findViewById(R.id.meeting_teacher);
		createRoomButton = (Button) findViewById(R.id.createRoomButton);
		meetingNameEdit = (EditText) findViewById(R.id.meeting_name);
		ownerText = (TextView) findViewById(R.id.meeting_owner);
		scopeText = (TextView) findViewById(R.id.meeting_scope);
	}

	@Override
	protected void loadContent() {
		headRightView.setVisibility(View.GONE);
		headTitleView.setText("创建直播");

		// The handler is registered before any exit can be triggered.
		RoomSdkManager.setHandler(exitHandler);

		// Without a network the form starts empty, and since the existence check is only chained
		// from roomInfoCallback it never runs.
		if (NetworkUtil.isNetworkAvailable(activity)) {
			RequestQueue requestQueue = MyApplication.getRequestQueue(String.valueOf(new Random()
					.nextLong()));
			roomInfoRequest = new RoomInfoRequest(requestQueue, COUNTRY_CODE,
					roomInfoCallback);
			MyApplication.getInstance().addToRequestQueue(roomInfoRequest, tag);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_left:
			exitPage();
			break;
		case R.id.meeting_teacher:
			chooseTeacher();
			break;
		case R.id.meeting_scope:
			showScopeDialog();
			break;
		case R.id.meeting_owner:
			showOwnerDialog();
			break;
		case R.id.createRoomButton:
			createRoom();
			break;

		default:
			break;
		}
		// Each click is also forwarded to BaseActivity after the cases above.
		super.onClick(view);
	}

	private void showOwnerDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择群组的创建者")
				.setItems(ownerNames,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the tapped row, kept so createRoom can pick the phone
								// at the same index.
								ownerIndex = which;
								ownerText.setText(ownerNames[which]);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	private void showScopeDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择群组的上限人数")
				.setItems(scopeNames,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								scopeIndex = which;
								scopeText.setText(scopeNames[which]);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	private void chooseTeacher() {
		// 获取教师列表
		if (teachers == null) {
			RequestQueue requestQueue = MyApplication.getRequestQueue(String.valueOf(new Random()
					.nextLong()));
			teacherListRequest = new TeacherListRequest(requestQueue, null,
					teacherListCallback);
			BaseApplication.getInstance().addToRequestQueue(teacherListRequest, tag);
		} else {
			showTeacherDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through exitPage, so the SDK exit runs before the page is closed by
		// the delayed message.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	private void exitPage() {
		Logger.info(tag, "准备退出设备");
		// The page closes through ExitHandler 500 ms later instead of at once.
		RoomSdkManager.exit();
		if (exitHandler != null) {
			exitHandler.sendEmptyMessageDelayed(EXIT_DELAY_MSG, 500);
		}
	}

	private void releaseResources() {
		// Requests under this tag are cancelled, then the callbacks are dropped and each stored
		// request is cancelled and cleared.
		MyApplication.getInstance().cancelPendingRequests(tag);

		createGroupErrorCallback = null;
		createGroupSuccessCallback = null;
		teacherListCallback = null;
		dateClickListener = null;
		timeClickListener = null;

		if (createGroupRequest != null) {
			createGroupRequest.cancel();
		}
		createGroupRequest = null;

		if (roomInfoRequest != null) {
			roomInfoRequest.cancel();
		}
		roomInfoRequest = null;

		if (checkRoomRequest != null) {
			checkRoomRequest.cancel();
		}
		checkRoomRequest = null;

		if (teacherListRequest != null) {
			teacherListRequest.cancel();
		}
		teacherListRequest = null;
	}

	/** 显示教师选择框 **/
	private void showTeacherDialog() {
		if (teachers != null && teachers.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择老师");
			int size = teachers.size();
			// Names are added in the same order as teachers, so the tapped row index selects the
			// matching Teacher.
			List teacher = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				Teacher teacherObj = (Teacher) teachers.get(i);
				teacher.add(teacherObj.getName());
			}

			builder.setItems((String[]) teacher.toArray(new String[teacher
					.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedTeacher = (Teacher) teachers.get(which);
					teacherText.setText(selectedTeacher
							.getName());
				}
			});
			builder.show();
		}
	}

	/** 创建房间 **/
	private void createRoom() {
		final String teacherNameStr = teacherText.getText().toString().trim();
		final String dateStr = dateText.getText().toString().trim();
		final String timeStr = timeText.getText().toString().trim();
		final String meetingName = meetingNameEdit.getText().toString().trim();
		// If any of the four fields is empty the tap does nothing and shows no message.
		if (StringUtil.isEmpty(teacherNameStr) || StringUtil.isEmpty(dateStr)
				|| StringUtil.isEmpty(timeStr) || StringUtil.isEmpty(meetingName)) {
			return;
		}
		final Room room = new Room();

		// When no teacher has been picked in the dialog, the chooser opens instead of creating,
		// even if a teacher name is shown.
		if (selectedTeacher == null
				|| StringUtil.isEmpty(selectedTeacher.getId())) {
			chooseTeacher();
		} else {
			showLoading();
			room.setTeacherId(selectedTeacher.getId());
			room.setName(meetingName);
			room.setCountryCode(COUNTRY_CODE);
			// The start time is saved as date, a space and time, the same shape that
			// roomInfoCallback splits.
			room.setStartTime(dateStr + " " + timeStr);

			// 创建直播专用的群组
			ECGroup ecGroup = new ECGroup();
			// 群组名称
			ecGroup.setName(meetingName);
			// 群组公告
			ecGroup.setDeclare(selectedTeacher.getDescription());
			// 加入权限：自动加入
			ecGroup.setPermission(ECGroup.Permission.AUTO_JOIN);
			// 群主
			ecGroup.setOwner(ownerPhones[ownerIndex]);
			// 群组人数
			if (scopeIndex == 0) {
				room.setMaxMembers(100);
				ecGroup.setScope(ECGroup.Scope.TEMP);
			} else if (scopeIndex == 1) {
				ecGroup.setScope(ECGroup.Scope.NORMAL);
				room.setMaxMembers(300);
			} else {
				ecGroup.setScope(ECGroup.Scope.NORMAL_SENIOR);
				room.setMaxMembers(500);
			}

			ecGroup.setIsDiscuss(false);
			ecGroup.setIsDismiss(false);

			ECGroupManager groupManager = RoomSdkManager.getGroupManager();
			// With no group manager available, the loading state ends and a failure tip shows.
			if (groupManager != null) {
				// 创建直播专用IM群组
				groupManager.createGroup(ecGroup,
						new ECGroupManager.OnCreateGroupListener() {
							@Override
							public void onCreateGroupComplete(ECError error,
									ECGroup group) {
								// Only errorCode 200 counts as success; the new group id is stored
								// on the room before it is posted, so the server record points at
								// the IM group. On any other code the loading state ends and the
								// error is only logged, with no tip.
								if (error.errorCode == 200) {
									Logger.info(tag, "创建IM群组成功，id=" + group.getGroupId());
									room.setGroupId(group.getGroupId());
									RequestQueue requestQueue = MyApplication.getRequestQueue(String
											.valueOf(new Random().nextLong()));
									// The error listener is passed before the success listener.
									createGroupRequest = new CreateGroupRequest(
											requestQueue, room,
											createGroupErrorCallback,
											createGroupSuccessCallback);
									BaseApplication.getInstance().addToRequestQueue(createGroupRequest,
											tag);
								} else {
									hideLoading();
									Logger.error(tag,
											"create group fail , errorCode="
													+ error.errorCode);
								}
							}
						});
			} else {
				hideLoading();
				TipDialogUtil.show(activity, R.drawable.tips_error,
						"创建失败");
			}
		}
	}
}
