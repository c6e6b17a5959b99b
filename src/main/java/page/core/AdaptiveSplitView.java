package page.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// 自适应分栏容器:可用宽度足够时,首个与末个子视图并排为左右两栏,其余子视图在两栏下方按全宽依次叠放;
// 否则所有可见子视图竖排为一列
public class AdaptiveSplitView extends ViewGroup {

  private int splitMinWidth = 0;
  private float leftFraction = 0.5f;
  private int gap = 0;

  public AdaptiveSplitView(Context c) {
    this(c, null, 0);
  }

  public AdaptiveSplitView(Context c, AttributeSet a) {
    this(c, a, 0);
  }

  public AdaptiveSplitView(Context c, AttributeSet a, int defStyle) {
    super(c, a, defStyle);
    // Lets children draw outside this view's bounds instead of being clipped to them.
    setClipChildren(false);
  }

  @Override
  public LayoutParams generateDefaultLayoutParams() {
    return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  public boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
    return p instanceof MarginLayoutParams;
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override
  public LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
    MarginLayoutParams out = new MarginLayoutParams(p.width, p.height);
    if (p instanceof MarginLayoutParams) {
      MarginLayoutParams m = (MarginLayoutParams) p;
      out.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
    }
    return out;
  }

  private MarginLayoutParams paramsOf(View v) {
    LayoutParams p = v.getLayoutParams();
    if (p instanceof MarginLayoutParams)
      return (MarginLayoutParams) p;
    // Non-margin params are swapped for MarginLayoutParams that keep their width and height, and
    // are stored on the child so later calls get the same object. A child with no params gets the
    // same MATCH_PARENT × WRAP_CONTENT as the default.
    MarginLayoutParams out = new MarginLayoutParams(p != null ? p.width : LayoutParams.MATCH_PARENT, p != null ? p.height : LayoutParams.WRAP_CONTENT);
    v.setLayoutParams(out);
    return out;
  }

  private int columnsTotal(int usableWidth) {
    // The gap comes out before the split and the result is never negative. With 1000 usable and
    // gap 40, the two columns share 960.
    int w = usableWidth - gap;
    return w < 0 ? 0 : w;
  }

  private int leftColumnWidth(int usableWidth) {
    // Rounds half up, so 961 × 0.5 = 480.5 gives 481 on the left. The right column takes the
    // remainder, so the two always add up to the columns' total.
    return (int) (columnsTotal(usableWidth) * leftFraction + 0.5f);
  }

  // 是否分栏:至少两个子视图、首个与末个子视图都可见,且可用宽度不小于 splitMinWidth
  private boolean canSplit(int usableWidth) {
    // Measure and layout both decide through this with the same usable width. They must agree,
    // because layout places children at the sizes measure gave them.
    int count = getChildCount();
    if (count < 2)
      return false;
    View first = getChildAt(0);
    if (first.getVisibility() == GONE)
      return false;
    View last = getChildAt(count - 1);
    if (last.getVisibility() == GONE)
      return false;
    // With the default splitMinWidth of 0, any width splits once both end children are visible.
    return usableWidth >= splitMinWidth;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int padLeft = getPaddingLeft();
    int padTop = getPaddingTop();
    int padRight = getPaddingRight();
    int padBottom = getPaddingBottom();
    // Clamped so excess padding never yields negative child sizes.
    int usableWidth = widthSize - padLeft - padRight;
    if (usableWidth < 0)
      usableWidth = 0;
    int usableHeight = heightSize - padTop - padBottom;
    if (usableHeight < 0)
      usableHeight = 0;
    int count = getChildCount();
    int childHeightTotal;
    if (canSplit(usableWidth))
      childHeightTotal = measureWide(count, heightMode, usableWidth, usableHeight);
    else
      childHeightTotal = measureStacked(count, heightMode, usableWidth, usableHeight);
    // Only an UNSPECIFIED width that is not split shrinks to the widest visible child plus padding.
    // This runs after the children are measured, so it reads fresh widths. A split, AT_MOST and
    // EXACTLY all take the full spec size the columns were measured against.
    int w = widthMode == MeasureSpec.UNSPECIFIED && !canSplit(usableWidth) ? Math.max(contentWidthOfChildren() + padLeft + padRight, getSuggestedMinimumWidth()) : widthSize;
    // Under AT_MOST the height is capped at the spec size. Under EXACTLY it is the spec size.
    int h = resolveSize(childHeightTotal + padTop + padBottom, heightMeasureSpec);
    setMeasuredDimension(w, h);
  }

