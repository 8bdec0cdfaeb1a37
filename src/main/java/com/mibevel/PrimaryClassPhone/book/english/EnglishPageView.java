/*
 * Shows one page image of a book and overlays tappable hot buttons on it, placed from the Bounds
 * list by scaling a 747 by 1046 coordinate space to the screen width and the image height. Each
 * button is tagged with its position in that list, which is also the index of its LyricLine in the
 * lesson document, and with its order on the page; buttonIndex and currentPage then drive
 * navigation between words and pages. Buttons are only built once setData has run and relayout has
 * measured a non-zero image height; page-changing methods reload the image and rebuild the
 * buttons. Choosing a word highlights its button and returns its line, taps are reported to
 * OnHotButtonListener, and horizontal swipes ask EnglishActivity for the previous or next
 * sentence.
 */
package com.mibevel.PrimaryClassPhone.book.english;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mibevel.PrimaryClassPhone.R;
import com.utils.BitmapLoader;
import com.utils.ScreenUtils;
import com.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.log.Log;

import app.word.Bounds;
import app.word.LyricDocument;
import app.word.LyricLine;

public class EnglishPageView implements View.OnClickListener {
    /* 书的宽和高 */
    private static final float DEFAULT_PAGE_LENGTH = 747;
    /**
     * Bounds from the button XML are in this space. At a screen width of 1080, scaleX is 1080 /
     * 747 ≈ 1.446, so a left of 100 puts a button at x ≈ 145; the same sizes are the loader's
     * target size.
     */
    private static final float PAGE_HEIGHT = 1046;

    /* 页面类 */
    private EnglishActivity activity;
    /**
     * The N in the image name page/page<N>.jpg. computeTotals and seekToPage leave it one below
     * the page to show, because startPage adds one before loading.
     */
    int currentPage; // 哪一页
    private final ImageView pageImage;
    private ViewGroup hotButtonContainer;

    /* 监听事件 */
    private OnHotButtonListener listener;

    /**
     * Stay 0 until relayout computes them; buildButtons does not run while scaleY is not positive.
     */
    private float scaleX;
    private float scaleY;

    /* 触摸移动事件 */
    private float touchStartX, touchStartY, touchX, touchY;
    private boolean swipeTriggered; // 标记是否已触发上下句切换
    public LyricLine currentWord; // 当前选中的单词
    /**
     * Matched against each button's BTN_INDEX_OF_PAGE tag. setData sets it to -1, so the first
     * increment lands on 0.
     */
    int buttonIndex; // 当前的按钮编号，用于上下句切换

    /**
     * Position in selectedWords used by nextSelected, previousSelected and getCurrentSelected;
     * collectSelected resets it to 0.
     */
    public int selectedIndex; // 当前选中的索引
    public List<LyricLine> selectedWords; // ★集合：当前页面所有可选单词（按钮tag）

    int firstPage, totalPages; // 0表示没有拿到值，首页为第几页；共几页；
    private Bitmap pageBitmap;
    private List<Bounds> hotButtons;
    private LyricDocument lessonData;
    /**
     * Page order of the last button built; -1 when the current page has no buttons.
     */
    private int maxButtonIndex; // 一页中，最大序号
    /**
     * When set, the next startPage jumps to totalPages instead of advancing one page, then clears
     * the flag.
     */
    public boolean pendingReset;
    private final String bookDir;

    /**
     * Looks up the page image and button container in the activity's layout and installs the swipe
     * handler. Nothing is shown until setData, relayout and startPage have run.
     */
    EnglishPageView(final EnglishActivity activity, final String bookDir, OnHotButtonListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.bookDir = bookDir;
        this.pageImage = activity.findViewById(R.id.pageImage);
        this.hotButtonContainer = activity.findViewById(R.id.hotButtonContainer);
        this.currentPage = 0;
        initTouchListener();
    }

