/*
 * Wraps one signal value as a string, fixed when the event is built.
 */
package tv.altetra.event;

public class WirelessEvent {

	private String signal;
	
	public WirelessEvent(String signal_value) {
		signal = signal_value;
	}
	
	 public String getSignal(){
		 return signal;
	 }
}
