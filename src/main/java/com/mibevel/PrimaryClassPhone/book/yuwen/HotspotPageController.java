/*
 * Shows one page image of a book at a time and overlays clickable hotspot buttons built from a
 * list of Bounds, whose color value is used as the page number. setData derives the page range
 * from the bounds, and updateLayout computes the screen scales and builds the buttons. The
 * page-changing methods move currentPage and buttonIndex, reload the image and rebuild the
 * buttons, then highlight one button and return its LyricLine. Each button carries two tags: its
 * position in the bounds list, which indexes the document's lines, and its position within the
 * page, which is matched against buttonIndex. Clicks report a line through the callback, and
 * horizontal swipes on the image are forwarded to the host activity.
 */
package com.mibevel.PrimaryClassPhone.book.yuwen;

import android.app.Activity;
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

import java.io.File;
import java.util.List;

import app.log.Log;

import model.legacy.Bounds;
import model.legacy.LyricDocument;
import model.legacy.LyricLine;

/**
 * Acts as the click listener of each hotspot button it creates, so onClick receives only those
 * buttons.
 */
public class HotspotPageController implements View.OnClickListener {
    // Design size of the page images; hotspot coordinates are given in this space.
    private static final float PAGE_WIDTH = 747.0F;
    private static final float PAGE_HEIGHT = 1046.0F;

    private Activity activity;
    private BookParseCallback callback;
    private final String bookDir;
    private final ImageView pageImage;
    private ViewGroup hotButtonContainer;
    /**
     * Line of the most recently highlighted button; set by selectItem and cleared by release.
     */
    public LyricLine currentItem;
    /**
     * pageCount, startPage and currentPage share the numbering of Bounds.getColor. currentPage
     * both names the image file page/page<currentPage>.jpg and decides which hotspots get buttons.
     */
    public int pageCount;
    public int startPage;
    public int currentPage;
    /**
     * Position of the selected button within the current page, from 0 to lastButtonIndex; it is -1
     * after setData until a selection is made.
     */
    int buttonIndex;
    /**
     * Highest page-local index built by the last layoutButtons call, or -1 when the page had no
     * usable hotspots.
     */
    private int lastButtonIndex;
    /**
     * Screen width divided by PAGE_WIDTH; it stays 0 until updateWidthScale sees a positive width.
     */
    private float widthScale;
    /**
     * Measured image height divided by PAGE_HEIGHT. layoutButtons builds nothing while this is 0,
     * so the image must have been laid out before updateLayout runs.
     */
    float heightScale;
    private LyricDocument pageData;
    private List<Bounds> hotspots;
    private Bitmap pageBitmap;
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    /**
     * Set once a drag crosses the swipe threshold, so one drag triggers at most one step; cleared
     * on down and up.
     */
    private boolean swipeHandled;
    /**
     * When set, the next turnToNextPage jumps straight to pageCount instead of adding one, then
     * clears the flag.
     */
    public boolean pendingLastPage;

    /**
     * Looks up both views in the activity's current content, so the layout holding them must be
     * set before construction; the touch listener is attached at once.
     */
    HotspotPageController(Activity activity, String bookDir, BookParseCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.bookDir = bookDir;
        this.pageImage = (ImageView) activity.findViewById(R.id.pageImage);
        this.hotButtonContainer = (ViewGroup) activity.findViewById(R.id.hotButtonContainer);
        this.currentPage = 0;
        setupTouchListener();
    }

    /**
     * Restores the unselected look on every button. The cast assumes a GradientDrawable
     * background, which holds for the buttons that layoutButtons and selectItem style.
     */
    private void resetButtonStyles() {
        int count = this.hotButtonContainer.getChildCount();
        for (int j = 0; j < count; j++) {
            View child = this.hotButtonContainer.getChildAt(j);
            if (child instanceof Button) {
                Button btn = (Button) child;
                GradientDrawable back = (GradientDrawable) btn.getBackground();
                back.setCornerRadius(10.0F);
                back.setShape(GradientDrawable.RECTANGLE);
                back.setStroke(0, Color.RED);
                back.setColor(816767487);
                btn.setBackground(back);
            }
        }
    }