    /**
     * Detaches this view as click listener from every child button before removing them, so
     * removed buttons no longer reach onClick.
     */
    private void clearButtons() {
        final int childCount = hotButtonContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View hotButton = hotButtonContainer.getChildAt(i);
            if (hotButton instanceof Button) {
                ((Button) hotButton).setOnClickListener(null);
            }
        }
        hotButtonContainer.removeAllViews();
    }

    private void initTouchListener() {
        pageImage.setOnTouchListener((view, event) -> handleTouch(view, event));
    }

    /**
     * Loads the image for currentPage; if it does not exist, currentPage falls back to firstPage,
     * which is how stepping past either end wraps around. If even that file is absent,
     * onPageMissing fires only when the page folder is absent or holds fewer than two entries;
     * otherwise it returns and keeps the old image.
     */
    private void loadPage() {
        if (activity == null) return;
        String pageFile = bookDir + File.separator + "page/page" + currentPage + ".jpg";
        File page = new File(pageFile);
        if (!page.exists()) {
            this.currentPage = firstPage; // 重新开始
            pageFile = bookDir + File.separator + "page/page" + currentPage + ".jpg";
        }
        if (!new File(pageFile).exists()) {
            String path = bookDir + File.separator + "page";
            File fPage = new File(path);
            if (fPage.exists()) {
                File[] files = fPage.listFiles();
                if (files != null && files.length < 2) {
                    listener.onPageMissing();
                }
            } else {
                listener.onPageMissing();
            }
            return;
        }
        BitmapLoader loader = BitmapLoader.getInstance();
        loader.setTargetSize((int) DEFAULT_PAGE_LENGTH, (int) PAGE_HEIGHT);
        try {   // 重新设置
            // If load throws, pageBitmap keeps the previous bitmap and that one is shown again.
            this.pageBitmap = loader.load(pageFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pageImage.setImageBitmap(pageBitmap);
    }

    // 将所有按钮的样式重置为未选中（透明）
    private void resetButtonStyles() {
        int childCount = hotButtonContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = hotButtonContainer.getChildAt(i);
            if (child instanceof Button) {
                Button b = (Button) child;
                // The cast holds because buildButtons and selectWord give every button a
                // GradientDrawable background; the drawable is changed in place back to the
                // unselected style.
                GradientDrawable gd = (GradientDrawable) b.getBackground();
                //设置按钮背景
                gd.setCornerRadius(10);
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setStroke(0, Color.RED);
                gd.setColor(0x30aee1ff);
                b.setBackground(gd);
            }
        }
    }

    /**
     * Resolves a button to the line at its BTN_INDEX_OF_XML index and makes it the only
     * highlighted button. buttonIndex is taken from the button even when the line is then absent
     * and null is returned.
     */
    private LyricLine selectWord(Button btn) {
        if (lessonData == null) {
            return null;
        }
        List<LyricLine> words = lessonData.getLines();
        if (words == null || words.size() < 1) {
            return null;
        }
        buttonIndex = (Integer) btn.getTag(R.id.BTN_INDEX_OF_PAGE);
        int index = (Integer) btn.getTag(R.id.BTN_INDEX_OF_XML);
        if (words.size() <= index) {
            return null;
        }
        if (words.get(index) == null) {
            return null;
        }
        currentWord = words.get(index);

        /* 设置按钮样式 */
        resetButtonStyles();
        int radius = 10;
        int width = 2;
        // 创建圆角边框样式
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(width, Color.RED);
        // 设置背景色
        gd.setColor(0x30ffb7bb);
        btn.setBackground(gd);
        btn.setAlpha(1); // ★确保整体透明度
        return currentWord;
    }

    // 按 buttonIndex 查找按钮，找不到时返回最后一个按钮
    private Button findButtonByIndex() {
        final int BUTTON_CONTAINER_SIZE = hotButtonContainer.getChildCount();
        if (BUTTON_CONTAINER_SIZE > 0) {
            Button hotButton = null;
            for (int i = 0; i < BUTTON_CONTAINER_SIZE; i++) {
                final View btn = hotButtonContainer.getChildAt(i);
                if (btn == null) {
                    continue;
                }
                if (btn instanceof Button) {
                    hotButton = (Button) btn;
                    final Object tag = hotButton.getTag(R.id.BTN_INDEX_OF_PAGE);
                    // The page tag is parsed from its string form. A buttonIndex past the last one
                    // leaves hotButton on the last button, which is then selected again.
                    if (this.buttonIndex == Integer.parseInt(tag.toString())) {
                        break;
                    }
                }
            }
            return hotButton;
        }
        return null;
    }

    /**
     * Takes firstPage from the first button's page and counts pages by adding every forward jump
     * between consecutive button pages; backward jumps add nothing. Example: pages 5, 5, 6, 8 give
     * firstPage 5, currentPage 4 and pages 1 + 1 + 2 = 4, so totalPages is 8. If the first Bounds
     * is null, firstPage stays 1 and currentPage 0.
     */
    private void computeTotals() {
        if (this.hotButtons == null || this.hotButtons.size() <= 0) {
            return;
        }
        Bounds bounds = this.hotButtons.get(0);
        this.firstPage = 1; // 至少从1开始
        this.currentPage = 0;
        if (bounds != null) {
            // 记录初始页
            this.firstPage = bounds.getColor();
            this.currentPage = this.firstPage - 1; // 调整为上一页
        }
        int validPageNO = this.firstPage;
        int pages = 1;
        for (Bounds selectedBtn : this.hotButtons) {
            if (selectedBtn != null && selectedBtn.getColor() != validPageNO) {
                int change = selectedBtn.getColor() - validPageNO;
                if (change > 0) {
                    pages += change;
                }
                validPageNO = selectedBtn.getColor();
            }
        }
        // 计算总页数：从现在开始加几页
        this.totalPages = this.currentPage + pages;
    }

    /**
     * Scales page space to screen pixels across; the old value is kept when the reported width is
     * not positive.
     */
    private void computeScaleX() {
        int W = ScreenUtils.getScreenWidth(activity);
        if (W > 0) {
            this.scaleX = W / DEFAULT_PAGE_LENGTH;
        }
    }

    /**
     * Uses the image view's measured height, which is 0 before layout; in that case scaleY keeps
     * its old value.
     */
    private void computeScaleY() {
        Log.debug("EnglishTextView", "height of the pageImage:" + pageImage.getHeight());
        if (pageImage.getHeight() > 0) {
            this.scaleY = pageImage.getHeight() / PAGE_HEIGHT;
        }
    }

    /**
     * 根据滑动手势方向切换上下句
     */
    private boolean handleTouch(View view, MotionEvent event) {
        // Fires at most once per gesture. The horizontal move must exceed 30 px, and its sign
        // picks the direction: 40 px right calls previousSentence, while 40 px left calls
        // nextSentence.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                swipeTriggered = false;
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                if (!swipeTriggered) {
                    if (touchX - touchStartX > 30) {
                        swipeTriggered = true;
                        this.activity.previousSentence();
                    } else if (touchX - touchStartX < -30) {
                        swipeTriggered = true;
                        this.activity.nextSentence();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                swipeTriggered = false;
                break;
        }
        // Returning true claims the whole gesture for the image, so MOVE and UP events keep
        // arriving after DOWN.
        return true;
    }

    /**
     * Only sets currentPage, one below the target, so the next startPage shows it: target 7 with
     * firstPage 5 stores 6. Targets of 1 or less, or not above firstPage, fall back to firstPage -
     * 1. Nothing is loaded here.
     */
    void seekToPage(int targetPage) {
        if (targetPage > 1 && targetPage > this.firstPage) {
            this.currentPage = targetPage - 1; // 调整为上一页
        } else {
            this.currentPage = this.firstPage - 1; // 调整为上一页
        }
    }

    // 查找下一个单词
    LyricLine nextWord() {
        if (lessonData == null) {
            return null;
        }
        // 通过页码或组内索引递增来定位
        if (totalPages >= currentPage) {
            if (this.buttonIndex >= maxButtonIndex) {
                // 当前页没有更多 hotButton，切到下一页
                this.currentPage = currentPage + 1;
                this.buttonIndex = 0;
                loadPage();
                buildButtons();
            } else {
                this.buttonIndex++;
            }
        }
        // 遍历 hotButtonContainer 查找按钮
        Button hotButton = this.findButtonByIndex();
        if (hotButton != null) {
            this.currentWord = selectWord(hotButton);
            return this.currentWord;
        }
        return null;
    }

    // 按类型切换到下一个单词
    LyricLine navigate(int kind) {
        if (lessonData == null) {
            return null;
        }
        // Kind 2 cycles within the page: with maxButtonIndex 3, index 3 goes back to 0. Kind 3
        // advances across pages and wraps to firstPage after the last button of the last page. Any
        // other kind changes nothing and reselects the current button.
        switch (kind) {
            case 2:
                if (this.buttonIndex >= maxButtonIndex) {
                    this.buttonIndex = 0;
                } else {
                    this.buttonIndex++;
                }
                break;
            case 3:
                if (totalPages > currentPage) {
                    if (this.buttonIndex >= maxButtonIndex) {
                        // 当前页没有更多 hotButton，切到下一页
                        this.currentPage = currentPage + 1;
                        this.buttonIndex = 0;
                        loadPage();
                        buildButtons();
                    } else {
                        this.buttonIndex++;
                    }
                } else {
                    // 到达末尾了
                    if (this.buttonIndex >= maxButtonIndex) {
                        // 当前页是最后一页了
                        this.currentPage = firstPage;
                        this.buttonIndex = 0;
                        loadPage();
                        buildButtons();
                    } else {
                        this.buttonIndex++;
                    }
                }
                break;
        }
        // 遍历整个 hotButtonContainer按钮
        Button hotButton = this.findButtonByIndex();
        if (hotButton != null) {
            this.currentWord = selectWord(hotButton);
            return this.currentWord;
        }
        return null;
    }

    public void clearSelection() {
        if (this.selectedWords != null) {
            this.selectedWords.clear();
        }
    }

    LyricLine getCurrentSelected() {
        if (this.selectedWords == null) {
            return null;
        }
        // Guards both an empty list and an index moved out of range.
        if (this.selectedIndex <= this.selectedWords.size() - 1 && this.selectedIndex >= 0) {
            return this.selectedWords.get(this.selectedIndex);
        }
        return null;
    }

    LyricLine refreshWord() {
        if (lessonData == null) {
            return null;
        }
        Button hotButton = this.findButtonByIndex();
        if (hotButton != null) {
            this.currentWord = selectWord(hotButton);
            return this.currentWord;
        }
        return null;
    }

    // 查找当前页第1个单词
    LyricLine firstWord() {
        if (lessonData == null) {
            return null;
        }
        // 通过页码与索引去查找
        this.buttonIndex = 0;
        Button hotButton = this.findButtonByIndex();
        if (hotButton != null) {
            this.currentWord = this.selectWord(hotButton);
            if (this.currentWord != null) {
                return this.currentWord;
            }
        }
        return null;
    }

    // 回到首页并查找第1个单词
    LyricLine restartPage() {
        if (lessonData == null) {
            return null;
        }
        // 通过页码与索引去查找
        this.currentPage = firstPage;
        this.buttonIndex = 0;
        loadPage();
        buildButtons();
        Button hotButton = this.findButtonByIndex();
        if (hotButton != null) {
            this.currentWord = this.selectWord(hotButton);
            if (this.currentWord != null) {
                return this.currentWord;
            }
        }
        return null;
    }

    // 设置课件内容
    public void setData(LyricDocument lessonContent, List<Bounds> inButtons) {
        if (lessonContent == null || inButtons == null) {
            return;
        }
        if (lessonContent.getLines() == null) {
            return;
        }
        this.totalPages = 0;
        this.firstPage = 0;
        this.lessonData = lessonContent;
        this.hotButtons = inButtons;
        this.buttonIndex = -1;
        computeTotals();
    }

    // 收集本页所有按钮对应的非空单词，存入 selectedWords
    public boolean collectSelected() {
        // Needs a successful setData first, since lessonData is read here without a null check.
        if (this.selectedWords == null) {
            this.selectedWords = new ArrayList<>();
        }
        this.selectedWords.clear();
        this.selectedIndex = 0;
        final int CHILD_SIZE = hotButtonContainer.getChildCount();
        for (int childIndex = 0; childIndex < CHILD_SIZE; childIndex++) {
            final View childView = hotButtonContainer.getChildAt(childIndex);
            if (childView instanceof Button) {
                Button btn = (Button) childView;
                int xmlIndex = (Integer) btn.getTag(R.id.BTN_INDEX_OF_XML);
                // Buttons with no line at their index, a null line or empty text are left out, so
                // selectedWords can be shorter than the button count.
                if (xmlIndex >= this.lessonData.getLines().size()) {
                    continue;
                }
                LyricLine cont = (LyricLine) this.lessonData.getLines().get(xmlIndex);
                if (cont == null) {
                    continue;
                }
                if (StringUtils.isNotEmpty(cont.getText())) {
                    this.selectedWords.add(cont);
                }
            }
        }
        return this.selectedWords.size() > 0;
    }

    // 为当前页创建热区按钮
    boolean buildButtons() {
        final int pageNo = currentPage;
        Log.error("TextView", "初始化单元的按钮，Y=" + this.scaleY);
        clearButtons();
        // The container was cleared first, so a false return leaves the page without buttons.
        if (this.hotButtons == null || this.activity == null || this.scaleY <= 0) {
            return false;
        }
        final int BUTTONS_TOTAL = this.hotButtons.size();
        if (BUTTONS_TOTAL < 1) {
            return false;
        }
        this.maxButtonIndex = -1;
        // 遍历所有按钮
        boolean sentenceFound = false;
        boolean breakOut = false;
        // Scanning stops at the first Bounds on a higher page once this page's buttons are found,
        // so buttons are only found when the list is grouped by page in ascending order.
        for (int i = 0; i < BUTTONS_TOTAL && !breakOut; i++) {
            Bounds bounds = this.hotButtons.get(i);
            if (bounds == null) {
                continue;
            }
            // Bounds with a negative top or left are not shown and do not take a page index.
            if (bounds.getTop() < 0 || bounds.getLeft() < 0) {
                continue;
            }
            int pn = bounds.getColor();
            if (pn == pageNo) {
                this.maxButtonIndex++;
                Button btn = new Button(activity);
                btn.setOnClickListener(this);
                // The XML tag is the position i in hotButtons, which is also the index of the
                // button's line in lessonData; the page tag counts 0, 1, 2 among this page's shown
                // buttons.
                btn.setTag(R.id.BTN_INDEX_OF_XML, i);
                btn.setTag(R.id.BTN_INDEX_OF_PAGE, this.maxButtonIndex);
                // 设置按钮位置和尺寸
                btn.setWidth((int) (this.scaleX * bounds.getHeight()));
                btn.setHeight((int) (this.scaleY * bounds.getWidth()));
                btn.setX((this.scaleX * bounds.getLeft()));
                btn.setY(this.scaleY * bounds.getTop());
                // 设置按钮样式
                int myRadius = 10; // 四个角的弧度
                int myWidth = 0; // 边框宽度
                // 创建圆角边框样式
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(myRadius);
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setStroke(myWidth, Color.RED);
                // 设置背景色
                gd.setColor(0x30aee1ff);
                // 设置按钮圆角边框
                btn.setBackground(gd);
                btn.setAlpha(1); // ★确保整体透明度
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                hotButtonContainer.addView(btn, params); // 将按钮添加到布局中
                // The button just added stays. When lessonData has no line at index i, building
                // stops there and later buttons on the page are not added.
                if (this.lessonData == null || this.lessonData.getLines() == null || this.lessonData.getLines().size() <= i) {
                    return true;
                }
                sentenceFound = true;
            }
            // 如果当前句子已经找到，并且下一个潜在按钮所属页面更大，则停止遍历
            if (sentenceFound && pn > pageNo) {
                breakOut = true;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The cast holds because this listener is only set on buttons made by buildButtons; the
        // callback runs only when the button maps to a line.
        LyricLine lyricLine = selectWord((Button) v);
        if (lyricLine != null) {
            this.listener.onHotButtonClick(lyricLine);
        }
    }

    /**
     * Must run after the image has been laid out, since scaleY comes from its height. It rebuilds
     * the current page's buttons at the new scale without reloading the image.
     */
    void relayout() {
        computeScaleX();
        computeScaleY();
        buildButtons();
    }

    // 初始化单元
    void startPage() {
        Log.error("TextView", "初始化单元");
        if (this.lessonData == null) {
            return;
        }
        // After computeTotals or seekToPage the increment below lands on the intended page; with
        // pendingReset it jumps straight to totalPages.
        if (this.pendingReset) {// 到达末尾
            this.currentPage = totalPages; // 开始新单元
            this.pendingReset = false;
        } else {
            this.currentPage += 1; // 下一页
        }
        this.buttonIndex = 0;
        loadPage();
        buildButtons();
    }

    boolean isAtEnd() {
        // True on the last counted page once the last button is reached, e.g. currentPage 8 of 8
        // with buttonIndex 3 and maxButtonIndex 3.
        return currentPage >= totalPages && buttonIndex >= maxButtonIndex;
    }

    // ★★★★ 获取集合中的下一个单词
    LyricLine nextSelected() {
        if (this.selectedWords == null) {
            return null;
        }
        // At the last element, or with an out-of-range index, it returns null and leaves
        // selectedIndex unchanged.
        if (this.selectedIndex < this.selectedWords.size() - 1 && this.selectedIndex >= 0) {
            this.selectedIndex++;
            return this.selectedWords.get(this.selectedIndex);
        }
        return null;
    }

    // ★★★★ 下一页
    LyricLine nextPage() {
        if (lessonData == null) {
            return null;
        }
        // 1. 直接翻到下一页
        this.currentPage++;
        // 2. 重置组内索引
        this.buttonIndex = 0;
        // 3. 加载新页面的位图和布局
        loadPage();
        buildButtons();
        // 4. 尝试在新页上获取第一个可用按钮
        Button hotButton = this.findButtonByIndex();
        if (hotButton != null) {
            this.currentWord = selectWord(hotButton);
            if (this.currentWord != null) {
                return this.currentWord;
            }
        }
        // 5. 如果新页上也没有有效按钮，返回 null
        return null;
    }

    // ★★★★ 获取集合中的上一个单词
    LyricLine previousSelected() {
        if (this.selectedWords == null) {
            return null;
        }
        if (this.selectedIndex > 0) {
            this.selectedIndex--;
            return this.selectedWords.get(this.selectedIndex);
        }
        return null;
    }

    // ★★★★ 上一页
    LyricLine previousPage() {
        if (lessonData == null) {
            return null;
        }
        // If the lower page has no image, loadPage falls back to firstPage.
        this.currentPage--; // 移到上一页
        this.buttonIndex = 0;
        loadPage(); // 这样才能显示上一页
        // A false result, e.g. while scaleY is still 0, means no buttons exist, so null is
        // returned.
        if (buildButtons()) {
            Button hotButton = this.findButtonByIndex(); // 尝试在上一页中获取按钮
            if (hotButton != null) {
                return this.selectWord(hotButton);
            }
        }
        return null;
    }

    /**
     * Recycles the bitmap and drops every reference; buttons are cleared before the container
     * reference is set to null. Afterwards the object must not be used again, because methods that
     * touch hotButtonContainer would throw.
     */
    void release() {
        clearButtons();
        this.clearSelection();
        this.hotButtonContainer = null;
        if (this.pageBitmap != null) {
            this.pageBitmap.recycle();
        }
        this.pageImage.setOnTouchListener(null);
        this.pageBitmap = null;
        this.activity = null;
        if (hotButtons != null) {
            // Empties the very list the caller passed to setData, since it was stored without
            // copying.
            hotButtons.clear();
            hotButtons = null;
        }
        this.currentWord = null;
        this.lessonData = null;
        this.swipeTriggered = false;
        this.listener = null;
    }
}
