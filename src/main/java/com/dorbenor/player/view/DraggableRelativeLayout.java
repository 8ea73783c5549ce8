/*
 * A frame layout whose child with id draggableLayout can be dragged vertically between top 0, the
 * expanded position, and dragRange, the collapsed position one action bar height above the bottom.
 * Touches are intercepted only over the details view, or over the recycler view when it shows its
 * first item, and then go to a ViewDragHelper. DragCallback tracks the child's top and the
 * helper's state and sets the expanded and collapsed flags that toggle(), the layout guard and
 * DragListener rely on. Settle animations advance frame by frame through computeScroll().
 */
package com.dorbenor.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.dorbenor.player.R;

public class DraggableRelativeLayout extends FrameLayout {

    /**
     * Serves both as the adapter position of the list's first item and as the top of the expanded
     * position.
     */
    private static int TOP_POSITION = 0;
    private int draggableLayoutId;
    private View draggableView;
    private int dragState = ViewDragHelper.STATE_IDLE;
    private boolean collapsed = false;
    private ViewDragHelper dragHelper;
    private int dragRange;
    private int currentTop;
    private boolean expanded;
    private DragListener dragListener;
    private View detailsView;
    private RecyclerView recyclerView;

    public DraggableRelativeLayout(Context context) {
        super(context);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DraggableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Compares only the raw Y coordinate with the view's on-screen span, exclusive at both edges,
     * so any X counts. On a miss, the view's children are tested recursively; a null view never
     * matches.
     */
    private boolean isTouchInside(View view, MotionEvent ev) {
        if (view == null)
            return false;
        boolean result = false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int bottom = location[1] + view.getMeasuredHeight();
        result = (int) ev.getRawY() > location[1] && (int) ev.getRawY() < bottom;
        if (!result) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    result = isTouchInside(group.getChildAt(i), ev);
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    private void onDragStarted() {
    }

    private void onDragSettled() {
    }

    /**
     * True only for a vertically scrolling LinearLayoutManager whose first completely visible item
     * is position 0. Every other case, including no recycler view, gives false.
     */
    private boolean isRecyclerViewAtTop() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager != null && manager.canScrollVertically() && manager instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
                int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                return firstCompletelyVisibleItemPosition == TOP_POSITION;
            }
        }
        return false;
    }

    public boolean isDragging() {
        return dragState == ViewDragHelper.STATE_DRAGGING || dragState == ViewDragHelper.STATE_SETTLING;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Expands only when the flags say collapsed and not expanded. In the initial state both flags
     * are false, so the first toggle collapses.
     */
    public void toggle() {
        if (!isExpanded() && isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    public void collapse() {
        // Posting an invalidation makes computeScroll() run each frame, which moves the child
        // until continueSettling() returns false.
        dragHelper.smoothSlideViewTo(draggableView, 0, dragRange);
        ViewCompat.postInvalidateOnAnimation(this);
        requestLayout();
    }

    public void expand() {
        dragHelper.smoothSlideViewTo(draggableView, 0, 0);
        ViewCompat.postInvalidateOnAnimation(this);
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        // Without a draggableLayout child, no listeners are attached.
        detailsView = findViewById(R.id.details);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_TOP);
        collapsed = false;
        draggableLayoutId = R.id.draggableLayout;
        draggableView = this.findViewById(draggableLayoutId);
        if (draggableView != null) {
            draggableView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // ViewDragHelper moves the child by offsetting it, so a layout pass would put
                    // it back at its laid-out bounds. While dragging, or collapsed and not
                    // expanded, the old bounds are restored.
                    if (DraggableRelativeLayout.this.isDragging() || (DraggableRelativeLayout.this.isCollapsed() && !DraggableRelativeLayout.this.isExpanded())) {
                        v.setTop(oldTop);
                        v.setBottom(oldBottom);
                        v.setLeft(oldLeft);
                        v.setRight(oldRight);
                    }
                }
            });
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int baseOffset;
                private int lastOffset;

                @Override
                public void onGlobalLayout() {
                    // The first non-zero gap between root and layout heights becomes baseOffset,
                    // and later gaps are measured from it. For example, root 1920 and layout 1800
                    // set baseOffset to 120; if the layout shrinks to 1500, the offset becomes 300
                    // and, unless expanded, the child slides to dragRange.
                    int heightOfRootView = getRootView().getHeight();
                    int heightOfLibraryView = getHeight();
                    int difference = heightOfRootView - heightOfLibraryView;
                    if (baseOffset == 0) {
                        baseOffset = difference;
                    }
                    int newDifference = difference - baseOffset;
                    if (lastOffset == newDifference) {
                        return;
                    }
                    lastOffset = newDifference;
                    if (!isExpanded()) {
                        dragHelper.smoothSlideViewTo(draggableView, 0, dragRange);
                    }
                }
            });
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // && binds tighter than ||, so this reads as (inside details or (inside the list and the
        // list at top)) and the helper agrees to intercept.
        return (isTouchInside(detailsView, event) || (isTouchInside(recyclerView, event)) && isRecyclerViewAtTop()) && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        // For example, a height of 1600 px with a 168 px action bar gives a dragRange of 1432.
        dragRange = h - getResources().getDimensionPixelSize(typedValue.resourceId);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag is under way, events keep going to the helper even when the finger leaves
        // the child.
        if (isTouchInside(draggableView, event) || isDragging()) {
            dragHelper.processTouchEvent(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }


    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public interface DragListener {
        void onExpanded();

        void onDragOffset(float alpha);

        void onCollapsed();
    }

    public class DragCallback extends ViewDragHelper.Callback {

        @Override
        public int getViewVerticalDragRange(View child) {
            return dragRange;
        }

        @Override
        public int clampViewPositionVertical(final View child, int top, int dy) {
            return Math.min(Math.max(top, getPaddingTop()), dragRange);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == dragState) {
                return;
            }
            // Only a finished drag or settle changes the flags, and stopping between the ends
            // changes neither. Reaching the top sets expanded without clearing collapsed.
            if ((dragState == ViewDragHelper.STATE_DRAGGING || dragState == ViewDragHelper.STATE_SETTLING) && state == ViewDragHelper.STATE_IDLE) {
                if (currentTop == 0) {
                    onDragSettled();
                    expanded = true;
                    if (dragListener != null) {
                        dragListener.onExpanded();
                    }
                } else if (currentTop == dragRange) {
                    collapsed = true;
                    expanded = false;
                    if (dragListener != null) {
                        dragListener.onCollapsed();
                    }
                }
            }
            if (state == ViewDragHelper.STATE_DRAGGING) {
                onDragStarted();
            }
            dragState = state;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // With TOP_THRESHOLD 2 the midpoint is dragRange / 2, for example 716 for 1432.
            // Between the ends, a velocity above 800 px/s downward or 800 px/s upward picks that
            // end; otherwise a top past the midpoint settles to the bottom, so a slow release at
            // 900 collapses.
            float TOP_THRESHOLD = 2;
            float MIDDLE_THRESHOLD = dragRange / TOP_THRESHOLD;
            if (currentTop == TOP_POSITION) {
                collapsed = false;
            } else if (currentTop == dragRange) {
                collapsed = true;
            } else {
                // A fast fling decides the direction, otherwise the nearer end wins
                boolean settleToBottom;
                if (yvel > 800) {
                    settleToBottom = true;
                } else if (yvel < -800) {
                    settleToBottom = false;
                } else {
                    settleToBottom = currentTop > MIDDLE_THRESHOLD;
                }
                if (dragHelper.settleCapturedViewAt(TOP_POSITION, settleToBottom ? dragRange : TOP_POSITION)) {
                    ViewCompat.postInvalidateOnAnimation(DraggableRelativeLayout.this);
                }
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            currentTop = top;
            // Passes the fraction still expanded: top 0 gives 1, dragRange gives 0, and 716 of
            // 1432 gives 0.5.
            float topOffset = (float) top / dragRange;
            if (dragListener != null) {
                dragListener.onDragOffset(1 - topOffset);
            }
        }

        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            return view.getId() == draggableLayoutId;
        }
    }
}
