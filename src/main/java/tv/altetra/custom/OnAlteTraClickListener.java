/*
 * Receives the title view just selected in a HorizontalScrollSelectView.
 */
package tv.altetra.custom;

import android.view.View;

public interface OnAlteTraClickListener {
	public void onAlteTraClick(View view);
}