    /**
     * Maps a button to its line through the bounds-list index tag and makes that button the only
     * highlighted one. It also copies the page-local tag into buttonIndex, so a click moves the
     * position used by the stepping methods. It returns null, leaving the styles as they were,
     * when there is no data or the index is out of range.
     */
    private LyricLine selectItem(Button button) {
        if (this.pageData == null)
            return null;
        List<LyricLine> page = this.pageData.getLines();
        if (page == null || page.size() < 1)
            return null;
        this.buttonIndex = (Integer) button.getTag(R.id.BTN_INDEX_OF_PAGE);
        int xmlIndex = (Integer) button.getTag(R.id.BTN_INDEX_OF_XML);
        // An index past the end of the line list means this hotspot has no line, so the selection
        // stays unchanged.
        if (page.size() <= xmlIndex)
            return null;
        if (page.get(xmlIndex) == null)
            return null;
        this.currentItem = page.get(xmlIndex);
        // Resetting first keeps a single highlight; only the new drawable gets a visible stroke.
        resetButtonStyles();
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(10.0F);
        back.setShape(GradientDrawable.RECTANGLE);
        back.setStroke(2, Color.RED);
        back.setColor(822065083);
        button.setBackground(back);
        button.setAlpha(1.0F);
        return this.currentItem;
    }

    // Returns the button matching buttonIndex, or the last button seen if none matches.
    private Button findSelectedButton() {
        int count = this.hotButtonContainer.getChildCount();
        Button selected = null;
        if (count > 0) {
            for (int j = 0; j < count; j++) {
                View child = this.hotButtonContainer.getChildAt(j);
                if (child != null && child instanceof Button) {
                    Button btn = (Button) child;
                    selected = btn;
                    Object tag = btn.getTag(R.id.BTN_INDEX_OF_PAGE);
                    if (this.buttonIndex == Integer.parseInt(tag.toString())) {
                        break;
                    }
                }
            }
        }
        // Null only when the container holds no buttons.
        return selected;
    }

    /**
     * Takes the first hotspot's color as startPage and counts pages by summing only the upward
     * steps in color. For colors 3,3,4,6, startPage is 3, currentPage becomes 2 and countPages is
     * 1+1+2 = 4, so pageCount = 2+4 = 6, the last page number. A drop in color adds nothing but
     * moves the comparison point. Because currentPage starts one below startPage, a first
     * turnToNextPage or nextPageItem lands on startPage.
     */
    private void computePageRange() {
        if (this.hotspots == null || this.hotspots.size() <= 0) {
            return;
        }
        Bounds first = this.hotspots.get(0);
        this.startPage = 1;
        this.currentPage = 0;
        if (first != null) {
            this.startPage = first.getColor();
            this.currentPage = this.startPage - 1;
        }
        int countPages = 1;
        int previousColor = this.startPage;
        for (Bounds item : this.hotspots) {
            if (item != null && item.getColor() != previousColor) {
                int add = item.getColor() - previousColor;
                if (add > 0) {
                    countPages += add;
                }
                previousColor = item.getColor();
            }
        }
        this.pageCount = this.currentPage + countPages;
    }

    /**
     * For example, a 1080-pixel-wide screen gives 1080 / 747 ≈ 1.446. A non-positive width keeps
     * the previous value.
     */
    private void updateWidthScale() {
        int deviceWidth = ScreenUtils.getScreenWidth(this.activity);
        if (deviceWidth > 0) {
            this.widthScale = deviceWidth / PAGE_WIDTH;
        }
    }

    /**
     * Before layout the height is 0 and the previous scale is kept. A 1500-pixel-tall image gives
     * 1500 / 1046 ≈ 1.434.
     */
    private void updateHeightScale() {
        Log.debug("EnglishTextView", "height of the pageImage:" + this.pageImage.getHeight());
        if (this.pageImage.getHeight() > 0) {
            this.heightScale = this.pageImage.getHeight() / PAGE_HEIGHT;
        }
    }

