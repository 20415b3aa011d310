/*
 * Adapter over a caller-supplied list of Message, with one msg_list_item row each and recycled
 * rows reused.
 */
package cn.com.lanlano.chsiapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.model.Message;

import java.util.List;

/**
 * The conversation list: one row per peer and system with its last message and unread count.
 */
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private List<Message> messages;

	public MessageAdapter(Context context, List<Message> messages) {
		this.context = context;
		this.messages = messages;
	}

	/**
	 * Returns the stored list itself, so edits a caller makes appear in the rows at the next
	 * redraw.
	 */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Only swaps the list; the caller must call notifyDataSetChanged for the rows to follow.
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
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
		// Ids are positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_list_item, parent, false);
		}
		Message msg = messages.get(position);
		((TextView) convertView.findViewById(R.id.msg_name)).setText(msg.getSenderName());
		((TextView) convertView.findViewById(R.id.msg_content)).setText(msg.getContent());
		((TextView) convertView.findViewById(R.id.msg_date)).setText(MessageListAdapter.formatDate(msg.getDate()));
		TextView count = (TextView) convertView.findViewById(R.id.msgcount);
		// The message index serves as the row's unread count; a recycled row gets every field set
		// again, so no old value stays.
		count.setText(String.valueOf(msg.getIndex()));
		// INVISIBLE rather than GONE keeps the badge's space, so rows still line up when the count
		// is zero.
		count.setVisibility(msg.getIndex() > 0 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
