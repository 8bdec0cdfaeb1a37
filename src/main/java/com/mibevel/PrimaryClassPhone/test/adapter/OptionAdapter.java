/*
 * Lists the answer choices of one UserHistory question as rows, each styled by the choice's type:
 * 2 plain, 3 selected, 1 right and 0 wrong. The choice list is read from the question on every
 * call and never copied. QuestionPagerAdapter relies on this: it changes the choice types and then
 * calls notifyDataSetChanged to restyle the rows. A question whose result is 0 or 1 is treated as
 * already answered.
 */
package com.mibevel.PrimaryClassPhone.test.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;
import com.utils.StringUtils;

import app.study.Choice;
import app.study.UserHistory;

public class OptionAdapter extends BaseAdapter {
    private UserHistory question;
    private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Package-private; QuestionPagerAdapter builds one per page. The question must have a non-null
	 * choice list, because getCount reads its size directly.
	 */
	OptionAdapter(Context context, UserHistory question) {
        this.question = question;
        this.context = context;
		inflater = LayoutInflater.from(context);
	}

    public class OptionHolder {
        ImageView icon;
        TextView valueText;
        ViewGroup itemView;
    }

	@Override
	public int getCount() {
        return question.getChoices().size();
	}

	@Override
	public Object getItem(int position) {
        return question.getChoices().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionHolder holder;
		// The holder is looked up from the tag after inflating rather than in an else branch, so a
		// fresh view and a recycled one both end up with exactly one holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.exam_test_question_option_item, null);
		}
		holder = (OptionHolder) convertView.getTag();
		if (holder == null) {
			holder = new OptionHolder();
			holder.itemView = convertView.findViewById(R.id.optionItemView);
			holder.valueText = convertView.findViewById(R.id.valueText);
			holder.icon = convertView.findViewById(R.id.iconImage);
			convertView.setTag(holder);
		}
		// Records the row position on the icon view so it can be read back from that view.
		holder.icon.setTag(position);
		// 如果已经做过，不能再选择
		if (this.question.getResult() == 0 || this.question.getResult() == 1) {
			// onItemClick in QuestionPagerAdapter also returns early for results 0 and 1, so taps
			// on an answered question change nothing.
			convertView.setClickable(false);
		}

		Choice choice = this.question.getChoices().get(position);
		if (choice != null){
			// A choice with empty text hides both icon and text, leaving a row with only its
			// background.
			if (StringUtils.isNotEmpty(choice.getText())) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.valueText.setVisibility(View.VISIBLE);
				holder.valueText.setText(choice.getText());
			} else {
				holder.icon.setVisibility(View.GONE);
				holder.valueText.setVisibility(View.GONE);
			}
			// Types outside 0 to 3 leave whatever icon, colour and background a recycled row had
			// before.
			int type = this.question.getChoices().get(position).getType();
			if (type == 2) {	// 常态
				holder.icon.setImageResource(R.drawable.exam_single);
				holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.black));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_bg);
			} else if (type == 1){
				holder.icon.setImageResource(R.drawable.exam_icon_single_right);
				holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.exam_option_item_right_color));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_right_bg);
			} else if (type == 0){
				holder.icon.setImageResource(R.drawable.exam_icon_single_error);
				holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.exam_option_item_wrong_color));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_wrong_bg);
			} else if (type == 3) {	//选中
				holder.icon.setImageResource(R.drawable.exam_icon_single_selected);
				holder.valueText.setTextColor(ContextCompat.getColor(context, R.color.exam_option_item_selected_color));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_selected_bg);
			}
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.valueText.setVisibility(View.GONE);
		}

		return convertView;
	}
}
