/*
 * Lays out test results as a grid of rows with four numbered cells, one cell per question in list
 * order. Each cell shows the question's 1-based number and an icon chosen by its result: 1 right,
 * 0 wrong, 2 no icon. It also carries the question's 0-based index in its tag. The adapter is
 * every cell's click listener, and onClick reads that tag and asks TestResultActivity to open the
 * question through openQuestionAt.
 */
package com.mibevel.PrimaryClassPhone.test.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.test.ui.TestResultActivity;

import app.study.UserHistory;

import java.util.List;

public class ResultGridAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * getCount reads its size directly, so the list must be non-null there; getItem and getView
     * check for null before use.
     */
    private List<UserHistory> questions;
	private LayoutInflater inflater;

	private TestResultActivity activity;
	/**
	 * Cells per row. The holder and getView provide exactly four cell slots, so the row mapping
	 * only holds for this value.
	 */
	private static final int COLUMN_COUNT = 4;
	
	public ResultGridAdapter(TestResultActivity activity, List<UserHistory> questions) {
		this.activity = activity;
		this.questions = questions;
		inflater = LayoutInflater.from(activity);
	}
	
	/**
	 * One row's views, cached in the row tag; slot k shows the question at row * 4 + k.
	 */
	static class ResultHolder {
		View indexView0;
		TextView indexText0;
		ImageView indexImage0;
		
		View indexView1;
		TextView indexText1;
		ImageView indexImage1;
		
		View indexView2;
		TextView indexText2;
		ImageView indexImage2;
		
		View indexView3;
		TextView indexText3;
		ImageView indexImage3;
	}

    @Override
    public UserHistory getItem(int position) {
        // Indexes the flat question list by the given position, not by grid row.
        if(this.questions != null){
            return this.questions.get(position);
        }
        return null;
    }

	@Override
	public int getCount() {
		int count = this.questions.size();
		// Rounds up: 10 questions give 10 / 4 = 2 full rows plus one partial row, 3 in all, while
		// 8 give exactly 2.
		if (count % COLUMN_COUNT == 0) {
			return (count / COLUMN_COUNT);
		} else {
			return (count/COLUMN_COUNT + 1);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;  
		ResultHolder holder;
		
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.exam_test_result_option_item, null);
			holder = new ResultHolder();
			holder.indexImage0 = rowView.findViewById(R.id.questionIndexImage0);
			holder.indexText0 = rowView.findViewById(R.id.questionIndexText0);
			holder.indexView0 = rowView.findViewById(R.id.questionIndexView0);
			holder.indexImage1 = rowView.findViewById(R.id.questionIndexImage1);
			holder.indexText1 = rowView.findViewById(R.id.questionIndexText1);
			holder.indexView1 = rowView.findViewById(R.id.questionIndexView1);
			holder.indexImage2 = rowView.findViewById(R.id.questionIndexImage2);
			holder.indexText2 = rowView.findViewById(R.id.questionIndexText2);
			holder.indexView2 = rowView.findViewById(R.id.questionIndexView2);
			holder.indexImage3 = rowView.findViewById(R.id.questionIndexImage3);
			holder.indexText3 = rowView.findViewById(R.id.questionIndexText3);
			holder.indexView3 = rowView.findViewById(R.id.questionIndexView3);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ResultHolder) rowView.getTag();
		}
		
		if(this.questions != null){
			int len = this.questions.size();
			// Row 2 covers indexes 8 to 11; any index at or past the list size leaves that slot's
			// question null.
			int index0 = position * COLUMN_COUNT;
			int index1 = index0 + 1;
			int index2 = index0 + 2;
			int index3 = index0 + 3;
			UserHistory q0 = null;
			UserHistory q1 = null;
			UserHistory q2 = null;
			UserHistory q3 = null;
			if (index0 < len) {
                q0 = this.questions.get(index0);
			}
			if (index1 < len) {
                q1 = this.questions.get(index1);
			}
			if (index2 < len) {
                q2 = this.questions.get(index2);
			}
			if (index3 < len) {
                q3 = this.questions.get(index3);
			}
			
			if (q0 != null) {
				holder.indexView0.setVisibility(View.VISIBLE);
				// index1 is index0 + 1, which is the 1-based number for the first cell; the other
				// cells add 1 to their own index.
				holder.indexText0.setText(String.valueOf(index1));
				// Visibility is reset first because a recycled row may have hidden this icon for
				// an unanswered question. Results other than 0, 1 or 2 keep the recycled image.
				holder.indexImage0.setVisibility(View.VISIBLE);
				if (q0.getResult() == 1) {
					holder.indexImage0.setImageResource(R.drawable.exam_image_right);
				} else if (q0.getResult() == 0) {
					holder.indexImage0.setImageResource(R.drawable.exam_image_error);
				} else if (q0.getResult() == 2) {
					holder.indexImage0.setVisibility(View.GONE);
				}
				// The 0-based index in the tag is what onClick passes to openQuestionAt.
				holder.indexView0.setTag(index0);
				holder.indexView0.setOnClickListener(this);
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the filled cells of
				// a partial last row stay in their columns.
				holder.indexView0.setVisibility(View.INVISIBLE);
			}
			
			if (q1 != null) {
				holder.indexView1.setVisibility(View.VISIBLE);
				holder.indexText1.setText(String.valueOf(index1 + 1));
				holder.indexImage1.setVisibility(View.VISIBLE);
				if (q1.getResult() == 1) {
					holder.indexImage1.setImageResource(R.drawable.exam_image_right);
				} else if (q1.getResult() == 0) {
					holder.indexImage1.setImageResource(R.drawable.exam_image_error);
				} else if (q1.getResult() == 2) {
					holder.indexImage1.setVisibility(View.GONE);
				}
				holder.indexView1.setTag(index1);
				holder.indexView1.setOnClickListener(this);
			} else {
				holder.indexView1.setVisibility(View.INVISIBLE);
			}
			
			if (q2 != null) {
				holder.indexView2.setVisibility(View.VISIBLE);
				holder.indexText2.setText(String.valueOf(index2 + 1));
				holder.indexImage2.setVisibility(View.VISIBLE);
				if (q2.getResult() == 1) {
					holder.indexImage2.setImageResource(R.drawable.exam_image_right);
				} else if (q2.getResult() == 0) {
					holder.indexImage2.setImageResource(R.drawable.exam_image_error);
				} else if (q2.getResult() == 2) {
					holder.indexImage2.setVisibility(View.GONE);
				}
				holder.indexView2.setTag(index2);
				holder.indexView2.setOnClickListener(this);
			} else {
				holder.indexView2.setVisibility(View.INVISIBLE);
			}

			if (q3 != null) {
				holder.indexView3.setVisibility(View.VISIBLE);
				holder.indexText3.setText(String.valueOf(index3 + 1));
				holder.indexImage3.setVisibility(View.VISIBLE);
				if (q3.getResult() == 1) {
					holder.indexImage3.setImageResource(R.drawable.exam_image_right);
				} else if (q3.getResult() == 0) {
					holder.indexImage3.setImageResource(R.drawable.exam_image_error);
				} else if (q3.getResult() == 2) {
					holder.indexImage3.setVisibility(View.GONE);
				}
				holder.indexView3.setTag(index3);
				holder.indexView3.setOnClickListener(this);
			} else {
				holder.indexView3.setVisibility(View.INVISIBLE);
			}
		}
		
		return rowView;
	}

	@Override
	public void onClick(View view) {
		// Every cell with this listener also got its Integer index tag in the same getView branch.
		int index = (Integer) view.getTag();
		this.activity.openQuestionAt(index);
	}
}
