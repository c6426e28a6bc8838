package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * RecyclerView that shows a message when no data is available.
 *
 * @name EmptyListTextRecyclerView
 *
 */
public class EmptyListTextRecyclerView extends RecyclerView {

  private View emptyView;
  private boolean centerInParent = false;

  /**
   * Constructor
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public EmptyListTextRecyclerView(Context context) {
    super(context);
    applyAttributes(null);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public EmptyListTextRecyclerView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(attrs);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  public EmptyListTextRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(attrs);
  }

  private void applyAttributes(@Nullable AttributeSet attrs) {

    // Inflated without a parent. It is inserted as a sibling of this view once attached to the
    // window.
    emptyView = inflate(getContext(), R.layout.empty_list_recyclerview, null);

    if (attrs != null) {
      TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EmptyListTextRecyclerView, 0, 0);
      // -1 means the attribute is absent, and the layout's own text is kept.
      int text = arr.getResourceId(R.styleable.EmptyListTextRecyclerView_empty_list_text, -1);

      if (text != -1)
        ((CustomFontTextView) emptyView.findViewById(R.id.emptytext)).setText(text);

      centerInParent = arr.getBoolean(R.styleable.EmptyListTextRecyclerView_center_in_parent, centerInParent);

      int color = arr.getResourceId(R.styleable.EmptyListTextRecyclerView_empty_list_text_color, -1);

      if (color != -1)
        ((CustomFontTextView) emptyView.findViewById(R.id.emptytext)).setTextColor(ContextCompat.getColor(getContext(), color));
    }

  }


  /**
   * Show or hide the empty view if need.
   */
  public void updateEmptyView() {
    // Acts only on transitions, judged by the empty view's current visibility. When the list is
    // empty, this RecyclerView is hidden and the message is shown in its place.
    if ((getAdapter() == null || getAdapter().getItemCount() == 0) && emptyView.getVisibility() == View.GONE) {
      EmptyListTextRecyclerView.this.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else if (getAdapter() != null && getAdapter().getItemCount() > 0 && emptyView.getVisibility() == View.VISIBLE) {
      EmptyListTextRecyclerView.this.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    ViewParent parent = getParent();
    // The emptyView.getParent() check adds the empty view only once, even if the view is attached
    // again.
    if (parent != null && emptyView.getParent() == null) {
      if (parent instanceof ConstraintLayout) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        if (centerInParent) {
          // 0 is ConstraintLayout's parent id, so these constraints center the message in the
          // parent.
          params.topToTop = 0;
          params.leftToLeft = 0;
          params.rightToRight = 0;
          params.bottomToBottom = 0;
        } else {
          // Copies this view's own constraints so the message takes the same place as the list.
          ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) getLayoutParams();
          params.topToTop = lp.topToTop;
          params.topToBottom = lp.topToBottom;

          params.leftToLeft = lp.leftToLeft;
          params.leftToRight = lp.leftToRight;

          params.rightToLeft = lp.rightToLeft;
          params.rightToRight = lp.rightToRight;

          params.bottomToBottom = lp.bottomToBottom;
          params.bottomToTop = lp.bottomToTop;
        }
        ((ViewGroup) parent).addView(emptyView, params);
      } else {
        ((ViewGroup) parent).addView(emptyView);
      }
      // Starts hidden, so that updateEmptyView can switch it on for an empty list.
      emptyView.setVisibility(GONE);
      updateEmptyView();
    }
  }

  @Override
  public void setAdapter(Adapter adapter) {
    // The observer is registered before the adapter is set, so every data change re-evaluates the
    // empty state. A null adapter clears the list, with nothing to observe.
    if (adapter == null) {
      super.setAdapter(null);
      updateEmptyView();
      return;
    }
    adapter.registerAdapterDataObserver(new AdapterDataObserver() {
      @Override
      public void onChanged() {
        updateEmptyView();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        updateEmptyView();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        updateEmptyView();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        updateEmptyView();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        updateEmptyView();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        updateEmptyView();
      }
    });
    super.setAdapter(adapter);

    // Evaluates once right away, because setting the adapter alone fires no observer callback.
    updateEmptyView();

  }

  public void setEmptyListTextResourceId(int resourceId) {
    ((CustomFontTextView) emptyView.findViewById(R.id.emptytext)).setText(resourceId);
  }
}
