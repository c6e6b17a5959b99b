package page.core;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

// 限高 ImageView:测量后把高度钳到 max(maxHeightFloor, 屏高 × maxHeightFraction)
public class CappedImageView extends AppCompatImageView {

  // 屏高比例上限
  private float maxHeightFraction = 0.4f;
  // 钳高的下限(像素)
  private int maxHeightFloor = 0;

  public CappedImageView(Context context) {
    super(context);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // With a 2000 px screen height and 0.4, the cap is 800. A floor of 0 leaves the fraction alone
    // in effect.
    int max = Math.max(maxHeightFloor, (int) (getResources().getDisplayMetrics().heightPixels * maxHeightFraction));
    if (getMeasuredHeight() > max) {
      // 仅改高度,宽度保留原测值
      setMeasuredDimension(getMeasuredWidth(), max);
    }
  }

  /**
   * Neither setter requests layout; a new limit applies from the next measure pass.
   */
  public void setMaxHeightFloor(int maxHeightFloor) {
    this.maxHeightFloor = maxHeightFloor;
  }

  public void setMaxHeightFraction(float maxHeightFraction) {
    this.maxHeightFraction = maxHeightFraction;
  }
}
