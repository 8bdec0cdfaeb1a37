/*
 * Backs the room's chat list with the messages appended through addMessage, in arrival order.
 * getView fills one reused row per message. addMessage does not call notifyDataSetChanged, so new
 * lines show only when the caller asks the list to redraw. Each row shows a name above either a
 * text line or a picture, and it switches visibility so that a reused row fits its new message.
 */
package com.mibevel.PrimaryClassPhone.room.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's chat: each line shows the sender's name (userData up to the first ':') and the text
 * with its emoji, or the picture (a received one from its remote URL, a sent one from its file).
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Public and mutable. getCount and getView read it directly, so any change made through it
     * shows on the next redraw.
     */
    public List<ECMessage> messages = new ArrayList<ECMessage>();
    private final LayoutInflater inflater;

    public ChatAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addMessage(ECMessage message) {
        messages.add(message);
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
        // Ids are plain positions, so a row's id changes if messages are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, and their child views are looked up again on each call because no
        // holder is kept.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.room_chat_item, parent, false);
        }
        ECMessage message = messages.get(position);
        TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
        TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
        ImageView image = (ImageView) convertView.findViewById(R.id.contentImage);
        // A missing userData gives an empty name rather than a failure. With "abc:123", split with
        // limit 2 yields "abc". A value with no colon is shown whole.
        String userData = message.getUserData() == null ? "" : message.getUserData();
        nameText.setText(userData.split(":", 2)[0]);
        if (message.getBody() instanceof ECImageMessageBody) {
            ECImageMessageBody body = (ECImageMessageBody) message.getBody();
            // Both branches set both visibilities, because a reused row may have shown the other
            // kind of message.
            contentText.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(message.getDirection() == ECMessage.Direction.RECEIVE
                    ? body.getRemoteUrl() : "file://" + body.getLocalUrl(), image);
        } else {
            image.setVisibility(View.GONE);
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(((ECTextMessageBody) message.getBody()).getMessage());
        }
        return convertView;
    }
}