  private int contentWidthOfChildren() {
    int max = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View v = getChildAt(i);
      if (v.getVisibility() == GONE)
        continue;
      MarginLayoutParams p = paramsOf(v);
      int cw = v.getMeasuredWidth() + p.leftMargin + p.rightMargin;
      if (cw > max)
        max = cw;
    }
    return max;
  }

  private int makeChildWidthSpec(MarginLayoutParams p, int cellWidth) {
    int w;
    // A fixed width is capped at the cell but keeps its margins. MATCH_PARENT and WRAP_CONTENT
    // both fill the cell minus margins, so a 480 cell with 8 + 8 margins gives 464.
    if (p.width >= 0)
      w = Math.min(p.width, cellWidth);
    else
      w = cellWidth - p.leftMargin - p.rightMargin;
    if (w < 0)
      w = 0;
    return MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
  }

  private int makeChildHeightSpec(MarginLayoutParams p, int heightMode, int parentHeight) {
    // A fixed height is exact even if it exceeds the parent. WRAP_CONTENT under EXACTLY becomes
    // AT_MOST parentHeight.
    if (p.height >= 0)
      return MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
    if (p.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY)
      return MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
    if (p.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.AT_MOST)
      return MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
    if (heightMode == MeasureSpec.UNSPECIFIED)
      return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    return MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
  }

  // 度量左右两栏:首个子视图占左栏宽、末个子视图占剩余宽;返回两栏中较高者之高
  private int measurePair(int count, int heightMode, int usableWidth, int usableHeight) {
    int leftWidth = leftColumnWidth(usableWidth);
    int rightWidth = columnsTotal(usableWidth) - leftWidth;
    int singleHeight = 0;
    View left = getChildAt(0);
    View right = getChildAt(count - 1);
    MarginLayoutParams leftParams = paramsOf(left);
    MarginLayoutParams rightParams = paramsOf(right);
    // Both columns get the same height spec, so each can use the full usable height.
    left.measure(makeChildWidthSpec(leftParams, leftWidth), makeChildHeightSpec(leftParams, heightMode, usableHeight));
    right.measure(makeChildWidthSpec(rightParams, rightWidth), makeChildHeightSpec(rightParams, heightMode, usableHeight));
    int leftHeight = left.getMeasuredHeight();
    int rightHeight = right.getMeasuredHeight();
    singleHeight = leftHeight > rightHeight ? leftHeight : rightHeight;
    return singleHeight;
  }

  // 单列度量:所有可见子视图按全宽依次叠放,高度累加(含上下 margin)
  private int measureStacked(int count, int heightMode, int usableWidth, int usableHeight) {
    int total = 0;
    for (int i = 0; i < count; i++) {
      View v = getChildAt(i);
      if (v.getVisibility() == GONE)
        continue;
      MarginLayoutParams p = paramsOf(v);
      v.measure(makeChildWidthSpec(p, usableWidth), makeChildHeightSpec(p, heightMode, usableHeight));
      total += p.topMargin + v.getMeasuredHeight() + p.bottomMargin;
    }
    return total;
  }

  // 分栏度量:先度量首尾两栏,再把首尾之间的可见子视图按全宽叠放于其下;
  // 两栏与下方首个可见子视图之间留一次 gap
  private int measureWide(int count, int heightMode, int usableWidth, int usableHeight) {
    int sideHeight = measurePair(count, heightMode, usableWidth, usableHeight);
    boolean first = true;
    int total = sideHeight;
    // Indices 1 … count−2 skip the two column children. With only two children the loop does not
    // run.
    for (int i = 1; i <= count - 2; i++) {
      View v = getChildAt(i);
      if (v.getVisibility() == GONE)
        continue;
      MarginLayoutParams p = paramsOf(v);
      v.measure(makeChildWidthSpec(p, usableWidth), makeChildHeightSpec(p, heightMode, usableHeight));
      // The gap is added only before the first visible middle child, so all-GONE middles add no
      // gap.
      if (first) {
        total += gap;
        first = false;
      }
      int childHeight = v.getMeasuredHeight();
      total += p.topMargin + childHeight + p.bottomMargin;
    }
    return total;
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    int padLeft = getPaddingLeft();
    int padTop = getPaddingTop();
    int padRight = getPaddingRight();
    int usableWidth = r - l - padLeft - padRight;
    if (usableWidth < 0)
      usableWidth = 0;
    int count = getChildCount();
    if (canSplit(usableWidth))
      layoutWide(count, padLeft, padTop, usableWidth);
    else
      layoutStacked(count, padLeft, padTop);
  }

  // 在一栏内放置子视图:左缘为 x 加左 margin,顶端为 y,尺寸取其实测宽高
  private void layoutColumn(View v, MarginLayoutParams p, int x, int y) {
    if (v.getVisibility() == GONE)
      return;
    int childWidth = v.getMeasuredWidth();
    int childHeight = v.getMeasuredHeight();
    int ix = x + p.leftMargin;
    v.layout(ix, y, ix + childWidth, y + childHeight);
  }

  // 单列放置:所有可见子视图从上到下依次排列(含上下 margin)
  private void layoutStacked(int count, int padLeft, int yCursor) {
    for (int i = 0; i < count; i++) {
      View v = getChildAt(i);
      if (v.getVisibility() == GONE)
        continue;
      MarginLayoutParams p = paramsOf(v);
      int y0 = yCursor + p.topMargin;
      int ix = padLeft + p.leftMargin;
      v.layout(ix, y0, ix + v.getMeasuredWidth(), y0 + v.getMeasuredHeight());
      yCursor = y0 + v.getMeasuredHeight() + p.bottomMargin;
    }
  }

  // 分栏放置:首个子视图居左栏、末个子视图居右栏(两栏间隔 gap),首尾之间的可见子视图在两栏下方从上到下排列
  private void layoutWide(int count, int padLeft, int padTop, int usableWidth) {
    int leftWidth = leftColumnWidth(usableWidth);
    View left = getChildAt(0);
    View right = getChildAt(count - 1);
    int rowTop = padTop;
    int pairHeight = Math.max(left.getMeasuredHeight(), right.getMeasuredHeight());
    layoutColumn(left, paramsOf(left), padLeft, rowTop);
    // The right column starts at the computed column width, not at the left child's measured
    // width. With padLeft 16, left column 480 and gap 40, it starts at 536 plus its left margin.
    int right0 = padLeft + leftWidth + gap;
    layoutColumn(right, paramsOf(right), right0, rowTop);
    // Middle children start below the taller of the pair, matching the row height from
    // measurement.
    int yCursor = rowTop + pairHeight;
    boolean first = true;
    for (int i = 1; i <= count - 2; i++) {
      View v = getChildAt(i);
      if (v.getVisibility() == GONE)
        continue;
      MarginLayoutParams p = paramsOf(v);
      if (first) {
        yCursor += gap;
        first = false;
      }
      int y0 = yCursor + p.topMargin;
      int ix = padLeft + p.leftMargin;
      v.layout(ix, y0, ix + v.getMeasuredWidth(), y0 + v.getMeasuredHeight());
      yCursor = y0 + v.getMeasuredHeight() + p.bottomMargin;
    }
  }

  // ---------------------------------------------------------------- setters
  public void setSplitMinWidth(int splitMinWidth) {
    this.splitMinWidth = splitMinWidth;
    requestLayout();
  }

  // 仅接受 (0, 1) 之间的比例,其余值忽略
  public void setLeftFraction(float leftFraction) {
    if (leftFraction > 0 && leftFraction < 1)
      this.leftFraction = leftFraction;
    // Requests layout even when the value was ignored.
    requestLayout();
  }

  public void setGap(int gap) {
    this.gap = gap;
    requestLayout();
  }
}
