/*
 * Drives a ViewPager of test questions. instantiateItem inflates one page per UserHistory, binds
 * its title, image, choices and explanation, and tags the page with its position. A choice tap
 * reaches onItemClick and then selectOption. That resets every choice to type 2 and marks the
 * tapped one 3. evaluateAnswers then turns it into 0 or 1 and sets the question's result. Finally
 * the option list is redrawn and TestActivity shows feedback. Once a result is 0 or 1, later taps
 * are ignored. getItemPosition makes the page at the activity's current index rebuild whenever the
 * adapter is notified.
 */
package com.mibevel.PrimaryClassPhone.test.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.test.ui.TestActivity;
import com.mibevel.PrimaryClassPhone.test.ui.TestQuestionImageActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.utils.StringUtils;

import app.study.Choice;
import app.study.UserHistory;

import java.util.List;

public class QuestionPagerAdapter extends PagerAdapter 
	implements AdapterView.OnItemClickListener, View.OnClickListener {

	private List<UserHistory> questions;
	private LayoutInflater inflater;
	/**
	 * Shared by every page's image load: RGB_565 bitmaps, cached in memory, scaled exactly to the
	 * view.
	 */
	private DisplayImageOptions displayOptions;
	private TestActivity activity;

	/**
	 * Read once from the IMAGE_URL string resource; each image URL is this prefix followed by the
	 * question's getEditionId().
	 */
	private String imageBaseUrl;
	
	public QuestionPagerAdapter(TestActivity activity, List<UserHistory> questions) {
        this.activity = activity;
        this.questions = questions;
        inflater = LayoutInflater.from(activity);
		DisplayImageOptions.Builder dio= new DisplayImageOptions.Builder();
		dio.bitmapConfig(Bitmap.Config.RGB_565);
		dio.cacheInMemory();
		dio.imageScaleType(ImageScaleType.EXACTLY);

		this.displayOptions = dio.build();
		this.imageBaseUrl = this.activity.getResources().getString(R.string.IMAGE_URL);
    }

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page object is the inflated root view that instantiateItem returns.
		return arg0 == arg1;
	}
	
	/**
	 * Built fresh for each page in instantiateItem and used only while binding; it is not kept in
	 * any tag.
	 */
	class PageHolder {
		public View questionImageArea;		// 包含图的区域
		public ListView optionList;
		public ProgressBar loadingBar;
		public TextView titleText;
		public ImageView questionImage;

		public TextView resolveText;
		public TextView rightAnswerText;
		public View bottomView;
	}

	@Override
	public int getItemPosition(Object object) {
		View v = (View)object;
		// -2 is PagerAdapter.POSITION_NONE and -1 is POSITION_UNCHANGED. After
		// notifyDataSetChanged, only the page whose position tag equals the activity's current
		// index is destroyed and rebuilt, which rebinds it with the updated choices and
		// explanation.
		if(this.activity.getCurrentIndex() == (Integer) v.getTag())   {
		    return -2;
		} else {
			return -1;
		}
	}
    
	/**
	 * Sets the list's height so every row fits without scrolling. Each row is built through the
	 * adapter and measured with unspecified constraints, then the paddings and one divider per gap
	 * between rows are added. For 4 rows of 60 px, 2 px dividers and 10 px top and bottom padding,
	 * the height is 240 + 20 + 6 = 266 px. Returns without change if no adapter is set.
	 */
	private void fitListViewHeight(ListView listView){
        ListAdapter adapter = listView.getAdapter();   
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {  
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0); 
            totalHeight += listItem.getMeasuredHeight(); 
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getPaddingBottom() + listView.getPaddingTop())
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
	
	private void bindQuestion(PageHolder ph, int position) {
		UserHistory uh = this.questions.get(position);
		
		// A null entry leaves the page unbound. The title number is position + 1 while the
		// activity's currentIndex is below the question count, else currentIndex + 1; for example,
		// position 4 gives "5. " followed by getAnswer().
		if(uh != null) {
			// 标题
			ph.titleText.setText((this.activity.currentIndex < this.questions.size() ? position + 1 : this.activity.currentIndex + 1) + ". " + uh.getAnswer());

			// 题目图片
			if (StringUtils.isNotEmpty(uh.getEditionId())) {	// 存在图片
				// The image area shows only when an edition id is present.
				ph.questionImageArea.setVisibility(View.VISIBLE);
				ph.loadingBar.setVisibility(View.VISIBLE);
			} else {
				ph.questionImageArea.setVisibility(View.GONE);
			}
			
			// 显示图片
			ImageLoader.getInstance().displayImage(this.imageBaseUrl
					+ uh.getEditionId(), ph.questionImage, this.displayOptions);
			// The full URL is kept in the image's tag for onClick to open the large view. The load
			// above is issued whether or not the area is visible.
			ph.questionImage.setTag(this.imageBaseUrl
					+ uh.getEditionId());
			// 显示选项
            ph.optionList.setTag(uh);
			// The list's tag holds the question so onItemClick can recover it from the
			// AdapterView; every bind creates a new OptionAdapter.
			OptionAdapter option_adapter = new OptionAdapter(this.activity, uh);
			ph.optionList.setAdapter(option_adapter);
			
			// 已经做过的情况，显示解析
			if (uh.getResult() == 1 || uh.getResult() == 0) {
				// The explanation area appears only once the question is answered. getBookName()
				// fills the explanation, or 无 when it is empty, and getChapterName() fills the
				// answer line, which is hidden when empty.
				ph.bottomView.setVisibility(View.VISIBLE);
				if (StringUtils.isNotEmpty(uh.getBookName())) {
                    ph.resolveText.setText(uh.getBookName());
				} else {
                    ph.resolveText.setText("无");
				}

				if (StringUtils.isNotEmpty(uh.getChapterName())) {
                    ph.rightAnswerText.setVisibility(View.VISIBLE);
                    ph.rightAnswerText.setText("【 答案 】 " + uh.getChapterName());
				} else {
                    ph.rightAnswerText.setVisibility(View.GONE);
				}
			} else {
				ph.bottomView.setVisibility(View.GONE);
			}

			// Must run after setAdapter, since fitListViewHeight measures its rows through the
			// list's adapter.
			this.fitListViewHeight(ph.optionList);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object arg2) {
		// The object is the root view returned by instantiateItem for this position.
		container.removeView((View)arg2);
	}

	@Override
	public int getCount() {
		return this.questions.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// 初始化底部信息等
		View v = inflater.inflate(R.layout.exam_test_question_item, null);
        PageHolder holder = new PageHolder();
        holder.bottomView = v.findViewById(R.id.bottomView);
		holder.questionImageArea = v.findViewById(R.id.questionImageView);
        holder.optionList = v.findViewById(R.id.optionListView);
        holder.titleText = v.findViewById(R.id.questionTitleText);
        holder.questionImage = v.findViewById(R.id.questionImage);
        holder.loadingBar = v.findViewById(R.id.loadingProgressBar);
        holder.rightAnswerText = v.findViewById(R.id.questionRightAnswerText);
        holder.resolveText = v.findViewById(R.id.questionResolveText);
		// The adapter itself handles both choice taps and image taps for every page.
		holder.optionList.setOnItemClickListener(this);
        holder.questionImage.setOnClickListener(this);
		// The position tag is what getItemPosition compares with the activity's current index.
		v.setTag(position);

		this.bindQuestion(holder, position);
		container.addView(v);
		return v;
	}

	@Override
	public void onClick(View v) {
		// 打开浏览大图
		String url = (String) v.getTag();
		// The URL comes from the tag bindQuestion set on the image and is passed as the url extra
		// to TestQuestionImageActivity.
		Intent intent = new Intent(this.activity, TestQuestionImageActivity.class);
		Bundle b = new Bundle();
		b.putString("url", url);
        intent.putExtras(b);
        this.activity.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int option_index,
			long arg3) {
		// The question was stored on the list's tag in bindQuestion; an untagged list is ignored.
		UserHistory q = (UserHistory) arg0.getTag();
		if (q == null) {
		    return;
        }

        // 如果已经做过，不能再选择
        if (q.getResult() == 1 || q.getResult() == 0) {
            return;
        }

        // The cast expects the OptionAdapter set in bindQuestion; any exception from the cast or
        // from selection is printed and swallowed.
        try {
            OptionAdapter adapter =  (OptionAdapter)arg0.getAdapter();
            selectOption(adapter, q, option_index);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns without change for a null choice list, an index out of range or an answered
	 * question. Tapping index 1 of three choices sets all three to 2, then choice 1 to 3 if its
	 * text is non-empty, and evaluateAnswers decides the final types and result.
	 */
	public void selectOption(OptionAdapter oa,
							 UserHistory q,
							 int option_index) {
        if (q.getChoices() == null) {
            return;
        }
        if (option_index < 0 || option_index >= q.getChoices().size()) {
            return;
        }
		// 如果已经做过，不能再选择
		if (q.getResult() == 1 || q.getResult() == 0) {
			return;
		}
        for (Choice c : q.getChoices()) {
            if (c != null)
                c.setType(2);
        }

        // If this choice is null or has empty text, no choice is left at 3, so evaluateAnswers
        // sets no result and the question stays open.
        Choice c = q.getChoices().get(option_index);
        if (c != null) {
            if ( StringUtils.isNotEmpty(c.getText())
                    && c.getType() == 2) {
                c.setType(3);
            }
        }

		// 判断是否正确
		this.evaluateAnswers(q);

		// Redraws the rows with their new types before the activity shows its feedback.
		oa.notifyDataSetChanged();
		this.activity.showAnswerFeedback();
	}

	/**
	 * 评估答案
	 * @param q 题对象
	 */
	public void evaluateAnswers(UserHistory q) {
        // Walks the choices in order and stops at the first null or empty-text choice. Only the
        // first three characters of each text are compared with getChapterName(): "B. 苹果" gives
        // "B. ", which contains "B". A selected choice (3) becomes 0 and sets the result to 0,
        // then becomes 1 with result 1 if it matches. An unselected choice becomes 1 if it
        // matches, so the right answer is highlighted beside a wrong pick.
        for (Choice c : q.getChoices()) {
			if (c == null
					|| StringUtils.isEmpty(c.getText())) {
				break;
			}
			String s;
			if (c.getText().length() > 3) {
				s = c.getText().substring(0, 3);
			} else {
				s = c.getText();
			}

			// 选中的情况，置为错误
			if (c.getType() == 3) {
                c.setType(0);
                q.setResult(0);
				// When getTimesAnswered() is 1, only the substring match counts. When it is 2, the
				// texts √ and × also match the answers 正确 and 错误. Any other value leaves a
				// selected choice at 0.
				if (q.getTimesAnswered() == 1) {
					if(s.contains(q.getChapterName())){
                        c.setType(1);
                        q.setResult(1);
					}
				} else if (q.getTimesAnswered() == 2) {
					if(s.contains(q.getChapterName())){
                        c.setType(1);
                        q.setResult(1);
						continue;
					} else if (q.getChapterName().equals("正确") && s.equals("√")) {
                        c.setType(1);
                        q.setResult(1);
					} else if (q.getChapterName().equals("错误") && s.equals("×")) {
                        c.setType(1);
                        q.setResult(1);
					}
				}
			} else {
				if (q.getTimesAnswered() == 1) {
					if(s.contains(q.getChapterName())){
                        c.setType(1);
					}
				} else if (q.getTimesAnswered() == 2) {
					if(s.contains(q.getChapterName())){
                        c.setType(1);
						continue;
					} else if (q.getChapterName().equals("正确") && s.equals("√")) {
                        c.setType(1);
					} else if (q.getChapterName().equals("错误") && s.equals("×")) {
                        c.setType(1);
					}
				}
			}
		}
	}

}
