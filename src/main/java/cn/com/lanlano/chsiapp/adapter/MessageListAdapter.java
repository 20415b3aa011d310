/*
 * Backs a chat-style ListView of Message objects, inflating separate layouts for incoming and
 * outgoing rows. Outgoing rows show a progress spinner and a resend button according to each
 * message's SendResult. getView starts a background ResendTask by itself for stored outgoing
 * messages in UNKNOWN state, or after a confirmation dialog when the resend button is tapped. Each
 * task records the message's date string in pendingIds when it is built, waits two seconds and
 * posts the reply with a JWT read from shared preferences. When it finishes, the task scans
 * pendingIds to drop that date, writes the outcome through MessageDao, updates the shared messages
 * list and broadcasts MESSAGE_REPLY_ACTION. A successful resend replaces the old stored and listed
 * message with a new one stamped with the current time.
 */
package cn.com.lanlano.chsiapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.db.MessageDao;
import cn.com.lanlano.chsiapp.model.HttpResult;
import cn.com.lanlano.chsiapp.model.HttpResult.ResponseType;
import cn.com.lanlano.chsiapp.model.HttpResult.ResultStatus;
import cn.com.lanlano.chsiapp.http.ChsiHttpClient;
import cn.com.lanlano.chsiapp.model.Message;
import cn.com.lanlano.chsiapp.model.Message.Direction;
import cn.com.lanlano.chsiapp.model.Message.SendResult;
import cn.com.lanlano.chsiapp.showmsg.ShowMsgActivity;
import cn.jpush.android.api.JPushInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter {

	/**
	 * The live backing list. ResendTask changes it both in sendMessage and in handleResult, so the
	 * in-memory SendResult values follow the database.
	 */
	private List<Message> messages;
	private Context context;
	private LayoutInflater inflater;
	private MessageDao messageDao;

	public MessageListAdapter(List<Message> messages, Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.messageDao = new MessageDao(context);

		// A null list becomes an empty ArrayList, so getCount returns 0 and addMessages and
		// clearMessages still work on it.
		if (messages == null) {
			this.messages = new ArrayList<Message>();
		} else {
			this.messages = messages;
		}
	}

	/**
	 * The intent carries only the action and no extras. It is sent after every stored status
	 * change so that receivers of that action learn the data changed.
	 */
	private void sendReplyBroadcast(Context context) {
		Intent intent = new Intent(ShowMsgActivity.MESSAGE_REPLY_ACTION);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns the adapter's own list rather than a copy, so a caller's changes show on the next
	 * redraw.
	 */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Only swaps the reference; it does not call notifyDataSetChanged.
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	/**
	 * The match is case-insensitive. With the list [A, B] and [X] added, "bef" gives [X, A, B] and
	 * "aft" gives [A, B, X]. Any other value adds nothing, and a null value throws
	 * NullPointerException. No redraw is requested.
	 */
	public void addMessages(List<Message> messageList, String bef_or_aft) {
		if (bef_or_aft.equalsIgnoreCase("bef"))
			messages.addAll(0, messageList);
		else if (bef_or_aft.equalsIgnoreCase("aft"))
			messages.addAll(messageList);
	}

	public void clearMessages() {
		messages.clear();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so after a prepend the same message gets a different id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// INPUT maps to type 1, and OUTPUT or a null direction maps to type 0. With two view
		// types, the ListView only passes back a convertView inflated for the same type. The
		// recycled branch relies on this when it looks up send_progress and chat_resend_btn.
		return messages.get(position).getDirection() == Direction.INPUT ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Message msg = this.messages.get(position); // 获取该行的信息
		String date = "";

		Log.d(" ShowMsgListViewAdapter",
				"getView(), position == " + position + "  msg.getType ==  "
						+ msg.getDirection() + " msg.content =  "
						+ msg.getContent() + "msg.getdate" + msg.getDate()
						+ "msg.getsucc" + msg.getSendResult()
						+ "msg.getAnswerable" + msg.getAnswerable());

		date = formatDate(msg.getDate());

		// A fresh holder is filled only when a layout is inflated. A recycled view replaces it
		// with the holder stored in its tag.
		ViewHolder holder = new ViewHolder();

		// 如果是第一次显示数据，需要加载convertView布局。
		if (convertView == null) {
			Log.d(" ShowMsgListViewAdapter", "getView(), convertView null");

			if (msg.getDirection() == Direction.INPUT) {
				// 收到的消息
				convertView = inflater
						.inflate(R.layout.chat_from_msg, parent, false);

				// 取得控件并数据存储到Tag中
				holder.timeView = (TextView) convertView
						.findViewById(R.id.time);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				// 自己发出去的消息
				convertView = inflater
						.inflate(R.layout.chat_send_msg, parent, false);

				final ProgressBar progressBar = (ProgressBar) convertView
						.findViewById(R.id.send_progress);
				final ImageView resendButton = (ImageView) convertView
						.findViewById(R.id.chat_resend_btn);

				Log.d(" ShowMsgListViewAdapter",
						"getView(), (msg.getSuccess() =="
								+ msg.getSendResult());
				// The states map to visibility as follows. SUCCESSFUL hides both views. UNKNOWN
				// shows the spinner and may start the first send. FAILED shows the resend button.
				// A null result hides both views.
				if (msg.getSendResult() == SendResult.SUCCESSFUL) {
					progressBar.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.INVISIBLE);

				} else if (msg.getSendResult() == SendResult.UNKNOWN) {
					progressBar.setVisibility(View.VISIBLE);
					resendButton.setVisibility(View.INVISIBLE);
					startPendingSend(msg, resendButton, progressBar);
				} else if (msg.getSendResult() == SendResult.FAILED) {
					progressBar.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.VISIBLE);
				} else if (msg.getSendResult() == null) {
					progressBar.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.INVISIBLE);
				}
				holder.resendView = resendButton;
				// The listener captures this call's msg, position and progressBar. The recycled
				// branch sets a new listener each time, so a reused row never acts on the message
				// it showed before.
				holder.resendView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Log.d(" ShowMsgListViewAdapter", "msg.positon = "
								+ position + " msg.getContent()  == "
								+ msg.getContent());

						final ImageView resendBtn = (ImageView) v;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage("重发该消息？消息内容为："
								+ msg.getContent());
						builder.setTitle("提示");
						builder.setPositiveButton("重发",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// The spinner is shown before the pending check, so it
										// also appears when no new task is started.
										progressBar.setVisibility(View.VISIBLE);
										resendBtn
												.setVisibility(View.INVISIBLE);
										boolean inids = false;

										// 判断该消息是否已经进入重发
										for (int i = 0; i < pendingIds.size(); i++) {
											// Sets inids when an entry is the same String object
											// as msg.getDate(), since == compares references.
											if (pendingIds.get(i) == msg
													.getDate())
												inids = true;

										}
										Log.d(" ShowMsgListViewAdapter",
												"onClick(), inids =" + inids);
										if (!inids) {
											// The JWT is read from the "logindata" preferences
											// under the key "CASJWC". An empty string is used when
											// no value is stored.
											String jwt = context
													.getSharedPreferences(
															"logindata",
															Context.MODE_PRIVATE)
													.getString("CASJWC", "");

											// resend=true makes handleResult replace the old
											// message on success. The constructor adds the date to
											// pendingIds before execute is called.
											ResendTask mpostTask = new ResendTask(
													msg, msg.getUserId(),
													msg.getPeerId(),
													msg.getContent(),
													JPushInterface
															.getRegistrationID(context),
													msg.getSys(),
													msg.getDbId(),
													msg.getListId(), resendBtn,
													progressBar, true, jwt);

											Log.d(" ShowMsgListViewAdapter",
													"msg.getDBid() = "
															+ msg.getDbId());
											mpostTask
													.execute((Void) null);
										}
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});

				holder.timeView = (TextView) convertView
						.findViewById(R.id.time);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			}
		} else {
			// 取出holder
			if (msg.getDirection() == Direction.OUTPUT) {

				final ProgressBar progressBar = (ProgressBar) convertView
						.findViewById(R.id.send_progress);
				final ImageView resendButton = (ImageView) convertView
						.findViewById(R.id.chat_resend_btn);

				// An outgoing row in UNKNOWN state, recycled or freshly inflated, starts a send by
				// itself (resend=false). The send is skipped when the date is already pending.
				if (msg.getSendResult() == SendResult.UNKNOWN) {
					progressBar.setVisibility(View.VISIBLE);
					resendButton.setVisibility(View.INVISIBLE);
					startPendingSend(msg, resendButton, progressBar);
				} else if (msg.getSendResult() == SendResult.SUCCESSFUL) {
					progressBar.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.INVISIBLE);
				} else if (msg.getSendResult() == SendResult.FAILED) {
					progressBar.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.VISIBLE);
				} else if (msg.getSendResult() == null) {
					progressBar.setVisibility(View.INVISIBLE);
					resendButton.setVisibility(View.INVISIBLE);
				}
				holder.resendView = resendButton;
				holder.resendView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Log.d(" ShowMsgListViewAdapter", "msg.positon = "
								+ position + " msg.getContent()  == "
								+ msg.getContent());

						final ImageView resendBtn = (ImageView) v;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage("重发该消息？消息内容为："
								+ msg.getContent());
						builder.setTitle("提示");
						builder.setPositiveButton("重发",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										progressBar.setVisibility(View.VISIBLE);
										resendBtn
												.setVisibility(View.INVISIBLE);
										boolean inids = false;

										// 判断该消息是否已经进入重发
										for (int i = 0; i < pendingIds.size(); i++) {
											if (pendingIds.get(i) == msg
													.getDate())
												inids = true;

										}
										Log.d(" ShowMsgListViewAdapter",
												"onClick(), inids =" + inids);
										if (!inids) {
											String jwt = context
													.getSharedPreferences(
															"logindata",
															Context.MODE_PRIVATE)
													.getString("CASJWC", "");

											ResendTask mpostTask = new ResendTask(
													msg, msg.getUserId(),
													msg.getPeerId(),
													msg.getContent(),
													JPushInterface
															.getRegistrationID(context),
													msg.getSys(),
													msg.getDbId(),
													msg.getListId(), resendBtn,
													progressBar, true, jwt);

											Log.d(" ShowMsgListViewAdapter",
													"msg.getDBid() = "
															+ msg.getDbId());
											mpostTask
													.execute((Void) null);
										}
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				});
			}
			Log.d(" ShowMsgListViewAdapter", "getView(), viewHolder else");
			// 取出holder
			holder = (ViewHolder) convertView.getTag();
		}
		// The long-click listener is attached on every call, covering both new and recycled rows.
		holder.contentView.setText(msg.getContent());
		holder.timeView.setText(date);
		holder.contentView.setOnLongClickListener(longClickListener);
		return convertView;
	}

	/**
	 * Stored dates use yyyyMMddHHmmss. Today's messages show only the time; others show the full
	 * date. If parsing fails, the text stays empty.
	 */
	static String formatDate(String inputString) {
		// Stays "" when parsing fails, so the time view shows blank text.
		String date = "";
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.CHINA);
			Date day = new Date();
			SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");
			String time = df1.format(day);// 今天时间
			// The check is whether today's eight-digit yyyyMMdd string appears anywhere in the
			// input. For a stored value of today's digits followed by "093012", the result is
			// "09:30:12". Any other day gives "yyyy-MM-dd  HH:mm:ss", with two spaces between date
			// and time. A null input throws NullPointerException, which this method does not
			// catch.
			if (inputString.contains(time)) {
				date = new SimpleDateFormat("HH:mm:ss").format(df.parse(inputString));
			} else {
				date = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(df.parse(inputString));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Starts the first send of a stored reply still in UNKNOWN state.
	 */
	private void startPendingSend(Message msg, ImageView resendButton, ProgressBar progressBar) {
		boolean inids = false;
		// 判断该消息是否已经进入重发
		for (int i = 0; i < pendingIds.size(); i++) {
			// This uses the same reference comparison on date strings as the click handlers.
			if (pendingIds.get(i) == msg.getDate())
				inids = true;
		}

		// A dbId of -1 means there is no stored row to update, so no
		// automatic send is started.
		if (msg.getDbId() != -1) {
			// Calling getView repeatedly for an UNKNOWN row would otherwise start a new task on
			// each redraw. The pendingIds check is what stops that.
			if (!inids) {
				Log.d(" ShowMsgListViewAdapter",
						"getView(), mpostSendmsgTask DBid = "
								+ msg.getDbId());

				String jwt = context.getSharedPreferences(
						"logindata", Context.MODE_PRIVATE)
						.getString("CASJWC", "");

				// resend=false means success only marks the existing stored row and list entries
				// SUCCESSFUL.
				ResendTask mpostTask = new ResendTask(msg,
						msg.getUserId(), msg.getPeerId(),
						msg.getContent(),
						JPushInterface.getRegistrationID(context),
						msg.getSys(), msg.getDbId(),
						msg.getListId(), resendButton,
						progressBar, false, jwt);

				mpostTask.execute((Void) null);
			}
		}
	}

	/**
	 * One listener is shared by every row's content view. It reads the text of whichever TextView
	 * was long-pressed.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			final CharSequence text = ((TextView) v).getText();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String[] items = new String[] { "复制" };
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(" ShowMsgListViewAdapter", "要复制我了！！");
					// Index 0 is the only item, "复制". It puts the captured text on the clipboard.
					if (which == 0) {
						ClipboardManager clip = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText(text);
						dialog.dismiss();
					}
				}
			});
			builder.show();
			// Returning false reports the long click as not consumed.
			return false;
		}
	};

	/**
	 * Caches row views so findViewById runs only at inflation. resendView is set only for outgoing
	 * rows.
	 */
	private class ViewHolder {
		public TextView timeView;
		public TextView contentView;
		public ImageView resendView;
	}

	// 存储id，进入发送状态
	private List<String> pendingIds = new ArrayList<String>();

	/**
	 * Sends a message to the server in the background, or resends a failed one.
	 */
	public class ResendTask extends AsyncTask<Void, Void, Boolean> {

		
		/**
		 * dbId matches Message.getDbId when updating list entries. -1 disables that matching
		 * on the failure paths.
		 */
		private final String sid;
		private final String rid;
		private final String content;
		private final String regId;
		private final String sys;
		private int dbId;

		/**
		 * The row views captured when the task was created. handleResult toggles them before
		 * asking for a redraw from the messages list.
		 */
		private ImageView resendButton;
		private ProgressBar progressBar;

		/**
		 * Taken from the server reply, and only checked for being empty.
		 */
		private String msgId;
		/**
		 * Set in sendMessage when a failed result carries the string "403". handleResult reads it
		 * to choose the rejection toast.
		 */
		private boolean rejected = false;

		private int listId;
		/**
		 * Selects the branch in handleResult: update in place (false) or replace the message
		 * (true).
		 */
		private boolean resend;

		private Message message;
		private String token;

	

		/**
		 * The date is registered in pendingIds when the task is built, so a second getView before
		 * execute already sees it as pending.
		 */
		public ResendTask(Message message, String sid, String rid,
				String content, String regId, String sys, int dbId,
				int listId, ImageView resendButton, ProgressBar progressBar,
				boolean resend, String jwt) {
			this.sid = sid;
			this.rid = rid;
			this.content = content;
			this.regId = regId;
			this.sys = sys;
			this.dbId = dbId;

			this.resendButton = resendButton;
			this.progressBar = progressBar;

			this.listId = listId;
			this.resend = resend;

			this.message = message;
			this.token = jwt;

			// add to ids waiting for resend
			pendingIds.add(message.getDate());
			
		}

		

		/**
		 * Builds a query URL on the chsiMsgReply string resource:
		 * "?sid=...&rid=...&content=...&sys=...&regid=...". Only content is URL-encoded, so "a b"
		 * becomes "a+b". It then posts that URL with the JWT through ChsiHttpClient. The result is
		 * true only when the reply parses as JSON with a non-empty "msgId".
		 */
		private Boolean sendMessage(String sid, String rid, String content,
				String regId, String sys, String jwt) {

			String msg_str = "";
			try {
				msg_str = URLEncoder.encode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}

			StringBuilder msgBuilder = new StringBuilder(
					context.getString(R.string.chsiMsgReply))
					.append("?sid=").append(sid).append("&rid=").append(rid)
					.append("&content=").append(msg_str).append("&sys=")
					.append(sys).append("&regid=").append(regId);

			/* 解析post返回的json */
			HttpResult httpResult = ChsiHttpClient.postForResult(msgBuilder.toString(), jwt);

			// A null result or ERROR status marks the stored row and list row FAILED. It also
			// marks list entries with the same dbId FAILED and broadcasts the change, all before
			// handleResult runs.
			if (httpResult == null	||	httpResult.getStatus().equals(ResultStatus.ERROR)) {
				messageDao.updateMessageSuccess(dbId, SendResult.FAILED);
				messageDao.updateListViewSuccess(listId,
						SendResult.FAILED);
				sendReplyBroadcast(context);

				for (int i = 0; i < messages.size(); i++) {
					if (-1 != dbId && messages.get(i).getDbId() == dbId) {
						messages.get(i).setSendResult(
								SendResult.FAILED);
						Log.d(" ShowMsgListViewAdapter",
								"setSuccess(), getDBid == " + dbId);

					}
				}
				// Only a STRING response whose data equals "403" counts as a rejection. Any other
				// failure keeps the generic toast.
				if(httpResult != null 
						&& httpResult.getResponseType() == ResponseType.STRING
						&&	"403".equals(httpResult.getData())){
					rejected = true;
				}
				return false;
			}

			try {
				// "&quot;" is turned into a single quote before parsing. A reply without "msgId"
				// throws JSONException and takes the failure path below.
				JSONObject jsonobj = new JSONObject(httpResult.getData().toString().replace("&quot;", "'"));
				msgId = jsonobj.getString("msgId");// 判断成功与否
				// An empty msgId returns false without touching the database here. handleResult's
				// failure branch then marks the message FAILED.
				if (msgId.isEmpty())
					return false;

				return true;

			} catch (JSONException e2) {

				messageDao.updateMessageSuccess(dbId, SendResult.FAILED);
				messageDao.updateListViewSuccess(listId,
						SendResult.FAILED);
				sendReplyBroadcast(context);

				for (int i = 0; i < messages.size(); i++) {
					if (-1 != dbId && messages.get(i).getDbId() == dbId) {
						messages.get(i).setSendResult(
								SendResult.FAILED);
						Log.d(" ShowMsgListViewAdapter",
								"setSuccess(), getDBid == " + dbId);

					}
				}
				e2.printStackTrace();
				return false;
			}

		}

		/**
		 * Waits 2000 ms before posting. An interruption returns false, which handleResult treats
		 * like a failed send.
		 */
		protected Boolean sendAfterDelay(Void... params) {
			 try {
		            Thread.sleep(2000);
		        } catch (InterruptedException e) {
		        return false;
		        }
				return sendMessage(sid, rid, content, regId, sys,
						token);
			 
		}

		

		protected void handleResult(Boolean success) {
			// Removes entries that are the same object as this message's date, so getView may
			// start a later send for that date.
			for (int i = 0; i < pendingIds.size(); i++) {
				if (pendingIds.get(i) == message.getDate()) {
					pendingIds.remove(i);
				}
			}

			if (success) {

				// A first send succeeded, so the existing stored row and the list entries with the
				// same dbId are marked SUCCESSFUL in place.
				if (!resend) {
					messageDao.updateMessageSuccess(dbId,
							SendResult.SUCCESSFUL);
					messageDao.updateListViewSuccess(listId,
							SendResult.SUCCESSFUL);
					sendReplyBroadcast(context);
					// The captured views are updated directly first. The notifyDataSetChanged
					// below then draws every row again from the messages list.
					resendButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);

					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).getDbId() == dbId) {
							messages.get(i).setSendResult(
									SendResult.SUCCESSFUL);
						}
					}
					// The captured row views may show another message by now: the rows are drawn
					// again from the messages.
					notifyDataSetChanged();
				} else {

					// The replacement keeps the peer, user, sender name, system and answerable
					// flag of the old message. It gets status "read", SendResult SUCCESSFUL, and
					// the current time as its date.
					Message msg = new Message();
					{
						msg.setDirection(Direction.OUTPUT);
						msg.setPeerId(message.getPeerId());
						msg.setContent(content);
						msg.setSenderName(message.getSenderName());
						msg.setStatus("read");
						msg.setUserId(message.getUserId());
						msg.setSys(sys);

						msg.setSendResult(SendResult.SUCCESSFUL);
						msg.setAnswerable(message.getAnswerable());

						// This format matches what formatDate parses, so the new row shows today's
						// time.
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyyMMddHHmmss");// 设置日期格式

						String date = df.format(new Date()); // new Date()为获取当前系统时间

						msg.setDate(date);
						Log.d(" ShowMsgListViewAdapter",
								"savetodb(), msg_str == " + content + "date"
										+ date);
					}
					// The new message is stored before the old entries are deleted. Deletion uses
					// the old message's date as its key, not its dbId.
					messageDao.insertMessage(msg);
					messageDao.saveListViewMessage(msg, msg.getStatus());

					messageDao.deleteMessagesByDate(message.getDate());
					messageDao.deleteListViewMessagesByDate(message
							.getDate());
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).getDate().equals(message.getDate())) {
							// The index is decremented after each removal so that the element
							// shifted into slot i is checked too.
							messages.remove(i--);
							notifyDataSetChanged();
						}
					}
					// The replacement is appended, so a resent message moves to the end of the
					// list.
					messages.add(msg);
					notifyDataSetChanged();

					Toast.makeText(context, "重发成功！", Toast.LENGTH_SHORT)
							.show();

					sendReplyBroadcast(context);
				}
				Log.d(" ShowMsgListViewAdapter", "[onPostExecute] , success ! id = "
						+ dbId + SendResult.SUCCESSFUL);
			} else {
				if(rejected){
					Toast.makeText(context, "发送内容不合法，已被服务器拒绝！", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, "发送失败！", Toast.LENGTH_LONG).show();
				}
				// The failure is recorded again here, covering paths where sendMessage returned
				// false without marking it, such as an empty msgId or an interrupted delay.
				messageDao.updateMessageSuccess(dbId, SendResult.FAILED);
				messageDao.updateListViewSuccess(listId,
						SendResult.FAILED);
				sendReplyBroadcast(context);
				resendButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

				for (int i = 0; i < messages.size(); i++) {

					// A dbId of -1 matches no entry, so unsaved messages keep their in-memory
					// state. The redraw still shows the resend button for rows marked FAILED.
					if (-1 != dbId && messages.get(i).getDbId() == dbId) {
						messages.get(i).setSendResult(
								SendResult.FAILED);
					}
				}
				notifyDataSetChanged();
				Log.d(" ShowMsgListViewAdapter", "[onPostExecute] , failed! id = "
						+ dbId + SendResult.FAILED);
			}

		}
		

		@Override
		protected void onCancelled() {
			// Cancelling only clears the pending entry. The stored status is left as it was.
			for (int i = 0; i < pendingIds.size(); i++) {
				if (pendingIds.get(i) == message.getDate()) {
					pendingIds.remove(i);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			handleResult(success);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on the background thread. The Boolean result reaches onPostExecute, which
			// passes it to handleResult.
			return sendAfterDelay(params);
			
		}
	}

}
