/*
 * Draws a vertical A–Z plus "#" sidebar that scrolls a ListView to the first row whose index key
 * starts with the touched letter, and shows that letter in a floating overlay window. The attrs
 * constructor inflates the overlay, adds it to the WindowManager and fills 27 letter cells, and
 * initData then links the list and its keys and attaches the touch and scroll listeners. indexList
 * must run parallel to the list rows, because a touch lookup returns its position and scrolling
 * reads it at firstVisibleItem. Each draw resizes the letter cells to fit the measured height.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;

import java.util.List;

public class IndexView extends LinearLayout implements View.OnTouchListener, AbsListView.OnScrollListener {
    private ListView listView;
    private TextView overlay;
    private List<String> indexList;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private LayoutInflater infla;
    /**
     * True only from the start of a touch scroll until the list goes idle, and while it is true
     * onScroll updates and shows the overlay.
     */
    private boolean visiable = false;
    private WindowManager mWm;
    
    /**
     * This constructor leaves infla, overlay and mWm null and adds no letters, and only the attrs
     * constructor used for layout inflation fully sets up the view.
     */
    public IndexView(Context context) {
        super(context);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        infla = LayoutInflater.from(context);
        overlay = (TextView)infla.inflate(R.layout.letter_overlay, null);
        mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A 100 by 100 pixel application window that takes neither focus nor touches, so input
        // passes through it, and it stays attached until release runs.
        mWm.addView(overlay, new WindowManager.LayoutParams(100, 100, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT));
        init();
    }
    
    public void release(){
        mWm.removeView(overlay);
    }
    
    /**
     * Must run before touches or scrolls, because onTouch and onScroll use listView and indexList.
     */
    public void initData(ListView mList,List<String> indexList){
        listView = mList;
        listView.setOnScrollListener(this);
        this.indexList = indexList;
        setOnTouchListener(this);
    }
    
    public void updateIndexList(List<String> indexList){
        this.indexList = indexList;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateIndexHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the spec sizes, not the final measured size, and updateIndexHeight uses them.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    private void updateIndexHeight(){
        // 依据当前高度设置 textview的高度
        int childcount = (getChildCount()==0 ? 1 :getChildCount()); // 子节点个数
        // The integer division happens before the float conversion, e.g. height 540 with 27 cells
        // gives 20, and the cap keeps cells no taller than the width, so width 15 gives 15.
        float childHeight = viewHeight/childcount; // 子节点高度
        if(childHeight>viewWidth)
            childHeight = viewWidth;
        for (int i = 0; i < getChildCount(); i++) {
            TextView view = (TextView) getChildAt(i);
            // Stops at the first cell already at the target height, assuming the rest match, which
            // avoids calling setHeight on every draw.
            if(view.getHeight()==(int)Math.floor(childHeight)){
                break;
            }
            view.setHeight((int)Math.floor(childHeight));
        }
    }

    /**
     * 26 letters plus "#" make 27 cells, the count that onTouch divides by.
     */
    public void init(){
        char c = 'A';
        for (int i = 0; i < 26; i++) {
            TextView view = (TextView) infla.inflate(R.layout.sigle_text, null);
            view.setText(String.valueOf((char) (c + i)));
            addView(view);
        }
         TextView view = (TextView) infla.inflate(R.layout.sigle_text, null);
        view.setText("#");
        addView(view);
    }
    
    public boolean onTouch(View v, MotionEvent event) {
        // 依据当前的坐标，判断当前所选的字母
        int row = (int) (event.getY() / (v.getHeight() / 27f));
        String letter = "";
        View child = getChildAt(row);
        if (child != null) {
            letter = ((TextView)child).getText().toString();
            overlay.setText(letter);
        }

        // Outside the letters there is no letter, and the list stays where it is.
        int listPosition = letter.length() > 0 ? getPositonByLetter(letter) : -1;
        // Down shows the overlay and jumps, move keeps jumping as the finger slides, and up hides
        // the overlay.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            overlay.setVisibility(View.VISIBLE);
            if (listPosition > -1){
                listView.setSelectionFromTop(listPosition, 0);
            }
            break;
        case MotionEvent.ACTION_UP:
            overlay.setVisibility(View.GONE);
            break;
        case MotionEvent.ACTION_MOVE:
            if (listPosition > -1){
                listView.setSelectionFromTop(listPosition, 0);
            }
            break;
        default:
            break;
        }

        // Returning true claims the press, so the moves and the release that follow come here too.
        return true;
    }
    
    /**
     * Linear scan returning the first key that starts with the letter, or -1 when none does, e.g.
     * "#" only matches keys that begin with "#".
     */
    private int getPositonByLetter(String str){
        int listPosition = -1;
        int counter = 0;
        for (String string : indexList) {
            if (string.startsWith(str)) {
                listPosition = counter;
                break;
            }
            counter++;
        }
        return listPosition;
    }
    
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(visiable){
            // Takes the first character of the top row's key, so every key needs at least one
            // character.
            overlay.setText(indexList.get(firstVisibleItem).substring(0, 1));
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // Only idle hides the overlay, and a fling leaves the flag unchanged, so the overlay keeps
        // updating during a fling that follows a touch scroll.
        case OnScrollListener.SCROLL_STATE_IDLE:
            overlay.setVisibility(View.GONE);
            visiable = false;
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            visiable = true;
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            break;
        default:
            break;
        }
    }
}
