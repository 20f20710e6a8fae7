/*
 * Builds a horizontal row of tab-like views from the platform's own tab indicator layout, whose
 * layout, title and icon ids are looked up by name when the class loads. addTab inflates one
 * indicator per tab and keeps a caller-supplied token in its tag. A click selects only that child
 * and passes its token to the optional TabClickedListener.
 */
package mds.hod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FakeTabView extends LinearLayout implements View.OnClickListener {
  /**
   * getIdentifier returns 0 when a name is not found, and inflating or finding views with that id
   * then fails.
   */
  private static final int tabIndicatorId = android.content.res.Resources
      .getSystem().getIdentifier("tab_indicator", "layout", "android");
  private static final int textViewId = android.content.res.Resources
      .getSystem().getIdentifier("title", "id", "android");
  private static final int imageViewId = android.content.res.Resources
      .getSystem().getIdentifier("icon", "id", "android");

  private TabClickedListener tabClickedListener;

  public FakeTabView(Context context) {
    super(context);
    init();
  }

  public FakeTabView(Context context, AttributeSet attrs)  {
    super(context, attrs); 
    init();
  }
  

  private void init() {
    setOrientation(HORIZONTAL);
  }

  public TabClickedListener getTabClickedListener() {
    return tabClickedListener;
  }

  public void setTabClickedListener(TabClickedListener onTabClick) {
    this.tabClickedListener = onTabClick;
  }

  public void addTab(CharSequence title, int drawable, Object token) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View widok = inflater.inflate(tabIndicatorId, null);
    TextView tv = widok.findViewById(textViewId);
    ImageView iv = widok.findViewById(imageViewId);
    tv.setText(title);
    iv.setImageResource(drawable);
    widok.setFocusable(true);
    widok.setClickable(true);
    widok.setSelected(false);
    widok.setOnClickListener(this);
    widok.setTag(token);
    // Each tab gets weight 1, so all tabs share the width equally.
    addView(widok, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.0f));
  }

  public void onClick(View v) {
    // Every child is cleared first, so only the clicked tab ends up selected.
    for (int i = 0; i < getChildCount(); ++i) {
      getChildAt(i).setSelected(false);
    }
    v.setSelected(true);
    // With no listener set, a click only changes the selection.
    if (tabClickedListener != null) {
      tabClickedListener.tabClicked(this, v.getTag());
    }
  }

  public interface TabClickedListener {
    void tabClicked(FakeTabView view, Object tag);
  }

}