    /**
     * Always returns true, so the image consumes the whole gesture and keeps receiving the move
     * events that the swipe test needs.
     */
    private boolean onPageTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                this.swipeHandled = false;
                break;
            case MotionEvent.ACTION_UP:
                this.swipeHandled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                this.moveX = event.getX();
                this.moveY = event.getY();
                if (this.swipeHandled) {
                    break;
                }
                // Fires only after more than 30 px of horizontal travel. The sign of the horizontal
                // travel picks the direction: rightward goes back, leftward goes forward.
                if (this.moveX - this.downX > 30.0F) {
                    this.swipeHandled = true;
                    previousSegment();
                    break;
                }
                if (this.moveX - this.downX < -30.0F) {
                    this.swipeHandled = true;
                    nextSegment();
                }
                break;
        }

        return true;
    }

    /**
     * Detaches this controller as listener from each button before removing them all.
     */
    private void clearButtons() {
        int count = this.hotButtonContainer.getChildCount();
        for (int j = 0; j < count; j++) {
            View child = this.hotButtonContainer.getChildAt(j);
            if (child instanceof Button) {
                ((Button) child).setOnClickListener(null);
            }
        }
        this.hotButtonContainer.removeAllViews();
    }

    private void setupTouchListener() {
        this.pageImage.setOnTouchListener((v, event) -> onPageTouch(v, event));
    }

    /**
     * Looks for page/page<currentPage>.jpg under bookDir. If that file is absent, it falls back to
     * startPage and rewrites currentPage to match. If the fallback is also absent, it reports
     * finish when the page folder is missing or holds fewer than two entries, and otherwise does
     * nothing.
     */
    private void loadPageImage() {
        if (this.activity == null) {
            return;
        }
        String imagePath = this.bookDir + File.separator + "page/page" + this.currentPage + ".jpg";
        if (!(new File(imagePath)).exists()) {
            this.currentPage = this.startPage;
            imagePath = this.bookDir + File.separator + "page/page" + this.currentPage + ".jpg";
        }
        if ((new File(imagePath)).exists()) {
            BitmapLoader pageLoader = BitmapLoader.getInstance();
            pageLoader.setTargetSize((int) PAGE_WIDTH, (int) PAGE_HEIGHT);
            try {
                this.pageBitmap = pageLoader.loadBitmap(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.pageImage.setImageBitmap(this.pageBitmap);
        } else {
            String pageDirPath = this.bookDir + File.separator + "page";
            File pageDir = new File(pageDirPath);
            if (pageDir.exists()) {
                File[] files = pageDir.listFiles();
                if (files != null && files.length < 2) {
                    this.callback.onFinish();
                }
            } else {
                this.callback.onFinish();
            }
        }
    }

    /**
     * Advances one button while pageCount >= currentPage. After the last button it rolls onto the
     * next page, rebuilding the image and buttons at index 0. Past that limit the position stays
     * put and the current button is selected again. For example, on page 4 of 6 with
     * lastButtonIndex 2 and buttonIndex 2, currentPage becomes 5 and page 5's first button is
     * selected.
     */
    LyricLine nextItem() {
        if (this.pageData == null)
            return null;
        if (this.pageCount >= this.currentPage) {
            if (this.buttonIndex >= this.lastButtonIndex) {
                this.currentPage++;
                this.buttonIndex = 0;
                loadPageImage();
                layoutButtons();
            } else {
                this.buttonIndex++;
            }
        }

        Button selected = findSelectedButton();
        if (selected != null) {
            this.currentItem = selectItem(selected);
            return this.currentItem;
        }
        return null;
    }

    /**
     * Action 2 cycles through the current page's buttons, wrapping from the last one to 0. Action
     * 3 moves like nextItem, but after the last button of the final page it wraps back to
     * startPage. Any other action moves nothing and reselects the current button.
     */
    LyricLine stepItem(int action) {
        if (this.pageData == null) {
            return null;
        }
        switch (action) {
            case 2:
                if (this.buttonIndex >= this.lastButtonIndex) {
                    this.buttonIndex = 0;
                    break;
                }
                this.buttonIndex++;
                break;

            case 3:
                if (this.pageCount > this.currentPage) {
                    if (this.buttonIndex >= this.lastButtonIndex) {
                        this.currentPage++;
                        this.buttonIndex = 0;
                        loadPageImage();
                        layoutButtons();
                    } else {
                        this.buttonIndex++;
                    }
                } else if (this.buttonIndex >= this.lastButtonIndex) {
                    this.currentPage = this.startPage;
                    this.buttonIndex = 0;
                    loadPageImage();
                    layoutButtons();
                } else {
                    this.buttonIndex++;
                }
                break;
        }

        Button selected = findSelectedButton();
        if (selected != null) {
            this.currentItem = selectItem(selected);
            return this.currentItem;
        }
        return null;
    }

    /**
     * layoutButtons rebuilds the buttons unhighlighted; this restores the highlight for
     * buttonIndex.
     */
    LyricLine reselectCurrent() {
        if (this.pageData == null) {
            return null;
        }
        Button selected = findSelectedButton();
        if (selected != null) {
            this.currentItem = selectItem(selected);
            return this.currentItem;
        }
        return null;
    }

    /**
     * Ends with buttonIndex 0 and selects the first button of the page already laid out, without
     * reloading anything.
     */
    LyricLine selectFirstItem() {
        if (this.pageData == null) {
            return null;
        }
        this.buttonIndex = -1;
        this.buttonIndex++;
        Button selected = findSelectedButton();
        if (selected != null) {
            this.currentItem = selectItem(selected);
            if (this.currentItem != null) {
                return this.currentItem;
            }
        }
        return null;
    }

    /**
     * Returns to startPage, reloads its image and buttons, and selects its first button.
     */
    LyricLine resetToFirstPage() {
        if (this.pageData == null) {
            return null;
        }
        this.currentPage = this.startPage;
        this.buttonIndex = -1;
        this.buttonIndex++;
        loadPageImage();
        layoutButtons();

        Button selected = findSelectedButton();
        if (selected != null) {
            this.currentItem = selectItem(selected);
            if (this.currentItem != null) {
                return this.currentItem;
            }
        }
        return null;
    }

    /**
     * Ignored when any input or the line list is null. With an empty bounds list, computePageRange
     * returns early, leaving pageCount and startPage at 0 and currentPage unchanged. No buttons
     * are built here, so updateLayout or a page-changing method must follow.
     */
    public void setData(LyricDocument data, List<Bounds> bounds) {
        if (data == null || bounds == null || data.getLines() == null) {
            return;
        }
        this.pageCount = 0;
        this.startPage = 0;
        this.pageData = data;
        this.hotspots = bounds;
        this.buttonIndex = -1;
        computePageRange();
    }

    /**
     * Rebuilds buttons for currentPage only, placing each one by scaling its design coordinates.
     * Null hotspots and those with a negative left or top are skipped and get no page-local index.
     * The loop stops at the first hotspot with a higher color after the page's own hotspots began,
     * so the bounds must be grouped by page in ascending order.
     */
    boolean layoutButtons() {
        clearButtons();

        // Returns false, with the container already emptied, when the scale is not ready or there
        // are no bounds.
        if (this.hotspots == null || this.activity == null || this.heightScale <= 0.0F) {
            return false;
        }

        int total = this.hotspots.size();
        if (total < 1) {
            return false;
        }

        this.lastButtonIndex = -1;
        boolean pageStarted = false;
        boolean pageEnded = false;
        for (int j = 0; j < total && !pageEnded; j++) {
            Bounds item = this.hotspots.get(j);
            if (item == null || item.getLeft() < 0.0F || item.getTop() < 0.0F) {
                continue;
            }
            int pageColor = item.getColor();
            if (pageColor == this.currentPage) {
                this.lastButtonIndex++;
                Button button = new Button(this.activity);
                button.setOnClickListener(this);
                button.setTag(R.id.BTN_INDEX_OF_XML, Integer.valueOf(j));
                button.setTag(R.id.BTN_INDEX_OF_PAGE, Integer.valueOf(this.lastButtonIndex));
                int buttonWidth = (int) (this.widthScale * item.getHeight());
                int buttonHeight = (int) (this.heightScale * item.getWidth());
                button.setWidth(buttonWidth);
                button.setHeight(buttonHeight);
                button.setX(this.widthScale * item.getLeft());
                button.setY(this.heightScale * item.getTop());
                GradientDrawable back = new GradientDrawable();
                back.setCornerRadius(10.0F);
                back.setShape(GradientDrawable.RECTANGLE);
                back.setStroke(0, Color.RED);
                back.setColor(816767487);
                button.setBackground(back);
                button.setAlpha(1.0F);
                LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                this.hotButtonContainer.addView(button, itemParam);
                // A hotspot past the end of the line list ends the layout after its button is
                // added, so later hotspots on the page get no button.
                if (this.pageData == null || this.pageData.getLines() == null || this.pageData.getLines().size() <= j) {
                    return true;
                }
                pageStarted = true;
            }
            if (pageStarted && pageColor > this.currentPage) {
                pageEnded = true;
            }
        }
        // Returns true even when no hotspot matched currentPage; lastButtonIndex is then -1.
        return true;
    }

    /**
     * Scales come first because positions and sizes are multiplied by them, and a zero heightScale
     * builds nothing.
     */
    void updateLayout() {
        updateWidthScale();
        updateHeightScale();
        layoutButtons();
    }

    /**
     * Highlights the clicked button and passes its line to the callback; a button without a line
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        LyricLine line = selectItem((Button) v);
        if (line != null) {
            this.callback.onResult(line);
        }
    }

    /**
     * Changes page without selecting a button. buttonIndex is set to 0, so a following
     * reselectCurrent picks the first button.
     */
    void turnToNextPage() {
        if (this.pageData == null) {
            return;
        }
        if (this.pendingLastPage) {
            this.currentPage = this.pageCount;
            this.pendingLastPage = false;
        } else {
            this.currentPage++;
        }
        this.buttonIndex = 0;
        loadPageImage();
        layoutButtons();
    }

    /**
     * True on or past the last page with the last button reached. On a page with no buttons,
     * lastButtonIndex is -1, so any buttonIndex of -1 or more counts.
     */
    boolean isAtEnd() {
        return (this.currentPage >= this.pageCount && this.buttonIndex >= this.lastButtonIndex);
    }

    /**
     * Unlike nextItem, this always increments the page without checking pageCount.
     */
    LyricLine nextPageItem() {
        if (this.pageData == null) {
            return null;
        }
        this.currentPage++;
        this.buttonIndex = 0;
        loadPageImage();
        layoutButtons();

        Button selected = findSelectedButton();
        if (selected != null) {
            this.currentItem = selectItem(selected);
            if (this.currentItem != null) {
                return this.currentItem;
            }
        }
        return null;
    }

    /**
     * Selects the first button only when layoutButtons succeeds. If the lower page has no image,
     * loadPageImage moves currentPage to startPage.
     */
    LyricLine previousPageItem() {
        if (this.pageData == null) {
            return null;
        }
        this.currentPage--;
        this.buttonIndex = 0;
        loadPageImage();
        if (layoutButtons()) {
            Button selected = findSelectedButton();
            if (selected != null) {
                return selectItem(selected);
            }
        }
        return null;
    }

    /**
     * Buttons are cleared while the container is still set. Afterwards the container, activity and
     * callback are null, so methods that reach them must not run again.
     */
    public void release() {
        clearButtons();
        this.hotButtonContainer = null;
        if (this.pageBitmap != null) {
            this.pageBitmap.recycle();
        }
        this.pageImage.setOnTouchListener(null);
        this.pageBitmap = null;
        this.activity = null;
        if (this.hotspots != null) {
            this.hotspots.clear();
            this.hotspots = null;
        }
        this.currentItem = null;
        this.pageData = null;
        this.swipeHandled = false;
        this.callback = null;
    }

    // A swipe steps the host: the Chinese reader by segment. ReaderEngine steps its own host.
    void previousSegment() {
        ((YuWenActivity) this.activity).previousSegment();
    }

    /**
     * The cast ties swipe handling to a YuWenActivity host.
     */
    void nextSegment() {
        ((YuWenActivity) this.activity).nextSegment();
    }

    /**
     * Sets currentPage one below the target without loading anything, so a following
     * turnToNextPage, which adds one, lands on pageNumber. With startPage 3, jumpToPage(5) stores
     * 4, while jumpToPage(2) is not above startPage and stores 2, leading to page 3.
     */
    void jumpToPage(int pageNumber) {
        if (pageNumber > 1 && pageNumber > this.startPage) {
            this.currentPage = pageNumber - 1;
        } else {
            this.currentPage = this.startPage - 1;
        }
    }
}
