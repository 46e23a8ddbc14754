/*
 * Wraps one int result, set at construction and read back unchanged.
 */
package tv.altetra.event;

public class ChangePasswdEvent {
	private int mResult;
	
	public ChangePasswdEvent(int result){
		mResult=result;
	}
	
	public int getResult(){
		return mResult;
	}
}
