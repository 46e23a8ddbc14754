/*
 * Pairs an Account with a LinearLayout so the two can be passed around together; the constructor
 * takes both, and the setters replace either one later.
 */
package tv.altetra.abviewer.bean;

import android.widget.LinearLayout;

public class ViewPagerAndDate {

	private Account user;
	
	private LinearLayout layout;
	
	   public ViewPagerAndDate(Account user, LinearLayout layout)
   {
       this.user = user;
       this.layout = layout;
   }

	public Account getUser() {
		return user;
	}

	public void setUser(Account user) {
		this.user = user;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}

 
   
}
