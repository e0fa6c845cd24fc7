/*
 * A button with a custom active drawable state. The flag is read from the layout's state_active
 * attribute, merged into the drawable state, and switched at runtime by setIsActive, which also
 * swaps between the normal and active backgrounds. In the layout editor, resources are skipped and
 * fixed padding and white text are used instead.
 */
package easy.fw;

import android.content.Context;
import android.graphics.Color;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import ethan.app.acupointsbase.R;

public class TextButton extends AppCompatButton
  {
  private static final int[] activeStateSet = {R.attr.state_active};

  private boolean active;

  public TextButton(final Context context, final AttributeSet attrs)
    {
    super(context, attrs);
    init(context, attrs);
    }

  private void init(final Context context, final AttributeSet attrs)
    {
    if(isInEditMode())
      {
      setPadding(12,6,12,6);
      setTextColor(Color.WHITE);
      }
    else
      {
      setTextColor(context.getResources().getColorStateList(R.color.text_button_text));
      setBackgroundResource(R.drawable.text_button_normal);

      if(attrs != null)
        {
        // Styled against the one-entry state set, so index 0 is state_active; it defaults to false
        // when absent.
        final TypedArray values = context.obtainStyledAttributes(attrs, activeStateSet);
        active = values.getBoolean(0, false);
        values.recycle();
        // Recomputes the drawable state now that active has been read.
        refreshDrawableState();
        }
      }

    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    setGravity(Gravity.CENTER);
    }

  @Override
  protected int[] onCreateDrawableState(final int extraSpace)
    {
    // Reserves one extra slot so the active state can be merged in.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

    if(active)
      {
      mergeDrawableStates(drawableState, activeStateSet);
      }

    return drawableState;
    }

  public void setIsActive(final boolean active)
    {
    this.active = active;
    // Changing the background resets the padding, so it is restored afterwards.
    final int leftPadding = getPaddingLeft();
    final int rightPadding = getPaddingRight();
    final int topPadding = getPaddingTop();
    final int bottomPadding = getPaddingBottom();
    setBackgroundResource(active ? R.drawable.text_button_active : R.drawable.text_button_normal);
    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    refreshDrawableState();
    }
  }
