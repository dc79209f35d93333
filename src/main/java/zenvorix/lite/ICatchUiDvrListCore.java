/*
 * Bundles two text views and two image views as public fields.
 */
package zenvorix.lite;

import android.widget.ImageView;
import android.widget.TextView;

class ICatchUiDvrListCore
{
	public TextView m_tTitleTextView;
	public TextView m_tDescTextView;
	public ImageView m_ivLeftImage;
	public ImageView m_ivRightImage;
}
