/*
 * Adds pull-to-refresh to a ListView. A header row is hidden by a top padding of minus its
 * measured height. onTouchEvent turns the drag distance into header padding, and onScroll reads
 * that padding to step through the states none, enter and over. Lifting the finger in the over
 * state calls intoLoadDataState. That method shows the progress bar, runs
 * RefreshListener.refreshing on a new thread, then posts REFRESH_DONE. The handler hides the
 * header again and passes the result to refreshed. The scroll state saved in onScrollStateChanged
 * decides whether a move reshapes the header at all.
 */
package net.fenrerel.kdc.comp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fenrerel.kdc.R;

//下拉刷新列表

public class SmartListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * NONE is idle. ENTER means the header is partly shown below the threshold. OVER means it is
     * pulled past the threshold, so release starts a refresh. EXIT means loading, during which
     * onScroll and the release branch change nothing.
     */
    private static final int NONE_PULL_REFRESH = 0;
    private static final int ENTER_PULL_REFRESH = 1;
    private static final int OVER_PULL_REFRESH = 2;
    private static final int EXIT_PULL_REFRESH = 3;
    private int mPullRefreshState = NONE_PULL_REFRESH;// 操作状态,默认为0

    private TextView mHeaderTextView;
    private ImageView mRefreshViewImage;
    private ProgressBar mLoadingProgressBar;
    private int mHeaderHeight;// 头部布局可见高度
    /**
     * Y of the last ACTION_DOWN; ACTION_MOVE measures drag distance from it.
     */
    private int startY;
    private int enter_pull_refresh_range = 40;// 进入下拉刷新的空间--当此值大于40时、又分为两种动作进入下拉刷新
    /**
     * Saved by onScroll for ACTION_UP; 0 means the header row is at the top.
     */
    private int mFirstVisibleItem = 0;
    private int mCurrentScrollState;
    private RotateAnimation mFlipAnimation;// 向下动画
    private RotateAnimation mReverseFlipAnimation;// 向上动画
    private LinearLayout mHeaderLinearLayout = null;
    
    private static final int REFRESH_DONE = 1;//Handler常量


    public SmartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);//类似于Activity的onCreate
    }

    public SmartListView(Context context) {
        this(context, null);
    }

    void init(Context context) {
        // 下拉动画
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        // 上拉动画
        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
        // 添加头部布局，该布局不会被ivew的回收机制回收
        mHeaderLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.smart_list_view_head_view, null);
        // The header becomes position 0, which is why the code selects position 1 to show the
        // first data row.
        this.addHeaderView(mHeaderLinearLayout);
        // 获得头部布局里控件对象，并加以布局管理
        mHeaderTextView = (TextView) this.findViewById(R.id.smart_list_view_header_view_tv_text);
        mRefreshViewImage = (ImageView) this.findViewById(R.id.smart_list_view_iv_header_pull);
        mLoadingProgressBar = (ProgressBar) this.findViewById(R.id.smart_list_view_header_pb_loading);

        // 选中头部之后的第一项
        this.setSelection(1);
        this.setOnScrollListener(this);

        // 获得头部布局实际高度
        measureView(mHeaderLinearLayout);
        // The header has not been laid out yet, so it is measured by hand. A top padding of minus
        // that height then moves the whole header above the list's top edge.
        mHeaderHeight = mHeaderLinearLayout.getMeasuredHeight();
        // 设置头部布局的Padding属性以隐藏该头部
        mHeaderLinearLayout.setPadding(10, mHeaderHeight * -1, 10, 10);
    }
    
    // ListView的滚动回调 该方法在ListView的滚动事件切实发生后回调
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    	
    	mFirstVisibleItem = firstVisibleItem;//保存变量
    	// Header state changes only while a finger drags; range is the header's top padding, which
    	// becomes positive once the header is pulled past its own height.
    	if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL){//拉动滑条
    		if (firstVisibleItem == 0) {
                // 头部的上内边距即为已拉出的距离
                int range = mHeaderLinearLayout.getPaddingTop();
                // 仅当有拖动上拉动作且没进入下拉刷新时进入这个模块
                if (range > 0 && range < enter_pull_refresh_range
                        && mPullRefreshState == NONE_PULL_REFRESH) {
                    // Example with a header 60 pixels high: padding is -60 plus half the drag. A
                    // 130 pixel drag gives 5 and enters ENTER; at 200 pixels it reaches 40, and
                    // the branch below moves to OVER.
                    mPullRefreshState = ENTER_PULL_REFRESH;// 进入下拉刷新例程
                }
                // 从“放松刷新”回滚到“下拉刷新”时进入
                if (range > 0 && range < enter_pull_refresh_range && mPullRefreshState == OVER_PULL_REFRESH) {
                    // Dropping back under the threshold rotates the arrow from -180 back to 0 and
                    // restores the pull-down prompt.
                    mHeaderTextView.setText(R.string.smart_list_view_down_to_refresh);
                    mRefreshViewImage.clearAnimation();
                    mRefreshViewImage.startAnimation(mReverseFlipAnimation);
                    mPullRefreshState = ENTER_PULL_REFRESH;
                }
                // 当头部显示范围大于enter_pull_refresh_range且没有处于其他状态
                if (range >= enter_pull_refresh_range&& mPullRefreshState == ENTER_PULL_REFRESH) {
                    // OVER is reached only from ENTER. If the first reading already has range 40
                    // or more, the state stays NONE.
                    mHeaderTextView.setText(R.string.smart_list_view_release_to_refresh);
                    mRefreshViewImage.clearAnimation();
                    mRefreshViewImage.startAnimation(mFlipAnimation);
                    mPullRefreshState = OVER_PULL_REFRESH;
                }
            }
        // 只有当拖动滑动了整个屏幕后才能对第一个可见条目状况进行进一步判断
        } else {
            // 当ListView已经存在滑条且第一个可见条目为正在显示第一条时才能进行
            if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0) {
                // 当滑球扔回第一条：在自由下拉刷新中调用为最佳，在此处做不大现实
                if (mPullRefreshState == NONE_PULL_REFRESH) {//当空闲的时候、进行重置
                    // A fling reaching the top while idle snaps back to the first data row and
                    // hides the header, so flinging alone never reveals it.
                    setSelection(1);
                    mHeaderLinearLayout.setPadding(10, mHeaderHeight * -1, 10, 10);
                }
            }
        }
    }

    // ListView滚动状态改变 根据滚动方向设置mCurrentScrollState
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored for onScroll and ACTION_MOVE, which react only in SCROLL_STATE_TOUCH_SCROLL.
        this.mCurrentScrollState = scrollState;
    }

    // 为了及时更新ListView总的条目，需要在最新加载数据后设置适配器
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.setSelection(1);
        // The header gets a 10 pixel top padding here instead of the hidden offset, while
        // selection 1 scrolls the list so the first data row is at the top.
        mHeaderLinearLayout.setPadding(10, 10, 10, 10);
    }

    // 对View的Layout参数进行必要测量（布局）MeasureSpec
    private void measureView(View child) {
        // Missing params default to full width and content height.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is UNSPECIFIED with size 0. A fixed width becomes an exact spec; fill
        // or wrap widths stay unspecified.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is enforced exactly; otherwise the header takes whatever height
        // its content asks for.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    // 处理在Action_Down，Action_Move,Action_Up中的逻辑。
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:// 手指碰到屏幕
            startY = (int) ev.getY();
            break;
        case MotionEvent.ACTION_UP:// 手指结束触摸屏幕
            // intoLoadDataState sets EXIT, so the ENTER branch below cannot also fire on the same
            // release.
            if (mPullRefreshState == OVER_PULL_REFRESH)
                intoLoadDataState();
            if (mPullRefreshState == ENTER_PULL_REFRESH) {// tip就是返回顶部
                // Released short of the threshold with the header at the top: hide it and show the
                // first data row again.
                if (mFirstVisibleItem == 0) {
                    setSelection(1);
                    mHeaderLinearLayout.setPadding(10, mHeaderHeight*(-1), 10, 10);
                } else {// 其它状态返回"下拉刷新"
                    mHeaderTextView.setText(R.string.smart_list_view_down_to_refresh);
                    mRefreshViewImage.clearAnimation();
                    mRefreshViewImage.startAnimation(mReverseFlipAnimation);
                }
                mPullRefreshState = NONE_PULL_REFRESH;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL) {
                int tempY = (int) ev.getY();
                // Half the finger travel is added to the hidden offset, so the header moves at
                // half the finger's speed and is fully shown after a drag of twice its height.
                mHeaderLinearLayout.setPadding(10, mHeaderHeight*(-1) + (tempY - startY) / 2, 10, 10);
            } else {
                // Movement outside a touch scroll collapses the header.
                mHeaderLinearLayout.setPadding(10, mHeaderHeight*(-1), 10, 10);
            }
        }
        // The event always reaches ListView, so normal scrolling continues alongside the padding
        // changes.
        return super.onTouchEvent(ev);// 在他父类的基础上，做了一些改动后执行的
    }

    public void finishFootView() {
    }

    public void addFootView() {
        this.getFooterViewsCount();
    }

    public void removeFootView() {
    }
    
    /******************************下拉刷新相关**********************************/
    public interface RefreshListener{
    	/**
    	 * Called on a background thread by intoLoadDataState; the value returned is later handed
    	 * to refreshed.
    	 */
    	public Object refreshing();
    	/**
    	 * Runs in the handler after the header is hidden and the state is NONE again.
    	 */
    	public void refreshed(Object obj);
    	public void more();
    }
    
    /**
     * Written on the worker thread before REFRESH_DONE is sent, then read by the handler.
     */
    private Object mRefreshObject = null;
    private RefreshListener mRefreshListener = null;
    
    /**
     * 设置刷新之接口函数，设置后只需要实现接口函数refreshing
     * 事件后调用
     * @param refreshListener 需要实现的接口为RefreshListener
     */
    public void setOnRefreshListener(RefreshListener refreshListener){
    	mRefreshListener = refreshListener;
    }
    
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the view, and the header views are updated there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DONE:
				mHeaderTextView.setText(R.string.smart_list_view_down_to_refresh);
				mLoadingProgressBar.setVisibility(View.GONE);
				mRefreshViewImage.clearAnimation();
		        mRefreshViewImage.setVisibility(View.VISIBLE);
				mPullRefreshState = NONE_PULL_REFRESH;
				//锁定在第一条
		        SmartListView.this.setSelection(1);
		        mHeaderLinearLayout.setPadding(10, mHeaderHeight *(-1), 10, 10);
		 		// refreshed is called only after the list is back on the first data row, and only
		 		// when a listener is set.
		 		if(mRefreshListener!=null)
		 			mRefreshListener.refreshed(mRefreshObject);
				break;
			default:
				break;
			}
		}
	};
    
    /***************************************************************************/
    // 开始加载数据
    public void intoLoadDataState() {
        mHeaderTextView.setText(R.string.smart_list_view_loading);
        mRefreshViewImage.clearAnimation();
        mRefreshViewImage.setVisibility(View.GONE);
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        // Selecting the header with a 10 pixel top padding keeps it fully visible while loading.
        this.setSelection(0);//放开锁定
        mHeaderLinearLayout.setPadding(10, 10, 10, 10);
        mPullRefreshState = EXIT_PULL_REFRESH;//退出人机交互
        // 加载数据期间根据状态屏蔽掉拉动事件
        new Thread(){
        	public void run(){
        		// Without a listener the thread still posts REFRESH_DONE, so the header resets and
        		// mRefreshObject keeps its old value.
        		if(mRefreshListener!=null){//将耗时操作放在子线程中
        			mRefreshObject = mRefreshListener.refreshing();
				}
        		// sendMessage queues the message for the handler's thread, the only place the UI
        		// is touched after loading.
        		Message msg = mHandler.obtainMessage();
	 			msg.what = REFRESH_DONE;
	 			mHandler.sendMessage(msg);
        	}
        }.start();
    }
}
